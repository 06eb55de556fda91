/*
 * Shows a form question as a map of markers taken from the Filter model, with an optional route
 * line, a located-user marker and an info window per marker. The constructor asks for location
 * permission, and both permission callbacks, like onFinish, run initMapView. initMapView builds
 * the layout, attaches the map fragment's view and calls getMapAsync, so onMapReady runs later and
 * reads markerData, which initMapView must already have created. onMapReady tags each model marker
 * with its model index, and the click, info-window and drag handlers use that tag to turn user
 * actions into ChangeEvents for the AbstractScreen. onDispose stops the fragment and posts a
 * message to MapHandler, which switches the my-location layer off.
 */
package app.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import app.client.ClientProxy;
import app.directions.GeoPoint;
import app.directions.Route2;
import app.dispatch.StartupDelegate;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.style.Point2;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.util3.StringUtils2;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Step;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenlaro.client.android.app.R;

import app.data.ChangeEvent;
import formdata.MapDataSource;

import lorvemex.Filter;

import listener.BooleanCallback;

import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import logging.Logger;

import ui.preview.ActionButtonListener;
import ui.preview.PreviewView;

/**
 * Registers itself with the map as marker-drag, marker-click and info-window-click listener and as
 * info window adapter, with the direction library as DirectionCallback, with PermissionRequester
 * as PermissionCallback and with the toolbar as ActionButtonListener.
 */
