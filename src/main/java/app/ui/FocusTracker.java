package app.ui;

import android.view.View;

import com.zenlaro.client.android.app.R;

// Class to track focus changes in any component
public class FocusTracker implements View.OnFocusChangeListener {
  public final FocusNavigator navigator;
  
  public FocusTracker(FocusNavigator navigator) {
    this.navigator = navigator;
  }
  
  @Override
  public void onFocusChange(View view, boolean hasFocus) {
    // The stored listener is skipped when it is this tracker itself, which would otherwise
    // recurse.
    if (view != null && 
        view.getTag(R.id.focus_listener) != null && 
        view.getOnFocusChangeListener() != 
          view.getTag(R.id.focus_listener))
      // Custom action, called first
      ((View.OnFocusChangeListener) view.getTag(R.id.focus_listener))
        .onFocusChange(view, hasFocus);
    
    // focusLost is set but never cleared here, so after the first loss the tab time window no
    // longer applies.
    if (view != null) {
      // Focus receding
      if (!hasFocus)
        navigator.focusLost = true;
      else {
        // Focus coming back
        navigator.lastFocusTime = System.currentTimeMillis();
        navigator.lastFocused = view; 
        
        // Store again the tag with group data and key listener
        view.setTag(R.id.key_listener, view.getTag(R.id.key_listener));
      }
    }
  }
}
