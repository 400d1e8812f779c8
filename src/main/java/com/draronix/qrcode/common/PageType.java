/*
 * Enumerates four page kinds: scan, create, history and settings.
 */
package com.draronix.qrcode.common;

public enum PageType {
    SCAN,
    CREATE,
    HISTORY,
    SETTINGS,
}
