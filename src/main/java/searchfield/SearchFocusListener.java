/*
 * Callback that the search fields call when they gain focus.
 */
package searchfield;

public interface SearchFocusListener {

	void onSearchFocused();
	
}
