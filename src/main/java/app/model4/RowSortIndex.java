/*
 * Orders a table's records by the value of one chosen column and keeps two index arrays:
 * oiiginalIndexAr holds every record index in sorted order, and sortedOriginalIndexes holds a
 * subset of it. The constructor picks the column and calls sort once, then copies the full order.
 * reorder later narrows the copy to a given set of indexes while keeping the sorted order.
 */
package app.model4;

import app.table.Table;

import app.search.EntryIndex;

import app.list.PreparedFlags;

import app.list.ValueStore;

import app.util2.ValueUtils;

public class RowSortIndex
{
	public final Table   table;
	public final boolean[] visited;
	public final boolean[] checked;
	public final int[]     oiiginalIndexAr;
	public int[]     sortedOriginalIndexes;
	public final EntryIndex  sorter;

	public RowSortIndex(Table table)
	{
		EntryIndex sorter = new EntryIndex(table);

		int columnCount = table.getIndexCount();
		this.table = table;
		this.visited  = new boolean[columnCount];
		this.checked = new boolean[columnCount];
		this.oiiginalIndexAr = new int[table.getEntryCount()];
		this.sorter = sorter;
		boolean visibleColumnFound = false;

		for (int i = 0; i < columnCount; i++)
		{
			PreparedFlags questionEntry = this.table.getIndexEntry(i).flags;
			boolean hierarchyColumn = questionEntry.mode != 0 &&
				questionEntry.hidden;

			// Only the first column with a nonzero mode and the hidden flag is marked; once one is
			// found every later column stays false, so sort has at most one candidate.
			visited[i] = !visibleColumnFound ? hierarchyColumn : false;
			checked[i] = questionEntry.mode == 1 ||
				questionEntry.mode == 0;

			if (hierarchyColumn)
				visibleColumnFound = true;
		}

		// With no such column, column 0 becomes the sort column, which needs at least one column.
		if (!visibleColumnFound)
			visited[0] = true;

		sort(null, false);
		// Until reorder runs, the subset is the whole sorted order.
		sortedOriginalIndexes= new int[oiiginalIndexAr.length];
		int ctn = 0;
		for (int i= 0;i<oiiginalIndexAr.length;i++)
			sortedOriginalIndexes[ctn++] = oiiginalIndexAr[i];
	}

	public final SortKey createEntry(int index, String value,
		boolean checked, byte type)
	{
		return new SortKey(index, value, checked, type, false, null, true);
	}

	public final void sort(String[][] modalIndex, boolean value)
	{
		int j = 0;
		for (;j < visited.length; j++)
			if (visited[j])
				break;

		if (j == visited.length)
			j = -1;

		int entryCount = table.getEntryCount();
		if (j != -1)
		{
			SortKey[] list = new SortKey[entryCount];
			PreparedFlags entry = table.getIndexEntry(j).flags;
			for (int i = 0; i < entryCount; i++)
			{
				ValueStore record = table.getRecord(i);
				byte type = entry.type;
				// When value is true the text comes from modalIndex[i][j] instead of the record,
				// so modalIndex needs entryCount rows reaching column j.
				list[i] = createEntry(i,
					value ? modalIndex[i][j] :
						record.decodeValue(entry.name), checked[j], type);
			}
			ValueUtils.sortArray(list, 0, entryCount - 1, null);
			int k = 0;
			while (k < entryCount)
			{
				// A null slot keeps its own position k as the record index.
				oiiginalIndexAr[k] = list[k] != null ? list[k].index : k;
				k++;
			}
		}
		else
		{
			for (int i = 0; i < entryCount; i++)
				oiiginalIndexAr[i] = i;
		}
	}

	public final void reorder(int[] visibleIndexes)
	{
		// Walks the sorted order and appends each entry of visibleIndexes equal to it, so the
		// result follows sort order and has visibleIndexes.length slots; entries absent from
		// oiiginalIndexAr leave trailing zeros. Example: order {2,0,1} and visibleIndexes {0,2}
		// give {2,0}.
		sortedOriginalIndexes= new int[visibleIndexes.length];
		int idx = 0;
		for (int i = 0; i < oiiginalIndexAr.length; i++)
			for (int j = 0; j < visibleIndexes.length; j++)
				if (visibleIndexes[j] == oiiginalIndexAr[i])
				{
					sortedOriginalIndexes[idx] = visibleIndexes[j];
					idx++;
				}
	}
}
