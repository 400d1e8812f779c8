package com.draronix.qrcode.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class BarcodeHelper {
    private static final String TAG = "BarcodeHelper";

    private static final String FILE_PROVIDER_AUTHORITY = "com.draronix.qrcode.fileprovider";

    public interface OnDecodeImageListener {
        /**
         * result is null when the image holds no code or cannot be read.
         */
        void onDecodeImage(Result result);
    }

    /**
     * Encodes value as UTF-8 into a black-on-white bitmap, size pixels wide. 2-D codes are square;
     * 1-D codes are half as high as wide. Returns null when the value cannot be written in that
     * format.
     */
    public static Bitmap createBarcode(String value, BarcodeFormat format, int size) {
        int height = getBarcodeDimension(format) == 1 ? size / 2 : size;
        try {
            return new BarcodeEncoder().encodeBitmap(value, format, size, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException | IllegalArgumentException e) {
            BDLog.e(TAG, e);
            return null;
        }
    }

    public static String getBarcodeTypeName(Context context, ParsedResultType type) {
        switch (type) {
            case ADDRESSBOOK:
                return context.getString(R.string.text_contact);
            case EMAIL_ADDRESS:
                return context.getString(R.string.text_email);
            case PRODUCT:
                return context.getString(R.string.text_product);
            case URI:
                return context.getString(R.string.text_website);
            case GEO:
                return context.getString(R.string.text_geo);
            case TEL:
                return context.getString(R.string.text_phone);
            case SMS:
                return context.getString(R.string.text_sms);
            case CALENDAR:
                return context.getString(R.string.text_calendar_event);
            case WIFI:
                return context.getString(R.string.text_wifi);
            case ISBN:
                return context.getString(R.string.text_isbn);
            case VIN:
                return context.getString(R.string.text_vin);
            default:
                return context.getString(R.string.text_text);
        }
    }

    /**
     * 2 for the 2-D codes (QR, Data Matrix, Aztec, PDF417, MaxiCode), 1 for the linear ones.
     */
    public static int getBarcodeDimension(BarcodeFormat format) {
        switch (format) {
            case QR_CODE:
            case DATA_MATRIX:
            case AZTEC:
            case PDF_417:
            case MAXICODE:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Saves the bitmap as a PNG in the cache folder, replacing the previous one, and returns its
     * FileProvider content URI, or null when it cannot be written.
     */
    public static Uri bitmapToUriForShare(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "share_barcode.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            BDLog.e(TAG, e);
            return null;
        }
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * Decodes the first code found in the image at uri on a worker thread and hands the result
     * to the listener on the UI thread.
     */
    public static void decodeImageAsync(Context context, Uri uri, OnDecodeImageListener listener) {
        Context appContext = context.getApplicationContext();
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Result result = decodeImage(appContext, uri);
            handler.post(() -> listener.onDecodeImage(result));
        }).start();
    }

    private static Result decodeImage(Context context, Uri uri) {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            BDLog.e(TAG, e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(binaryBitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (NotFoundException e) {
            BDLog.i(TAG, "decodeImage, no code found: " + uri);
            return null;
        }
    }
}
