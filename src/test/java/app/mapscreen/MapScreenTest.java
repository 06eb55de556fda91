/*
 * Drives the running client under Robolectric into two location screens and checks what each draws
 * and what the server in start.server keeps after a sync. Each test grants both location
 * permissions before ClientStart.toMainMenu, opens a main-menu entry by its synevel number and
 * then polls with ClientStart.await, because the screens and their maps appear asynchronously. The
 * map test reads markers, polylines and the click listener straight off the GoogleMap that the
 * view holds. The capture test feeds GPS fixes through the shadow LocationManager. Both end with
 * OK, a sync from the main menu and a lookup of the kept reply under its "question/answer" key.
 */
package app.mapscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.screen2.CaptureLocationScreenView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.zenlaro.client.android.activities.GoogleMapsActivity;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import com.zenlaro.client.android.ui.header.HeaderBar;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map screen (question type 15) as the running client shows it: synevel 113 of the stand-in
 * server (stubs/server/standin/screens.txt), whose map question lists two places and asks, through
 * its options answer (type 34), for a route between them; the map view gets a marker for each
 * place and the route that the stand-in's directions service gave; a tapped place is its answer.
 * The location question's switch view opens its position on a map (GoogleMapsActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Set by each test through ClientStart.toMainMenu; it stays null if a test fails before that,
     * which stop() allows for.
     */
    private ClientStart start;
    private ZenlaroClientMain43 activity;

    /**
     * Runs after every test, a failed one too, so a client left running by one test never carries
     * into the next.
     */
    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    /**
     * Returns the map view only once the current page is a linear synevel screen whose view2 is a
     * MapScreen with its GoogleMap attached, and null in any other state, so callers can poll it
     * inside await until the map is ready.
     */
    private app.maps.MapScreen shownMap() {
        if (activity.screenManager.currentPage instanceof SynevelLinearScreen) {
            Object view = ((SynevelLinearScreen) activity.screenManager.currentPage).view2;
            // The view class has the same simple name as this package's question model MapScreen,
            // so the view is always written with its full name and the bare name means the model.
            if (view instanceof app.maps.MapScreen && ((app.maps.MapScreen) view).googleMap != null) {
                return (app.maps.MapScreen) view;
            }
        }
        return null;
    }

    @Test
    public void showsMarkersAndRoute() throws Exception {
        // The permissions are granted before the client starts, so no screen of this test ever
        // runs without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start = ClientStart.toMainMenu();
        activity = start.activity;
        ClientStart.tapEntry(activity, 113);
        // Waiting for the map alone is not enough: the markers are checked too, so the assertions
        // below never read an empty marker list.
        ClientStart.await(() -> shownMap() != null && !shownMap().googleMap.markers.isEmpty());

        app.maps.MapScreen view = shownMap();
        // The travel mode and the route come from the question model behind the view, not from the
        // map.
        MapScreen question = (MapScreen) view.model;
        assertEquals("walking", question.getTravelMode());
        GoogleMap map = view.googleMap;
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        // One marker a place, titled and placed by its answer text; the options answer has none.
        List<Marker> markers = map.markers;
        assertEquals(2, markers.size());
        assertEquals("Office", markers.get(0).getTitle());
        assertEquals(new LatLng(48.137, 11.575), markers.get(0).getPosition());
        assertEquals("Station", markers.get(1).getTitle());
        assertEquals(new LatLng(48.14, 11.558), markers.get(1).getPosition());

        // The route of the directions service runs from the first place to the second.
        assertNotNull(question.getRoute());
        // Only checks that a route with some length came back, not its exact distance.
        assertTrue(question.getRoute().distance > 1000);
        assertEquals(1, map.polylines.size());
        // The line's first point must match the Office marker and its last the Station marker
        // within 1e-5 degrees, so the route runs from the first place to the second and not the
        // reverse.
        List<LatLng> line = ((Polyline) map.polylines.get(0)).getPoints();
        assertEquals(48.137, line.get(0).latitude, 1e-5);
        assertEquals(11.575, line.get(0).longitude, 1e-5);
        assertEquals(48.14, line.get(line.size() - 1).latitude, 1e-5);
        assertEquals(11.558, line.get(line.size() - 1).longitude, 1e-5);

        // A tap on the second place's marker (the stand-in map hands it to its listener), then
        // OK: the chosen place reaches the stand-in with the next sync.
        map.markerClickListener.onMarkerClick(markers.get(1));
        // The selected answer is null until the click has been handled, so the null check keeps
        // the polling lambda from throwing while it waits.
        ClientStart.await(() -> "Station".equals(question.getSelectedAnswer() == null ? null
                : question.getSelectedAnswer().getReplyText()));
        view.getFooterBar().okButton.performClick();
        start.syncFromMainMenu();
        // The key "1/3" is question 1, answer 3; the server only has the reply after the sync.
        assertEquals("Station", start.server.keptReplies(113).get("1/3"));
    }

    /**
     * A position captured through the location question's footer button (a GPS fix), twice: the
     * second capture shows its coordinates too, the header's switch view opens that position on a
     * map, and OK and a sync keep it.
     */
    @Test
    public void aSecondCaptureShowsItsPositionAndTheSwitchViewItsMap() throws Exception {
        // a device with the maps library (and, by the stand-in, Play services)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemSharedLibraryName("com.google.android.maps");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start = ClientStart.toMainMenu();
        activity = start.activity;
        // Entry 117 holds the location question, and the wait runs until its
        // CaptureLocationScreenView is the page's view2.
        ClientStart.tapEntry(activity, 117);
        ClientStart.await(() -> activity.screenManager.currentPage instanceof SynevelLinearScreen
                && ((SynevelLinearScreen) activity.screenManager.currentPage).view2 instanceof CaptureLocationScreenView);
        final CaptureLocationScreenView view = (CaptureLocationScreenView) ((SynevelLinearScreen) activity.screenManager.currentPage).view2;
        // Two captures in a row: the second must replace the first, so both the coordinates shown
        // and the reply kept are those of the second point.
        capture(view, 48.137, 11.575);
        capture(view, 48.14, 11.558);
        // The coordinates are shown as latitude:longitude with four decimals, so 48.14 and 11.558
        // become 48.1400:11.5580.
        assertEquals("48.1400:11.5580", view.coordinatesView.getText().toString());

        final HeaderBar header = (HeaderBar) view.headerBar;
        ClientStart.await(() -> header.switchViewButton.isShown());
        header.switchViewButton.performClick();
        // Robolectric does not start the activity that the click asks for; the test takes the
        // queued intent from the shadow activity and builds GoogleMapsActivity from it itself.
        GoogleMapsActivity maps = Robolectric.buildActivity(GoogleMapsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ClientStart.await(() -> maps.googleMap != null);
        assertFalse(maps.isFinishing());
        // The camera centres on the second fix, and the zoom of 17 is compared exactly, with a
        // delta of 0.
        assertEquals(new LatLng(48.14, 11.558), maps.googleMap.cameraTarget);
        assertEquals(17f, maps.googleMap.cameraZoom, 0f);

        maps.finish();
        view.getFooterBar().okButton.performClick();
        // The sync below starts from the main menu, so the wait makes sure that OK has taken the
        // client back there first.
        ClientStart.await(() -> activity.visibleScreen instanceof MainMenuCategoryScreen);
        start.syncFromMainMenu();
        assertEquals("48.1400:11.5580", start.server.keptReplies(117).get("1/1"));
    }

    /** Taps the footer's capture button, and the GPS gives a fix there until the screen shows it. */
    private static void capture(CaptureLocationScreenView view, double latitude, double longitude) throws Exception {
        // The manager comes from the view's own context, and shadowOf on it enables GPS and
        // delivers the fixes.
        LocationManager locations = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The tap comes only once the button is shown and canStartLocating is true, so the second
        // capture does not start before the screen is ready to locate again.
        ClientStart.await(() -> view.getFooterBar().actionButton.isShown() && view.canStartLocating);
        view.getFooterBar().actionButton.performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        // the fix comes once the capture's location updates are requested (on its own thread: the
        // test's location manager is not to be used while that thread registers with it)
        ClientStart.await(() -> view.locationProvider != null && view.locationProvider.updating);
        Thread.sleep(200L);
        // The same fix is sent again on every poll, stamped with the current time, until the view
        // holds it and shows the coordinates.
        ClientStart.await(() -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            // The latitude check tells this capture's fix from the previous one, which is still in
            // lastLocation when the second capture starts.
            return view.lastLocation != null && !view.lastLocation.isEmpty() && view.lastLocation.getLatitude() == latitude
                    && view.coordinatesView.isShown();
        });
    }
}
