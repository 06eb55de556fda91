/*
 * Tries to open another installed app by its package name, then hands control to one of two
 * follow-up states. advance asks the host activity's package manager for that package's launch
 * intent. If one exists, it starts the activity and returns ifLaunched; otherwise it returns
 * ifNotLaunched. The state is neither visible nor idle, and it ignores actions, with onAction
 * returning null.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;

import app.client.ClientProxy;
import app.core.AppContext;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.focus.events.Sequenced;
import app.manager.ServiceManager;
import events.Model;
import app.result.ResultSettings;

import java.util.Objects;

public class LaunchAppState implements ControllerState {
	@Override
	public Boolean isVisible() {
		return Boolean.FALSE;
	}

	@Override
	public Boolean getLockRequest() {
		return Boolean.FALSE;
	}

	@Override
	public ControllerState advance() throws Exception {
		ResultSettings settings = controller.spiFactory;
		String pkg = this.packageName;
		// requireNonNull throws NullPointerException when spiFactory is null, and the cast throws
		// ClassCastException when it is not an AppContext, both before any launch is tried.
		Objects.requireNonNull((AppContext) settings);
		Activity activity = ClientProxy.getInstance().host;
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher entry, and that selects ifNotLaunched.
		Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
		boolean launched;
		if (launchIntent != null) {
			activity.startActivity(launchIntent);
			launched = true;
		} else {
			launched = false;
		}
		return launched ? this.ifLaunched : this.ifNotLaunched;
	}

	public final String packageName;
	public final ControllerState ifLaunched;
	public final ControllerState ifNotLaunched;
	public final ServiceManager controller;

	public LaunchAppState(String packageName, ControllerState ifLaunched, ControllerState ifNotLaunched, ServiceManager controller) {
		this.packageName = packageName;
		this.ifLaunched = ifLaunched;
		this.ifNotLaunched = ifNotLaunched;
		this.controller = controller;
	}

	@Override
	public Integer[] getTimeouts() {
		return null;
	}

	@Override
	public Sequenced getNestedState() {
		return null;
	}

	@Override
	public boolean isInterruptible() {
		return false;
	}

	@Override
	public boolean isCancellable() {
		return false;
	}

	@Override
	public boolean isIdle() {
		return false;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public ControllerState onAction(int action, ControllerEvent event) throws Exception {
		return null;
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

	@Override
	public void release() {
	}

	@Override
	public Model getHandler() {
		return null;
	}
}
