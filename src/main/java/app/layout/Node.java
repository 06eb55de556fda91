/*
 * Extends MapDataSource with layout queries (grid, items, child token builders, indices, flags)
 * and adds default methods that give screen-level names to existing MapDataSource properties.
 * Implementers supply only the abstract queries; every default simply forwards to one inherited
 * getter.
 */
package app.layout;

import app.style.StyleState;
import app.wrapper.SectionAdapter;
import formdata.MapDataSource;

public interface Node extends MapDataSource
{
	boolean isEmpty();

	boolean hasFlag(String f);

	boolean isComplete();

	int size();

	MapDataSource[][] getGrid();

	public TokenBuilder [] getChildren(int mode);

	public int[] getIndices(int layout);

	MapDataSource [] getItems();

	public TokenBuilder [] getNodes();

	// The screen-level names that the complex screens (app.screen.SynevelComplexGridScreen,
	// SynevelComplexLinearScreen) read, each the MapDataSource property of the same role.
	default SectionAdapter getNavigation() { return getFooterMenuItems(); }
	default SectionAdapter getSummary() { return getHeaderMenuItems(); }
	default StyleState getButtonBar() { return getMenuStyle(); }
	default boolean isActionMenuEnabled() { return getMenuOptions(); }
	default boolean isOkEnabled() { return isOkButtonEnabled(); }
	default boolean hasBackNavigation() { return isBackAllowed(); }
	default boolean isFooterVisible() { return isFooterSeparatorVisible(); }
	/**
	 * Both footer checks return the same separator flag, so isFooterVisible and isFooterbarVisible
	 * can never disagree.
	 */
	default boolean isFooterbarVisible() { return isFooterSeparatorVisible(); }
	default String getFirstTitle() { return getTitle(); }
	default String getSecondTitle() { return getQuestionText(); }
	/**
	 * Input is enabled exactly when the source is not read-only, so a change to isReadOnly also
	 * flips this.
	 */
	default boolean isInputEnabled() { return !isReadOnly(); }
}
