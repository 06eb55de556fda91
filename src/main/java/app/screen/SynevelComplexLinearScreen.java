/*
 * Builds and runs a screen that shows every question of a grouped model at once, one question view
 * per entry, either in a single scrolling column or in weighted per-group blocks. onResult must
 * run first: it stores the model, wires header and footer, creates the views and fills
 * complexViews, and only then sets built, which every later callback relies on. Key presses,
 * footer actions and timed sends all collect each view's event data into one array and pass it
 * through sendBlocking or sendCheck. Updates arrive through showItem, which applies them to all
 * views and releases the event queue.
 */
package app.screen;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.dispatch.AppConfig;
import app.dispatch.ControllerEvent;
import app.dispatch.EventMessage;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import formdata.MapDataSource;
import app.focus.events.Sequenced;
import app.focus.events.UpdateBatch;
import app.layout.Node;
import app.layout.TokenBuilder;
import events.HotkeyEventData;
import events.Model;
import app.questionstate.ScreenBase;
import app.questions.QuestionView;
import app.questions.QuestionViewObserver;
import app.screen2.FullTextScreenView;
import app.screen2.MultiTextScreenView;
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
import app.ui3.WrappingLinearLayout;
import app.util3.StringUtils2;
import config.AnswerTypes;
import listeners.LifecycleListener;
import listeners.OpenCloseListener;
import listeners.VisibilityListener;
import sidebar.ScreenArgs;

