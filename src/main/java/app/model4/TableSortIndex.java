/*
 * Orders the rows of a Registry by one column and lets callers step through that order among rows
 * the SearchHelper marks as matched. Each constructor fills visited, marking the sort column, and
 * included, the per-column flag passed to SortKey as checked, then calls buildOrder to fill order.
 * buildOrder sorts by the first visited column, by group key when none is visited and the source
 * is grouped, and otherwise keeps row order; grouped sources compare group keys before values.
 */
package app.model4;

import app.model3.PositionException;

import app.search.SearchHelper;

import app.util2.ValueUtils;

import lorvemex.Registry;

public class TableSortIndex
{
	public final Registry        source;
	public final boolean[]    visited;
	public final boolean[]    included;
	public final int[]     order;
	public final SearchHelper sorter;
	
	public TableSortIndex(Registry source, SearchHelper sorter)
	{
		int fieldCount    = source.getColumnCount();
		this.source   = source;
		this.visited      = new boolean[fieldCount];
		this.included     = new boolean[fieldCount];
		this.order        = new int[source.getRowCount()];
		this.sorter       = sorter;
		
		for (int i = 0; i < fieldCount; i++)
		{
			// A column is marked when its id matches the registry's sort column id; buildOrder
			// uses only the first marked column.
			visited[i]  = source.getSortColumnId() == source.getColumnId(i);
			included[i] = !source.isSortAscending(i);
		}
		
		buildOrder(null, false);
	}
	
	public TableSortIndex(Registry source, SearchHelper sorter, byte fieldIndex,
		boolean currentItem)
	{
		int fieldCount    = source.getColumnCount();
		this.source   = source;
		this.visited      = new boolean[fieldCount];
		this.included     = new boolean[fieldCount];
		this.order        = new int[source.getRowCount()];
		this.sorter       = sorter;
		
		for (int i = 0; i < fieldCount; i++)
		{
			visited[i]  = i == fieldIndex;
			// The chosen column takes its direction from currentItem, the others from the
			// registry.
			included[i] = i == fieldIndex ? !currentItem : !source.isSortAscending(i);
		}
		
		buildOrder(null, false);
	}

	public TableSortIndex(TableSortIndex sortIndex, SearchHelper sorter)
	{
		this.source   = sortIndex.source;
		// visited and included are shared with the given index, not copied, so a change to either
		// array affects both.
		this.visited      = sortIndex.visited;
		this.included     = sortIndex.included;
		this.order        = new int[source.getRowCount()];
		this.sorter       = sorter;
		
		buildOrder(null, false);
	}
	
	public final SortKey createEntry(int index, String value,
		boolean checked, byte type)
	{
		return new SortKey(index, value, checked, type, false, null, true);
	}
	
	public final SortKey createNamedEntry(int index, String value,
		boolean checked, byte type, boolean numeric, String groupKey, boolean expanded)
	{
		return new SortKey(index, value, checked, type,
			numeric, groupKey, expanded);
	}
	
	public int findNext(int oldIndex)
	{
		// Finds oldIndex in order, then scans forward to the next position whose row is matched.
		// Example: order {3,1,2} with only row 2 matched gives findNext(3) = 2. If oldIndex is
		// absent or no later row matches, oldIndex is returned.
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == oldIndex)
			{
				for (; i < order.length - 1; i++)
					if (sorter.matched[order[i + 1]])
						break;
				
				if (i < order.length - 1)
					oldIndex = order[i + 1];
				
				break;
			}
		}
		return oldIndex;
	}

	public int findPrevious(int oldIndex)
	{
		for (int i = 0; i < order.length; i++)
		{
			if (order[i] == oldIndex)
			{
				// Mirror of findNext: scans backward and returns oldIndex when no earlier row
				// matches.
				for (; i > 0; i--)
					if (sorter.matched[order[i - 1]])
						break;

				if (i > 0)
					oldIndex = order[i - 1];

				break;
			}
		}
		return oldIndex;
	}
	
	public final void buildOrder(String[][] modalIndex, boolean value)
	{
		int j = 0;
		for (; j < visited.length; j++)
			if (visited[j])
				break;
		
		if (j == visited.length)
			j = -1;
		
		if (j != -1)
		{
			SortKey[] fieldNames = new SortKey[source.getRowCount()];
			boolean reverse              = source.isReversed();
			boolean extractHierarchy     = source.isGrouped();

			for (int i = 0; i < source.getRowCount(); i++)
			{
				try
				{
					byte type = source.getCellType(i, j);
					
					String defaultValue;
					if (value)
						defaultValue = modalIndex[i][j];
					else
						defaultValue = source.getCellValue(i, j);
					
					// For grouped sources the key gets the row's group key and numeric true, so
					// rows are ordered by group first; expanded is !reverse, making group order
					// descending when the source is reversed.
					if (extractHierarchy)
						fieldNames[i] = createNamedEntry(i, defaultValue, included[j],
							type, true, source.getGroupKey(i), !reverse);
					else
						fieldNames[i] = createEntry(i, defaultValue, included[j], type);
				}
				catch (PositionException e)
				{
					// A cell that throws PositionException gets a null value with type 0, which
					// compareValue places by its null rules.
					if (extractHierarchy)
						fieldNames[i] = createNamedEntry(i, null, included[j], (byte)0,
							true, source.getGroupKey(i), !reverse);
					else
						fieldNames[i] = createEntry(i, null, included[j], (byte)0);
				}
			}
			
			ValueUtils.sortArray(fieldNames, 0, fieldNames.length - 1, null);
			
			int k = 0;
			while (k < fieldNames.length)
			{
				order[k] = fieldNames[k] != null ? fieldNames[k].index : k;
				k++;
			}
		}
		else
		{
			if (source.isGrouped())
			{
				SortKey[] fieldNames = new SortKey[source.getRowCount()];
				boolean reverse          = source.isReversed();
				
				for (int i = 0; i < source.getRowCount(); i++)
				{
					String text = source.getGroupKey(i);
					// The group key serves as both group and value, and reverse sets the value
					// direction through checked.
					fieldNames[i] = createNamedEntry(i, text, !reverse, (byte)0,
						true, text, !reverse);
				}
				
				ValueUtils.sortArray(fieldNames, 0, fieldNames.length - 1, null);
				
				int i = 0;
				while (i < fieldNames.length)
				{
					order[i] = fieldNames[i] != null ? fieldNames[i].index : i;
					i++;
				}
			}
			else
			{
				for (int i = 0; i < source.getRowCount(); i++)
					order[i] = i;
			}
		}
	}
}
