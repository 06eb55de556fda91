package app.layout;

import formdata.MapDataSource;

/**
 * Layout node exposing its items, grids and child token builders, with queries for flags and
 * completeness.
 */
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
}
