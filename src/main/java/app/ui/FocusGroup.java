package app.ui;

import android.view.View;

import java.util.List;

/**
 * Class to store a group of focusable components,
 * used for focus navigation with the keyboard
 * (DPAD_LEFT, DPAD_UP, DPAD_RIGHT, DPAD_DOWN)
 * 
 */
public class FocusGroup {
  /**
   * Components
   */
  public List<View> views;
  
  /**
   * Number of the group, which separates components
   * that apply to different entities
   */
  public int group;
  
  /**
   * Index of the group, used as its key in the navigator
   */
  public int index;

  /**
   * Constructor for a group with views, group number and
   * position index
   * 
   * @param views Views 
   * @param group Group number
   * @param index Group index
   */
  public FocusGroup(List<View> views, int group, int index) {
    // Fields are shared, not copied, so changes to the passed list show through the group.
    super();
    this.views = views;
    // Group numbers can repeat across indexes; the index is unique within a navigator.
    this.group = group;
    this.index = index;
  }
}