public class SynevelComplexLinearScreen extends AbstractScreen implements ControllerEvent,
        KeyHandler, ActionMenuItemListener, Refreshable, VisibilityListener, LifecycleListener, ActionListener {
	
	public LinearLayout focusLayout;
	
	/**
	 * Holds the question views by the index each question reports, so getData and sendTimed
	 * produce arrays in that order; views holds the same objects in creation order.
	 */
	public QuestionView[] complexViews;
	public List<QuestionView> views = new ArrayList<>();

	public Node model;
	public final AppConfig callbacks;
	public final ScreenSize dimensions;

	/**
	 * Records each created view with a running counter across all groups, so groups of 2 and 3
	 * questions get positions 0 to 4.
	 */
	public FocusNavigator navigationHelper;
	public FocusManager bindingHelper;
	/**
	 * False while onResult is building, so onCompleted ignores callbacks fired before
	 * all views and helpers exist.
	 */
	public boolean built;

    
    /**
     * Only creates the focus helpers; no views exist until onResult runs, so callbacks that walk
     * complexViews must not come before it.
     */
    public SynevelComplexLinearScreen(ScreenSize dimensions, int answer, AppConfig engine,
                                      StartupDelegate delegate, QuestionViewObserver navigator, ScreenArgs presentation) {
        super(answer, engine, delegate, navigator, presentation);
        this.callbacks = engine;
        this.dimensions = dimensions;
        navigationHelper = new FocusNavigator(this, false, false);
        bindingHelper = new FocusManager(this);
    	Log.i("movii", "SynevelComplexLinearScreen");

    }

	

	/**
	 * Reads the stored model, so it only works after onResult has assigned it; the footer's menu
	 * and hotkeys report back to this screen.
	 */
	@Override
	public void onBegin(){

		((FooterBar)controller).populateActionMenu(model.getFooterMenuItems(), model.getValueProvider(),  model.getMenuStyle(),  model.getMenuOptions(),  model.getMenuFlags());
		((FooterBar)controller).setActionMenuItemListener(this);
		((FooterBar)controller).setHotkeyListener(this);
	}
	

	/**
	 * Only the two free-text view types have their focus cleared; other view types are left as
	 * they are.
	 */
	@Override
	public void refresh2() {
		for (int i = 0, length = complexViews.length; i < length; ++i) {
			View view = complexViews[i];
			if (view instanceof FullTextScreenView) {
				((FullTextScreenView) view).clearFocus();
			} else if (view instanceof MultiTextScreenView) {
				((MultiTextScreenView) view).clearFocus();
			}
		}
	}

	/**
	 * Ignores changes while onResult is still building, then rebuilds navigation for the changed
	 * question's position and reattaches focus tracking to the whole array.
	 */
	@Override
	public void onCompleted(MapDataSource question) {
		if (built) {
			navigationHelper.rebuildGroup(question.getIndex(), complexViews);
			bindingHelper.attachToGroup(question, complexViews);
		}
	}


	@Override
	public void onEnd(){
		controller.setFooterbarVisible(model.isFooterbarVisible());
	}



	
	@Override
	public boolean onKey(int keyCode, KeyEvent event) {
		return onKeyDown(keyCode, event);
	}


	/**
	 * Refreshes every view in index order and then hides the soft keyboard; complexViews must
	 * already be filled.
	 */
	@Override
    public void refresh() {
		super.refresh();
		for (int i = 0; i < complexViews.length; ++i) {
			complexViews[i].onRefresh();
		}
		KeyboardUtils.hideCurrentKeyboard();
    }


	@Override
    public void onResult(Model model) {
		// The model is assigned before onShow and onHide because both read it to build the header
		// title and menu.
		checkResult(model);

		built = false;
		this.model = (Node)model;
		// pendingBack decides both whether the back button is shown here and whether the back key
		// sends anything later.
		pendingBack = this.model.isBackAllowed();

		ValueProvider provider = model.getValueProvider();


		// The header must be found before onShow and onHide, which cast and configure it.
		header = (HeaderBar) view.findViewById(R.id.SynevelScreenHeaderBar);
		onShow();
		onHide();

		controller = findView(R.id.SynevelScreenFooterBar, FooterBar.class);
        controller.setNavigationListener(this);
		ViewStyles.styleFooterBar((FooterBar) controller, this.model);

        if (pendingBack) {
        	controller.showSecondPreview(this.model.getBackButtonText(), (Bitmap) provider.getBackButtonImage(false), (Bitmap) provider.getBackButtonImage(true));
        }
        controller.showFirstPreview(this.model.getOkButtonText(), (Bitmap)provider.getFlaggedOptionLowerA(false), (Bitmap)provider.getFlaggedOptionLowerA(true));
    	onBegin();


		LinearLayout mainLayout = findView(R.id.SynevelScreen, LinearLayout.class);
		mainLayout.setTag(R.id.tag_synevel_screen_view, true);
		// This empty layout takes initial focus so no question view starts focused; focusLayout
		// stays unfocusable until a hotkey needs to pull focus away.
		LinearLayout dummyFocusLayout = StyleDrawables.createDummyLayout();
		dummyFocusLayout.requestFocus();
		mainLayout.addView(dummyFocusLayout,1);
		this.focusLayout=StyleDrawables.createDummyLayout();
		focusLayout.setFocusable(false);
		mainLayout.addView(focusLayout);

		LinearLayout wrapper = new LinearLayout(getAppContext());
		wrapper.setContentDescription("ComplexLinearContent");
		wrapper.setOrientation(LinearLayout.VERTICAL);
		// Zero height with weight 1 lets the wrapper take whatever height the other children of
		// the main layout leave.
		wrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mainLayout.addView(wrapper, 2);

		final TokenBuilder[] groups = this.model.getNodes();
		int viewsCounter = 0;
		// Sized by the model, but filled by each question's own index, so every index must lie
		// between 0 and size minus 1.
		complexViews = new QuestionView[this.model.size()];
		// Scroll view:

		if(this.model.isComplete())
		{
			// Complete models put all groups into one shared scroll view, one question after
			// another.
			final ScreenSize dim = dimensions;
			ScrollView scrollView = StyleDrawables.createContentScrollView(this.model);
			ViewStyles.applyScrollbarStyleFromSettings(scrollView,this.model);
			scrollView.setContentDescription("ComplexLinearMainScrollbarView");
			wrapper.addView(scrollView);
			LinearLayout linearlayoutAllData= (LinearLayout) scrollView.findViewById(R.id.SynevelScreenContent);
			linearlayoutAllData.setContentDescription("ComplexLinearMainContentView");
			for (int g = 0; g < groups.length; ++g)
			{
			  MapDataSource[] question = groups[g].toArray();
				for (int i = 0; i < question.length; ++i)
				{
					MapDataSource q = question[i];
					//Generate View
					QuestionView view = navigator.createQuestionView(this.view, q, true,
							this.callback, callbacks, this, this, dim, this, this);

					view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					complexViews[q.getIndex()] = view;
					this.views.add(view);
					// The hardware-keyboard check runs per group because i resets for each group,
					// so the first view of each group is attached; with groups of 2 and 3, the 1st
					// and 3rd views get it.
					if (KeyboardUtils.hasHardwareKeyboard(getAppContext()) && i == 0)
						view.onAttached();
					navigationHelper.addGroup(viewsCounter++, q, view);
					// The focus list is emptied before each view, so it only ever holds the views
					// found for the current question.
					bindingHelper.focusableViews.clear();
					if (q instanceof ScreenBase)
						bindingHelper.attachFocusTracking(view, (ScreenBase) q);

					ViewStyles.applyMargins(view.getLayoutParams(), q.getMargins());
					ViewStyles.setRectBackground(view, q.getBackgroundColor(), q.getBorderColor(), q.getBorderWidth(), Dimens.cornerRadiusSmall);
					reportUnsupported(view, q);
					linearlayoutAllData.addView(view);
				}
			}

		} else {
			final ScreenSize dim = dimensions;

			// Otherwise each group gets its own block, whose share of the height comes from the
			// group's weight.
			for (int g = 0; g < groups.length; ++g)
			{
				TokenBuilder group = groups[g];

				// Group wrapper view:
				WrappingLinearLayout groupLayout = new WrappingLinearLayout(getAppContext());
				groupLayout.setOrientation(LinearLayout.VERTICAL);
				groupLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, group.weight));
				groupLayout.setContentDescription("ComplexGroupMainLayout" + g);
				wrapper.addView(groupLayout);
				groupLayout.setWrapEnabled(group.finished);

				// Scroll view:
				View view;
				// A group marked single-symbol uses a plain cell layout; any other group scrolls,
				// with its scrollbar kept visible.
				boolean isSimple = group.isSingleSymbol();
				if (isSimple) {
					view = StyleDrawables.createCellLayout();
					view.setContentDescription("ComplexGroupLinearLayout");
				} else {
					ScrollView scrollView = StyleDrawables.createContentScrollView(this.model);
					ViewStyles.applyScrollbarStyleFromSettings(scrollView,this.model);
					scrollView.setScrollbarFadingEnabled(false);
					view = scrollView;
					view.setContentDescription("ComplexGroupScrollView");
				}
				// A cell layout or a one-question group fills its whole block; otherwise the
				// scroll view keeps the size it was created with.
				if (isSimple || group.toArray().length == 1) {
					view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));
				}

				groupLayout.addView(view);

				// Content view:
				LinearLayout content = (LinearLayout) view.findViewById(R.id.SynevelScreenContent);
				content.setOrientation(LinearLayout.VERTICAL);
				content.setContentDescription("ComplexGroupContentView");
	            MapDataSource[] question = group.toArray();

				for (int i = 0; i < question.length; ++i) {
					MapDataSource q = question[i];
					//Generate View
					QuestionView qv = navigator.createQuestionView(this.view, q, true,
							this.callback, callbacks, this, this, dim, this, this);

					// With several questions each view wraps its content so they can stack; a lone
					// view keeps the layout params it was created with.
					if (question.length > 1)
						qv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT));
					complexViews[q.getIndex()] = qv;
					this.views.add(qv);
					if (KeyboardUtils.hasHardwareKeyboard(getAppContext()) && i == 0)
						qv.onAttached();
					navigationHelper.addGroup(viewsCounter++, q, qv);
					bindingHelper.focusableViews.clear();
					if (q instanceof ScreenBase)
						bindingHelper.attachFocusTracking(qv, (ScreenBase) q);

					ViewStyles.applyMargins(qv.getLayoutParams(), q.getMargins());
					ViewStyles.setRectBackground(qv, q.getBackgroundColor(), q.getBorderColor(), q.getBorderWidth(), Dimens.cornerRadiusSmall);
					reportUnsupported(qv, q);
					content.addView(qv);
				}
			}
		}
		// enable okButton
		controller.setOkButtonEnabled(this.model.isOkButtonEnabled());
		controller.setFooterbarVisible(this.model.isFooterbarVisible());
		// built becomes true only after every view exists, which is what onCompleted checks.
		onQuestionChanged(this.model);
    	built = true;
    }


    @Override
	public boolean isReady() {
		boolean status = true;
		// Every view is still asked; it is told whether all views before it were ready
		for (QuestionView view : views) {
			status &= view.setSelectable(status);
		}
		return status;
	}

	@Override
	public void bindModel(ScreenSize dimensions) {
        Log.i("cmplxScreen", "(SynevelComplexLinearScreen)  |    onViewDimensionChanged");

        // May run before onResult has created the views, hence the null check.
        if (complexViews != null) {
			for (int i = 0; i < complexViews.length; ++i) {
				complexViews[i].applyLayout(dimensions);
			}
		}
	}
		
	/* Event handling */
	
	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
        // Enter sends the data only when OK is enabled; back is always consumed, but only sends
        // when back is allowed.
        switch (code) {
		case KeyEvent.KEYCODE_ENTER:
			if (model.isOkButtonEnabled()) {
				sendBlocking(this, true);
				return true;
			}
			return false;
		case KeyEvent.KEYCODE_BACK:
			if (pendingBack) {
				sendBlocking(this, false);
			}
			break;
		default:
			if (!model.hasHotkeys())
				return false;
            // A key counts as a hotkey only if it maps to non-empty text the model lists; focus is
            // first moved to focusLayout, and the data of all views goes with the hotkey.
            String text = AnswerTypes.keyToString(code, event.getUnicodeChar());
            if (!StringUtils2.isEmpty(text) && model.isHotkey(text)) {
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
		
	@Override
	public void onAction() {
		// Enablement is checked at press time; the send itself runs 200 ms later on this thread's
		// Handler.
		if(!model.isOkButtonEnabled()) return;
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			public void run() {
				sendBlocking(SynevelComplexLinearScreen.this, true);
			}
		};
		handler.postDelayed(runnable, 200);
	}



	@Override
	public void onAction2() {
        // Nothing to do here
    }

	/* Output controller values */

    @Override
    public void onShow() {
        ViewStyles.createHeaderBar(view, model, R.id.SynevelScreenHeaderBar, settings, this);
        header.setScreenTitle(model.getTitle());
    }

	@Override
	public void onHide() {
        HeaderBar headerBar= ((HeaderBar) header);
        headerBar.setMenuData(model.getHeaderMenuItems(), model.getValueProvider(),  model.getMenuStyle(),  model.getMenuOptions(),  model.getMenuFlags());
		headerBar.setActionMenuItemListener(this);
	}
	
	@Override
	public void onPause() {
		// Passes onAfterLoad to every view in index order.
		for (int i = 0; i < complexViews.length; ++i) {
			complexViews[i].onAfterLoad();
		}
	}
	
	@Override
	public void onResume() {
		for (int i = 0; i < complexViews.length; ++i) {
			// Throws a NullPointerException if any index slot was never filled during onResult.
			Objects.requireNonNull(complexViews[i]);
		}
	}
	

	/**
	 * Events other than UpdateBatch are dropped, and in that case handler.busy is left as it was.
	 */
	@Override
	public void showItem(Sequenced update, EventProcessor handler) {
		if (update instanceof UpdateBatch) {
			int length = complexViews.length;
			listeners.OpenCloseListener[] questionViews = new OpenCloseListener[length];
			for (int i = 0; i < length; ++i) {
				questionViews[i] = complexViews[i];
			}
			((UpdateBatch) update).apply(questionViews, this, this);
			controller.setOkButtonEnabled(model.isOkButtonEnabled());

			// The queue is released only after the batch is applied and the OK state refreshed, so
			// the next event sees the updated views.
			handler.busy = false;
            advanceQueue();
            bindingHelper.restoreFocusListeners();
		}
	}

	@Override
	public Object getData() {
		Object[] result = new Object[complexViews.length];
		for (int i = 0; i < complexViews.length; ++i) {
			result[i] = complexViews[i].getEventData();
		}
		return result;
	}

	/**
	 * Sends every view's data except at position id, which gets the given value; with three views
	 * and id 1 the array is view 0's data, the given value, view 2's data, and an id outside the
	 * range leaves every slot with view data.
	 */
	@Override
	public void sendTimed(Object data, int id) {
		Object[] result = new Object[complexViews.length];
		for (int i = 0; i < complexViews.length; ++i) {
			if (i == id)
				result[i] =  data;
			else
				result[i] = complexViews[i].getEventData();
		}
		sendBlocking(new EventMessage(result), true);
	}

    /**
     * Restyles the footer and reshows the back button if back is allowed, reading images fresh
     * from the model's provider.
     */
    @Override
    public void onPause2() {
        ViewStyles.styleFooterBar((FooterBar) controller, this.model);

        if(pendingBack){
        	controller.showSecondPreview(this.model.getBackButtonText(), (Bitmap)this.model.getValueProvider().getBackButtonImage(false), (Bitmap) this.model.getValueProvider().getBackButtonImage(true));
        }
		Log.i("seppp", "SynevelComplexLinearScreen   updateBackButton");
    }

    /**
     * Reapplies footer style and the OK button, then redraws the footer.
     */
    @Override
    public void onResume2() {
        ViewStyles.styleFooterBar((FooterBar) controller, this.model);
		this.controller.showFirstPreview(this.model.getOkButtonText(), (Bitmap)this.model.getValueProvider().getFlaggedOptionLowerA(false),
				(Bitmap)this.model.getValueProvider().getFlaggedOptionLowerA(true));
        ((FooterBar) controller).invalidate();
		Log.i("seppp", "SynevelComplexLinearScreen   updateOkButton");
    }

    /**
     * Sends this screen with true, the same flag that Enter and the delayed action use.
     */
    @Override
    public void onPrevious() {
        sendBlocking(this, true);
    }

    @Override
    public void onNext() {
        sendBlocking(this, false);
    }

    @Override
    public ControllerEvent getDefaultCallback() {
        return this;
    }
}
