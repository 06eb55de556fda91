/*
 * Requests a route through a list of waypoints from the app's own directions endpoint and turns
 * the JSON reply into one Route2 of decoded map points and instruction steps. The constructor
 * fills params and the cache key query. fetchRoute first checks the cache shared through context;
 * on a miss it starts run on a background thread and polls until run clears running. run posts
 * buildQuery's form body and stores the reply text in response, or sets failed. fetchRoute then
 * parses the reply with getArray and org.json, merges the results into one route and caches it
 * under query.
 */
package app.directions;

import app.core.AppContext;
import app.core.HttpDataConnection;
import app.io.ConnectionInfo;
import app.io.TransportHolder;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.util3.StringUtils2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DirectionsFetcher implements Runnable {

    /**
     * Insertion order is kept, so buildQuery emits deviceAddress, secret, waypoints and mode in
     * that order.
     */
    public LinkedHashMap params = new LinkedHashMap();
    public final ServiceManager context;
    public final AppSettings config;

    public Thread thread;
    /**
     * Written by the worker thread and read by fetchRoute's polling loop, so the volatile write is
     * what lets the loop see the change.
     */
    public volatile boolean running;
    public String response;
    public boolean failed;
    /**
     * The cache key holds only waypoints and mode, not deviceAddress or secret, so requests with
     * the same points and mode share one cached route.
     */
    public String query = null;
    
    public DirectionsFetcher(Waypoint[] waypoints, String mode, ServiceManager context) {
        this.context = context;
        this.config = context.syncHelper;
        params.put("deviceAddress", config.logPath);
        params.put("secret", String.valueOf(config.secret));
        StringBuilder waypointsBuilder = new StringBuilder();
        for (int i = 0; i < waypoints.length; i++) {
            // The separator goes only between points, so three waypoints give
            // "lat,lng|lat,lng|lat,lng".
            if(i > 0) waypointsBuilder.append("|");
            Waypoint waypoint = waypoints[i];
            waypointsBuilder.append(StringUtils2.formatNumber(waypoint.latitude) + "," + StringUtils2.formatNumber(waypoint.longitude));
        }
        params.put("waypoints", waypointsBuilder.toString());
        params.put("mode", mode);
        query = "waypoints=" + params.get("waypoints") + "&mode=" + params.get("mode");

    }

    public Route2 fetchRoute()
    throws Exception
    {
    	// A cache hit returns at once, with no network call and no thread.
    	if(this.context.cache.table.containsKey(query))
    		return (Route2)this.context.cache.table.get(query);
    	
        // The thread is created at most once per instance. A later call on the same instance skips
        // this block and reuses the earlier response and failed flag.
        if(this.thread == null){
        	this.failed = false;
            this.thread = new Thread(this);
            this.running = true;
            this.thread.start();
        }

        // Checks every 50 ms and exits only after run's finally block clears running, whether the
        // request succeeded or failed.
        while(this.running)
        {
            Thread.sleep(50);
        }

        if(this.failed)
            throw new DirectionsException("Could not connect to GoogleDirectionsService");

        if(StringUtils2.isEmpty(response))
            throw new DirectionsException("GoogleDirectionsService response empty");

        // The reply must be an object with an array under "directionsResult". Each entry's string
        // form is parsed again as its own object, and an empty entry leaves r null so that it is
        // skipped in the merge below.
        JSONArray json = getArray(response, "directionsResult");
        Route2 route = null;
        for(int i=0;i< json.length();i++){
            String data = json.optString(i);
            Route2 r = null;
            if(!StringUtils2.isEmpty(data)){

                r = new Route2();

                // decode the polyline of each step and store it in points;
                // distances and instructions are kept per step.
                JSONArray routes = getArray(data, "routes");

                // Only the first route is read. A missing key or index here throws JSONException
                // straight out of fetchRoute.
                JSONObject r0 = routes.getJSONObject(0);
                JSONArray legs = r0.getJSONArray("legs");

                // only the first leg is used
                JSONObject leg = legs.getJSONObject(0);
                JSONArray steps = leg.getJSONArray("steps");

                int numSteps = steps.length();

                // overview direction contain the start_address,
                // copyright info, and the compressed representation
                // of the route
                String startAddr = leg.getString("start_address");
                String endAddr = leg.getString("end_address");
                String directions = r0.getString("copyrights");
                String ovPolyLine = r0.getJSONObject("overview_polyline").getString("points");

                // the total distance of this route
                r.distance =leg.getJSONObject("distance").getInt("value");


                // parse the route's warnings
                JSONArray wps = r0.getJSONArray("warnings");
                if(!JSONObject.NULL.equals(wps.opt(0))){
                    String w = r0.getJSONArray("warnings").optString(0);
                }

                // Each step of the leg holds its start location, distance,
                // instructions and polyline.
                int d = 0;
                for(int j = 0; j < numSteps; j++){

                    JSONObject oneStep = steps.getJSONObject(j);

                    // parse the start location of the step
                    JSONObject stLatLon = oneStep.getJSONObject("start_location");
                    // Degrees are scaled to integer millionths, truncated toward zero, so 48.8584
                    // becomes 48858400.
                    int lat = (int) (stLatLon.getDouble("lat") * 1E6);
                    int lon =(int)( stLatLon.getDouble("lng") *1E6);
                    GeoPoint p = new GeoPoint(lat,lon);
                    int stDist = oneStep.getJSONObject("distance").getInt("value");
                    // d is a running total, so steps of 500 m and then 1000 m give distanceKm
                    // values of 0.5 and 1.5.
                    d += stDist;
                    // Floating-point division, so 1500 m gives 1.5.
                    double distanceKm = d/1000.0;
                    String dInstruction = oneStep.getString("html_instructions");
                    // Removes each tag and keeps the text between tags, so "<b>Turn</b> left"
                    // becomes "Turn left".
                    dInstruction = dInstruction.replaceAll("<(.*?)*>", "");

                    JSONObject stPolyLine = oneStep.getJSONObject("polyline");
                    String snippet = stPolyLine.getString("points");
                    // upack the polylines points into geopoints here
                    int len = snippet.length();
                    int i2 = 0;
                    int llat = 0;
                    int llng = 0;
                    ArrayList path = new ArrayList();
                    // Decodes the encoded polyline format. Each character minus 63 gives a chunk;
                    // its low 5 bits are added at increasing shifts, and a value of 32 or more
                    // means another chunk follows. Each pass reads one latitude value and then one
                    // longitude value.
                    while (i2 < len) {
                        int b, shift = 0, result = 0;
                        do {
                            b = snippet.charAt(i2++) - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                        } while (b >= 32);
                        // The low bit holds the sign: a result of 4 gives 2, and a result of 3
                        // gives ~1, which is -2.
                        int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                        // The values are deltas from the previous point and start again from 0 for
                        // each step's own polyline.
                        llat += dlat;

                        shift = 0;
                        result = 0;
                        do {
                            b = snippet.charAt(i2++) - 63;
                            result |= (b & 0x1f) << shift;
                            shift += 5;
                        } while (b >= 32);
                        int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                        llng += dlng;

                        // Polyline values are in units of 1e-5 degrees, and multiplying by 10
                        // gives millionths: an llat of 3850000 becomes 38500000, which is 38.5
                        // degrees.
                        GeoPoint p2 = new GeoPoint((int) (llat * 1e6 / 1E5),
                                (int) (llng * 1e6 / 1E5));
                        path.add(p2);

                    }
                    // Each step's points are appended in order, so r.points becomes the whole
                    // leg's path.
                    r.points.addAll(path);

                    RouteStep step = new RouteStep();
                    step.location = p;
                    step.instructions = dInstruction;
                    step.stepDistance = stDist;
                    step.distanceKm = distanceKm;
                    r.steps.add(step);
                }
            }

            // The first pass sets route to r even when r is null. After that, each non-null result
            // appends its points and steps and adds its distance.
            if(route == null) {
                route = r;
            }else if(r != null){
                if(r.points != null) {
                    route.points.addAll(r.points);
                }
                route.distance += r.distance;
                if(r.steps != null) {
                    for(int k = 0;k< r.steps.size();k++){
                    	route.steps.add(r.steps.get(k));
                    }

                }
                Route2 r3 = route;

                // encode the points in the overview route
                int points_size = r3.points.size();
                int llat = 0, llng = 0;
                for (int idx = 0; idx < points_size; ++idx) {
                    GeoPoint p = (GeoPoint) r3.points.get(idx);
                    int lat = (int) Math.floor(p.latitude * 1E5), lng = (int) Math
                            .floor(p.longitude * 1E5);
                    Route2.encodeSignedValue(lat - llat);
                    Route2.encodeSignedValue(lng - llng);
                    llat = lat;
                    llng = lng;
                }
            }
        }

        // A missing route or a zero total distance throws, so only non-empty routes are ever
        // cached.
        if(route != null && route.distance > 0) {
        	this.context.cache.table.put(query, route);
            return route;
        }else {
            throw new DirectionsException("Route is empty");
        }

    }

    // parses a JSON object text and returns the array stored under the given key
    private static JSONArray getArray(String text, String key) throws Exception {
        JSONTokener tokener = new JSONTokener(text);
        HashMap map = new HashMap();
        // nextClean skips whitespace; any character other than an opening brace is a syntax error.
        if (tokener.nextClean() != '{') {
            throw tokener.syntaxError("A JSONObject text must begin with '{'");
        }
        while (true) {
            char c = tokener.nextClean();
            if (c == '\0') {
                throw tokener.syntaxError("A JSONObject text must end with '}'");
            }
            if (c == '}') {
                break;
            }
            tokener.back();
            String name = tokener.nextValue().toString();
            if (tokener.nextClean() != ':') {
                throw tokener.syntaxError("Expected a ':' after a key");
            }
            Object value = tokener.nextValue();
            if (name != null && value != null) {
                // A repeated key is rejected. A JSON null value arrives as JSONObject.NULL rather
                // than Java null, so it is stored and later fails the array check.
                if (map.get(name) != null) {
                    throw new JSONException("Duplicate key \"" + name + "\"");
                }
                new JSONObject().put(name, value);
                map.put(name, value);
            }
            char separator = tokener.nextClean();
            // A semicolon is accepted as a pair separator, the same as a comma.
            if (separator != ',' && separator != ';') {
                if (separator != '}') {
                    throw tokener.syntaxError("Expected a ',' or '}'");
                }
                break;
            }
            // A separator followed directly by a closing brace ends the object without error.
            if (tokener.nextClean() == '}') {
                break;
            }
            tokener.back();
        }
        // A missing key and a non-array value both throw JSONException, which propagates out of
        // fetchRoute.
        Object value = map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] not found.");
        }
        if (!(value instanceof JSONArray)) {
            throw new JSONException("JSONObject[" + JSONObject.quote(key) + "] is not a JSONArray.");
        }
        return (JSONArray) value;
    }

    /**
     * Each key and value is URL-encoded as UTF-8 and joined as k=v pairs with '&' between them and
     * none at the end. For example, "a,b|c,d" becomes "a%2Cb%7Cc%2Cd". If encoding throws, the raw
     * string is appended instead.
     */
    public final String buildQuery() {

        StringBuilder sb = new StringBuilder();

		for (Iterator i = params.keySet().iterator(); i.hasNext(); ) {
			String nextKey = (String) i.next();
			String nextValue = (String) params.get(nextKey);

			try {
				nextKey = URLEncoder.encode(nextKey, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
			sb.append(nextKey);

			sb.append("=");
			try {
				nextValue = URLEncoder.encode(nextValue, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
			sb.append(nextValue);
			if (i.hasNext()) {
				sb.append("&");
			}
		}
		return sb.toString();
	}

    @Override
    public void run() {
        AppContext appContext = (AppContext)context.spiFactory;
        TransportHolder holder = appContext.helper;
        ByteArrayOutputStream bytebuffer = new ByteArrayOutputStream();

        try {
            int BUFFER_SIZE = 8096;
            byte[] buffer = new byte[BUFFER_SIZE];
            int n = 0;

            String servicesUrl = context.syncManager.getSyncUrl();
            // Drops everything from the first "/sync" onward and appends "/directions". If the
            // sync URL has no "/sync", substring throws, and the catch block below sets failed.
            servicesUrl = servicesUrl.substring(0, servicesUrl.indexOf("/sync"));
            servicesUrl += "/directions";

            // Unlike the cache key, the posted body also carries deviceAddress and secret.
            byte[] query = buildQuery().getBytes();
            ConnectionInfo proxy = config.proxySettings;
            Hashtable props = config.customValues;
            DataInputStream inputStream = (DataInputStream)((HttpDataConnection)holder).openPost(servicesUrl, query, 15000, 30000, proxy, props,
                    true, null, null);

            // Reads until the stream reports end (-1) and collects the chunks in memory.
            while((n = inputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                bytebuffer.write(buffer, 0, n);
            }

            // Decoding happens only after the whole body is read, so a multi-byte character split
            // across two chunks still decodes correctly.
            this.response = new String(bytebuffer.toByteArray(), "UTF-8");
        }catch(Exception e){
            // On any exception here, response keeps its earlier value, which is null on the first
            // call.
            this.failed = true;
        }finally {
            ((HttpDataConnection)holder).closeStreams();
            try {
                bytebuffer.close();
            }catch(Exception e) {
            }
            // This is cleared last, so the volatile write also publishes failed and response
            // before fetchRoute's loop stops waiting.
            this.running = false;
        }

    }

}
