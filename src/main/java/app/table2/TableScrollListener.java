/*
 * Copies each RecyclerView scroll state into TableView.scrollState, which the filter thread in
 * onChoiceSelected polls until scrolling is idle.
 */
package app.table2;

import androidx.recyclerview.widget.RecyclerView;

public class TableScrollListener extends RecyclerView.OnScrollListener {

	public final TableView table;

	public TableScrollListener(TableView table) {
		this.table = table;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		table.scrollState = newState;
	}
}
