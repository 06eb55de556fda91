/*
 * Keeps an optional search bar and scrolls the enclosing ScrollView to one item of the question.
 * onTick stores the item index; when the pre-draw listener is registered, onPreDraw first
 * measures, in portrait, how far down the scroll content this view starts, and onDraw then scrolls
 * to the item's top plus that offset via the subclass's findItemView and getItemTop. Search bar
 * focus is also deferred to onDraw, and query changes are posted and sent to the screen as
 * answers.
 */
package app.questions;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import accessor.FlagReader;

import app.client.ClientMainActivity;
import app.client.ClientProxy;
import config.AnswerTypes;
import app.dispatch.StartupDelegate;
import app.focus.events.AnswerData;
import core.ItemsModel;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.style.EdgeInsets;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui3.Refreshable;
import listeners.IndexListener;
import listeners.SeekListener;
import ui.search.SearchBarLayout;
import ui.search.SearchBarListener;

import java.util.List;

/**
 * Base for question views that manage an optional search bar and can scroll to the view
 * of a given item index.
 */
public abstract class ScrollingQuestionView extends QuestionView implements IndexListener, SeekListener,
                                                                            ViewTreeObserver.OnPreDrawListener {
  /**
   * -1 means no scroll is pending; any index from 0 up is scrolled to on the next draw.
   */
  public int pendingScrollIndex = -1, savedScrollIndex = -1;
  public boolean searchPending = false;
  /**
   * Height in pixels of the content above this view inside the scroll content, summed by onPreDraw
   * and added to the item's top in onDraw.
   */
  public int scrollOffset = 0;
  public final int marginPx;
  public final boolean searchable;
  public SearchBarLayout searchBar;
  /**
   * Set by onPreDraw and cleared by onTick; in portrait, when the pre-draw listener is registered,
   * a pending scroll is only dropped after a pre-draw pass has run.
   */
  public boolean preDrawDone = false;


  public ScrollingQuestionView(View rootView, MapDataSource question, boolean portrait,
                               AbstractScreen listener, Refreshable navigator, StartupDelegate eventSink, boolean searchable) {
    super(rootView, question, portrait, listener, navigator, eventSink);
    this.searchable = searchable;
    // A LinearLayout skips onDraw by default; it must run here because pending focus and scrolling
    // are carried out there.
    setWillNotDraw(false);
    marginPx = (int) ScreenUtils.dpToPx(3.0F);
    // The pre-draw listener is only registered when scrolling is enabled and the question is
    // editable; onDraw's clearing rule tests the same condition.
    if (question.isScrollEnabled() && !question.isReadOnly()) {
      getViewTreeObserver().addOnPreDrawListener(this);
    }
  }


  /**
   * Starts from the viewport width and subtracts the left and right spacing of the outer margins,
   * outer padding, item margins and item padding; width 720 with every side at 8 gives 720 - 4 x
   * 16 = 656. The short cast wraps values above 32767.
   */
  public short computeRemainingHeight(ScreenSize viewport, MapDataSource question, ItemsModel model, byte screenType) {
    EdgeInsets margins = question.getOuterMargins(),
               padding = question.getOuterPadding(),
               cellMargin = model.getItemMargins(screenType),
               cellPadding = model.getItemPadding(screenType);
    int cellWidth = viewport.width;
    for (EdgeInsets insets: new EdgeInsets[] { margins, padding, cellMargin, cellPadding }) {
      cellWidth -= ViewStyles.getSpacingForType(insets.left) + ViewStyles.getSpacingForType(insets.right);
    }
    return (short) cellWidth;
  }


  public void setSearchQuery(final String query) {
    // Posted so it runs later on the UI thread; a null query is ignored entirely, while an empty
    // one still updates the bar and enqueues an answer with the question id.
    post(new Runnable() {
      @Override
      public void run() {
        if (query != null) {
          if (searchBar != null) {
            searchBar.setSearchText(query);
          }
          listener.enqueue(new AnswerData(question.getId(), query));
        }
      }
    });
  }


  public void addSearchBar(ViewGroup container, SearchBarListener listener, boolean focus, FlagReader reader) {
    ClientMainActivity host = ClientProxy.getInstance().host;
    boolean scanBarcodes = false;
    try {
      // Flag 0 must be a Boolean; a missing or non-Boolean value throws on cast or unboxing and
      // leaves barcode scanning off.
      scanBarcodes = ((Boolean) question.getFlag(0));
    } catch (Exception e) {
      // ignore
    }
    searchBar = createSwitchView(host, listener, scanBarcodes);
    searchBar.setVisibility(!reader.isEnabled() || !searchable ? View.GONE : View.VISIBLE);
    container.addView(searchBar);
    searchPending = focus;
  }


  /**
   * Item i is visible only if i appears in indices; out-of-range or repeated indices change
   * nothing. Example: four views and {2, 0} show 0 and 2, hide 1 and 3.
   */
  public void applyItemVisibility(List<View> itemViews, int[] indices) {
    for (int i = 0; i < itemViews.size(); i++) {
      boolean visible = false;
      for (int j = 0; j < indices.length; j++) {
        if (indices[j] == i) {
          visible = true;
          break;
        }
      }
      itemViews.get(i).setVisibility(visible ? VISIBLE : GONE);
    }
  }


  public void updateSearchVisibility(FlagReader reader) {
    // searchBar must already exist from addSearchBar, or the next line throws. Hiding a visible
    // bar clears the query through setSearchQuery(""), which also enqueues an empty answer.
    int visibility = !reader.isEnabled() || !searchable ? View.GONE : View.VISIBLE;
    if (searchBar.getVisibility() == View.VISIBLE && visibility == View.GONE) {
      setSearchQuery("");
    }
    searchBar.setVisibility(visibility);
  }



  @Override
  public void onStep() {
    if (searchBar != null) {
      searchBar.focusEditText();
    }
  }


  @Override
  public void onTick(int index) {
    // preDrawDone is reset so that, with the pre-draw listener registered in portrait, onDraw
    // keeps the index until onPreDraw has measured scrollOffset again.
    clearFocus();
    preDrawDone = false;
    pendingScrollIndex = index;
  }


  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (searchPending) {
      if (searchBar != null) {
        searchBar.focusEditText();
        searchPending = false;
      }
    }
    if (pendingScrollIndex > -1) { // index of the item to scroll to
      // Any exception, including one from getItemTop or a missing scroll parent, skips the scroll
      // without failing the draw.
      try {
        View world = findItemView(pendingScrollIndex); // view of the item at that index
        ScrollView parent = AnswerTypes.asScrollView(world);
        int top = getItemTop(world);
        // The margin is only subtracted when it cannot make top negative. Example: top 40,
        // marginPx 6 and scrollOffset 300 scroll to y = 334.
        if (top >= marginPx) {
          top -= marginPx;
        }
        top += scrollOffset;
        parent.scrollTo(0, top);
      } catch (Exception e) {
        // silently ignore
      } finally {
        // has to be unset since onDraw(..) is called multiple times!!
        if (preDrawDone || !portrait || !question.isScrollEnabled() || question.isReadOnly()) {
          // In portrait, when the pre-draw listener is registered, the index is kept until a
          // pre-draw has computed scrollOffset, so an early draw does not use a stale offset.
          pendingScrollIndex = -1;
        }
      }
    }
  }


  @Override
  public boolean onPreDraw() {
    // Set on every pass, so the next onDraw may clear the pending index even when no offset was
    // measured.
    preDrawDone = true;

    if (pendingScrollIndex > -1 && portrait) {
      scrollOffset = 0;

      boolean isPortrait = screenType == Configuration.ORIENTATION_PORTRAIT;
      boolean isSingle = question.isSingleColumn();
      boolean isGrouped = question.isGrouped();

      if (isPortrait) {
        final ScrollView scrollView = AnswerTypes.asScrollView(this);
        LinearLayout contentView = (LinearLayout) scrollView.getChildAt(0);
        int n = contentView.getChildCount();
        // Needs more than one child; sums the heights of the children above this view, so children
        // of 200 and 150 px above it give 350. If this view is not found, no scroll is set.
        if (n > 1) {
          for (int i = 0; i < n; i++) {
            View visibleChild = contentView.getChildAt(i);
            if (visibleChild.equals(this)) {
              scrollView.setScrollY(scrollOffset);
              return true;
            }
            scrollOffset += visibleChild.getHeight();
          }
        }
      }
      else {
        // Each child of the content is a row whose first child is compared with this view; only
        // those first children's heights are summed.
        if (!isSingle && isGrouped) {
          final ScrollView scrollView = AnswerTypes.asScrollView(this);
          LinearLayout contentView = (LinearLayout) scrollView.getChildAt(0);
          int n = contentView.getChildCount();
          if (n > 1) {
            for (int i = 0; i < n; i++) {
              ViewGroup visibleRow = (ViewGroup) contentView.getChildAt(i); //outer "row" layout
              View visibleChild = visibleRow.getChildAt(0); //first child in row (inner layout)
              if (visibleChild.equals(this)) {
                scrollView.setScrollY(scrollOffset);
                return true;
              }
              scrollOffset += visibleChild.getHeight();
            }
          }
        }
        else if (!isGrouped && isSingle) {
          final ScrollView scrollView = AnswerTypes.asScrollView(this);
          LinearLayout contentView = (LinearLayout) scrollView.getChildAt(0);
          int n = contentView.getChildCount();
          ViewGroup[] visibleRows = new ViewGroup[n];
          ViewGroup activeRow = null;
          for (int i = 0; i < n; i++) {
            ViewGroup visibleRow = (ViewGroup) contentView.getChildAt(i); //outer "row" layout
            visibleRows[i] = visibleRow;
            int m = visibleRow.getChildCount();
            boolean isActiveRow = false;
            for (int j = 0; j < m; j++) {
              ViewGroup visibleCell = (ViewGroup) visibleRow.getChildAt(j); //inner layout
              int p = visibleCell.getChildCount();

              for (int k = 0; k < p; k++) {
                View visibleChild = visibleCell.getChildAt(k);
                if (visibleChild.equals(this)) {
                  activeRow = visibleRow;
                  isActiveRow = true;
                  break;
                }
              }
              if (isActiveRow) {
                break;
              }
            }
            if (isActiveRow) {
              break;
            }
          }

          // if this question is singlecolumn but not grouped, the scroll offset is
          // the sum of the heights of the preceding rows
          if (activeRow != null) {
            for (int i = 0; i < n; i++) {
              ViewGroup visibleRow = visibleRows[i];
              if (visibleRow.equals(activeRow)) {
                scrollView.setScrollY(scrollOffset);
                return true;
              }
              scrollOffset += visibleRow.getHeight();
            }
          }
        }
        else if (isSingle && isGrouped) {
          // Only the row at the question's group index is searched, and only its first cell; the
          // offset sums the cell's children above this view, not the rows above that row.
          final ScrollView scrollView = AnswerTypes.asScrollView(this);
          LinearLayout contentView = (LinearLayout) scrollView.getChildAt(0);
          int i = question.getGroupIndex();
          ViewGroup visibleRow = (ViewGroup) contentView.getChildAt(i); //outer "row" layout
          ViewGroup visibleCell = (ViewGroup) visibleRow.getChildAt(0); //inner layout
          if (visibleCell != null) {
            int n = visibleCell.getChildCount();
            if (n > 1) {
              for (i = 0; i < n; i++) {
                View visibleChild = visibleCell.getChildAt(i);
                if (visibleChild.equals(this)) {
                  scrollView.setScrollY(scrollOffset);
                  return true;
                }
                scrollOffset += visibleChild.getHeight();
              }
            }
          }
        }
      }
    }
    // Returning true lets every draw proceed; a pass in which this view is not found leaves the
    // scroll position as it was.
    return true;
  }


  @Override
  public void onDetached() {
    getViewTreeObserver().removeOnPreDrawListener(this);
    // When a searchable view is detached while its search field has focus, the activity the host
    // started with request code 0xD903 is finished.
    if (searchable && searchBar != null && searchBar.editText.isFocused()) {
      ClientProxy.getInstance().host.finishActivity(0xD903);
    }
  }


  public abstract View findItemView(int index);
  public abstract int getItemTop(View itemView) throws Exception;


  @Override
  public void onSeek(int fixedIndex) {
  }
}
