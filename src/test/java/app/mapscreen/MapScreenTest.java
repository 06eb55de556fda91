package app.mapscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * The map screen (question type 15) as the running client shows it: a synevel of the stand-in
 * server whose map question lists two places and asks, through its options answer (type 34),
 * for a route between them; the map view gets a marker for each place and the route that the
 * stand-in's directions service gave.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    private static final String SCREENS = "user 1 demo\n"
            + "synevel 100 \"Route\"\n"
            + "  question 1 15 \"Route\" text=\"The way to the station\"\n"
            + "    answer 1 34 \"ROUTE;HYBRID;PASSIVE;walking\"\n"
            + "    answer 2 8 \"Office\u00a448.1370000,11.5750000\"\n"
            + "    answer 3 8 \"Station\u00a448.1400000,11.5580000\"\n";

    private StandInServer server;
    private ZenlaroClientMain43 activity;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private interface Condition {
        boolean holds();
    }

    private static void await(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20L);
        }
    }

    private app.maps.MapScreen shownMap() {
        if (activity.screenManager.currentPage instanceof SynevelLinearScreen) {
            Object view = ((SynevelLinearScreen) activity.screenManager.currentPage).view2;
            if (view instanceof app.maps.MapScreen && ((app.maps.MapScreen) view).googleMap != null) {
                return (app.maps.MapScreen) view;
            }
        }
        return null;
    }

    @Test
    public void showsMarkersAndRoute() throws Exception {
        Path data = Files.createTempFile("screens", ".txt");
        Files.write(data, SCREENS.getBytes(StandardCharsets.UTF_8));
        server = new StandInServer(0, data);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        Files.write(new File(dir, "properties.properties").toPath(),
                ("SyncURL=" + server.getSyncUrl() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        await(() -> activity.visibleScreen instanceof MainMenuCategoryScreen);
        ((MainMenuCategoryScreen) activity.visibleScreen).onItemSelected(0, Integer.valueOf(100));
        await(() -> shownMap() != null && !shownMap().googleMap.markers.isEmpty());

        app.maps.MapScreen view = shownMap();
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
        assertTrue(question.getRoute().distance > 1000);
        assertEquals(1, map.polylines.size());
        List<LatLng> line = ((Polyline) map.polylines.get(0)).getPoints();
        assertEquals(48.137, line.get(0).latitude, 1e-5);
        assertEquals(11.575, line.get(0).longitude, 1e-5);
        assertEquals(48.14, line.get(line.size() - 1).latitude, 1e-5);
        assertEquals(11.558, line.get(line.size() - 1).longitude, 1e-5);
    }
}
