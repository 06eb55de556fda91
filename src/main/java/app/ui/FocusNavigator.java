package app.ui;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import formdata.MapDataSource;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.ui.util.EditTextUtils;

/**
 * This class eases navigation of the UI (or parts of it) using the arrow keys
 *
 */
public class FocusNavigator {
  // Last view that was focused within this window
  public View lastFocused = null;

  // Last time the focus was set on a view
  public long lastFocusTime = 0;
  
  // Set once a view in this navigator loses focus
  public boolean focusLost = false;

  // Groups of views. For instance in a step (or in the
  // case of a simulation questionnaire) each question
  // corresponds to a group
  public SortedMap<Integer, FocusGroup> groups;

  // Key handler for the window
  public AbstractScreen keyHandler;

  // This is to allow or deny moving to other groups with
  // the left and right keys and with tab
  public boolean wrapAround;
  
  // If linear, left and right move between groups with the
  // same group number, while up and down move between
  // different group numbers. If not linear it is the opposite
  public boolean linear;
  
  /**
   * Navigator for the views of a window whose key events it will control
   * 
   * @param keyHandler Window handling key events
   */
  public FocusNavigator(
    AbstractScreen keyHandler,
    boolean linear, 
    boolean wrapAround)
  {
    this.keyHandler = keyHandler;
    
    this.groups = new TreeMap<Integer, FocusGroup>();
    
    this.wrapAround = wrapAround;
    // The flag is stored inverted, so passing linear = true makes left and right move between
    // group numbers and up and down stay within one group number, the opposite of the field's
    // comment.
    this.linear = !linear;
  }

  /**
   * Picks the group the focus moves to from the group of a view
   * 
   * @param view Current view
   * @param direction 0 left, 1 up, 2 right, 3 down, 4 tab
   * @return Index of the group to move to
   */
  public final int pickGroup(View view, int direction) {
    // Index of group in which current view is
    // and number of that group
    int movingIn = (Integer) ((Object [])view.getTag(R.id.key_listener))[0];
    // The key_listener tag holds {group index, group number, original KeyListener}, set by
    // collectFocusable; a view without that tag fails here.
    int groupNo = (Integer) ((Object [])view.getTag(R.id.key_listener))[1];

    // List of groups where focus can go
    List<Integer> toVisit = new ArrayList<Integer>();
    
    // Groups are iterated in ascending index order, so consecutive groups sharing a number are
    // visited together; only the first index of each run of equal numbers becomes a candidate.
    int groupNoAux = -1;
    
    // Find candidate groups (the ones that have focusable
    // views) and see if we're moving inside current group
    for (Map.Entry<Integer, FocusGroup> entry : groups.entrySet()) {
      FocusGroup group = entry.getValue();

      // Groups with no focusable views are skipped so focus never lands on an empty group.
      if (group.views.size() > 0) {   
        switch (direction) {
        // Moving in the group to the left
        case 0:
        // Moving in the group to the right
        case 2: {
          if (this.linear) {
            if (group.group == groupNo)
              toVisit.add(group.index);
          }
          else {
            if (group.group != groupNoAux) {
              toVisit.add(group.index);
            
              groupNoAux = group.group;
              
              // When the current number's run is reached, the current position becomes that run's
              // first index so indexOf below can find it.
              if (groupNo == groupNoAux)
                movingIn = group.index;
            }
          }
          
          break;
        }
        // Moving in a group above
        case 1:
        // Moving in a group below
        case 3: {
          if (this.linear) {
            if (group.group != groupNoAux) {
              toVisit.add(group.index);
            
              groupNoAux = group.group;
              
              if (groupNo == groupNoAux)
                movingIn = group.index;
            }
          }
          else {
            if (group.group == groupNo)
              toVisit.add(group.index);
          }
          
          break;
        }
        case 4: {
          // With tab every group is a candidate
          toVisit.add(group.index);
          break;
        }
        }
      }
    }
    
    // Move backwards when going left or up, forwards otherwise
    int step = 
        (direction == 0 || 
         direction == 1 ? 
           -1 : 1);
    
    // With one or no candidate the focus stays in the current group.
    if (toVisit.size() > 1) {
      // Position of view's group is guaranteed in array
      Collections.sort(toVisit);

      // If the current index is not in the list, indexOf gives -1 and a forward step lands on the
      // first candidate, a backward step on the second last.
      int index = toVisit.indexOf(movingIn);
      
      // Advance to next or return to previous (-1)
      index = 
        (index + toVisit.size() + step) % toVisit.size();
      
      movingIn = toVisit.get(index);
    }

    return movingIn;
  }
  
