/*
 * Adds to PremiumApi a shared instance and a book lookup by ISBN. searchGoogleBook checks
 * connectivity, sends a GET to the Books volumes endpoint through the inherited HTTP client, and
 * reads the first matching volume. It then passes that volume's fields to the listener.
 */
package com.draronix.qrcode.core;

import android.content.Context;

import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.utils.Application;
import com.bellatia.libjee.core.PremiumApi;
import com.bellatia.libjee.utils.BDSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi extends PremiumApi {
    private static HttpApi sThis;

    public HttpApi(Context cxt, String appId, String appName, String storeType) {
        super(cxt, appId, appName, storeType);
    }

    /**
     * The first call's context and the current store type build the one instance; contexts passed
     * on later calls are ignored.
     */
    public static HttpApi instance(Context cxt) {
        if (sThis == null) {
            sThis = new HttpApi(cxt, "qrcode_dek", "qrcode_dek", Application.storeType.toString());
        }
        return sThis;
    }

    public interface OnSearchGoogleBookListener {
        void onSearchGoogleBook(String title, String authors, String publisher, String publishedDate, int pageCount, String infoLink);
    }

    public void searchGoogleBook(final String isbn, final OnSearchGoogleBookListener listener) {
        BDLog.i("PremiumApi", "searchGoogleBook, isbn: " + isbn);

        // Without a network the method returns and the listener is never called.
        if (!BDSystem.isNetworkAvailable(mApplContext)) {
            BDLog.i("PremiumApi", "searchGoogleBook: network is not available");
            return;
        }

        // The system property books.server.url, when set, replaces the default base host; the path
        // and "q=isbn:" query stay the same.
        final String url = System.getProperty("books.server.url", "https://www.googleapis.com") + "/books/v1/volumes?q=isbn:" + isbn;

        mHttp.get(url, null, (code, extraCode, result) -> {
            BDLog.i("PremiumApi", "searchGoogleBook, listen, code: " + code + ", extraCode: " + extraCode);
            BDLog.i("PremiumApi", "searchGoogleBook, listen, result: " + result);

            // A null response body also ends the request without calling the listener.
            if (result == null) {
                return;
            }

            String title = null;
            String authors = null;
            String publisher = null;
            String publishedDate = null;
            int pageCount = 0;
            String infoLink = null;

            // A body with no "items" or with an empty array throws JSONException here, which is
            // caught. The listener still runs with whatever fields were read before the failure:
            // all null and 0 when nothing was read.
            try {
                JSONObject root = new JSONObject(result);
                JSONArray items = (JSONArray)root.get("items");
                JSONObject item0 = items.getJSONObject(0);
                JSONObject volumeInfo = item0.getJSONObject("volumeInfo");

                if (volumeInfo.has("title"))
                    title = volumeInfo.getString("title");

                // Authors are joined with ", ", so ["A","B"] becomes "A, B", and an empty array
                // gives "".
                if (volumeInfo.has("authors")) {
                    JSONArray array = (JSONArray)volumeInfo.get("authors");
                    authors = "";
                    for (int i = 0, arrSize = array.length(); i < arrSize; i++) {
                        if (authors.length() > 0) {
                            authors += ", ";
                        }
                        authors += array.get(i);
                    }
                }

                if (volumeInfo.has("publisher"))
                    publisher = volumeInfo.getString("publisher");

                if (volumeInfo.has("publishedDate"))
                    publishedDate = volumeInfo.getString("publishedDate");

                // pageCount stays 0 when the volume has no page count.
                if (volumeInfo.has("pageCount"))
                    pageCount = volumeInfo.getInt("pageCount");

                if (volumeInfo.has("infoLink"))
                    infoLink = volumeInfo.getString("infoLink");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached for every non-null response, whether parsing finished or failed partway.
            if (listener != null)
                listener.onSearchGoogleBook(title, authors, publisher, publishedDate, pageCount, infoLink);
        });
    }
}
