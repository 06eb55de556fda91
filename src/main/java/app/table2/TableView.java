/*
 * Shows a table's records in a RecyclerView alongside a header row of sortable column headers and
 * a search row of per-column search views. The constructor computes column weights, builds both
 * rows through rebuildColumns, installs a TableAdapter and fills cellValues, the per-cell text
 * used for both filtering and sorting. A search change reaches onChoiceSelected, which waits on a
 * background thread until scrolling stops. It then marks matching rows in the sorter on the UI
 * thread and reorders the adapter. A header click reaches onItemChecked, which toggles that
 * column's direction and resorts.
 */
package app.table2;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlaro.client.android.ui.table.TableColumnHeader;

import app.dispatch.StartupDelegate;
import app.list.PreparedFlags;
import app.list.PreparedSynevelFlags;
import app.list.ValueStore;
import app.model4.RowSortIndex;
import app.resolver.Scorer;
import app.search.EntryIndex;
import app.style.Point2;
import app.table.Table;
import app.table3.Coordinate;
import app.table3.OnItemCheckedListener;
import app.table3.TableRowView;
import app.table3.TableUtil;
import app.ui.selection.ItemListener;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenUtils;
import app.ui2.Dimens;
import app.ui2.TextMetrics;
import app.ui3.ChoiceListener;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import app.format.ValueFormatter;
import searchfield.SearchField;

