/*
 * A state that is not visible and holds the state it replaced as its parent, with a single timeout
 * taken from syncHelper.getMinimizedOption(). It is interruptible but not cancellable, has no
 * handler and reports priority 20, and advance keeps it current. onAction returns to the parent,
 * starts a SyncState2 built with this state and the parent, or forwards any other option to the
 * parent's own onAction.
 */
package app.menu;

import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.focus.events.Sequenced;
import app.manager.ServiceManager;
import events.Model;

public class ControllerStateMinimized implements ControllerState {

    public final ControllerState parentState;
    public final ServiceManager managerFactory;

    public ControllerStateMinimized(ServiceManager managerFactory, ControllerState parentState) {
        this.managerFactory = managerFactory;
        this.parentState = parentState;
    }

    @Override
    public Sequenced getNestedState() {
        return null;
    }

    @Override
    public Integer[] getTimeouts() {
        // Always a one-element array holding the minimized option value.
        return new Integer[]{managerFactory.syncHelper.getMinimizedOption()};
    }

    @Override
    public Boolean getLockRequest() {
        return Boolean.FALSE;
    }

    @Override
    public boolean isInterruptible() {
        return true;
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    public Boolean isVisible() {
        return Boolean.FALSE;
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public int getPriority() {
        return 20;
    }

    // 255 returns to the parent state, 230 starts a synchronization, all else goes to the parent state
    @Override
    public ControllerState onAction(int optionId, ControllerEvent event) throws Exception {
        if (optionId == 255) {
            return parentState;
        } else if (optionId == 230) {
            return new SyncState2(managerFactory, parentState, this, parentState, (byte) 1, true, null, -1, -1, false);
        } else {
            // The parent's result replaces this state, so an option the parent handles can end the
            // minimized state.
            return parentState.onAction(optionId, event);
        }
    }

    @Override
    public ControllerState advance() throws Exception {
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
        return "ControllerStateMinimized=[]";
    }


}
