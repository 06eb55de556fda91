/*
 * Picks the state that follows a menu start, based on the code it was given and the sync mode that
 * was pending when it was built. The constructor takes the list manager from the service context
 * and records its pending state, but only while the pending table holds entries. advance then
 * returns one of three things: a SyncState2 that carries the pending ids, a SyncState2 with byte
 * 17, a SyncState2 with the caller's code and payload, or the next state itself. The other
 * ControllerState methods describe a state that is not visible, is idle, does not block and
 * ignores every action.
 */
package app.menu;

import app.access.DataAccessManager;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.focus.events.Sequenced;
import app.list.ListManager;
import app.manager.ServiceManager;
import events.Model;

import java.util.Enumeration;
import java.util.Objects;

public class ControllerStateMenuStartSync implements ControllerState {
    public final ListManager settings;
    public final ServiceManager context;
    public final int code;
    public final int syncMode;
    public final DataAccessManager payload;
    public final ControllerState next;
    public final int syncTimeout;
    public final int syncRetries;

    public ControllerStateMenuStartSync(ServiceManager mContext, ControllerState next, int code, DataAccessManager data, int syncTimeout, int syncRetries) {
        context = mContext;
        this.next = next;
        settings = mContext.synevelService;
        Objects.requireNonNull(settings.lock);
        // The mode is captured once, at construction, and only while entries are pending. If the
        // table is empty the mode is 0, so advance skips the mode 4/5 branch even when
        // pendingState was set.
        syncMode = settings.pendingById.size() > 0 ? settings.pendingState : 0;
        this.code = code;
        this.payload = data;
        this.syncTimeout = syncTimeout;
        this.syncRetries = syncRetries;
    }

    @Override
    public Integer[] getTimeouts() {
        return null;
    }

    @Override
    public Boolean isVisible() {
        return false;
    }

    @Override
    public ControllerState advance() {
        // Code 49 skips the pending-mode handling and leaves settings.pendingState as it is.
        // Because 49 is positive, it goes on to the code > 0 branch.
        if (code != 49) {
            Objects.requireNonNull(settings.lock);
            // The shared pending state is cleared before a step is chosen. Any later instance
            // built from these settings therefore records mode 0.
            settings.pendingState = 0;
            if (syncMode == 4 || syncMode == 5) {
                // Only mode 4 with a code that is not positive sends the pending ids. Mode 5, or
                // mode 4 with a positive code, goes to the byte 17 step. Example: mode 4, code 0
                // and keys 3 and 8 give a byte 20 step carrying {3, 8} in enumeration order.
                if (syncMode == 4 && code <= 0) {
                    // Collect the keys of the pending entries
                    Objects.requireNonNull(settings.lock);
                    int[] pendingIds;
                    // The table is read again here, not at construction. If it has been emptied
                    // since then, pendingIds stays null and control falls through to the byte 17
                    // step.
                    if (settings.pendingById.size() > 0) {
                        Enumeration keys = settings.pendingById.keys();
                        int size = settings.pendingById.size();
                        pendingIds = new int[size];
                        for (int i = 0; i < size; i++) {
                            // Every key must be an Integer; the cast unboxes it, and any other
                            // type throws ClassCastException.
                            pendingIds[i] = (Integer) keys.nextElement();
                        }
                    } else {
                        pendingIds = null;
                    }
                    if (pendingIds != null) {
                        return new SyncState2(context, next, next, next, (byte) 20, pendingIds, syncTimeout, syncRetries, false);
                    }
                }
                return new SyncState2(context, next, next, next, (byte) 17, false, null, syncTimeout, syncRetries, false);
            }
        }
        if (code > 0) {
            // The cast keeps only the low 8 bits, so code 300 is passed on as 44.
            return new SyncState2(context, next, next, next, (byte) code, false, payload, syncTimeout, syncRetries, false);
        }
        // Reached only when code is 0 or negative and the recorded mode was neither 4 nor 5.
        return next;
    }

    @Override
    public boolean isIdle() {
        return true;
    }

    @Override
    public Sequenced getNestedState() {
        return null;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isInterruptible() {
        return false;
    }

    @Override
    public Model getHandler() {
        return null;
    }

    @Override
    public String toString() {
        return "ControllerStateMenuStartSync";
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    public ControllerState onAction(int i, ControllerEvent event) {
        // Any event leaves the state unchanged, because the method returns this.
        return this;
    }

    @Override
    public Boolean getLockRequest() {
        return false;
    }

    @Override
    public int getPriority() {
        return 1;
    }


}
