/*
 * Turns an implicit service intent into an explicit one by asking the PackageManager which
 * services handle it.
 */
package app.intent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

/**
 * Makes a service intent explicit, as services must be started and stopped from Android 5 on.
 */
public final class IntentResolver {

    private IntentResolver() {
    }

    /**
     * An intent that names its component is returned as it is; otherwise the one service that
     * handles it is named. Null when no service or more than one handles it.
     */
    public static Intent resolveExplicit(Intent intent, Context context) {
        if (intent.getComponent() != null) {
            return intent;
        }
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // Zero matches and several matches are both refused, since neither names one service.
        if (services == null || services.size() != 1) {
            return null;
        }
        ServiceInfo info = services.get(0).serviceInfo;
        // A copy is changed, so the caller's intent stays implicit.
        Intent explicit = new Intent(intent);
        explicit.setComponent(new ComponentName(info.packageName, info.name));
        return explicit;
    }
}
