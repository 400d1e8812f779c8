package com.draronix.qrcode;

import android.content.Context;

import com.draronix.qrcode.db.ScanHistoryTable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;

import org.robolectric.RuntimeEnvironment;

/** History rows as the tests save them: the label is the value, stamped now. */
final class HistoryRows {
    private HistoryRows() {}

    /** Saves a row of {@code value} into the app's history and returns its id. */
    static int insert(String value, ParsedResultType type, BarcodeFormat format) {
        Context app = RuntimeEnvironment.getApplication();
        ScanHistoryTable.ScanHistoryRow row = new ScanHistoryTable.ScanHistoryRow();
        row.value = value;
        row.label = value;
        row.type = type;
        row.format = format;
        row.timestamp = System.currentTimeMillis();
        ScanHistoryTable.instance(app).insert(app, row);
        return row.id;
    }

    /** Saves a plain text QR code row and returns its id. */
    static int insertText(String value) {
        return insert(value, ParsedResultType.TEXT, BarcodeFormat.QR_CODE);
    }
}
