/*
 * Checks stored settings against the device and configuration before handing on to next, putting
 * setup or language states in front when needed. advance reads cached values from the record
 * store, and a missing or different device id, or a missing entry 2, marks the settings as needing
 * initialisation. It also stores the current SyncURL property under key 278 and reports an error
 * when a previous stored value differed. A setup state is added only when initialisation was
 * needed and no positive user id is set, and a language options state goes in front when no
 * language is stored.
 */
package app.menu;

import app.dispatch.AppConfig;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.focus.events.Sequenced;
import app.manager.ServiceManager;
import app.client.PropertiesStore;
import app.core.AppContext;
import app.core.DeviceInfo;
import app.error.AppException;
import events.Model;
import app.result.ResultSettings;
import app.store.AbstractRecordStore;
import app.manager.AppSettings;
import app.util3.StringUtils2;

import java.util.Objects;

public class SyncState implements ControllerState {

	@Override
	public Boolean isVisible() {
		return Boolean.TRUE;
	}

	@Override
	public Boolean getLockRequest() {
		return Boolean.TRUE;
	}

	@Override
	public ControllerState advance() {
		try {
			AbstractRecordStore cm = ((AppContext) this.connection).getEngine();
			boolean initNeeded = false;
			// Masking with 2147483647 clears the sign bit, so the id is never negative; for
			// example, -1 becomes 2147483647.
			int deviceId = 2147483647 & ((DeviceInfo) ((AppContext) this.connection).libraryInfo).getDeviceId();
			// The default Long.MAX_VALUE marks that no value is stored for this key.
			long cachedDeviceId = cm.getLong(1, Long.MAX_VALUE);
			if (cachedDeviceId == Long.MAX_VALUE || deviceId != (int) cachedDeviceId) {
				this.options.setDeviceId(deviceId);
				initNeeded = true;
			}
			long lastDateFormat = cm.getLong(2, Long.MAX_VALUE);
			if (lastDateFormat == Long.MAX_VALUE) {
				this.options.refreshLabels();
				initNeeded = true;
			}
			String url = cm.getString(278, null);
			String newSyncId = ((PropertiesStore) this.controller.propProxyDelegate).getProperty("SyncURL", "")
					.trim();
			if (!StringUtils2.isSame(url, newSyncId)) {
				// When no URL was stored before, the new value is written without a report.
				if (url != null) {
					this.controller.errorDelegate.reportException(new AppException((short) 706, "Sync URL has changed from '" + url + "' to '"
							+ newSyncId + "'", null, (byte) 2));
				}
				cm.setString(278, newSyncId);
			}
			AppConfig cfg = this.config;
			Objects.requireNonNull(cfg);
			boolean needsSetup;
			if (initNeeded) {
				Objects.requireNonNull(((AppContext) this.connection).audioState);
				needsSetup = this.options.userId <= 0L;
			} else {
				needsSetup = false;
			}
			ControllerState r12;
			if (needsSetup) {
				ControllerState cs = this.next;
				// next fills all three state arguments of SyncState2.
				r12 = new SyncState2(this.controller, cs, cs, cs, (byte) 17, null, -1, -1, false);
			} else {
				r12 = this.next;
			}
			if (StringUtils2.isBlank(this.options.language)) {
				this.options.setLanguage("en");
				// The language is set to "en" first, and the options state wraps r12, so the setup
				// decision still follows it.
				return new ControllerStateMenuOptions(this.controller, r12, new byte[]{18});
			}
			return r12;
		} catch (Exception e) {
			// Any failure, checked or unchecked, is rethrown wrapped in an AppException with code
			// 500.
			throw new AppException((short) 500, this.connection, e);
		}
	}

	public final ServiceManager controller;
	public final ControllerState next;
	public final AppConfig config;
	public final ResultSettings connection;
	public final AppSettings options;

	public SyncState(ServiceManager mgr, ControllerState next) {
		this.controller = mgr;
		this.options = this.controller.syncHelper;
		this.next = next;
		this.config = this.controller.config;
		Objects.requireNonNull(this.config);
		this.connection = this.controller.spiFactory;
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
	public ControllerState onAction(int action, ControllerEvent event) {
		return this;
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

	@Override
	public String toString() {
		return "ControllerStateCS";
	}
}
