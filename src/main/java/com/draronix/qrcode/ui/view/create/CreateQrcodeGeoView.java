/*
 * Builds geo QR-code text from a latitude field and a longitude field, and keeps a map marker in
 * step with them. Typing, a map tap or a GPS fix all end up in the two fields. The field listeners
 * report the formatted text through mDataChangeListener and refresh the marker. The map arrives
 * asynchronously, so mMap stays null until onMapReady, and marker updates before then are skipped.
 * setData retries on a 500 ms handler loop until the map exists. Location requests go through
 * getMyLocation, which either starts GPSTracker or asks the permission listener; grantPermission
 * re-enters it once access is given.
 */
package com.draronix.qrcode.ui.view.create;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.draronix.qrcode.R;
import com.draronix.qrcode.common.BDLog;
import com.draronix.qrcode.core.GPSTracker;
import com.draronix.qrcode.db.ScanHistoryTable;
import com.draronix.qrcode.ui.view.base.CreateQrcodeBaseView;
import com.draronix.qrcode.ui.view.control.EditRowView;
import com.draronix.qrcode.ui.view.control.InterceptTouchMapFragment;
import com.draronix.qrcode.utils.LocaleUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.Result;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.bellatia.libjee.utils.BDString;

public class CreateQrcodeGeoView extends CreateQrcodeBaseView implements OnMapReadyCallback, View.OnClickListener
{
	private static final String TAG = "CreateQrcodeGeoView";
	/**
	 * Both fields hold raw text; it is parsed to double only in updateMapLocation and
	 * isValidInputs.
	 */
	EditRowView mLatitudeEv, mLongitudeEv;

	/**
	 * Null until onMapReady runs, and it stays null if the activity has no map fragment.
	 */
	GoogleMap mMap = null;
	/**
	 * Created on the first permitted location request and reused by later ones.
	 */
	GPSTracker mGPSTracker;
	/**
	 * Bound to the looper of the thread that constructs the view; it drives the map retry loop.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Used only for the starting camera in onMapReady; later marker moves keep whatever zoom the
	 * map has.
	 */
	final int DEFAULT_ZOOM = 15;

	/**
	 * Passing false skips the GPS request at construction; the XML constructors always make it.
	 */
	public CreateQrcodeGeoView(Context context, boolean getMyLocation)
	{
		super(context);
		init(getMyLocation);
	}

