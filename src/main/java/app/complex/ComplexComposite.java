/*
 * Arranges a set of ScreenBase cells into a two-dimensional grid and serves that grid to the
 * layout through the Node interface. The constructor does all the work in a fixed order. It
 * gathers flags from every cell and buckets the cells into rows by one cell key, ordering each row
 * by the other key. It then gives each cell a ComplexInfo with its grid position, clears competing
 * focus and answers around one focused or selected cell, and finally builds TokenBuilder groups
 * according to mode. The Node getters then read from the first or last cell, from the settings
 * object taken from host.syncHelper, or from the grids built here; the many cells[0] reads need a
 * non-empty cell array.
 */
package app.complex;

import app.dispatch.Level;
import app.layout.Node;
import app.layout.TokenBuilder;
import app.list.PathKey;
import app.list.PreparedMenuHierarchy;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.questionstate.ScreenBase;
import app.screen.ScreenManager;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table.Descriptor;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import app.wrapper.SectionAdapter;
import form.ActionMenuItem;
import formdata.MapDataSource;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import survey.validation.AnswerValidator;

public class ComplexComposite implements Node {

	public final ScreenBase[] cells;
	public final String groupName;
	public final ServiceManager host;
	public final AppSettings settingsStore;
	/**
	 * 1 builds a single group row from the first grid row with horizontal layout forced, 2 builds
	 * one group row per grid row, and any other value leaves groupGrid null, so getNodes and
	 * getChildren then fail.
	 */
	public final byte mode;
	/**
	 * True only when no cell's question has a negative rank; it steers how focus and answers are
	 * reconciled and is handed to every ComplexInfo as isMainScrollbar.
	 */
	public final boolean noNegative;
	public final boolean allValid;
	/**
	 * Starts true and stays true only if every cell was enabled; the constructor then copies it
	 * into every cell, so one disabled cell disables them all.
	 */
	public boolean allDefault;
	public final boolean horizontal;
	/**
	 * Default object of the last cell in the array, because the loop overwrites it on each pass.
	 */
	public final Object lastValue;
	/**
	 * Maps each group kind seen by buildGroups to a byte id starting at 1; kept on the instance so
	 * one kind keeps the same id across rows and calls.
	 */
	public final Hashtable byteCodes = new Hashtable();
	
	
	/**
	 * Rows of cells, each row sorted by its in-row key; filled once by the constructor.
	 */
	public MapDataSource[][] infoGrid;
	public TokenBuilder[][] groupGrid;
	
	
	public ComplexComposite(ServiceManager host, ScreenBase[] cells, boolean horizontal, String groupName, byte mode) {
		this.host = host;
		this.settingsStore = host.syncHelper;
		this.cells = cells;
		this.groupName = groupName;
		this.mode = mode;
		// Mode 1 always lays out horizontally, which also decides below which cell key picks the
		// row.
		this.horizontal = horizontal || mode == 1;
		this.allDefault = true;
		
		//first collect states
		int mc = this.cells.length;
		boolean isNoNegative = false;
		boolean allValid = true;
		Object lastValue = null;
		for (int i=0; i<mc; i++){
			ScreenBase mcc = cells[i];
			mcc.parentScreen = this;
			// allValid and allDefault are ANDs over all cells and isNoNegative an OR; with no
			// cells they stay true, true and false.
			allValid &= mcc.isValid();
			isNoNegative |= mcc.question.rank < 0;
			lastValue = mcc.getDefaultObject();
			allDefault &= mcc.enabled;
		}
		this.noNegative = ! isNoNegative;
		this.allValid = allValid;
		this.lastValue = lastValue;

		
		for (int i=0; i<mc; i++){
			cells[i].enabled = allDefault;
		}

		//collect rows
		Hashtable ch = new Hashtable();
		for (int i=0; i<this.cells.length; i++){
			
			ScreenBase cell = this.cells[i];
			byte rowId;
			byte cellId;
			// Horizontal takes the row from getLayoutMode and the place in it from getDecimals,
			// vertical swaps them; both are cut to byte, so 200 becomes -56.
			if (this.horizontal){
				rowId = (byte) cell.getLayoutMode();
				cellId = (byte) cell.getDecimals();
			} else {
				rowId = (byte) cell.getDecimals();
				cellId = (byte) cell.getLayoutMode();
			}
			CellGroup group = (CellGroup)ch.get(new Integer(rowId));
			if (group == null) {
				group = new CellGroup(new Hashtable(), rowId);
				ch.put(new Integer(rowId), group);
			}
			// A later cell with the same key in the same row replaces the earlier one, which then
			// gets no grid place and no ComplexInfo.
			group.cellsByKey.put(new Integer(cellId), cell);
		}
						
		
		// create grid by transforming map to vectors
		Vector rowSet = new Vector();
		for (Enumeration e = ch.elements(); e.hasMoreElements();){
			CellGroup g = (CellGroup)e.nextElement();
			rowSet.add(g);
		}
		// Hashtable enumeration order is unspecified, so the rows are ordered here by however
		// ValueUtils.sortVector compares CellGroup objects.
		ValueUtils.sortVector(rowSet, 0, rowSet.size() - 1);
		
		this.infoGrid = new MapDataSource[rowSet.size()][];
		for (int i=0; i<rowSet.size(); i++){
			
			CellGroup g = (CellGroup)rowSet.get(i);
			boolean b = this.horizontal;
			g.items = new MapDataSource[g.cellsByKey.size()];
			int z=0;
			for (Enumeration e = g.cellsByKey.elements(); e.hasMoreElements();) {
				g.items[z++] = (MapDataSource)e.nextElement();
			}
			// Sorts the row ascending by the same key used as cellId above, so positions follow
			// that key rather than enumeration order.
			ComplexEntryComparator vc = new ComplexEntryComparator(g, b);
			ValueUtils.sortObjectArray(g.items, 0, g.items.length - 1, vc);
			
			this.infoGrid[i] = g.items;

			int m = this.infoGrid[i].length;
			for (int k=0; k<m; k++){
				byte gridX;
				byte gridY;
				// Horizontal makes the row index x and the position y, vertical the reverse; the
				// second cell of the third row is x=2, y=1 horizontally and x=1, y=2 vertically.
				if (this.horizontal){
					gridX =(byte)i;
					gridY =(byte)k;
				} else {
					gridX =(byte)k;
					gridY =(byte)i;
				}
				ComplexInfo info = new ComplexInfo(this.noNegative, this.horizontal, gridX, gridY);
				ScreenBase cell = (ScreenBase)infoGrid[i][k];
				cell.complexInfo = info;
			}

		}
		
		int m = this.infoGrid.length;
		MapDataSource focusedMc = null;
		MapDataSource selectedMc = null;
		//find focused and selected element 
		for (int x=m-1; x >= 0; x--){
			int mk = this.infoGrid[x].length;
			for (int n=mk; --n >= 0;){
				MapDataSource o = this.infoGrid[x][n];
				ScreenBase cell = (ScreenBase)o;
				if (focusedMc == null && cell.hasFocus()){
					focusedMc = o;
				}
				if (selectedMc == null && cell.hasSelectedKey()){
					selectedMc = o;
				}
			}		
		}	
		
		//remove all other focus and all other answers
		if (focusedMc != null) {
			for (int x=m-1; x >= 0; x--){
				int mk = this.infoGrid[x].length;
				for (int n=mk; --n >= 0;){
					MapDataSource o = this.infoGrid[x][n];
					if (!o.equals(focusedMc)){
						ScreenBase cell = (ScreenBase)o;
						if (noNegative) {
							cell.resetSelection();
						} else {
							cell.selectedAnswer = null;
							cell.clearDirty();
						}
					}
				}
			}
		} else if (noNegative && selectedMc != null) {
			// Reached without any focused cell and only when no rank is negative; the selected
			// cell keeps its focused answer and all others lose theirs.
			for (int x=m-1; x >= 0; x--){
				int mk = this.infoGrid[x].length;
				for (int n=mk; --n >= 0;){
					MapDataSource o = this.infoGrid[x][n];
					if (!o.equals(selectedMc)){
						ScreenBase cell = (ScreenBase)o;
						cell.focusedAnswer = null;
					}
				}
			}
		}

		// Mode 1 groups only the first grid row, via getItems, with row index 0; mode 2 groups
		// every row with its own index, so tags differ per row.
		if (this.mode == 1) {
			this.groupGrid = new TokenBuilder[1][];
			this.groupGrid[0] = buildGroups(0, this.getItems(), true);
		} else if (this.mode == 2) {
			this.groupGrid = new TokenBuilder[this.infoGrid.length][];
			for (int i=0; i< this.groupGrid.length; i++) {
				this.groupGrid[i] = buildGroups(i, this.infoGrid[i], this.horizontal);
			}
		}
	}

	
	//builds the groups of one row of the grid
	public final TokenBuilder[] buildGroups(int x, MapDataSource[] source, boolean isHorizontalLayout) {
		
		Vector allGroups = new Vector();
		int shift = 0;
		for (int k=0; k<source.length; k++){
			// shift grows once for each cell after the first, so for x=0 the tags run 1, 2, 4, 6
			// and for x=1 they run 2, 4, 8, 12; a tag is used only when a new group starts.
			int tag = (k+1 + shift)* (x+1);
			MapDataSource mc = source[k];
			ScreenBase mcc = (ScreenBase)mc;
			boolean isNoNegative = mcc.question.rank < 0;
			// Horizontal layout sizes each cell by getFlags and vertical by getColumns, both cut
			// to byte.
			byte horizontalLength = (byte) mcc.getFlags();
			byte verticalLength = (byte) mcc.getColumns();
			// During construction this is still the false of the fresh ComplexInfo, since the flag
			// is only set further down, after grouping.
			boolean complexQuestionIsolated = mcc.complexInfo.isComplexQuestionIsolated;
			if (allGroups.size() == 0) {
				//create
				TokenBuilder group = new TokenBuilder(tag, isNoNegative);
				if (isHorizontalLayout) {
					group.add(mc, horizontalLength, complexQuestionIsolated);
				} else {
					group.add(mc, verticalLength, complexQuestionIsolated);
				}
				allGroups.addElement(group);
			} else {
				//test
				TokenBuilder testGroup = (TokenBuilder)allGroups.lastElement();
				// A cell whose question rank is negative always starts its own group, as does a
				// cell whose flag differs from the last group's optional flag; any other cell
				// joins the last group.
				if (testGroup.optional != isNoNegative || isNoNegative) {
					//create new
					TokenBuilder group = new TokenBuilder(tag, isNoNegative);
					if (isHorizontalLayout) {
						group.add(mc, horizontalLength, complexQuestionIsolated);
					} else {
						group.add(mc, verticalLength, complexQuestionIsolated);
					}
					allGroups.addElement(group);
				} else {
					//put it to lastGroup
					if (isHorizontalLayout) {
						testGroup.add(mc, horizontalLength, complexQuestionIsolated);
					} else {
						testGroup.add(mc, verticalLength, complexQuestionIsolated);
					}
				}
				shift++;
			}
		}

		int allGroupSize = allGroups.size();
		TokenBuilder[] g = new TokenBuilder[allGroupSize];
		allGroups.copyInto(g);
		
		for (int z=0; z<allGroupSize; z++){
			
			TokenBuilder group = g[z];
			byte tagByte;
			// Each new kind gets byteCodes.size()+1, so ids run 1, 2, 3 in order of first
			// appearance; past 127 kinds the cast wraps to negative values.
			if (this.byteCodes.containsKey(new Integer(group.kind))) {
				tagByte = ((Byte)this.byteCodes.get(new Integer(group.kind))).byteValue();
			} else {
				tagByte = (byte)(this.byteCodes.size()+1);
				this.byteCodes.put(new Integer(group.kind), new Byte(tagByte));
			}
			
			MapDataSource[] elems = group.toArray();
			MapDataSource focused = null;
			MapDataSource selected = null;
			int mc = elems.length;
			int mc1 = mc-1;
			for (int k=mc-1; k >= 0; k--){
				MapDataSource osm = elems[k];
				ScreenBase vcc = (ScreenBase)osm;
				vcc.complexInfo.screenDataGroupId = tagByte;
				// A group of exactly one cell marks that cell isolated; members of larger groups
				// get false.
				vcc.complexInfo.isComplexQuestionIsolated = mc == 1;
				
				//relevant for focus- and selection-synchronization!!!
				if (this.noNegative) {
					continue;
				} else {
					if (focused == null && vcc.hasFocus()){
						focused = osm;
					}
					if (selected == null && vcc.hasSelectedKey()){
						selected = osm;
					}					
				}
			}		

			// The last focused member keeps its state and every other member is reset; without
			// focus, the last selected member keeps its focused answer and the others lose theirs.
			if (focused != null){
				for (int k=mc1; k>=0; k--){
					MapDataSource elem = elems[k];
					if (!elem.equals(focused)){
						((ScreenBase)elem).resetSelection();
					}
				}
			} else if (selected != null) {
				for (int k=mc1; k>=0; k--){
					MapDataSource elem = elems[k];
					if (!elem.equals(selected)){
						((ScreenBase)elem).focusedAnswer = null;
					}
				}				
			}
		}
		
		
		return g;
	}

	
	//***********************************************************************************
	//// Node interface
	//***********************************************************************************

