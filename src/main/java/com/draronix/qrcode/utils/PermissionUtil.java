package com.draronix.qrcode.utils;

import android.content.pm.PackageManager;

public class PermissionUtil {

    /**
     * True when at least one permission was asked for and every one of them was granted. An empty
     * result means the request was interrupted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
