/*
 * Clears the session held on the ServiceManager and, if a payload was saved, runs it once through
 * the synevel's runner before deactivating the synevel service. advance first copies payload and
 * state, then resets host, expiryTime, payload and state, so the session is cleared even if the
 * run fails. Any exception from loading or running is reported as an AppException carrying the
 * synevel id rather than thrown, and the state then returns next.
 */
package app.menu;

import cipher.ActionResolver;
import app.core.AppContext;
import app.dispatch.AppConfig;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.focus.events.Sequenced;
import app.manager.ServiceManager;
import app.masterdata.Synevel;
import app.dataaccess.MainMenuMelRunner;
import events.Model;
import app.error.AppException;

import app.storage.SynevelStore;
import app.util3.StringUtils2;

import java.util.Objects;

public class LogoutState implements ControllerState {
	@Override
	public Boolean isVisible() {
		return Boolean.TRUE;
	}

	@Override
	public Boolean getLockRequest() {
		return Boolean.TRUE;
	}

	@Override
	public ControllerState advance() throws Exception {
		// The payload and id are read before the fields are reset; reading them afterwards would
		// give null and 0.
		byte[] ls = this.controller.payload;
		int id = this.controller.state;
		this.controller.host = null;
		this.controller.expiryTime = -1L;
		this.controller.payload = null;
		this.controller.state = 0;
		// When StringUtils2.isEmpty reports the payload empty, the record lookup and the run are
		// skipped.
		if (!StringUtils2.isEmpty(ls)) {
			try {
				SynevelStore ms = this.controller.dataAccess.getRecordLinks(id);
				if (ms != null) {
					Synevel m = ms.fileIo;
					if (m != null) {
						m.load(((AppContext) this.controller.spiFactory).cipher, false);
						ActionResolver cr = ServiceManager.resolveCipher(m, null, this.controller.keys);
						if (cr != null) {
							MainMenuMelRunner r = new MainMenuMelRunner(this.controller, cr, m, false);
							try {
								r.run(ls, new Object[0]);
							} finally {
								// shutdown sits in finally, so the runner is shut down even when
								// run throws.
								r.shutdown();
							}
						}
					}
				}
			} catch (Exception e) {
				this.controller.errorDelegate.reportException(
						new AppException(
								(short) 394,
								"Exception when logging out",
								e,
								(byte) 2,
								Integer.valueOf(id)
						)
				);
			}
		}
		// This runs whether the payload ran, failed or was skipped.
		this.controller.synevelService.setActive(false);
		return this.next;
	}

	public final ServiceManager controller;
	public final ControllerState next;

	public LogoutState(ServiceManager controller, ControllerState next) {
		this.controller = controller;
		this.next = next;
	}

	@Override
	public String toString() {
		AppConfig config = this.controller.config;
		Objects.requireNonNull(config);
		return super.toString();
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
		return true;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public ControllerState onAction(int action, ControllerEvent event) throws Exception {
		return this;
	}

	@Override
	public boolean isBlocking() {
		return true;
	}

	@Override
	public void release() {
	}

	@Override
	public Model getHandler() {
		return null;
	}
}