	public Object getLastValue() {
		return lastValue;
	}

	@Override
	public boolean isOkButtonEnabled() {
		return this.allValid;
	}

	@Override
	public String getQuestionText() {
		return cells[0].getQuestionText();
	}

	@Override
	public String getCaption() {
		return cells[cells.length - 1].getCaption();
	}

	@Override
	public String getTitle() {
		int mc = this.cells.length;
		// With no group name, non-empty cell titles are joined with ", ", so titles A, empty, B
		// give "A, B"; checking sb keeps a separator off the front when earlier titles were empty.
		if (StringUtils2.isEmpty(this.groupName)) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<mc; i++) {
				String title = this.cells[i].getTitle();
				if (!StringUtils2.isEmpty(title)) {
					if (i > 0 && !StringUtils2.isEmpty(sb.toString())) {
						sb.append(", ");
					}
					sb.append(title);
				}
			}
			return StringUtils2.format(sb.toString(), this.settingsStore.titleUppercase);
		}
		// Otherwise every cell's textValues are merged, later cells overriding equal keys, and the
		// group name is resolved against the merged table.
		Hashtable values = new Hashtable();
		for (int i=0; i<mc; i++) {
			Hashtable cellValues = this.cells[i].textValues;
			if (cellValues != null && !cellValues.isEmpty()) {
				for (Enumeration e = cellValues.keys(); e.hasMoreElements();) {
					String key = (String)e.nextElement();
					values.put(key, (String)cellValues.get(key));
				}
			}
		}
		return StringUtils2.format(StringUtils2.resolve(values, this.groupName), this.settingsStore.titleUppercase);
	}

	@Override
	public Descriptor getShadow() {
		return this.settingsStore.createDialogStyleA();
	}

	@Override
	public byte getFooterSeparatorWeight() {
		return this.host.syncHelper.footerSeparatorLineweight;
	}

	@Override
	public byte getFooterSeparatorStyle() {
		return this.host.syncHelper.footerSeparatorLinestyle;
	}

	@Override
	public double getRatio() {
		// Divides by 100, so a multiplicator of 120 gives a ratio of 1.2.
		return this.host.syncHelper.fontSizeMultiplicator / 100.0;
	}

	@Override
	public byte getHeaderSeparatorWeight() {
		return this.host.syncHelper.headerSeparatorLineweight;
	}

	@Override
	public byte getHeaderSeparatorStyle() {
		return this.host.syncHelper.headerSeparatorLinestyle;
	}

	@Override
	public byte getTitleAlignment() {
		return this.cells[0].getTitleAlignment();
	}

	@Override
	public int size() {
		return this.cells.length;
	}

	@Override
	public Object getProperty(int index) {
		return this.settingsStore.getCustomValueAt(index);
	}

	@Override
	public boolean hasFlag(String flag) {
		
		for (int i=0; i<this.cells.length; i++){
			if (this.cells[i].isHotkey(flag)){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasHotkeys() {

		for (int i=0; i<this.cells.length; i++){
			if (this.cells[i].hasHotkeys()){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEnabled() {
		return this.allDefault;
	}

	@Override
	public boolean isComplete() {
		return noNegative;
	}

	@Override
	public Level getSound() {

		Level highestEvent = null;
		for (int i=0, mc = this.cells.length; i < mc; i++){
			Level q = this.cells[i].soundLevel;
			if (q != null){
				// Keeps the highest level number; ties keep the earlier cell, and null is returned
				// when no cell has a level.
				if (highestEvent == null || q.level > highestEvent.level) {
					highestEvent = q;
				}
			}
		}
		return highestEvent;
	}

	@Override
	public Point2 getMenuFlags() {
		return AnswerValidator.createDefaultRange(host);
	}

	@Override
	public SectionAdapter getHeaderMenuItems() {
		
		// Header buttons come from align 1 and footer buttons from align 2; with no buttons, null
		// is returned instead of a SectionAdapter.
		ActionMenuItem[] areas = collectAreas((byte)1);
		return areas.length != 0 ?
				new SectionAdapter(areas, (byte)1, this.host.syncHelper.headerDirectButtonsSize, ((ScreenManager)this.host.screenManager).layoutMode, false, this.host)
					: null;
	}

	@Override
	public SectionAdapter getFooterMenuItems() {

		ActionMenuItem[] areas = collectAreas((byte)2);
		return areas.length != 0 ?
				new SectionAdapter(areas, (byte)2, this.host.syncHelper.footerDirectButtonsSize, ((ScreenManager)this.host.screenManager).layoutMode, true, this.host)
					: null;
	}

	public final ActionMenuItem[] collectAreas(byte align) {

		// Concatenates the buttons of every cell in cell order, any align other than 1 or 2
		// contributing none, then sorts them with ValueUtils.sortArray and a null comparer.
		Vector v = new Vector();
		for (int i=0, mc = this.cells.length; i < mc; i++){
			ActionMenuItem[] buttons;
			switch (align) {
				case 1: {
					buttons = this.cells[i].buildAnswerArray((byte)1);
					break;
				}
				case 2: {
					buttons = this.cells[i].buildAnswerArray((byte)2);
					break;
				}
				default :
					buttons = new ActionMenuItem[0];
			}
			for (int b=0; b < buttons.length; b++){
				ActionMenuItem eb = buttons[b];
				v.addElement(eb);
			}
		}
		ActionMenuItem[] buttons = new ActionMenuItem[v.size()];
		for (int a=0; a < v.size(); a++){
			buttons[a] = (ActionMenuItem)v.elementAt(a);
		}
		ValueUtils.sortArray(buttons, 0, buttons.length - 1, null);

		return buttons;
	}

	@Override
	public boolean isEmpty() {
		// Reports the horizontal flag, which is true whenever mode is 1.
		return this.horizontal;
	}

	@Override
	public MetricsSource getMetrics() {
		return this.getStyle();
	}

	@Override
	public Point2 getBounds() {
		return this.settingsStore.dialogPopupEditTextStyle;
	}

	@Override
	public Point2 getOffset() {
		return this.settingsStore.dialogPopupTextStyle;
	}

	@Override
	public Point2 getScale() {
		return this.settingsStore.dialogPopupTitleStyle;
	}

	@Override
	public Point2 getTitleFont() {
		Point2 mstyle = cells[0].getTitleFont();
		// The colour is written into the object the first cell returned, not into a copy made
		// here.
		mstyle.color = this.host.synevelManager.customOptions.getColor();
		return mstyle;
	}

	@Override
	public Point2 getOkButtonFont() {
		return cells[0].getOkButtonFont();
	}

	@Override
	public Point2 getBackButtonFont() {
		return cells[cells.length - 1].getBackButtonFont();
	}

	@Override
	public ValueProvider getValueProvider() {
		return cells[0].styleSource.valueProvider;
	}

	@Override
	public boolean isGrouped() {
		return cells[0].isGrouped();
	}

	@Override
	public boolean isAntialiased() {
		return this.settingsStore.antialiased;
	}

	@Override
	public boolean isBackAllowed() {
		// True only when every cell reports isLastVisible; an empty cell array gives true.
		for (int i=0; i<cells.length; i++) {
			if (!cells[i].isLastVisible()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Descriptor getTypeface() {
		return this.settingsStore.createDialogStyleB();
	}

	/** The cells keep no columns of their own. */
	public PathKey[] getCellInfos() {
		return null;
	}

	@Override
	public boolean getMenuOptions() {
		return cells[0].isSelectable();
	}

	@Override
	public boolean isHeaderSeparatorVisible() {
		return this.host.syncHelper.headerSeparatorLinestyle != 0;
	}

	@Override
	public boolean isFooterSeparatorVisible() {
		return this.host.syncHelper.footerSeparatorLinestyle != 0;
	}

	/** The cells keep no page of their own. */
	public PreparedMenuHierarchy getFirstCellInfo() {
		return null;
	}

	@Override
	public boolean isVibrate() {
		Level event = getSound();
		// True only when the highest level from getSound is exactly 2.
		return event != null && event.level == 2;
	}

	@Override
	public MapDataSource[] getItems() {
		// Only the first grid row; with no rows this throws ArrayIndexOutOfBoundsException.
		return this.infoGrid[0];
	}

	@Override
	public TokenBuilder[] getNodes() {
		return this.groupGrid[0];
	}

	@Override
	public TokenBuilder[] getChildren(int index) {
		// In mode 2 the index selects a grid row; in mode 1 only index 0 exists.
		return this.groupGrid[index];
	}

	@Override
	public MapDataSource[][] getGrid() {
		return this.infoGrid;
	}

	@Override
	public Point2 getOrigin() {
		return this.settingsStore.dialogPopupItemTextStyle;
	}

	@Override
	public StyleState getStyle() {
		return cells[0].styleSource.customOptions;
	}

	@Override
	public boolean isTitleMultiLine() {
		return this.settingsStore.wrapping;
	}

	@Override
	public boolean isSingleColumn() {
		return this.settingsStore.separated;
	}

	@Override
	public ValueProvider getImageProvider() {
		return this.getValueProvider();
	}

	@Override
	public boolean isScrollbarVisible() {
		return this.settingsStore.scrollbarPersists;
	}

	@Override
	public boolean isScrollEnabled() {
		return this.settingsStore.scrollbarPersists;
	}

	@Override
	public int[] getIndices(int wid) {
		int[] sizes = new int[this.infoGrid.length];
		int total = 0;
		// Each row's weight is its largest positive cell size (getColumns when horizontal,
		// getFlags otherwise), or 1 if none is positive.
		for (int i=0; i<infoGrid.length; i++) {
			MapDataSource[] row = this.infoGrid[i];
			for (int k=0; k<row.length; k++) {
				int constSize = this.horizontal ? row[k].getColumns() : row[k].getFlags();
				if (constSize > 0) {
					sizes[i] = Math.max(sizes[i], constSize);
				}
			}
		}
		for (int i=0; i<sizes.length; i++){
			if (sizes[i] <= 0) {
				sizes[i] = 1;
			}
			total += sizes[i];
		}
		// wid is split in proportion with integer division, so weights 2, 1, 1 and wid 10 give 5,
		// 2, 2 and the remainder 1 is lost.
		for (int i=0; i<sizes.length; i++){
			sizes[i] = sizes[i]*wid/total;
		}
		return sizes;
	}

	@Override
	public byte getAlignment() {
		return this.cells[0].getAlignment();
	}

	@Override
	public String getLabel() {
		return this.cells[0].getLabel();
	}

	@Override
	public Object getItem(int row) {
		// Indices outside the cell array give null instead of throwing.
		return row >= 0 && row < this.cells.length ? this.cells[row] : null;
	}

	@Override
	public Object getOrientation(int id) {
		return getItem(id);
	}

	@Override
	public ValueProvider getValues() {
		return getValueProvider();
	}

	@Override
	public ValueProvider getPaintProvider() {
		return getValueProvider();
	}

	@Override
	public StyleState getStyleSettings() {
		return this.cells[0].getStyleSettings();
	}

	@Override
	public int getFooterSeparatorColor() {
		return this.cells[0].getFooterSeparatorColor();
	}

	@Override
	public boolean isDithered() {
		return this.settingsStore.dithered;
	}

	@Override
	public boolean isHotkey(String text) {
		return hasFlag(text);
	}
}
