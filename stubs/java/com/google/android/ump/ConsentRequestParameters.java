/* Stand-in for the User Messaging Platform (not served here): consent information that allows ads to be requested; no consent form is ever required. */
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