@SuppressWarnings("deprecation")
public class TableView extends RecyclerView
		implements OnItemCheckedListener, ChoiceListener, View.OnFocusChangeListener, TableAdapter.RowClickListener, Scorer {

	public final TableRow headerRow;
	public final TableRow searchRow;
	public final ItemListener resources;
	public final TableColumnHeader[] headers;
	// width of the cells
	public int[] columnWeights;
	public final View initialFocus;

	public final int columnCount;
	/**
	 * Each slot holds the search-row view for one column: a SearchField, or an empty LinearLayout
	 * for a disabled column. getSearchValues reads the terms from these views.
	 */
	public final View[] cellViews;
	public final Table dataModel;

	public final RowSortIndex sortState;
	public final StartupDelegate bindings;

	public final int cellSpacing;

	/**
	 * Set from KeyboardUtils.hasHardwareKeyboard, this flag decides whether the list itself is
	 * focusable and whether initialFocus is used.
	 */
	public boolean touchMode;

	public int entryIndex;
	/**
	 * Indexed as cellValues[record][column] by record position in the data model, not by display
	 * position; both the filter and rowSortIndex.sort read it.
	 */
	public String[][] cellValues;
	public TableAdapter adapter;

	/**
	 * Kept current by TableScrollListener and polled by the filter thread in onChoiceSelected.
	 */
	public int scrollState = SCROLL_STATE_IDLE;

	@SuppressWarnings("deprecation")
	public TableView(Context context, Table model, RowSortIndex adapter, int index,
					 StartupDelegate delegate, View emptyFocusStealer, ItemListener resources) {
		// Wrapping the context in the VerticalRecyclerView style lets the RecyclerView take its
		// attributes from that style at construction.
		super(new ContextThemeWrapper(context, com.zenlaro.client.android.app.R.style.VerticalRecyclerView));
		this.bindings = delegate;
		this.resources = resources;
		this.dataModel = model;
		this.columnCount = dataModel.getIndexCount();
		this.sortState = adapter;
		this.entryIndex = index;

		ScreenUtils.dpToPx(1.0F);
		this.cellSpacing = (int)ScreenUtils.dpToPx(5.0F);

		// instated input widgets, one for each column
		this.cellViews = new View[columnCount];

		this.headers = new TableColumnHeader[columnCount];

		// reads touch-mode property from global device configuration
		touchMode = KeyboardUtils.hasHardwareKeyboard(getContext());

		TableRow.LayoutParams headerRowLayoutParams = new TableRow.LayoutParams
				(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerRowLayoutParams.topMargin = headerRowLayoutParams.bottomMargin = Dimens.borderWidth;

		this.headerRow = new TableRow(this.getContext());
		this.headerRow.setLayoutParams(headerRowLayoutParams);
		this.headerRow.setBackgroundColor( this.dataModel.getStyle().getSpacing());

		this.searchRow = new TableRow(this.getContext());
		this.searchRow.setLayoutParams(headerRowLayoutParams);

		// The weights come from the model, with this table passed as the Scorer whose score()
		// measures text. They must exist before rebuildColumns, which sizes every header and
		// search view from them.
		this.columnWeights = this.dataModel.readRange(this.entryIndex, this.cellSpacing, this);

		// Passing false creates the search views and headers. This reads sortState.sorter.labels
		// for the initial search terms, so the sort index must already be set.
		this.rebuildColumns(false);

		setFadingEdgeLength(12);
		setVerticalFadingEdgeEnabled(true);

		setLayoutManager(new LinearLayoutManager(context));
		if(touchMode){
			this.setFocusableInTouchMode(true);
			this.setFocusable(true);
		} else {
			this.setFocusableInTouchMode(false);
			this.setFocusable(false);
		}

		// The adapter gets the same columnWeights array, so row cells and header cells share their
		// widths.
		this.adapter = new TableAdapter(this.getContext(), this.dataModel, this.sortState, this, this.columnWeights, this.bindings);

		// rows report clicks back to this table
		this.adapter.rowClickListener = this;

		setAdapter(this.adapter);

		// With zero records the outer array has length zero and both loops are skipped.
		int entryCount = this.dataModel.getEntryCount();
		this.cellValues = new String[entryCount][this.columnCount];
		for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {

			ValueStore row = this.dataModel.getRecord(entryIndex);

			for (int columnIndex = 0; columnIndex < this.columnCount; columnIndex++) {
				// only the types that can be searched get a text value
				PreparedFlags flags = this.dataModel.getIndexEntry(columnIndex).flags;
				byte type = flags.type;
				// Types 8, 11, 15, 16, 25, 26, 27 and 36 get formatted labels (a check box its "X"),
				// 19 gets the status value, and all other types get an empty string.
				switch (type) {
					case 8:
						this.cellValues[entryIndex][columnIndex] = ValueUtils.formatDateLabel(row, flags, type, null, flags.displayFormat);
						break;
					case 11:
					case 15:
					case 16:
					case 25:
					case 26:
					case 27:
					case 36:
						this.cellValues[entryIndex][columnIndex] = ValueUtils.formatDateLabel(row, flags, type, null, flags.displayFormat);
						break;
					case 19:
						// A type-19 column needs a choice list for every record; a null one from
						// getStatus would throw here.
						String statusValue = row.getStatus(flags.name).value;
						this.cellValues[entryIndex][columnIndex] = statusValue;
						break;
					default:
						this.cellValues[entryIndex][columnIndex] = "";
						break;
				}
				
			}

		}
		//configures focus control of the selector (when no touch device is activated)
		if(!touchMode){
			//adds empty cell as initial focus control -> otherwise input controls would get focus on start

			this.initialFocus = emptyFocusStealer;
			// When touchMode is false, emptyFocusStealer must be non-null.
			this.initialFocus.requestFocus();
		} else {
			this.initialFocus = null;
		}
		// Registering this listener keeps scrollState current for onChoiceSelected.
		this.setOnScrollListener(new TableScrollListener(this));
	}

	@Override
	public void onChoiceSelected(View caller, Object values) {

		// Filtering starts for a null caller or for a caller whose tag is not a Coordinate;
		// callers tagged with a Coordinate are ignored.
		if (caller == null || (caller.getTag() != null && caller.getTag() instanceof Coordinate) == false) {

			// The wait runs on a new thread so the UI thread is not blocked. It sleeps in 100 ms
			// steps while the list scrolls, and the filtering itself is posted back to the UI
			// thread.
			new Thread() {

				@Override
				public void run() {

					while (scrollState != SCROLL_STATE_IDLE) {
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
						}
					}

					post(new Runnable() {

						@Override
						public void run() {

							RowSortIndex item = sortState;
							// Passing false keeps the fields' contents. The terms are read after
							// the wait, so the latest input is used.
							String[] searchValues = getSearchValues(false);
							String[][] values = cellValues;
							EntryIndex sorter = item.sorter;

							// finds all matching rows
							if (sorter.multiSelect) {
								boolean hasSearchTerm = false;
								for (int i = 0; i < searchValues.length; i++) {
									if (!StringUtils2.isEmpty(searchValues[i])) {
										hasSearchTerm = true;
										break;
									}
								}

								// When every term is empty, reset() is called on the sorter
								// instead of matching any rows.
								if (!hasSearchTerm) {
									sorter.reset();
								} else {
									sorter.labels = searchValues;
									int entryCount = sorter.source.getEntryCount();
									// Each row starts selected and is checked column by column.
									// The first failing column clears the row and breaks, so a row
									// must match every column.
									for (int row = 0; row < entryCount; row++) {
										sorter.selected[row] = true;
										sorter.source.getRecord(row);
										for (int column = 0; column < searchValues.length; column++) {
											PreparedSynevelFlags indexEntry = sorter.source.getIndexEntry(column);
											String cellValue = values[row][column];
											boolean[] matches = sorter.selected;
											boolean match;
											if (matches[row]) {
												String searchTerm = searchValues[column];
												byte type = indexEntry.flags.type;
												// A null cell is compared with areEqual rather than
												// by substring.
												if (cellValue == null) {
													match = StringUtils2.areEqual(searchTerm, cellValue);
												} else if (!StringUtils2.isEmpty(searchTerm)) {
													// For type 11, CODE_CHKBOX_NOFILTER matches every
													// row, CODE_CHKBOX_UNSELECTED matches cells other
													// than "X", "X" matches cells equal to "X", and any
													// other term matches none.
													if (type == 11) {
														// check box columns
														if (searchTerm.equals("CODE_CHKBOX_NOFILTER")) {
															match = true;
														} else if (searchTerm.equals("CODE_CHKBOX_UNSELECTED")) {
															match = !StringUtils2.areEqual("X", cellValue);
														} else if (searchTerm.equals("X")) {
															match = StringUtils2.areEqual("X", cellValue);
														} else {
															match = false;
														}
													} else {
														// Other types match by case-insensitive substring
														// after trimming the term. For example, the term "
														// Ber " becomes "ber" and matches the cell "Berlin",
														// whose lowercase "berlin" contains it.
														String needle = searchTerm.trim().toLowerCase();
														match = cellValue.toLowerCase().indexOf(needle) != -1;
													}
												} else {
													// An empty term places no restriction on this
													// column.
													match = true;
												}
											} else {
												match = false;
											}
											matches[row] = match;
											if (!sorter.selected[row]) {
												break;
											}
										}
									}

									// Two passes over selected: the first counts matches so order
									// has the exact size, the second fills it with matching record
									// indices in ascending order. For example, {true,false,true}
									// gives order {0,2}.
									sorter.entryCount = 0;
									for (int row = 0; row < sorter.selected.length; row++) {
										if (sorter.selected[row]) {
											sorter.entryCount++;
										}
									}

									sorter.order = new int[sorter.entryCount];
									int next = 0;
									for (int row = 0; row < sorter.selected.length; row++) {
										if (sorter.selected[row]) {
											sorter.order[next] = row;
											next++;
										}
									}
								}
							}

							// reorder runs in every branch, including after reset and without
							// multiSelect, and the adapter then redraws everything.
							item.reorder(item.sorter.order);
							adapter.notifyDataSetChanged();
						}
					});
					
				}
			}.start();
			
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onItemChecked(int sortBy, boolean firstTime) {

		// Every header's sorted mark is refreshed: the header at sortBy is marked, all others are
		// cleared.
		for (int i = 0; i < this.headers.length; i++) {

			boolean isSelection = sortBy == i ? true : false;

			if (isSelection == true) {

				// marks the sorted column and toggles its direction
				RowSortIndex rowSortIndex = this.sortState;

				// visited marks the single active sort column. checked is toggled with XOR, so
				// repeated clicks on one column alternate its direction, e.g. false, then true,
				// then false.
				for (int j = 0; j < rowSortIndex.visited.length; j++) {
					if (j == sortBy) {
						rowSortIndex.visited[j] = true;
						rowSortIndex.checked[j] ^= true;
					} else {
						rowSortIndex.visited[j] = false;
					}
				}

				// sorts data according to selection
				rowSortIndex.sort(this.cellValues, true);

				// applies the new row order
				rowSortIndex.reorder(rowSortIndex.sorter.order);

				// The header shows the direction that was just toggled.
				headers[i].setSortOrder(sortState.checked[i]);
			}

			headers[i].setSorted(isSelection);
		}
		// A single adapter refresh after the loop redraws the rows in their new order.
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public int score(String value, Point2 style) {
		// Acts as the Scorer passed to readRange, returning the measured width of value in the
		// given style.
		return ValueFormatter.measureTextWidth(value, style, getContext());
	}


	public TableRow getHeaderTableRow() {
		return this.headerRow;
	}

	public TableRow getSearchTableRow() {
		return this.searchRow;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only TableRowView children update their selection display on a focus change.
		if (v != null && v instanceof TableRowView) {
			((TableRowView) v).updateSelection(hasFocus);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
	}

	public final String[] getSearchValues(boolean resetVisible) {

		// Columns without a SearchField keep a null entry. The filter loops over this array's
		// length, which equals columnCount.
		String[] searchValues = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {

			if (cellViews[i] != null && cellViews[i] instanceof SearchField) {

				// clears the search field before its value is read
				if (resetVisible == true) {
					((SearchField) cellViews[i]).clear();
				}

				// reads the current search term
				searchValues[i] = ((SearchField) cellViews[i]).getSearchValue();
			}
		}

		return searchValues;
	}

	/**
	 * Rebuilds the search row and the header row. If layoutOnly is true, the
	 * existing views are only laid out again; otherwise the search views and
	 * the column headers are created anew.
	 */
	public final void rebuildColumns(boolean layoutOnly) {

		// Both rows are emptied and refilled in column order on every call, whether or not the
		// views are recreated.
		this.searchRow.removeAllViewsInLayout();
		this.headerRow.removeAllViewsInLayout();

		for (int columnIndex = 0; columnIndex < this.columnCount; columnIndex++) {

			// query metadata and configure/prepare search field
			PreparedSynevelFlags indexEntry = this.dataModel.getIndexEntry(columnIndex);
			PreparedFlags flags = indexEntry.flags;

			// With layoutOnly true, the views stored in cellViews and headers by an earlier call
			// are reused, so the first call must pass false.
			if (layoutOnly == false) {
				Point2 sourceStyle = this.dataModel.getSourceType();
				byte valueEdit = flags.editMode;
				byte type = flags.type;

				View view;
				PreparedSynevelFlags searchEntry = this.dataModel.getIndexEntry(columnIndex);
				// A disabled column gets an empty LinearLayout placeholder, so cellViews has no
				// null slot.
				if (searchEntry.flags.enabled) {
					view = TableUtil.createSearchView(getContext(), searchEntry.getDisplayName(false), Point2.DEFAULT, searchEntry.flags.editMode,
							this.sortState.sorter.labels[columnIndex], sourceStyle, valueEdit, type, null,
							this.bindings, null, this.dataModel.getIndexEntry(columnIndex).flags.displayFormat, null,
							this.dataModel.getStyle(), this.dataModel.getStyleSettings(),
							this.dataModel);

					// changes of the search term trigger filtering
					if (view instanceof SearchField) {
						((SearchField) view).setValueChangeListener(this);
					}
				} else {
					view = new LinearLayout(getContext());
				}
				
				// The Integer column tag is not a Coordinate, so a change reported by this view
				// passes the check in onChoiceSelected.
				view.setTag(columnIndex);
				this.cellViews[columnIndex] = view;
			}

			// search filter for this table column
			TableRow.LayoutParams headerParams = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, columnWeights[columnIndex]);
			headerParams.setMargins(Dimens.borderWidth, Dimens.borderWidth, Dimens.borderWidth, 0);
			this.cellViews[columnIndex].setLayoutParams(headerParams);
			// A weight of 0 leaves the column out of the search row, while its view stays in
			// cellViews.
			if (this.columnWeights[columnIndex] > 0) {
				this.searchRow.addView(this.cellViews[columnIndex]);
			}
			
			
			if (layoutOnly == false) {
				Point2 sourceStyle = this.dataModel.getValueType();
				byte valueEdit = flags.editMode;
				boolean displayReadOnly = flags.displayReadOnly;
				String label = indexEntry.getDisplayName(false);
				boolean hidden = flags.hidden;
				// isOrderedBy is true only for a hidden column whose mode is non-zero.
				boolean isOrderedBy = flags.hidden ? flags.mode != 0 : false;
				// The header starts with the direction stored in sortState.checked.
				boolean changeDirection = sortState.checked[columnIndex];

				LayoutInflater layoutInflater = LayoutInflater.from(getContext());
				TableColumnHeader tableColumnHeader = (TableColumnHeader) layoutInflater.inflate(
						com.zenlaro.client.android.app.R.layout.table_column_header, null);
				// creates and installs column headers
				tableColumnHeader.bind(this.dataModel.getStyle(), this.dataModel.getImageProvider(), sourceStyle, valueEdit, hidden, isOrderedBy, changeDirection, label,
						columnIndex, TextMetrics.bodyLineHeight, displayReadOnly);

				// sets callback for sorting
				tableColumnHeader.sortListeners.add(this);
				
				headers[columnIndex] = tableColumnHeader;
			}
		
			headerParams = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, this.columnWeights[columnIndex]);
			headerParams.setMargins(Dimens.borderWidth, Dimens.borderWidth, Dimens.borderWidth, 0);
			headers[columnIndex].setLayoutParams(headerParams);
			// Headers follow the same positive-weight rule as search views, so both rows stay
			// aligned column for column.
			if (headers[columnIndex] != null && this.columnWeights[columnIndex] > 0) {
				headerRow.addView(headers[columnIndex]);
			}	
		}
	}
}