  /**
   * Builds a list of focusable components in a set of groups
   * 
   * @param container Container
   * @param components Component list
   * @param index Index of group being collected
   * @param groupNumber Number of group to which components belong
   */
  public final void collectFocusable(
    final ViewGroup container, 
    List<View> components, 
    final int index, 
    final int groupNumber) {
    // Children are visited backwards and inserted at the front,
    // so the list keeps the layout order
    for (int i = container.getChildCount() - 1; i >= 0; i--) {
      View child = container.getChildAt(i);

      // Hidden children and their whole subtrees are left out of navigation.
      if (child != null && child.getVisibility() == View.VISIBLE) {
        if (child instanceof ViewGroup)
          collectFocusable((ViewGroup) child, components, index, groupNumber);
        else if (child.isFocusable() && 
                 !child.getClass().equals(View.class) && 
                  child.getVisibility() == View.VISIBLE &&
                  child instanceof TextView) {
          // A non-null tag means this view was collected before and its listener already replaced
          // by the wrapper below.
          boolean keyListenerWriteable = 
                   child.getTag(R.id.key_listener) != null;
          
          KeyListener originalListener = null;
          
          // If the view was already collected, reuse the original key
          // listener kept in its tag. Otherwise take the view's own one
          if (keyListenerWriteable) {
            // On a re-collect the view's current key listener is the wrapper, so the original must
            // come from the tag to avoid wrapping the wrapper.
            if ((Object []) child.getTag(R.id.key_listener) != null)
              originalListener = 
                (KeyListener) ((Object []) child.getTag(R.id.key_listener))[2];
          }
          else
            originalListener = ((TextView) child).getKeyListener();
          
          final KeyListener listener = originalListener;
          
          // Save index of group
          child.setTag(
            R.id.key_listener, 
            new Object [] {index, groupNumber, listener});
          
          // Store original focus listener as a tag in focusable control
          child.setTag(
              R.id.focus_listener, 
              keyListenerWriteable ? 
                (View.OnFocusChangeListener) child.getTag(R.id.focus_listener) :
                child.getOnFocusChangeListener());

          // Set to custom focus tracking listener
          child.setOnFocusChangeListener(new FocusTracker(this));

          // Inserting at the front while walking children backwards keeps layout order in the
          // list.
          components.add(0, child);

          ((TextView) child).setKeyListener(new KeyListener() {
            @Override
            public void clearMetaKeyState(View view, Editable content,
                int states) {
              KeyListener listener = 
                  (KeyListener) ((Object [])view.getTag(R.id.key_listener))[2];

              // The original listener may be null for views that had none, such as plain
              // TextViews.
              if (listener != null)
                listener.clearMetaKeyState(view, content, states);
            }
            
            @Override
            public int getInputType() {
              // The input type is read from the view at call time, not from the original listener.
              return ((TextView) child).getInputType();
            }

            @Override
            public boolean onKeyDown(
                View view, Editable content,
                int keyCode, KeyEvent event) {
              return onKey(view, keyCode, event, this);
            }
            
            @Override
            public boolean onKeyOther(
                View view, Editable content,
                KeyEvent event) {
              KeyListener listener = 
                  (KeyListener) ((Object [])view.getTag(R.id.key_listener))[2];

              // The identity check keeps the wrapper from calling itself.
              if (listener != null && 
                  listener != this) {
                listener.onKeyOther(view, content, event);
              }
              
              return false;
            }
            
            // Method executed at end of key press cycle
            @Override
            public boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
              KeyListener listener = 
                  (KeyListener) ((Object [])view.getTag(R.id.key_listener))[2];

              if (keyCode == KeyEvent.KEYCODE_TAB && 
                                wrapAround) {
                // A tab within 300 ms of the last focus change is ignored,
                // unless focus has been lost in the meantime
                if (System.currentTimeMillis() - lastFocusTime >= 300 ||
                    focusLost) {
                  // Process a tab as a move down, except when it
                  // is the last item in the group
                  int groupData = 
                    (Integer) ((Object [])lastFocused.getTag(R.id.key_listener))[0];
              
                  FocusGroup group = groups.get(groupData);

                  int increment = group.views.indexOf(lastFocused) + 1;
                  
                  // Move to next item in group
                  if (increment < group.views.size())
                    focusLater(group.views.get(increment));
                  else {
                    // Last element in group
                    int newGroupIndex = pickGroup(lastFocused, 4);
                                            
                    // Only one group, force focus to move down inside the group
                    if (groupData == newGroupIndex)
                      return onKey(lastFocused, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.changeAction(event, KeyEvent.ACTION_DOWN), this);
                    else
                      // Move to group and pick first element
                      focusLater(groups.get(newGroupIndex).views.get(0));
                  }
                }

                // Tab is always consumed when wrapAround is on, even when ignored within the time
                // window.
                return true;
              }
              else {
                if (listener != null && this != listener) {
                  TextView textView = (TextView) view; 
                  // Non-editable text is copied into a SpannableStringBuilder because the listener
                  // needs an Editable; edits to the copy do not reach the view.
                  listener.onKeyUp(
                      view, 
                      textView.getText() instanceof Editable ? 
                          (Editable) textView.getText() : 
                          new SpannableStringBuilder(textView.getText()), 
                      keyCode, event);
                }
                
                // Every key release other than a handled tab is also passed to the screen's
                // handler.
                keyHandler.onKeyUp(keyCode, event);

                return false;
              }
            }
          });
        }
      }
    }
  }

  /**
   * Handles a key press on a collected view, moving the focus
   * with the arrow keys
   * 
   * @param view View receiving the key
   * @param keyCode
   * @param event
   * @param listener Listener that received the key
   */
  public final boolean onKey(
      final View view, 
      int keyCode, 
      KeyEvent event,
      KeyListener listener) {
    // The original listener gets every event this method does not consume, including key releases
    // and unhandled keys.
    KeyListener listener2 = 
      (KeyListener) ((Object []) view.getTag(R.id.key_listener))[2];
    
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        int groupData = 
            (Integer) ((Object [])view.getTag(R.id.key_listener))[0];
        
        FocusGroup group = this.groups.get(groupData);
        
        // A view no longer in its group gives indexOf -1, so the increment 0 moves to the group's
        // first view.
        int increment = group.views.indexOf(view) + 1;
        
        // Move to next item in group
        if (increment < group.views.size())
          focusLater(group.views.get(increment));
        else {
          // Last element in group, move to group below
          int newGroupIndex = pickGroup(view, 3);
          
          // With no other candidate group, pickGroup returns the current group, so the last view
          // wraps to the first.
          FocusGroup newGroup = this.groups.get(newGroupIndex);
          
          // Move to group
          focusLater(newGroup.views.get(0));
        }
        
        return true;
      }
      else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
        int groupData = 
          (Integer) ((Object [])view.getTag(R.id.key_listener))[0];
        
        FocusGroup group = groups.get(groupData);
        
        int increment = group.views.indexOf(view) - 1;
        
        // Move to previous item in group
        if (increment >= 0)
          focusLater(group.views.get(increment));
        else {
          // First element in group
          int newGroupIndex = pickGroup(view, 1);
          
          // Move to last item in previous group
          FocusGroup newGroup = groups.get(newGroupIndex);
          // Moving up lands on the previous group's last view so up and down are symmetric.
          focusLater(newGroup.views.get(newGroup.views.size() - 1));
        }
        
        return true;
      }
      else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        if (view instanceof EditText) {
          EditText editText = (EditText) view;
          
          int start = editText.getSelectionStart();
          int end = editText.getSelectionEnd();
          
          // If entire text is selected, deselect it and
          // keep in same place
          if (end == editText.getText().length() &&
              end != 0 &&
              editText.hasSelection()) {
            // A full selection collapses to its end on the first right press instead of moving
            // focus.
            editText.setSelection(end);
            return true;
          }
          else if (start != editText.getText().length()) {
            // Do default processing
            editText.setSelection(start + 1);
            return true;
          }
        }
          
        // Last element in group, move to next group
        if (wrapAround) {
          int newGroupIndex = pickGroup(view, 2);
          
          FocusGroup newGroup = this.groups.get(newGroupIndex);
          
          // Move to group top
          focusLater(newGroup.views.get(0));
        }
        
        // Right is consumed even when wrapAround is off, so focus never escapes with the system's
        // default handling.
        return true;
      }
      else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        if (view instanceof EditText) {
          EditText editText = (EditText) view;
          
          int start = editText.getSelectionStart();
          int end = editText.getSelectionEnd();
          
          // If entire text is selected, deselect it and
          // keep in same place
          if (end == editText.getText().length() &&
              end != 0 &&
              editText.hasSelection()) {
            // A full selection collapses to the start on the first left press.
            editText.setSelection(0);
            return true;
          }
          else if (start != 0) {
            // Do default processing
            editText.setSelection(start - 1);
            return true;
          }
        }
        
        // First element in group, move to previous group
        if (wrapAround) {
          int newGroupIndex = pickGroup(view, 0);
          
          FocusGroup newGroup = groups.get(newGroupIndex);
          
          // Move to group top
          focusLater(newGroup.views.get(0));
        }   
        
        return true;
      }
      else if (keyCode == KeyEvent.KEYCODE_SPACE) {
        if (view instanceof EditText) {
          // Space is inserted here because the wrapper key listener replaces the original's text
          // input.
          EditTextUtils.insertText(" ", (EditText) view);

          return true;
        }
      }
    }
    
    // Only ACTION_DOWN events reach the arrow handling; everything else falls through to the
    // original listener.
    if (listener2 != null && 
        listener != listener2) {
      TextView textView = (TextView) view; 
      listener2.onKeyDown(
          view, 
          textView.getText() instanceof Editable ? 
              (Editable) textView.getText() : 
              new SpannableStringBuilder(textView.getText()), 
          keyCode, event);
    }
    
    return false;
  }

  /**
   * Adds a group of views to this navigator
   * 
   * @param group Number of the group
   * @param formDefinition Data source giving the index of the group
   * @param parent View holding the components of the group
   */
  public void addGroup(
    int group,
    MapDataSource formDefinition,
    QuestionView parent)
  {
    // The data source index is the group's key, so two groups with the same index overwrite each
    // other.
    int index = formDefinition.getIndex();
    
    List<View> views = new ArrayList<View>();

    collectFocusable(parent, views, index, group);

    FocusGroup formGroup = 
      new FocusGroup(views, group, index);
    
    groups.put(index, formGroup);
  }

  /**
   * Rebuilds a group of focusable components from the
   * views that are currently visible
   * 
   * @param index Group index
   * @param parent All components
   */
  public void rebuildGroup(int index, QuestionView [] parent) {
    // The group must already exist; its number is kept and only its view list is rebuilt.
    int groupNumber = groups.get(index).group;
    
    // The array is indexed by group index, so parent must be long enough to hold every index in
    // use.
    QuestionView questionView = parent[index];
    
    List<View> views = new ArrayList<View>();

    collectFocusable(questionView, views, index, groupNumber);

    FocusGroup formGroup = 
      new FocusGroup(views, groupNumber, index);
    
    groups.put(index, formGroup);
  }
  
  /**
   * Schedules a focus request to be run on the view's message queue
   */
  public final void focusLater(final View view) {
    // Posting defers the focus change until the current key event has finished dispatching.
    view.post(new Runnable() {
      @Override
      public void run() {
        view.requestFocus();
      }
    });
  }
}
