/*
 * Text field that notifies a SearchFocusListener and hides the soft keyboard when it gains focus.
 * It keeps a searchValue readable through getSearchValue and filters D-pad and Enter keys outside
 * touch mode.
 */
package searchfield;

import android.view.KeyEvent;
import android.view.View;

import app.ui.selection.ItemListener;
import app.ui.util.KeyboardUtils;
import app.ui3.ChoiceListener;

import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import java.util.ArrayList;

public class SearchEditText extends CustomEditText
implements ItemListener, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {

	public String searchValue;
	public SearchFocusListener focusListener;


	protected SearchEditText() {
		super(null);
	}

	public void setSearchFieldFocusListener(SearchFocusListener searchFocusListener) {
		focusListener = searchFocusListener;
	}

	@Override
	public void onItemSelected(int source, Object object) {
		throw null;
	}
	
	public void setValueChangeListener(ChoiceListener valueListener) {
	}

	public String getSearchValue() {
		return searchValue;
	}
	
	@Override
	public void onClick(View view) {
		new ArrayList<String>();
		throw null;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) {
			if (focusListener != null)
				focusListener.onSearchFocused();
			KeyboardUtils.hideCurrentKeyboard();
			if (view != null && view.isInTouchMode()) {
				new ArrayList<String>();
				throw null;
			}
		}
	}

	@Override
	public boolean onKey(View v, int action, KeyEvent event) {
		if (v.isInTouchMode()) {
			return false;
		} else {
			boolean consume = false;
			// action holds the key code. Right (22), left (21) and up (19) are consumed with no
			// other effect, and Enter (66) goes to KeyboardUtils.handleKeyEvent. Every other key,
			// down (20) included, returns false for default handling.
			switch (action) {
			case 22:
			case 21:
			case 19:
				consume = true;
				break;
			case 66:
				consume = KeyboardUtils.handleKeyEvent(v, event, null);
			}
			return consume;
		}
	}
	
}
