/* Stand-in for Google Mobile Ads (not served here): an ad service that is not rebuilt; initialisation completes and nothing ever fills. */
package com.google.android.gms.ads;

public class LoadAdError {
    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code: " + mCode + ", message: " + mMessage + "}";
    }
}
