/*
 * Runs a screen that shows a single question view taken from a model that is itself one question.
 * onResult stores the item, wires header and footer, creates the view and places it between focus
 * helper layouts, then marks the screen built. Keys, footer buttons and the delayed action route
 * to onPrevious, onNext or sendBlocking, and getData returns just this view's event data. Updates
 * arrive through showItem and are applied to the one view before the event queue is released.
 */
package app.screen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import java.util.Objects;

import app.dispatch.AppConfig;
import app.dispatch.ControllerEvent;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import formdata.MapDataSource;
import app.focus.events.Sequenced;
import app.focus.events.UpdateBatch;
import events.Model;
import app.questionstate.ScreenBase;
import app.questions.QuestionView;
import app.questions.QuestionViewObserver;
import app.style.ValueProvider;
import app.ui.ActionListener;
import app.ui.FocusManager;
import app.ui.FocusNavigator;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.ActionMenuItemListener;
import app.ui3.KeyHandler;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import config.AnswerTypes;
import listeners.LifecycleListener;
import listeners.OpenCloseListener;
import listeners.VisibilityListener;
import sidebar.ScreenArgs;
import events.HotkeyEventData;

public class SynevelLinearScreen extends AbstractScreen implements KeyHandler, ActionMenuItemListener,
        ControllerEvent, VisibilityListener, LifecycleListener, Refreshable, ActionListener {
	
	public LinearLayout focusLayout;

	
	/**
	 * The only question view; it stays null until onResult, and most methods here expect it to
	 * exist.
	 */
	public QuestionView view2;


	public MapDataSource item;
	/**
	 * False while onResult is building, so onCompleted ignores changes fired before the view and
	 * helpers exist.
	 */
	public boolean built;
	public final AppConfig callbacks;

	public FocusNavigator navigationHelper;
	public FocusManager bindingHelper;
	public ScreenSize dimensions;


	public SynevelLinearScreen(ScreenSize dimensions, int handle, 
			AppConfig operations, StartupDelegate store,
			QuestionViewObserver navigator, ScreenArgs view) {
		super(handle, operations, store, navigator, view);
		callbacks = operations;
		this.dimensions = dimensions;
        navigationHelper = new FocusNavigator(this, false, false);
        bindingHelper = new FocusManager(this);

	}



	@Override
	public void refresh2() {
		view2.clearFocus();
	}

    /**
     * Needs item to be set, so it can only run after onResult stores it.
     */
    @Override
    public void onBegin(){
		((FooterBar)controller).populateActionMenu(this.item.getFooterMenuItems(), this.item.getValueProvider(),  this.item.getMenuStyle(),  this.item.getMenuOptions(),  this.item.getMenuFlags());
		((FooterBar)controller).setActionMenuItemListener(this);
		((FooterBar)controller).setHotkeyListener(this);
	}

	@Override
	public void onCompleted(MapDataSource question) {
		Log.i("movii", " navigationViewsChanged");
		if (built) {
			// The single view is wrapped in an array so the same navigation rebuild used for
			// several views can run here.
			QuestionView[] views = { this.view2 };
			navigationHelper.rebuildGroup(question.getIndex(), views);
			QuestionView view = views[question.getIndex()];
			if (question instanceof ScreenBase) {
				bindingHelper.attachFocusTracking(view, question);
			}
		}
	}

	@Override
	public void onEnd(){
	}



	@Override
	public boolean onKey(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}

	@Override
    public void refresh() {
		super.refresh();
		view2.onRefresh();
		// the page is left: its view drops what it still has pending (a delayed send of typed text)
		view2.onDispose();

		KeyboardUtils.hideCurrentKeyboard();
    }


	/**
	 * Stores the item first because the header, footer and onBegin all read from it.
	 */
	@Override
    public void onResult(Model item) {
		checkResult(item);
		built = false;
		this.item = (MapDataSource)item;

		pendingBack=this.item.isBackAllowed();
	 	ValueProvider provider = item.getValueProvider();

	 	

		LinearLayout content = findView(R.id.SynevelScreen, LinearLayout.class);
		content.setTag(R.id.tag_synevel_screen_view, true);
		header = ViewStyles.createHeaderBar(view, item, R.id.SynevelScreenHeaderBar, settings,this);
		onHide();
		
		controller = findView(R.id.SynevelScreenFooterBar, FooterBar.class);
        ViewStyles.styleFooterBar((FooterBar) controller, this.item);
        controller.setNavigationListener(this);
        if (pendingBack) {
        	controller.showSecondPreview(this.item.getBackButtonText(), (Bitmap) provider.getBackButtonImage(false), (Bitmap) provider.getBackButtonImage(true));
        }
        controller.showFirstPreview(this.item.getOkButtonText(), (Bitmap)provider.getFlaggedOptionLowerA(false), (Bitmap)provider.getFlaggedOptionLowerA(true));
		onBegin();

		// Unlike the complex screen this passes false, and the view is created after the footer is
		// wired so it can report into it.
		view2 = navigator.createQuestionView(this.view, this.item, false, callback, callbacks, this, this, dimensions, this, this);


        // Always registers at position 0, since this screen has only one view.
        navigationHelper.addGroup(0, this.item,view2);
        bindingHelper.attachFocusTracking(view2, this.item);

        // Attaches whenever a hardware keyboard is present, with no per-group condition.
        if (KeyboardUtils.hasHardwareKeyboard(getAppContext()))
        	view2.onAttached();
        reportUnsupported(view2, this.item);
		
		// This layout takes initial focus and is then made unfocusable; focusLayout is kept for
		// hotkeys.
		final LinearLayout dummyLayout = StyleDrawables.createDummyLayout();
		dummyLayout.requestFocus();
		dummyLayout.setFocusable(false);
		focusLayout = StyleDrawables.createDummyLayout();
		focusLayout.setFocusable(false);
		// Type 34 shows only the question view, without the surrounding layouts
		if (this.item.getType() == 34) {
			content.removeAllViews();
			content.addView(view2);
		} else {
			// The dummy goes at index 1 and the view at 2, with focusLayout appended after them;
			// margins and background are applied only on this path.
			content.addView(dummyLayout, 1);
			content.addView(view2, 2);
			content.addView(focusLayout);

			ViewStyles.applyMargins(view2.getLayoutParams(), this.item.getMargins());
			ViewStyles.setRectBackground(view2, this.item.getBackgroundColor(), this.item.getBorderColor(), this.item.getBorderWidth(), Dimens.cornerRadiusSmall);
		}
		// enable okButton
		controller.setOkButtonEnabled(this.item.isOkButtonEnabled());
		onQuestionChanged(this.item);
    	built = true;
    }


	/**
	 * One view is asked with true, and its answer is the screen's readiness.
	 */
	@Override
	public boolean isReady() {
		return view2.setSelectable(true);
	}

	@Override
	public void bindModel(ScreenSize dimensions) {
		// Skipped before onResult creates the view; the new size is stored only when it is
		// applied.
		if(view2 != null){
			this.dimensions = dimensions;
			view2.applyLayout(dimensions);
		}
	}

    /* Event handling */


	@Override
	public boolean onKeyDown(int code, KeyEvent event) {

		switch (code) {
		case KeyEvent.KEYCODE_ENTER:
			// Enter goes through onPrevious, so it sends only if the view is searchable, yet it is
			// consumed whenever OK is enabled.
			if (item.isOkButtonEnabled()) {
                onPrevious();
                return true;
            }
			return false;
		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed, but only sends when back is allowed.
			if(pendingBack)
			{
				sendBlocking(this, false);
			}
			return true;
		case KeyEvent.KEYCODE_SPACE: {
			// While the OK button is shown, the key goes to the question view, except for types 8, 9 and 16
			CompoundButton okButton = ((FooterBar) controller).okButton;
			if (okButton != null && okButton.getVisibility() == View.VISIBLE) {
				switch (item.getType()) {
					case 8:
					case 9:
					case 16:
						break;
					default:
						view2.performAction();
						return true;
				}
			}
			return false;
		}
		default:
			// Zero with any meta key follows the same rule as space; if it is not consumed here,
			// it still goes through the hotkey check below.
			if (code == KeyEvent.KEYCODE_0 && event.getMetaState() != 0) {
				CompoundButton okButton = ((FooterBar) controller).okButton;
				if (okButton != null && okButton.getVisibility() == View.VISIBLE) {
					switch (item.getType()) {
					case 8:
					case 9:
					case 16:
						break;
					default:
						view2.performAction();
						return true;
					}
				}
			}
			if (!item.hasHotkeys())
				return false;
            // A hotkey must map to non-empty text the item lists; focus moves to focusLayout
            // before the check event is sent.
            String text = AnswerTypes.keyToString(code, event.getUnicodeChar());
            if (!StringUtils2.isEmpty(text) && item.isHotkey(text)) {
            	if(focusLayout != null) {
					focusLayout.setFocusable(true);
                    focusLayout.requestFocus();
                }
				sendCheck(new HotkeyEventData(text, getData()));
            } else {
				return false;
			}
		}
		return true;
	}



	@Override
	public void setEnabled(boolean enabled) {
		((HeaderBar) header).setSideBarButtonVisibility(enabled);
	}

	
	/* Output controller values */

    @Override
    public void onShow() {
		ViewStyles.createHeaderBar(view, item, R.id.SynevelScreenHeaderBar, settings, this);
    }

	@Override
	public void onHide() {
		((HeaderBar) header).setMenuData(this.item.getHeaderMenuItems(), this.item.getValueProvider(),  this.item.getMenuStyle(),  this.item.getMenuOptions(),  this.item.getMenuFlags());
		((HeaderBar) header).setActionMenuItemListener(this);
	}
	
	@Override
	public void onPause() {
		view2.onAfterLoad();
	}
	
	@Override
	public void onResume() {
		Objects.requireNonNull(view2);
	}
	

	@Override
	public void showItem(Sequenced event, EventProcessor handler) {
		
		if (event instanceof UpdateBatch) {
			((UpdateBatch) event).apply(new OpenCloseListener[] { view2 }, this, this);
			// The OK state is refreshed after the batch, and the queue is released only
			// afterwards; other event types leave handler.busy as it was.
			controller.setOkButtonEnabled(item.isOkButtonEnabled());

			handler.busy = false;
			advanceQueue();
			bindingHelper.restoreFocusListeners();
		}
	}

	/**
	 * Returns the single view's data as it is, not wrapped in an array.
	 */
	@Override
	public Object getData() {
		return view2.getEventData();
	}

    /**
     * Restyles the footer and reshows the back button only when back is allowed.
     */
    @Override
    public void onPause2() {
        ViewStyles.styleFooterBar((FooterBar) controller, this.item);

        if(pendingBack){
			controller.showSecondPreview(this.item.getBackButtonText(), (Bitmap) this.item.getValueProvider().getBackButtonImage(false), (Bitmap)this.item.getValueProvider().getBackButtonImage(true));
        }
    }

    @Override
    public void onResume2() {
        ViewStyles.styleFooterBar((FooterBar) controller, this.item);
        controller.showFirstPreview(this.item.getOkButtonText(),(Bitmap) this.item.getValueProvider().getFlaggedOptionLowerA(false),
				(Bitmap)this.item.getValueProvider().getFlaggedOptionLowerA(true));
    }

    /**
     * Does nothing unless the view is searchable; Enter and the delayed action both end up here.
     */
    @Override
    public void onPrevious() {
        if (view2.isSearchable())
			sendBlocking(this, true);
    }

    @Override
    public void onNext() {
        sendBlocking(this, false);
    }

    /**
     * OK enablement is checked at press time; onPrevious runs 200 ms later on this thread's
     * Handler.
     */
    @Override
    public void onAction() {
		if(!item.isOkButtonEnabled()) return;
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			public void run() {
				onPrevious();
			}
		};
		handler.postDelayed(runnable, 200);
    }

    /**
     * Passes the secondary action straight to the question view.
     */
    @Override
    public void onAction2() {
        view2.performAction();
    }



    @Override
    public ControllerEvent getDefaultCallback() {
        return this;
    }
}
