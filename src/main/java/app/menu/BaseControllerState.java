package app.menu;

import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.DispatchEvent;
import events.ScreenSelectionEventData;
import app.list.PathKey;
import app.manager.ServiceManager;
import app.style.Point2;
import app.table.Descriptor;
import survey.validation.AnswerValidator;

/**
 * Shared base for menu category states: it turns path and synevel-id actions into category or
 * synevel start states and passes other actions to nextState.
 */
public abstract class BaseControllerState implements ControllerState {

    public Point2 getOrigin() {
        return this.controller.syncHelper.dialogPopupItemTextStyle;
    }

    public Point2 getPrimaryBlock() {
        return AnswerValidator.createDefaultRange(this.controller);
    }

    public final ServiceManager controller;

    public BaseControllerState(ServiceManager controller) {
        this.controller = controller;
    }

    /**
     * Whether the dialogs' button labels are shown in capitals.
     */
    public boolean isAntialiased() {
        return this.controller.syncHelper.antialiased;
    }

    /**
     * Whether the dialogs' titles are shown in capitals.
     */
    public boolean isDithered() {
        return this.controller.syncHelper.dithered;
    }

    public boolean isCameraEnabled() {
        return this.controller.syncHelper.scrollbarPersists;
    }

    public Point2 getOffset() {
        return this.controller.syncHelper.dialogPopupTitleStyle;
    }

    public Point2 getScale() {
        return this.controller.syncHelper.dialogPopupEditTextStyle;
    }

    @Override
    public ControllerState onAction(int c, ControllerEvent ev) throws Exception {
        switch (c) {
            // Action 253 reads the DispatchEvent payload; its name is the package to launch before
            // an Integer or Long synevel starts.
            case 253: {
                Object arg = ((DispatchEvent)ev).payload;
                if (arg instanceof Integer) {
                    int zz = ((Integer)arg).intValue();
                    PathKey chain = new PathKey(getExtraArgs());
                    MainMenuCategory r2 = new MainMenuCategory(controller, chain);
                    // The same category is passed as both outcomes, so the synevel starts whether
                    // or not the package had a launch intent.
                    ControllerState next = new LaunchAppState(((DispatchEvent)ev).name, r2, r2, controller);
                    return new MenuStartSynevelState(controller, next, zz);
                } else if (arg instanceof Long) {
                    // A Long id is narrowed to int, keeping only the low 32 bits; for example
                    // 4294967297L becomes 1.
                    int synevelId = (int) ((Long)arg).longValue();
                    PathKey chain = new PathKey(getExtraArgs());
                    MainMenuCategory r = new MainMenuCategory(controller, chain);
                    ControllerState next = new LaunchAppState(((DispatchEvent)ev).name, r, r, controller);
                    return new MenuStartSynevelState(controller, next, synevelId);
                } else if (arg instanceof String) {
                    String t = (String) arg;
                    String[] args = getExtraArgs();
                    // Appends the string as one more path segment; with args {"a","b"} and "c" the
                    // new path is {"a","b","c"}.
                    String[] res = new String[args.length + 1];
                    System.arraycopy(args, 0, res, 0, args.length);
                    res[res.length - 1] = t;
                    return new MainMenuCategory(controller, new PathKey(res));
                } else if (arg instanceof String[]) {
                    // A String[] payload replaces the current path instead of extending it.
                    return new MainMenuCategory(controller, new PathKey((String []) arg));
                }
                // Other payload types, and a null payload, fall through to nextState.
                break;
            }
            case 100: {
                Object arg = ev.getData();
                if(arg instanceof ScreenSelectionEventData){
                    ScreenSelectionEventData eventData = (ScreenSelectionEventData) arg;
                    // The subclass sees a screen selection first; returning this means it left the
                    // selection to chooseNextState.
                    ControllerState next = nextState(c, ev);
                    // A subclass that handled the selection returns another state
                    if (next != this) {
                        return next;
                    }
                    return chooseNextState(eventData.sidebarEvent);
                } else if(arg instanceof Integer) {
                    int zz = ((Integer) arg).intValue();
                    // Unlike action 253, no app is launched here; the synevel starts over the
                    // current category.
                    return new MenuStartSynevelState(controller, new MainMenuCategory(controller, new PathKey(getExtraArgs())), zz);
                } else if(arg instanceof Long) {
                    int synevelId = (int) ((Long) arg).longValue();
                    return new MenuStartSynevelState(controller, new MainMenuCategory(controller, new PathKey(getExtraArgs())), synevelId);
                } else if(arg instanceof String) {
                    String t = ((String) arg);
                    String[] args = getExtraArgs();
                    String[] res = new String[args.length + 1];
                    System.arraycopy(args, 0, res, 0, args.length);
                    res[res.length - 1] = t;
                    return new MainMenuCategory(controller, new PathKey(res));
                } else if(arg instanceof String[]) {
                    // For action 100 a String[] or PathKey goes through chooseNextState, so a path
                    // that carries a number also starts a synevel.
                    return chooseNextState(new PathKey((String []) arg));
                } else if(arg instanceof PathKey) {
                    return chooseNextState((PathKey) arg);
                }
            }
        }
        return nextState(c, ev);
    }

    /**
     * Retrieves the path arguments of this menu state.
     * @return A string array of path arguments.
     */
    public abstract String[] getExtraArgs();

    /**
     * Retrieves the next state for actions not handled here.
     * @param c    The action code.
     * @param ev   The controller event.
     * @return The next state.
     * @throws Exception If an error occurs during state transition.
     */
    public abstract ControllerState nextState(int c, ControllerEvent ev) throws Exception;

    public Descriptor getTypeface() {
        return this.controller.syncHelper.createDialogStyleB();
    }

    public Point2 getBounds() {
        return this.controller.syncHelper.dialogPopupTextStyle;
    }

    public Descriptor getShadow() {
        return this.controller.syncHelper.createDialogStyleA();
    }

    public boolean isEnabled() {
        return isCameraEnabled();
    }

    /**
     * A PathKey without a number opens that category; with a number, the synevel with cat.number
     * starts over that category.
     */
    public ControllerState chooseNextState(PathKey cat) {
        if (!cat.hasNumber()) {
            return new MainMenuCategory(this.controller, cat);
        } else {
            return new MenuStartSynevelState(this.controller, new MainMenuCategory(this.controller, cat), cat.number);
        }
    }

    /**
     * Final so every menu state reports idle.
     */
    @Override
    public final boolean isIdle() {
        return true;
    }
}
