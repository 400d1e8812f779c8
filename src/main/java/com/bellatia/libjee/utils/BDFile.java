package com.bellatia.libjee.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BDFile {
    private static final String TAG = "BDFile";

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Copies everything left in src to dst. Neither stream is closed. An IOException is printed
     * and gives false.
     */
    public static boolean copy(InputStream src, OutputStream dst) {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        try {
            while ((len = src.read(buffer)) != -1) {
                dst.write(buffer, 0, len);
            }
            dst.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes src to the file at dstPath, replacing its content. src is not closed.
     */
    public static boolean copy(InputStream src, String dstPath) {
        try (FileOutputStream fos = new FileOutputStream(dstPath)) {
            return copy(src, fos);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * False for a null path, a directory or a missing file.
     */
    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * The part after the last '/', e.g. "/sdcard/a/b.txt" gives "b.txt".
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Reads the stream (UTF-8) to its end and closes it.
     */
    public static StringBuilder toStringBuilder(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            char[] buffer = new char[BUFFER_SIZE];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
        }
        return sb;
    }

    /**
     * Size in bytes; 0 for a null path or a missing file.
     */
    public static long filesize(String path) {
        return path == null ? 0L : new File(path).length();
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    /**
     * Appends text and a line break to the file, creating it if needed.
     */
    public static boolean appendTo(String text, String path) {
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(text);
            writer.write("\n");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