	public CreateQrcodeGeoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(true);
	}

	public CreateQrcodeGeoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(true);
	}

	private void init(boolean getMyLocation)
	{
		Context context = getContext();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_create_qrcode_geo, this);

		mLatitudeEv = findViewById(R.id.latitude_editrowview);
		// Each latitude edit reports the new text, clears an earlier range error and moves the
		// marker.
		mLatitudeEv.setOnTextChangeListener(text -> {
			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
			mLatitudeEv.setError(null);

			updateMapLocation();
		});

		mLongitudeEv = findViewById(R.id.longitude_editrowview);
		mLongitudeEv.setOnTextChangeListener(text -> {
			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
			mLongitudeEv.setError(null);

			updateMapLocation();
		});

		// The fragment is looked up in the hosting activity, so the context must be an
		// AppCompatActivity for this cast to succeed.
		InterceptTouchMapFragment mapFragment = (InterceptTouchMapFragment) ((AppCompatActivity)context).getSupportFragmentManager().findFragmentById(R.id.map);
		if (mapFragment != null) {
			mapFragment.setOnTouchListener(new InterceptTouchMapFragment.OnTouchListener()
			{
				@Override
				public void onStartScrollingMap() {
					// parent 의 터치 이벤트를 막도록 한다. (parent 가 ScrollView 이면 수직 스크롤이 되도록)
					getParent().requestDisallowInterceptTouchEvent(true);
				}

				@Override
				public void onStopScrollingMap() {
					// ACTION_UP 때는 다시 parent 의 터치 이벤트를 막지 않도록 한다.
					getParent().requestDisallowInterceptTouchEvent(false);
				}
			});

			// onMapReady is delivered later; until it is, updateMapLocation returns without
			// drawing.
			mapFragment.getMapAsync(this);
		}

		View view = findViewById(R.id.my_location_button);
		view.setOnClickListener(this);

		// call for first time
		mLatitudeEv.postDelayed(() -> {
			if (mDataChangeListener != null)
				mDataChangeListener.onDataChange(getQrcodeFormattedText());
		}, 500);

		if (getMyLocation) {
			getMyLocation();
		}
	}

	/**
	 * Either fine or coarse location permission counts as allowed.
	 */
	private boolean isLocationAccessAllowed()
	{
		return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Without permission nothing is started and the permission listener is told instead;
	 * grantPermission calls back here once access is granted.
	 */
	private void getMyLocation()
	{
		// 위치 정보 접근 허가 확인
		if (isLocationAccessAllowed()) {
			if (mGPSTracker == null) {
				mGPSTracker = new GPSTracker(getContext());
			}
			mGPSTracker.setOnLocationChangeListener(new GPSTracker.GPSTrackerListener() {
				@Override
				public void onUpdateCurrentLocation(Location location, long pointsTaken, long pointIdx, Float totalKm)
				{
					BDLog.i(TAG, "onUpdateCurrentLocation: " + location);
					// Only the first fix is used: its coordinates are written into the fields and
					// the tracker is stopped right after.
					mLatitudeEv.setText(String.valueOf(location.getLatitude()));
					mLongitudeEv.setText(String.valueOf(location.getLongitude()));

					mGPSTracker.stopGps();
				}

				@Override
				public void onUpdateAddress(int gpsStatus, Address addr)
				{
				}
			});

			mGPSTracker.startGps();

		} else {
			if (mLocationPermRequestListener != null)
				mLocationPermRequestListener.onRequestPermission();
		}
	}

	/**
	 * Runs after the location permission is granted, so the pending location request is retried.
	 */
	@Override
	public void grantPermission()
	{
		getMyLocation();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// A tracker still waiting for its first fix is stopped when the screen goes away.
		if (mGPSTracker != null)
			mGPSTracker.stopGps();
		super.onDetachedFromWindow();
	}

	/**
	 * Builds GEO:lat,lon and, as a side effect, shows the confirm menu only while at least one
	 * field has text. An empty field leaves its side of the comma blank, e.g. latitude 37.5 with
	 * no longitude gives GEO:37.5,.
	 */
	@Override
	protected String getQrcodeFormattedText()
	{
		String lat = mLatitudeEv.getText();
		String lon = mLongitudeEv.getText();

		boolean has = lat.length() > 0 || lon.length() > 0;
		showConfirmMenu(has);

		StringBuilder sb = new StringBuilder();
		sb.append("GEO:");
		if (lat.length() > 0) {
			sb.append(lat);
		}
		sb.append(",");
		if (lon.length() > 0) {
			sb.append(lon);
		}
		return sb.toString();
	}

	@Override
	public void resetInputs()
	{
		mLatitudeEv.clear();
		mLongitudeEv.clear();
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		BDLog.i(TAG, "onMapReady: " + googleMap);
		mMap = googleMap;

		// Only locales whose country contains KR or US get a preset starting camera at
		// DEFAULT_ZOOM; other countries keep the map's default camera.
		String curCountry = LocaleUtils.getLocale().getCountry();
		if (curCountry.contains("KR")) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.578509, 126.976962), DEFAULT_ZOOM));

		} else if (curCountry.contains("US")) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.422003, -122.084056), DEFAULT_ZOOM));
		}

		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);

		// A tap writes the tapped coordinates into both fields and moves the single marker there.
		mMap.setOnMapClickListener(latLng -> {
			BDLog.i(TAG, "onMapClick: " + latLng.latitude + ", " + latLng.longitude);

			mLatitudeEv.setText(String.valueOf(latLng.latitude));
			mLongitudeEv.setText(String.valueOf(latLng.longitude));

			updateMapLocation();
		});
	}

	/**
	 * Redraws the map as one marker at the parsed field values. mMap.clear removes the previous
	 * marker first, and newLatLng recentres the camera without changing the zoom.
	 */
	private void updateMapLocation()
	{
		double latitude = BDString.toDouble(mLatitudeEv.getText());
		double longitude = BDString.toDouble(mLongitudeEv.getText());
		if (mMap == null) {
			BDLog.i(TAG, "GoogleMap is null");
			return;
		}
		BDLog.i(TAG, "updateMapLocation, lat: " + latitude + ", long: " + longitude + ", zoom: " + mMap.getCameraPosition().zoom);

		mMap.clear();

		mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
		mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.my_location_button) {
			getMyLocation();
		}
	}

	/**
	 * Both fields are checked without short-circuit, so each invalid field gets its own error. An
	 * empty field fails. The ranges are inclusive: -90 to 90 for latitude and -180 to 180 for
	 * longitude. E.g. latitude 91 with longitude 0 returns false and marks only the latitude
	 * field.
	 */
	@Override
	public boolean isValidInputs()
	{
		boolean latValid = true;
		String latitudeStr = mLatitudeEv.getText();
		double latitude = BDString.toDouble(latitudeStr);
		if (latitudeStr.length() == 0 || (-90 <= latitude && latitude <= 90) == false) {
			latValid = false;
		}
		if (latValid == false) {
			mLatitudeEv.setError(getContext().getString(R.string.msg_invalid_latitude));
		}

		boolean longValid = true;
		String longitudeStr = mLongitudeEv.getText();
		double longitude = BDString.toDouble(longitudeStr);
		if (longitudeStr.length() == 0 || (-180 <= longitude && longitude <= 180) == false) {
			longValid = false;
		}
		if (longValid == false) {
			mLongitudeEv.setError(getContext().getString(R.string.msg_invalid_longitude));
		}

		if (latValid == false || longValid == false)
			return false;

		return true;
	}

	/**
	 * Returns true when both fields still equal the values last loaded by setData, or empty
	 * strings if nothing was loaded. Otherwise it calls confirmClose and returns false.
	 */
	@Override
	public boolean onBackPressed()
	{
		if (mLatitudeEv.getText().equals(mOldLatitude) && mLongitudeEv.getText().equals(mOldLongitude)) {
			return true;
		}
		confirmClose();
		return false;
	}

	/**
	 * Snapshots are read back after setText, so the comparison uses the text exactly as the field
	 * stores it.
	 */
	String mOldLatitude = "", mOldLongitude = "";
	/**
	 * The history row must parse as a geo result, because the result is cast to GeoParsedResult.
	 * Coordinates are written as String.valueOf of the parsed doubles, and the marker update waits
	 * for the map.
	 */
	@Override
	public void setData(ScanHistoryTable.ScanHistoryRow history)
	{
		ParsedResult result = ResultParser.parseResult(new Result(history.value, null, null, history.format));
		GeoParsedResult geoResult = (GeoParsedResult) result;

		if (mLatitudeEv != null) {
			mLatitudeEv.setText(String.valueOf(geoResult.getLatitude()));
			mOldLatitude = mLatitudeEv.getText();
		}

		if (mLongitudeEv != null) {
			mLongitudeEv.setText(String.valueOf(geoResult.getLongitude()));
			mOldLongitude = mLongitudeEv.getText();
		}

		updateMapLocationUntilMapAvailable();
	}

	/**
	 * Never reset, so all setData calls on this view share one retry budget.
	 */
	private int mUpdateMapLocationCount = 0;
	/**
	 * Each call posts one check 500 ms later and bumps the count. Calls made with counts 0 through
	 * 5 post, so at most six checks run, about 3 seconds in all, before it stops silently.
	 */
	private void updateMapLocationUntilMapAvailable()
	{
		if (mUpdateMapLocationCount > 5)
			return;

		BDLog.i(TAG, "updateMapLocationUntilMapAvailable, count: " + mUpdateMapLocationCount);

		mHandler.postDelayed(() -> {
			if (mMap != null) {
				updateMapLocation();
			} else {
				updateMapLocationUntilMapAvailable();
			}
		}, 500);

		mUpdateMapLocationCount++;
	}
}
