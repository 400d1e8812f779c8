/*
 * Tracks the device position from the fused location client, when Play services are available, and
 * from the LocationManager network and GPS providers. Every fix is passed into onLocationChanged,
 * which keeps the current and previous fix and derives the magnetic declination. It then reports
 * the fix to the GPSTrackerListener, reverse-geocodes the position when it moved, and records the
 * time between fixes. startGps registers these sources and stopGps removes them; a non-null
 * mLocMan marks the tracker as started. The listener must be set before the first fix arrives,
 * because it is called without a null check.
 */
package com.draronix.qrcode.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.utils.LocaleUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.bellatia.libjee.utils.GeoCode;

/**
 * Fixes arrive through the fused client and through the LocationManager providers.
 */
public class GPSTracker implements LocationListener {
    public static final String TAG = "GPSTracker";

    /**
     * This context serves the fused client and geocoding, while mApplContext serves the Play
     * services check, the permission check and the location system service.
     */
    private Context mContext;
    private Context mApplContext;

    /**
     * Only stored and returned through setHold and isHeld; nothing else here reads it.
     */
    private boolean mHeld;
    private boolean mIsGpsActive; // 위성이 현재 위치를 잡고 있는지 여부
    /**
     * Null when the fix sits at latitude 0, longitude 0 and altitude 0; otherwise degrees from
     * GeomagneticField.
     */
    private Float mDeclFromTrueNorth; // 자북과 진북의 편차
    private LocationManager mLocMan;
    private LocationProvider mNetworkProv;
    private LocationProvider mGpsProv;
    private GPSTrackerListener mGPSTrackerListener;
    private Location mCurrentLocation;
    private Location mNetworkLocation;
    private Location mPrevLocation; // 이전 위치
    /**
     * Wall-clock milliseconds of the last handled fix; 0 until the first fix.
     */
    private long mLastLocTS; // 마지막 수신한 위치 받은 시간, 최신 위치
    /**
     * Milliseconds between the last two fixes; stays 0 until the second fix.
     */
    private long mPreviousLocTime; // 이전 위치와의 수신 간격

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    public void setOnLocationChangeListener(GPSTrackerListener listener) {
        mGPSTrackerListener = listener;
    }

    public GPSTracker(Context context) {
        mContext = context;
        mApplContext = context.getApplicationContext();
    }

