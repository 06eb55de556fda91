/*
 * Answers an initialization request with an object whose operation is INIT, addressed to the
 * client's current request id; a JSON failure only prints the stack trace and sends nothing.
 */
package app.ble;

import org.json.JSONException;
import org.json.JSONObject;

public class InitTask implements Runnable {
    public final BleClient owner;

    public InitTask(BleClient owner) { this.owner = owner; }

    @Override
    public void run() {
        try {
            JSONObject status = new JSONObject();
            status.put("operation", "INIT");
            owner.respond(status, owner.requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
