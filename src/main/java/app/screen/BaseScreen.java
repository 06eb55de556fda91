/*
 * A base screen that holds an inflated Android view, a lifecycle callback and a dispatcher. send()
 * and sendWith() route events through the dispatcher tagged with screenId, so dispatcher must be
 * set before either runs. Back navigation and follow-up actions go through the ClientProxy
 * singleton's host as action codes: 32 for goBack() and 16 when a result's property 2 is true.
 */
package app.screen;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import app.client.ClientProxy;
import app.client.Lifecycle;
import app.dispatch.AppConfig;
import app.dispatch.ControllerEvent;
import app.dispatch.EventHandler;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.Sequenced;
import app.ui.util.ScreenSize;
import events.Model;
import sidebar.ScreenArgs;
import logging.Logger;

import java.util.Objects;

public abstract class BaseScreen
implements KeyHandler,
Lifecycle {
    public final StartupDelegate callback;
    public ScreenArgs settings;
    public View view;
    public int screenId;
    public EventHandler dispatcher;

    public BaseScreen(int layoutId, AppConfig config, StartupDelegate screenLifecycle, ScreenArgs screenSettings) {
        // config must be non-null but is not stored. A layoutId of -1 leaves view null, and
        // findView then fails.
        Objects.requireNonNull(config);
        this.callback = screenLifecycle;
        this.settings = screenSettings;
        if (layoutId != -1) {
            this.view = Logger.inflate(layoutId, null);
        }
    }

    public <T extends View> T findView(int n, Class<T> exepected) {
        // Throws RuntimeException when the id is missing or the view is not of the expected class.
        // The final cast is unchecked but guarded by that test.
        View retrieved = this.view.findViewById(n);
        if (retrieved == null) {
            throw new RuntimeException("Can't find View with ID " + n);
        }
        if (!exepected.isAssignableFrom(retrieved.getClass())) {
            throw new RuntimeException(new StringBuilder("The Type of the given Id isn't a ").append(exepected.getName()).toString());
        }
        return (T) retrieved;
    }

    public abstract void refresh();

    public abstract void bindModel(ScreenSize size);

    public abstract void setEnabled(boolean enabled);

    public abstract void onResult(Model model);

    public abstract void showItem(Sequenced sequenced, EventProcessor ItemInfoProvider);

    public abstract boolean isReady();

    @Override
    public boolean onKeyUp(int keyID, KeyEvent event) {
        return false;
    }

    public final void send(int type) {
        this.dispatcher.dispatchEvent(this.screenId, type, null);
    }

    public final void sendWith(int type, ControllerEvent event) {
        this.dispatcher.dispatchEvent(this.screenId, type, event);
    }

    public Context getAppContext() {
        return ClientProxy.getInstance().getContext();
    }

    public View getView() {
        return this.view;
    }

    public void checkResult(Model error) {
        ClientProxy cp;
        try {
            // Action 16 runs only when the model's property 2 is Boolean true. A null model, a
            // false value or a failed cast all end in goBack().
            if (error != null && ((Boolean) error.getProperty(2)).booleanValue()) {
                cp = ClientProxy.getInstance();
                cp.host.requestAction(16);
                return;
            }
        }
        catch (Exception e) {
            // failures fall through to goBack()
        }
        this.goBack();
    }

    @Override
    public boolean onKeyDown(int keyID, KeyEvent event) {
        // Only the back key (4, KeyEvent.KEYCODE_BACK) is handled: it sends event 241 with no
        // payload and is consumed.
        if (keyID != 4) {
            return false;
        }
        this.send(241);
        return true;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public void goBack() {
        ClientProxy cp = ClientProxy.getInstance();
        cp.host.requestAction(32);
    }

    public ControllerEvent getDefaultCallback() {
        return null;
    }
}
