/* Stand-in for the User Messaging Platform (not served here): consent information that allows ads to be requested; no consent form is ever required. */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