public class MapScreen extends QuestionView implements FinishListener, TriggerListener, RunListener,
        ZoomButtonsController.OnZoomListener, ActionButtonListener, BooleanCallback, OnMapReadyCallback, DirectionCallback,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.InfoWindowAdapter,
        GoogleMap.OnMarkerClickListener,
        PermissionCallback {

    public final String logTag = MapScreen.class.getSimpleName();

    /**
     * Upper bound in pixels for the info window's text views; -1 until the constructor sets it to
     * half the screen width.
     */
    public int maxInfoWidth = -1;
    /**
     * Written only by allPermissionsGranted and permissionsDenied; onMapReady and MapHandler check
     * it before calling setMyLocationEnabled.
     */
    public boolean hasLocationPermission = false;
    /**
     * The same object as the dataSource passed to the constructor, cast to Filter; it supplies
     * marker positions, labels, colours, route and map type.
     */
    public final Filter model;
    public final AbstractScreen eventHandler;

    /**
     * Status text handed to the toolbar in initMapView and again once requestMyLocation gets a
     * fix.
     */
    public String myLocationTitle;

    public MapFragment mapFragment;
    public View mapView;

    public GoogleMap googleMap;
    /**
     * Keys are the markers on the map, and fitCameraToMarkers frames exactly these; values are the
     * model's image object for that marker (shown by getInfoContents when it is a Bitmap) or null
     * for the located-user marker.
     */
    public HashMap<Marker, Object> markerData;
    public List<LatLng> routePoints;
    /**
     * Holds the polylines returned by googleMap.addPolyline in onDirectionSuccess; the list is
     * emptied at the start of each successful result.
     */
    public List<Polyline> routeLines;

    public ViewGroup container;

    /**
     * A MapHandler for this screen; onDispose posts an empty message so the my-location layer is
     * switched off when the handler processes it rather than inside onDispose.
     */
    public Handler handler;

    public PreviewView toolbar;

    /**
     * dataSource must be a Filter, or the cast throws ClassCastException, and ClientProxy's helper
     * must be set, or requireNonNull throws. The map itself is not built here: that happens once
     * the permission answer arrives or onFinish runs.
     */
    public MapScreen(View view, MapDataSource dataSource, boolean isClient, AbstractScreen eventHandler, Refreshable refreshable, StartupDelegate startupDelegate, ScreenSize screenSize) {
        super(view, dataSource, isClient, eventHandler, refreshable, startupDelegate);
        this.model = ((Filter) dataSource);
        Objects.requireNonNull(ClientProxy.getInstance().helper);
        this.myLocationTitle = "my-location";
        handler = new MapHandler(this);

        try {
            String packageName = ClientProxy.getInstance().host.getPackageName();
            String apiKey = (String) ClientProxy.getInstance().host.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
                    .get("com.google.android.maps.v2.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {}
        this.eventHandler = eventHandler;
        // For example a 1080-pixel-wide screen gives info text at most 540 pixels wide.
        maxInfoWidth = screenSize.width / 2;
        // Passes this as the callback, so the answer lands in allPermissionsGranted or
        // permissionsDenied, both of which call initMapView.
        PermissionRequester.requestPermissions(
                PermissionRequester.LOCATION_PERMISSIONS,
                ClientProxy.getInstance().host,
                null,
                this);
        setContentDescription("MapScreenView");
    }

    @Override
    public void applyLayout(ScreenSize screenSize) {
        // Recomputes the text width bound after a size change; invalidating mapView makes it
        // redraw with the new layout.
        maxInfoWidth = screenSize.width / 2;
        if (mapView != null) {
            mapView.invalidate();
        }
    }


    //region QuestionView and user interaction

    @Override
    public void onFinish() {
        // One of the entry points that build the map view; the permission callbacks are the
        // others.
        initMapView();
    }

    /**
     * Can run more than once, from onFinish and from each permission callback; each run starts
     * with new empty markerData, routePoints and routeLines, so markers from a previous map are
     * forgotten before onMapReady adds the current ones.
     */
    public final void initMapView() {
        markerData = new HashMap<>();
        routePoints = new ArrayList<>();
        routeLines = new ArrayList<>();

        // The false and true variants of the theme icon are passed as the toolbar's two images in
        // both layouts.
        Bitmap listIcon = (Bitmap) theme.getIcon(false);
        Bitmap listIconSp = (Bitmap) theme.getIcon(true);
        // Portrait puts a simple button into a main layout; landscape uses a header bar and the
        // footer bar as toolbar, with this screen listening to its action button.
        if (portrait) {
            container = StyleDrawables.createMainLayout(getContext());
            addView(container);
            toolbar = addSimpleButton(listIcon, listIconSp, this);
        } else {
            createHeaderBar(model);
            container = StyleDrawables.createSimpleContentLayout();
            addView(container);
            toolbar = getFooterBar();
            toolbar.showImages(listIcon, listIconSp);
            toolbar.setActionButtonListener(this);
        }

        // Initial status follows whether the model has an active route.
        toolbar.showStatus(model.isActiveRoute(), myLocationTitle);

        // The question text is added only the first time; later runs reset the view instead.
        if (questionText == null) {
            addQuestionText(model.getQuestionText(), container);
        } else this.onReset();

        mapFragment =
                (MapFragment) ClientProxy.getInstance().host.getFragmentManager().findFragmentById(R.id.map);

        if(mapFragment == null) {
            // Inflated under its container: without a parent the fragment manager takes the
            // activity's headless fragment (id 0) for the map fragment.
            mapView = ClientProxy.getInstance().getLayoutInflater().inflate(R.layout.synevel_google_maps_fragment_screen_view, container, false);
            // Looked up again because inflating the layout is what adds the map fragment to the
            // fragment manager.
            mapFragment =
                    (MapFragment) ClientProxy.getInstance().host.getFragmentManager().findFragmentById(R.id.map);
        } else {
            mapView = mapFragment.getView();
            // A reused fragment view may still sit in its previous container, and a View can have
            // only one parent, so it is removed from there before container.addView below.
            ViewParent parent = mapView.getParent();
            if(parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(mapView);
            }
            // Resumes the reused fragment, which onDispose stopped with onStop.
            mapFragment.onResume();
        }

        container.addView(mapView);

        // Drops markers and lines of an earlier map before the new onMapReady places the current
        // set.
        if(googleMap != null) {
            googleMap.clear();
        }

        // The map arrives later in onMapReady; until then googleMap keeps its earlier value, which
        // is null on first use.
        mapFragment.getMapAsync(this);

        // Only screens with an active route check whether GPS is on.
        if (model.isActiveRoute()) {
            final LocationManager manager = (LocationManager) ClientProxy.getInstance().host.getSystemService(Context.LOCATION_SERVICE);
            // With GPS off, the location settings screen is opened with request code 3; the result
            // comes back through callbackThree and onResult.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                ClientProxy proxy = ClientProxy.getInstance();
                proxy.callbackThree = this;
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                proxy.host.startActivityForResult(i, 3);
                proxy.startedThree = true;
            }
        }
    }

    /**
     * Allows up to five lines with an ellipsis at the end. Blank text and text with at most five
     * lines are set unchanged; longer text loses its last line: for seven lines a to g the loop
     * runs i from 0 to 5 and count is 5, so a to f are joined with newlines and no newline follows
     * f, and maxLines then cuts the view to five lines with the ellipsis.
     */
    public final void setTruncatedText(String txt, TextView text) {
        text.setSingleLine(false);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setMaxLines(5);
        if (!StringUtils2.isBlank(txt)) {
            String[] splits = txt.split("\r\n|\r|\n");
            if (splits.length > 5) {

                StringBuilder sb = new StringBuilder();
                int i = 0;
                while (i < splits.length - 1) {
                    sb.append(splits[i]);
                    int count = splits.length - 2;
                    if (count >= 0 && i != count) sb.append("\n");
                    i++;
                }
                text.setText(sb);
            } else {
                text.setText(txt);
            }
        } else {
            text.setText(txt);
        }
    }

    /**
     * Does nothing before onMapReady has set googleMap. Otherwise it waits for one location
     * update: the listener unregisters itself first, so only the first fix is used.
     */
    public final void requestMyLocation() {

        if (googleMap != null)
            googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(final Location location) {
                    googleMap.setOnMyLocationChangeListener(null);
                    try {
                        Log.i(logTag, "onMyLocationChange");
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        // A hidden, draggable marker with no tag; it is stored with null data so
                        // the camera fit includes the user's position, and since its tag is not an
                        // Integer the click, info-window and drag handlers ignore it.
                        Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng).draggable(true).visible(false));
                        markerData.put(marker, null);
                        fitCameraToMarkers(googleMap);
                        if (toolbar != null) {
                            toolbar.showStatus(true, myLocationTitle);
                        }
                    } catch (Exception e) {
                        // Any failure while placing the marker is only logged, and the listener
                        // has already been removed.
                        Log.e(logTag, Log.getStackTraceString(e));
                    }
                }
            });
    }

    /**
     * Builds bounds over all keys of markerData. With two or more markers it animates over 1000 ms
     * to those bounds with 50 pixels of padding; with exactly one it centres on it at zoom 17;
     * with none the camera stays as it is.
     */
    public final void fitCameraToMarkers(GoogleMap googleMap) {
        CameraUpdate camUp = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Marker last = null;
        for (Marker marker : markerData.keySet()) {
            LatLng latLng = marker.getPosition();
            builder.include(latLng);
            last = marker;
        }
        if (markerData.size() > 1) {
            LatLngBounds bounds = builder.build();
            camUp = CameraUpdateFactory.newLatLngBounds(bounds, 50);
            googleMap.animateCamera(camUp, 1000, null);
        } else if (markerData.size() == 1) {
            if (last != null)
                camUp = CameraUpdateFactory.newLatLngZoom(last.getPosition(), 17.0F);
            if (camUp != null)
                googleMap.animateCamera(camUp, 1000, null);
        }
    }

    /**
     * Records the grant so onMapReady may turn on the my-location layer, then builds the map view.
     */
    @Override
    public void allPermissionsGranted() {
        hasLocationPermission = true;
        initMapView();
    }

    /**
     * Used for the content of the default info window frame, because getInfoWindow returns null.
     * The result is a horizontal row: an optional image, then a vertical column with the title
     * and, for model markers with a non-empty snippet, the snippet in grey.
     */
    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout totalLayout = new LinearLayout(getContext());
        totalLayout.setOrientation(LinearLayout.VERTICAL);
        totalLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams paramsTot = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        paramsTot.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        totalLayout.setLayoutParams(paramsTot);

        //Display Title

        TextView title = new TextView(getContext());
        // Both text views are capped at maxInfoWidth so a long title or snippet wraps instead of
        // widening the window.
        title.setMaxWidth(maxInfoWidth);
        title.setGravity(Gravity.LEFT);
        title.setTextColor(Color.BLACK);
        setTruncatedText(marker.getTitle(), title);

        //Display Message

        TextView message = new TextView(getContext());
        message.setText(marker.getSnippet());
        message.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        message.setMaxWidth(maxInfoWidth);
        setTruncatedText(marker.getSnippet(), message);

        totalLayout.addView(title);


        //Horizontal

        LinearLayout layout2 = new LinearLayout(getContext());
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setGravity(Gravity.CENTER_VERTICAL);

        //Display Image

        if (marker.getTag() instanceof Integer) {
            // The tag is the marker's model index, so the model's style for that entry sets the
            // title's font and the snippet's.
            Point2 style = model.getValuePoint((Integer) marker.getTag());
            ViewStyles.applyFontStyle(title, style);

            if (marker.getSnippet() != null)
                if (!marker.getSnippet().isEmpty()) {
                    ViewStyles.applyFontStyle(message, style);
                    int color = Color.GRAY;
                    message.setTextColor(color);
                    totalLayout.addView(message);
                }

            // The image is whatever onMapReady stored for this marker; only a Bitmap is shown, to
            // the left of the text column.
            Object image = markerData.get(marker);
            if (image instanceof Bitmap) {
                ImageView imgView = new ImageView(getContext());
                imgView.setImageBitmap((Bitmap) image);
                layout2.addView(imgView);
            }
        }

        layout2.addView(totalLayout);

        return layout2;
    }
    //endregion

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default info window frame and makes the map call
        // getInfoContents for its content.
        return null;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Triggered by the toolbar's action button, for which initMapView registers this screen; it
     * asks for one location fix.
     */
    @Override
    public void onAction2() {
        requestMyLocation();
    }

    /**
     * A failed direction request is only logged; any route lines already drawn stay.
     */
    @Override
    public void onDirectionFailure(Throwable t) {
        Log.i(logTag, "onDirectionFailure");
    }

    /**
     * Uses only the first route. For travel mode transit it draws the first leg's steps with red
     * transit paths and blue walking paths, both width 2; for any other mode it draws the overview
     * polyline in red. Any exception, for example from an empty route or leg list, is logged and
     * leaves routeLines with whatever was added before it.
     */
    @Override
    public void onDirectionSuccess(Direction direction) {
        routeLines.clear();
        try {
            if (model.getTravelMode().equals("transit")) {
                List<Leg> legList = direction.getRouteList().get(0).getLegList();
                List<Step> stepList = legList.get(0).getStepList();
                int pathColor = Color.RED;
                int walkingColor = Color.BLUE;
                List<PolylineOptions> polylinesOptions = DirectionConverter.createTransitPolyline(getContext(), stepList, 2, pathColor, 2, walkingColor);

                for (PolylineOptions polilyne : polylinesOptions) {
                    routeLines.add(googleMap.addPolyline(polilyne));
                }
            } else {
                List<LatLng> points = direction.getRouteList().get(0).getOverviewPolyline().getPointList();
                routeLines.add(googleMap
                        .addPolyline(DirectionConverter.createPolyline(getContext(), (ArrayList) points, 2, Color.RED)));
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception when trying to build a route: ");
            Logger.logException(e, sb, this.logTag);
        }
    }

    /**
     * Only markers with a non-negative Integer tag, which onMapReady sets to the model index, send
     * an event; it goes through sendTimed with the screen id, while marker clicks and drags use
     * enqueue.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        int index;
        Object tag = marker.getTag();
        if (tag instanceof Integer && (index = (Integer) tag) >= 0) {
            ChangeEvent event = new ChangeEvent(model.getShort(index), model.getShortText(index), model.getFieldText(index));
            eventHandler.sendTimed(event, model.getScreenId());
        }
    }

    /**
     * Stores the map first, because requestMyLocation and later callbacks read the field. The map
     * is cleared, the my-location layer is shown only when permission was granted and the model
     * has an active route, and each model entry becomes a marker tagged with its index. An
     * optional route is drawn, the camera framed over all markers, and the info window listener
     * and adapter are set last.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        googleMap.clear();
        if (hasLocationPermission) {
            googleMap.setMyLocationEnabled(model.isActiveRoute());
        }
        // Registers the one-shot location listener now; the fix arrives later and then adds its
        // marker and refits the camera.
        requestMyLocation();
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setTrafficEnabled(false);
        googleMap.setOnMarkerDragListener(this);
        googleMap.setOnMarkerClickListener(this);
        // Any other map type string leaves the map's current type.
        if (model.getMapType().equals("STANDARD")) this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else if (model.getMapType().equals("SATELLITE")) this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else if (model.getMapType().equals("HYBRID")) this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Markers
        int count = model.getCount();
        for (int i = 0; i < count; i++) {
            boolean enabled = model.isSelectable(i);
            String label = model.getFieldText(i);

            double lat = model.getLatitude(i);
            double lon = model.getLongitude(i);

            LatLng point = new LatLng(lat, lon);

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(point)
                    .title(label);

            // Only the hue of the model's colour survives, because defaultMarker takes a hue from
            // 0 to 360: pure red gives 0, pure blue 240; saturation and brightness are dropped.
            int color = model.getNumberPart(i);
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);


            Marker marker = googleMap.addMarker(markerOptions
                    .icon(BitmapDescriptorFactory
                            .defaultMarker(hsv[0]))
                    .draggable(enabled));
            // The tag is the model index every marker handler reads back.
            marker.setTag(i);

            Object image = model.getObject(i);
            markerData.put(marker, image);
        }
        mapView.invalidate();

        routePoints.clear();
        // The route polyline is drawn directly and not added to routeLines.
        if (model.isRouting()) {
            Route2 route = model.getRoute();
            if (route != null && !route.points.isEmpty()) {
                ArrayList<LatLng> list = new ArrayList<>();

                for (Iterator<?> iterator = route.points.iterator(); iterator.hasNext(); ) {
                    GeoPoint point = (GeoPoint) iterator.next();
                    list.add(new LatLng(point.latitude, point.longitude));
                }
                googleMap.addPolyline(DirectionConverter.createPolyline(getContext(), list, 2, Color.RED));
            }
        }
        // Called after all markers are in markerData, so the camera frames the whole set.
        fitCameraToMarkers(googleMap);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setInfoWindowAdapter(this);
    }

    /**
     * Sends an event of the model's type for tagged markers. Returning false lets the map also run
     * its default click behaviour, such as opening the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Object tag = marker.getTag();
        if (tag instanceof Integer) {
            int index = (Integer) tag;
            ChangeEvent event = new ChangeEvent(model.getShort(index), model.getShortText(index), model.getFieldText(index));
            eventHandler.enqueue(createEvent(model.getEventType(index), event));
        }
        return false;
    }

    /**
     * Only tagged markers whose model entry has the flag report a move. The value is latitude, the
     * model's separator and longitude, each with seven decimals in Locale.US so the decimal mark
     * is a dot; for example 48.1234567 and 11.7654321 with a separator ";" give
     * 48.1234567;11.7654321.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        Object tag = marker.getTag();
        if (tag instanceof Integer) {
            int index = (Integer) tag;
            if (!model.hasFlag(index)) return;
            String map = String.format(Locale.US, "%.7f", marker.getPosition().latitude) +
                    model.getSeparator(index) +
                    String.format(Locale.US, "%.7f", marker.getPosition().longitude);
            ChangeEvent event = new ChangeEvent(
                    model.getShort(index),
                    model.getShortText(index),
                    map);

            eventHandler.enqueue(createEvent(model.getEventType(index), event));
        }

    }

    //region Permissions

    @Override
    public void permissionsDenied(String[] deniedPermissions) {
        // The map is still built, but the my-location layer stays off.
        hasLocationPermission = false;
        initMapView();
    }

    /**
     * Receives the outcome of the location settings screen that initMapView opened with request
     * code 3; if GPS is now on it asks for a location fix.
     */
    @Override
    public void onResult(boolean enabled) {
        Log.i(logTag, " onGpsEnabled " + enabled);
        if (enabled) this.requestMyLocation();
    }

    /**
     * Stops the fragment that initMapView resumes when the view is reused, closes any activity
     * still open for request code 3, and queues the message that makes MapHandler switch off the
     * my-location layer.
     */
    @Override
    public void onDispose() {
        if(mapFragment != null) {
            mapFragment.onStop();
        }
        ClientProxy.getInstance().finishActivityForRequest(3);
        Message msg = new Message();
        handler.sendMessage(msg);
    }

    /**
     * Ignores the value and reports true.
     */
    @Override
    public boolean setSelectable(boolean value) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void onAttached() {

    }

    //end region

    @Override
    public void onOpen() {}

    @Override
    public void onClose() {}

    @Override
    public void onDetached() {}

    @Override
    public void onZoom(boolean z) {}

    @Override
    public boolean hasFocusedInput() { return false; }

    @Override
    public void onVisibilityChanged(boolean z) {}

    @Override
    public Object getEventData() {return null; }
}
