/*
 * Ends the app by finishing the host activity with a stored result code. advance flushes the
 * manager queue first, then sets the result, calls finish and returns itself. The state is not
 * visible, reports itself idle, and its onAction returns null.
 */
package app.menu;

import android.app.Activity;

import app.client.ClientProxy;
import app.core.AppContext;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.focus.events.Sequenced;
import app.manager.ServiceManager;
import events.Model;
import app.result.ResultSettings;

import java.util.Objects;

public class SystemExitState implements ControllerState {
    @Override
    public Boolean isVisible() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean getLockRequest() {
        return Boolean.FALSE;
    }

    @Override
    public ControllerState advance() {
        // The queue is flushed before the result is set and finish is called; moved after finish,
        // it would run while the activity is already closing.
        this.controller.managerQueue.flush();
        ResultSettings settings = this.controller.spiFactory;
        int code = this.resultCode;
        Objects.requireNonNull((AppContext) settings);
        // Finishes the hosting activity with the result code
        Activity activity = ClientProxy.getInstance().host;
        activity.setResult(code);
        activity.finish();
        // Returning this leaves the controller in the exit state, so a second advance would flush,
        // set the result and finish again.
        return this;
    }

    public ServiceManager controller;
    public final int resultCode;

    public SystemExitState(int resultCode, ServiceManager controller) {
        this.resultCode = resultCode;
        this.controller = controller;
    }

    @Override
    public String toString() {
        // The result code is appended directly; for example, code 1 gives
        // ControllerStateSystemExit1.
        return "ControllerStateSystemExit" + this.resultCode;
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
    public ControllerState onAction(int c, ControllerEvent ev) {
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
