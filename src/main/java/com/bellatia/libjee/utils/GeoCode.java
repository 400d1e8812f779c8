/*
 * Turns addresses into coordinates and coordinates into addresses. The address lookup runs the
 * Android Geocoder on a new thread, and when the Geocoder throws an IOException it retries through
 * a web request sent with BDHttp and parses the JSON reply. The reverse lookup calls the Geocoder
 * directly on the caller's thread. Results reach the caller only through the listener interfaces,
 * and only the first match is passed on; no match, a failed request or a parse error produces no
 * callback at all.
 */
package com.bellatia.libjee.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.draronix.qrcode.common.BDLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GeoCode {

    private static final String TAG = "GeoCode";

    public interface OnGetLocationFromAddressListener {
        void onGetLocationFromAddress(double latitude, double longitude);
    }

    public interface OnGetAddressFromLocationListener {
        void onGetAddressFromLocation(int requestId, Address address);
    }

    public static class LatLng {
        public double latitude;
        public double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
    
    /**
     * Returns at once; the listener is called from the worker thread, and only when the Geocoder
     * yields at least one address. An empty or null result ends silently, since the web fallback
     * runs only on IOException.
     */
    public static void getLocationFromAddress(final Context context, final String address, final OnGetLocationFromAddressListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder coder = new Geocoder(context, Locale.getDefault());
                try {
                    List<Address> addresses = coder.getFromLocationName(address, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address location = addresses.get(0);
                        BDLog.i(TAG, "getLocationFromAddress: " + location);
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        if (listener != null) {
                            listener.onGetLocationFromAddress(latitude, longitude);
                        }
                    }
                } catch (IOException e) { // Geocoder failed; fall back to the web lookup
                    GeoCode.getLocationFromAddress(address, listener);
                }
            }
        }).start();
    }

    public static void getLocationFromAddress(String address, final OnGetLocationFromAddressListener listener) {
        try {
            // Encodes the address for the query string, e.g. "1 Main St" becomes 1+Main+St. Java
            // guarantees UTF-8, so the catch branch is not expected to run.
            address = URLEncoder.encode(address, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String uri = "http://maps.google.com/maps/api/geocode/json?address="
                + address + "&ka&sensor=false";
        BDLog.i(TAG, "getLocationFromAddress: " + uri);
        BDHttp httpMethod = new BDHttp();
        httpMethod.get(uri, null, new BDHttp.OnHttpMethodListener() {

            @Override
            public void onHttpMethodResult(BDHttp.HttpNotifyCode notifyCode, int responseCode, String responseText) {
                // A null body ends the lookup without a callback.
                if (responseText == null) {
                    return;
                }
                try {
                    JSONObject jObject = new JSONObject(responseText);
                    // Reads results[0].geometry.location; an empty results array makes
                    // getJSONObject(0) throw JSONException, which is caught, so no callback
                    // follows.
                    double longitude = ((JSONArray)jObject.get("results")).getJSONObject(0)
                        .getJSONObject("geometry").getJSONObject("location")
                        .getDouble("lng");
                    double latitude = ((JSONArray)jObject.get("results")).getJSONObject(0)
                        .getJSONObject("geometry").getJSONObject("location")
                        .getDouble("lat");
                    if (listener != null) {
                        listener.onGetLocationFromAddress(latitude, longitude);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Uses the device's default locale for the text of the returned address.
     */
    public static void getAddressFromLocation(Context context, int requestId, double latitude, double longitude,
                                              OnGetAddressFromLocationListener listener) {
        getAddressFromLocation(context, requestId, latitude, longitude, Locale.getDefault(), listener);
    }

    public static void getAddressFromLocation(Context context, final int requestId, final double latitude, final double longitude,
                                              final Locale locale, final OnGetAddressFromLocationListener listener) {
        BDLog.i(TAG, "getAddressFromLocation() called: " + latitude + ", " + longitude);
        
        // Coordinates outside the valid ranges, e.g. latitude 91, return before the Geocoder is
        // created and without calling the listener.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return;
        }
        
        Geocoder geoCoder = new Geocoder(context, locale);
        List<Address> addresses = null;

        try {
            // Runs synchronously on the calling thread; an IOException is logged and leaves
            // addresses null, so the listener is not called.
            addresses = geoCoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // requestId is handed back unchanged so the caller can tell which request a reply belongs
        // to.
        if (addresses != null && addresses.size() > 0 && listener != null) {
            listener.onGetAddressFromLocation(requestId, addresses.get(0));
        }
    }
}
