/*
 * Wraps the Android console log behind the isWriteLog switch and appends timestamped lines to a
 * log.txt file in the app's external files directory. The console methods print only when
 * isWriteLog is true. writeFileI and writeFileE build a line, append it through writeFile, then
 * echo it to the console. writeLogStart and writeLogHead add a device header block. The file path
 * is found on first use and cached in sLogPath.
 */
package com.draronix.qrcode.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.draronix.qrcode.utils.Application;
import com.bellatia.libjee.utils.BDDate;
import com.bellatia.libjee.utils.BDFile;
import com.bellatia.libjee.utils.BDSystem;

import java.io.File;

public class BDLog {
    /**
     * Only the console methods check this switch; the file writers ignore it.
     */
    private static boolean isWriteLog; // 콘솔 로그 남길지 여부

    public static void v(String tag, Object obj) {
        if (isWriteLog) {
            // Concatenating with "" turns a null obj into the text "null", so Log never receives a
            // null message.
            Log.v(tag, obj + "");
        }
    }

    public static void i(String tag, Object obj) {
        if (isWriteLog) {
            Log.i(tag, obj + "");
        }
    }

    public static void d(String tag, Object obj) {
        if (isWriteLog) {
            Log.d(tag, obj + "");
        }
    }

    public static void w(String tag, Object obj) {
        if (isWriteLog) {
            Log.w(tag, obj + "");
        }
    }

    public static void e(String tag, Object obj) {
        if (isWriteLog) {
            Log.e(tag, obj + "");
        }
    }

    /**
     * Builds the exception's text, then each stack frame on its own line, then one level of cause
     * with its frames; deeper causes are left out. The result goes through e(String, Object), so
     * it still prints only when isWriteLog is true.
     */
    public static void e(String tag, Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append(e.toString());
        sb.append("\n");
        for (StackTraceElement el : e.getStackTrace()) {
            sb.append(el);
            sb.append("\n");
        }

        Throwable cause = e.getCause();

        if (cause != null) {
            sb.append("Caused by: ");
            sb.append(cause);
            for (StackTraceElement el : cause.getStackTrace()) {
                sb.append(el);
                sb.append("\n");
            }
        }

        BDLog.e(tag, sb.toString());
    }

    private static String sLogPath;

    /**
     * Returns null when there is no application context or no external files directory. Null is
     * not cached, so the next call tries again; a found path looks like "<external files
     * dir>/log.txt".
     */
    public static String getLogPath() {
        if (sLogPath == null) {
            Context context = Application.context();
            if (context == null) {
                return null;
            }

            File folder = null;
            try {
                // An exception here is treated the same as a missing directory.
                folder = context.getExternalFilesDir(null);
            } catch (Exception e) {
            }

            if (folder == null) {
                return null;
            }
            sLogPath = folder.getAbsolutePath() + "/log.txt";
        }
        return sLogPath;
    }

    public static void writeFileI(String tag, Object text) {
        // A null sDevLogging counts as enabled; only an explicit false suppresses both the file
        // line and the console echo.
        if (Application.sDevLogging != null && !Application.sDevLogging) {
            return;
        }

        BDDate date = new BDDate();
        String datestr = date.format("yyyy-MM-dd HH:mm:ss");
        // Gives lines like "[<timestamp>][i][Tag]text", with no space between the tag bracket and
        // the text.
        String line = "[" + datestr + "][i][" + tag + "]" + text;
        BDLog.writeFile(line);
        i(tag, text);
    }

    public static void writeFileE(String tag, Object text) {
        if (Application.sDevLogging != null && !Application.sDevLogging) {
            return;
        }

        BDDate date = new BDDate();
        String datestr = date.format("yyyy-MM-dd HH:mm:ss");
        String line = "[" + datestr + "][e][" + tag + "]" + text;
        BDLog.writeFile(line);
        e(tag, text);
    }

    /**
     * Appends the text as given, with no timestamp, and drops it without notice when getLogPath
     * returns null.
     */
    public static void writeFile(String text) {
        String path = getLogPath();
        if (path == null)
            return;

        BDFile.appendTo(text, path);
    }

    /**
     * The blank-line writes around the header skip the sDevLogging check; only the header line
     * itself goes through it, tagged with the package name.
     */
    public static void writeLogStart(Context context) {
        BDLog.writeFile("\n\n");
        String msg = "[Log capture started] ";
        msg += Build.MODEL;
        msg += ", " + Build.VERSION.RELEASE;
        msg += ", " + BDSystem.getCurrentLang();
        msg += ", " + BDSystem.getVersion(context);
        BDLog.writeFileI(context.getPackageName(), msg);
        BDLog.writeFile("\n");
    }

    /**
     * Same block as writeLogStart, differing only in the label.
     */
    public static void writeLogHead(Context context) {
        BDLog.writeFile("\n\n");
        String msg = "[Application started] ";
        msg += Build.MODEL;
        msg += ", " + Build.VERSION.RELEASE;
        msg += ", " + BDSystem.getCurrentLang();
        msg += ", " + BDSystem.getVersion(context);
        BDLog.writeFileI(context.getPackageName(), msg);
        BDLog.writeFile("\n");
    }
}