    /**
     * Without Play services this returns before creating the request, so the fused client stays
     * null. startGps then also uses the network provider, and it calls this method again on each
     * start.
     */
    public void initGps() {
        BDLog.i(TAG, "initGps");

        GoogleApiAvailability google_api_availability = GoogleApiAvailability.getInstance();
        int result = google_api_availability.isGooglePlayServicesAvailable(mApplContext);
        if (result != ConnectionResult.SUCCESS) {
            return;
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

        mLocationRequest = LocationRequest.create();
        // Asks for a fix every 5 s, accepts them as often as every 3 s, and lets delivery be
        // batched for up to 300 s.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setMaxWaitTime(300000);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                BDLog.i(TAG, "onLocationResult: " + locationResult);
                // From a batched result only the newest location is handled.
                onLocationChanged(locationResult.getLastLocation());
            }
        };
    }

    /**
     * Needs fine-location permission and does nothing without it. Because mLocMan is set once
     * started, repeated calls return early until stopGps clears it.
     */
    public void startGps() {
        if (ContextCompat.checkSelfPermission(mApplContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (mLocMan != null) {
            return;
        }

        BDLog.i(TAG, "startGps");

        if (mLocationRequest == null) {
            initGps();
        }

        try {
            // 이벤트 수신 시작
            if (mFusedLocationClient != null) {
                // The last known location, if any, is delivered first; continuous fused updates
                // are requested only after this lookup succeeds.
                mFusedLocationClient.getLastLocation().addOnSuccessListener((location) -> {
                    BDLog.i(TAG, "onSuccess: " + location);
                    if (location != null) {
                        onLocationChanged(location);
                    }
                    // Update callbacks run on the main thread. A stopGps that ran before this
                    // (it clears mLocMan) leaves them unrequested.
                    if (mLocMan != null) {
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
                    }
                });
            }

            // Setting mLocMan here is what the success listener above checks before requesting
            // updates, since that listener runs later on the main thread.
            if (mLocMan == null) {
                mLocMan = (LocationManager) mApplContext.getSystemService(Context.LOCATION_SERVICE);
                BDLog.i(TAG, "startGps, loc manager: " + mLocMan);
            }

            mIsGpsActive = false;
            // The network provider is used only when there is no fused client; the GPS provider is
            // fetched in both cases.
            if (mFusedLocationClient == null && (mNetworkProv == null && mLocMan != null)) {
                // 네트워크 프로바이더 가져오기
                mNetworkProv = mLocMan.getProvider(LocationManager.NETWORK_PROVIDER);
            }

            if (mGpsProv == null && mLocMan != null) {
                // GPS 프로바이더 가져오기
                mGpsProv = mLocMan.getProvider(LocationManager.GPS_PROVIDER);
            }

            BDLog.i(TAG, "startGps, mNetworkProv: " + mNetworkProv);
            BDLog.i(TAG, "startGps, mGpsProv: " + mGpsProv);
            if (mNetworkProv != null) {
                // Both providers report at most every 3000 ms with no minimum distance, into this
                // object's onLocationChanged.
                mLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this);
            }
            if (mGpsProv != null) {
                mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clearing the providers and mLocMan lets the next startGps fetch them again and request
     * updates anew.
     */
    public void stopGps() {
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

        if (mLocMan != null) {
            mLocMan.removeUpdates(this);
            mNetworkProv = null;
            mGpsProv = null;
            mLocMan = null;
        }
    }

    /**
     * Every fix goes to the listener, but a geocode lookup starts only on the first fix or when
     * latitude or longitude changed. An identical repeated position therefore triggers no new
     * address.
     */
    private void updateLocationAndBearing() {
        if (mCurrentLocation != null) {
            mGPSTrackerListener.onUpdateCurrentLocation(mCurrentLocation, mLastLocTS, mPreviousLocTime, mDeclFromTrueNorth);

            if (mPrevLocation == null || mPrevLocation.getLatitude() != mCurrentLocation.getLatitude()
                    || mPrevLocation.getLongitude() != mCurrentLocation.getLongitude()) {
                GeoCode.getAddressFromLocation(mContext, 0, mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude(), LocaleUtils.getLocale(),
                        new GeoCode.OnGetAddressFromLocationListener() {
                    @Override
                    public void onGetAddressFromLocation(int requestId, Address address) {
                        BDLog.i(TAG, "onGetAddressFromLocation, address: " + address);
                        if (address == null) {
                            return;
                        }

                        // The request id is always 0, and addresses that come back null are
                        // dropped.
                        mGPSTrackerListener.onUpdateAddress(0, address);
                    }
                });
            }
        }
    }

    /**
     * A new Location has latitude, longitude and altitude 0, so this fix leaves mDeclFromTrueNorth
     * null and is reported at 0, 0.
     */
    public void updateMockLocation() {
        onLocationChanged(new Location(LocationManager.PASSIVE_PROVIDER));
    }

    @Override
    public void onLocationChanged(Location location) {
        BDLog.i(TAG, "onLocationChanged: " + location);
        // The altitude and speed saved here come from the fix before the current one, read before
        // the fields shift below.
        double currentAltitude = 0;
        float currentSpeed = 0;
        if (mPrevLocation != null) {
            currentAltitude = mPrevLocation.getAltitude();
            currentSpeed = mPrevLocation.getSpeed();
        }

        mPrevLocation = mCurrentLocation;
        // The fix is stored as a copy, so later changes to the caller's object don't reach
        // mCurrentLocation.
        mCurrentLocation = new Location(location);

        if (mIsGpsActive) {
            mPrevLocation.setAltitude(currentAltitude);
            mPrevLocation.setSpeed(currentSpeed);
        }

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Declination uses the saved older altitude, not this fix's altitude; on the first two
        // fixes it is 0.
        double alt = currentAltitude;

        if (lat == 0 && lng == 0 && alt == 0) {
            mDeclFromTrueNorth = null;

        } else {
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) lat,
                    (float) lng,
                    (float) alt,
                    System.currentTimeMillis());

            mDeclFromTrueNorth = geomagneticField.getDeclination();
        }
        BDLog.i(TAG, "onLocationChanged: declFromTrueNorth: " + mDeclFromTrueNorth);

        // The listener is called before the timestamps update below, so it gets the previous
        // values. On the first fix it receives lastTs 0 and prevTs 0; on a second fix 3000 ms
        // later it gets the first fix's time and prevTs 0, and mPreviousLocTime becomes 3000
        // afterwards.
        updateLocationAndBearing();

        // last location getting time
        long newTS = System.currentTimeMillis();
        if (mLastLocTS > 0) {
            mPreviousLocTime = newTS - mLastLocTS;
        }
        mLastLocTS = newTS;
    }

    /**
     * Requires mLocMan, which is non-null only between startGps and stopGps.
     */
    private boolean isNetworkLocationSet() {
        return mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isGpsLocationSet() {
        return mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // Below API 30 these LocationListener methods have no default body.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public boolean isHeld() {
        return mHeld;
    }

    public void setHold(boolean hold) {
        mHeld = hold;
    }

    public interface GPSTrackerListener {
        /**
         * declFromNorth may be null, as described for mDeclFromTrueNorth.
         */
        void onUpdateCurrentLocation(Location location, long lastTs, long prevTs, Float declFromNorth);
        void onUpdateAddress(int requestId, Address address);
    }

    /**
     * Each pair of set calls overwrites the one before, so only the last unconditional pair
     * survives. A language containing "en" replaces it, and one containing "ko" is checked last
     * and wins over both.
     */
    private void setMockLocation(Location mock) {
        mock.setLatitude(41.905938);
        mock.setLongitude(12.482812);

        mock.setLatitude(39.169573);
        mock.setLongitude(-120.14418);

        mock.setLatitude(39.1774504);
        mock.setLongitude(-120.1782257);

        mock.setLatitude(39.172572);
        mock.setLongitude(-120.183358);

        // Berlin
        mock.setLatitude(52.516941);
        mock.setLongitude(13.4870302);

        // Berlin
        mock.setLatitude(52.502795);
        mock.setLongitude(13.445323);

        mock.setLatitude(53.563354);
        mock.setLongitude(13.279303);

        // mumbai
        mock.setLatitude(19.061467);
        mock.setLongitude(72.885812);

        mock.setLatitude(28.481079);
        mock.setLongitude(77.517772);

        // New Delhi
        mock.setLatitude(28.594373);
        mock.setLongitude(77.184871);

        // 1 Moscow
        mock.setLatitude(55.688157);
        mock.setLongitude(37.615664);

        // 2 Osaka
        mock.setLatitude(34.685123);
        mock.setLongitude(135.493197);

        mock.setLatitude(34.823378);
        mock.setLongitude(135.664144);

        // 4 Guangzhou
        mock.setLatitude(23.125542);
        mock.setLongitude(113.261810);

        // 5 Zhaoqing
        mock.setLatitude(23.537938);
        mock.setLongitude(111.337123);

        mock.setLatitude(37.666577);
        mock.setLongitude(126.891359);

        // 7 Seoul
        mock.setLatitude(37.576329);
        mock.setLongitude(127.011629);

        // 8 Seoul
        mock.setLatitude(37.551166);
        mock.setLongitude(126.988217);

        if (LocaleUtils.getLocale().getLanguage().contains("en")) {
            // 9 Mountain view, Silicon valley
            mock.setLatitude(37.422003);
            mock.setLongitude(-122.084056);
        }

        if (LocaleUtils.getLocale().getLanguage().contains("ko")) {
            mock.setLatitude(37.578509);
            mock.setLongitude(126.976962);
        }
    }
}
