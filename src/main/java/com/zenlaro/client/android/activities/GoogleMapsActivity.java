/*
 * Shows a full-screen Google map centred on a latitude and longitude passed as intent extras, with
 * image buttons that switch the map type, toggle the traffic layer and pan back to that point.
 * onCreate wires the buttons, places the map fragment's view inside mapLayout and asks for the map
 * asynchronously. onMapReady then keeps the GoogleMap, reads the coordinates and animates the
 * camera to them. Button taps act only after onMapReady has run, because every action goes through
 * googleMap. Back or Enter finishes the activity.
 */
package com.zenlaro.client.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomButtonsController;

import app.client.BaseActivity;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.util2.ValueUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.zenlaro.client.android.app.R;

@SuppressLint("ResourceAsColor")
public class GoogleMapsActivity extends BaseActivity
											implements 
											ZoomButtonsController.OnZoomListener,
											View.OnClickListener,
											OnMapReadyCallback {

	/**
	 * pan to target location button
	 */
	public ImageView locationButton;

	/**
	 * map mode - satellite button
	 */
	public ImageView satelliteButton;

	/**
	 * hybrid button - toggles the traffic layer
	 */
	public ImageView hybridButton;

	/**
	 * map mode - normal button
	 */
	public ImageView normalButton;
	/** Indicates if activity is paused. */
	public boolean paused;

	/**
	 * Set only in onMapReady, so it stays null until the asynchronous map callback arrives.
	 */
	public GoogleMap googleMap;

	public LinearLayout mapLayout;
		
	/**
	 * Built in onMapReady from the intent extras and reused by the location button to pan back.
	 */
	public LatLng targetLocation;
	
	/**
	 * Looked up by id R.id.map in the activity's fragment manager; getMapAsync on it delivers the
	 * map to onMapReady.
	 */
	public MapFragment mapFragment;

	@Override
	public void onClick(final View v) {
		// googleMap is null until onMapReady runs, so a tap before then is ignored.
		if (this.googleMap == null) {
			return;
		}
		// The clicked view is compared with the four stored buttons; a click from any other view
		// does nothing.
		if (v.equals(this.satelliteButton)) {
			this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (v.equals(this.normalButton)) {
			this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (v.equals(this.hybridButton)) {
			// The hybrid button leaves the map type alone; each tap flips the traffic overlay on
			// or off.
			this.googleMap.setTrafficEnabled(!this.googleMap.isTrafficEnabled());
		} else if (v.equals(this.locationButton)) {
			// newLatLng keeps the current zoom level, unlike the zoom of 17 used for the first
			// camera move in onMapReady.
			this.googleMap.animateCamera(CameraUpdateFactory.newLatLng(this.targetLocation));
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.googlemaps_two_activity);
		
		findViewById(R.id.mainlayout).setFilterTouchesWhenObscured(true);		
		((LinearLayout) findViewById(R.id.ButtonBar)).setBackgroundColor(R.color.transparent);
		this.hybridButton = (ImageView) findViewById(R.id.HybridButton);
		this.satelliteButton = (ImageView) findViewById(R.id.SatelliteButton);
		this.normalButton = (ImageView) findViewById(R.id.NormalButton);
		this.locationButton = (ImageView) findViewById(R.id.LocationButton);

		this.hybridButton.setOnClickListener(this);
		this.satelliteButton.setOnClickListener(this);
		this.normalButton.setOnClickListener(this);		
		this.locationButton.setOnClickListener(this);

		this.mapLayout = (LinearLayout) findViewById(R.id.mapViewLayout);
		
		// Without Google Play services the activity closes before the map fragment is looked up,
		// so getMapAsync is never reached.
		if (!ValueUtils.isGooglePlayAvailable(this)) {
			finish();
			return;
		}

			this.mapFragment = (MapFragment) getFragmentManager()
					.findFragmentById(R.id.map);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mapView;
			if (this.mapFragment == null) {
				// No map fragment yet, inflate its layout (under its layout: with no parent, whose id
				// is 0, the fragment manager would take the activity's headless fragment for it)
				mapView = inflater.inflate(R.layout.synevel_google_maps_fragment_screen_view, this.mapLayout, false);
				this.mapFragment = (MapFragment) getFragmentManager()
						.findFragmentById(R.id.map);
			} else {
				// Reuse the fragment's existing view, detached from its old parent.
				mapView = this.mapFragment.getView();
				// A view can have only one parent, so it is detached from its previous container
				// before addView below, which would otherwise throw IllegalStateException.
				ViewParent parent = mapView.getParent();
				if (parent != null && parent instanceof ViewGroup) {
				    ((ViewGroup) parent).removeView(mapView);
				}
				this.mapFragment.onResume();
			}
			
		// Add the view to linear layout
		this.mapLayout.addView(mapView);
		// Get handle to Google map.
		this.mapFragment.getMapAsync(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {

		boolean keyHasBeenHandled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ENTER) {
			finish();
			keyHasBeenHandled = true;
		}
		return keyHasBeenHandled;
	}

	
	/**
	 * Configures the map once it is available and moves the camera to the target.
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		this.googleMap = googleMap;

		this.googleMap.clear();

		// The my-location layer is switched on only after all location permissions are granted; on
		// denial nothing changes and the map works without it.
		PermissionRequester.requestPermissions(PermissionRequester.LOCATION_PERMISSIONS, this, null, new PermissionCallback() {
			@Override
			public void allPermissionsGranted() {
				GoogleMapsActivity.this.googleMap.setMyLocationEnabled(true);
			}

			@Override
			public void permissionsDenied(final String[] permissions) {
			
			}
		});

		// The built-in my-location button is hidden so panning back goes through locationButton;
		// the map's own zoom controls are shown instead.
		this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		this.googleMap.getUiSettings().setZoomControlsEnabled(true);
		this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// Bundle.getDouble returns 0.0 for a missing key, so absent extras centre the map at
		// latitude 0, longitude 0.
		final Bundle extras = getIntent().getExtras();
		final double lat = extras.getDouble("latitude");
		final double lng = extras.getDouble("longitude");

		this.targetLocation = new LatLng(lat, lng);

		// Zoom level 17 is applied with a 1000 ms animation and no completion callback.
		final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(this.targetLocation, 17);
	
		googleMap.animateCamera(cameraUpdate, 1000, null);
		
	}
	
	/**
	 * Records that the activity is paused; onResume clears the flag again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.paused) {
			this.paused = false;
		}
	}

	/**
	 * Both ZoomButtonsController callbacks are left empty; zooming comes from the map's own
	 * controls enabled in onMapReady.
	 */
	@Override
	public void onVisibilityChanged(final boolean visible) {
		// Ignore
	}

	@Override
	public void onZoom(final boolean zoomIn) {
		// Ignore		
	}

}
