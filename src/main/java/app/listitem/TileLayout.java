/*
 * Places tile views on a fine grid inside GridLayouts, with twelve grid cells per cellSize across
 * an anchor view's width. addChild registers each tile and tags it with break flags and size
 * codes. attach then waits for a global layout, so that layoutChildren can read the anchor's
 * measured width, size the grid and place each tile in order at the first free block, recording
 * taken cells in occupied. The cursor and extent fields carry between tiles where the next search
 * starts. removeView and removeViewAt edit the tile list and rebuild through attach, while
 * removeAllViews drops every tile.
 */
package app.listitem;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class TileLayout extends LinearLayout  {

    /**
     * The anchor's measured width sets the column count on each rebuild.
     */
    public View anchorView;

    /**
     * Set by layoutChildren on every rebuild; rowCount is always 300.
     */
    public int  rowCount, columnCount;
    public int  cellSize;
    public boolean horizontal = false; //top bottom vs left right
    /**
     * Furthest row below, and column right of, any placed tile in the current pass; nextColumn
     * wraps to 0 once a tile reaches the last grid column.
     */
    public int nextRow = 0, nextColumn = 0;
    /**
     * Where the next search starts. Despite the names, rowCursor is the first column tried and
     * columnCursor the first row tried.
     */
    public int rowCursor = 0, columnCursor = 0;
    /**
     * Index in children of the latest tile with both break flags, or -1. In horizontal mode a tile
     * that fits nowhere can roll the layout back to it.
     */
    public int breakIndex = -1;

    /**
     * Tiles in insertion order. Every rebuild works from this list, not from the view hierarchy.
     */
    public List<View> children = new ArrayList<>();
    /**
     * Taken grid cells as Point(row, column), searched linearly by isFree.
     */
    public List<Point> occupied = new ArrayList<>();

    /**
     * Holds the current GridLayout; horizontal mode can add further containers below it.
     */
    public LinearLayout container;

    public TileLayout(Context context) {
        super(context);
        horizontal = false;
        container = new LinearLayout(getContext());
        // Vertical, so the container, and any extra container added on a horizontal break, stack
        // top to bottom.
        setOrientation(VERTICAL);
    }

    /**
     * Uses the current rowCount and columnCount, so it must be built after layoutChildren sets
     * them.
     */
    private GridLayout getGridLayout(){
        GridLayout layout = new GridLayout(getContext());
        layout.setContentDescription("TileLayout");
        layout.setRowCount(rowCount);
        layout.setColumnCount(columnCount);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * True when every cell of a pRowSpan by pColumnSpan block starting at (pRowStart,
     * pColumnStart) is absent from occupied; Point.equals compares both coordinates. The cost
     * grows with block area times the size of occupied.
     */
    public final boolean isFree(int pRowSpan, int pColumnSpan, int pRowStart, int pColumnStart){
        for( int r = 0; r<pRowSpan; r++ ){
            for( int c = 0; c < pColumnSpan; c++ ){
                Point that = new Point( r + pRowStart, c + pColumnStart );
                boolean free = true;
                for( Point p : occupied )
                    if( that.equals(p) )
                        free = false;
                if( !free ) return false;
            }
        }
        return true;
    }

    /**
     * Stores the cell size and anchor, then requestLayout forces a pass. On that global layout the
     * listener tries to unregister itself and rebuilds the grid through layoutChildren, once the
     * anchor has a measured width. A null anchor only stores the values, and nothing is laid out.
     */
    public void attach(final int pCellSize, final View pAnchorView) {
        cellSize = pCellSize;
        anchorView = pAnchorView;
        if (anchorView != null) {
            ViewTreeObserver vto = anchorView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // remove this listener
                    ViewTreeObserver obs = getViewTreeObserver();
                    if (obs.isAlive())
                        obs.removeOnGlobalLayoutListener(this);

                    layoutChildren(TileLayout.this, pAnchorView);
                }
            });
            requestLayout();
        }
    }


    /**
     * Rebuilds the whole grid from children in order. Size codes set each tile's spans and break
     * flags move the search cursors. The first free block is searched row by row in horizontal
     * mode and column by column otherwise.
     */
    public static void layoutChildren( TileLayout pTarget, View pAnchorView )
    {
        // determine the matrix size
        int anchorSize = pAnchorView.getMeasuredWidth();
        int targetSize = pTarget.cellSize > anchorSize ? pTarget.cellSize : anchorSize;

        // calculate
        pTarget.columnCount = (int)( (float)targetSize / pTarget.cellSize * 4 * 3 );
        pTarget.rowCount = 300;

        // detach
        pTarget.detachChildren();

        // clear
        pTarget.occupied.clear();
        // Old containers are dropped with superRemoveAllViews rather than the overridden
        // removeAllViews, which would also empty the tile list about to be laid out.
        pTarget.superRemoveAllViews();
        pTarget.container.removeAllViews();

        pTarget.breakIndex = -1;

        pTarget.rowCursor = 0;
        pTarget.nextRow = 0;

        pTarget.nextColumn = 0;
        pTarget.columnCursor = 0;

        GridLayout gridLayout = pTarget.getGridLayout();
        pTarget.container.addView( gridLayout );
        pTarget.addView( pTarget.container );

        for (int i = 0; i<pTarget.children.size(); i++) {
            View window = pTarget.children.get(i);
            // Each tile must carry all four tags set by addChild, because these casts unbox them.
            boolean horizontalBreak = (boolean)window.getTag( R.id.tiles_org_horizontal_break );
            boolean verticalBreak = (boolean)window.getTag( R.id.tiles_org_vertical_break );
            byte horizontalSize = (byte)window.getTag( R.id.tiles_org_horizontal_size );
            byte verticalSize = (byte)window.getTag( R.id.tiles_org_vertical_size );
            // Spans are 12 × fraction: code 0 gives 3 cells, 2 gives 6, 4 gives 9 and unknown
            // codes give 12. Despite the names, rowSpan comes from the horizontal size and counts
            // columns, and colSpan counts rows.
            int rowSpan = (int)( 12 * pTarget.spanFraction( horizontalSize ) );
            int colSpan = (int)( 12 * pTarget.spanFraction( verticalSize ) );

            if( verticalBreak && horizontalBreak ) pTarget.breakIndex = i;

            // A vertical break starts a new band at the right edge of what is placed so far,
            // searching again from row 0.
            if( verticalBreak ) { // horizontal cursor
                pTarget.rowCursor = pTarget.nextColumn;
                pTarget.nextRow = 0;
                pTarget.columnCursor = 0;
            }
            // A horizontal break starts the search below every placed tile; in vertical mode it
            // also moves the column start back to 0.
            if( horizontalBreak ) { // vertical cursor
                pTarget.columnCursor = pTarget.nextRow;
                if( !pTarget.horizontal ){
                    pTarget.rowCursor = 0;
                    pTarget.nextColumn = 0;
                }
            }

            Point position = null;
            // The loop bounds keep the whole block inside the grid, and position holds (row,
            // column).
            search:
            if( pTarget.horizontal ) {
                for (int r = pTarget.columnCursor; r <= pTarget.rowCount - colSpan; r++)
                    for (int c = pTarget.rowCursor; c <= pTarget.columnCount - rowSpan; c++)
                        if (pTarget.isFree(colSpan, rowSpan, r, c)) {
                            position = new Point(r, c);
                            break search;
                        }
            }else {
                for (int c = pTarget.rowCursor; c <= pTarget.columnCount - rowSpan; c++)
                    for (int r = pTarget.columnCursor; r <= pTarget.rowCount - colSpan; r++)
                        if (pTarget.isFree(colSpan, rowSpan, r, c)) {
                            position = new Point(r, c);
                            break search;
                        }
            }
            if (position != null ){
                int row = position.x;
                int column = position.y;

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.rowSpec = GridLayout.spec(row, colSpan);
                params.columnSpec = GridLayout.spec(column, rowSpan);

                // every row from the top down to the tile's bottom is marked in the tile's columns
                for( int r = 0; r < row + colSpan; r++ )
                    for( int c = column; c < rowSpan + column; c++ ){
                        // Because marking starts at row 0, no later tile can be placed above this
                        // one in its columns; the contains check keeps duplicates out of occupied.
                        Point point = new Point( r, c );
                        if( !pTarget.occupied.contains( point ) )
                            pTarget.occupied.add( point );
                    }

                if( ( row + colSpan ) > pTarget.nextRow )
                    pTarget.nextRow = row + colSpan;
                // Example with 48 columns: a tile at column 36 spanning 12 ends at 48, so
                // nextColumn wraps to 0 and a following vertical break restarts at the left.
                if( ( column + rowSpan) > pTarget.nextColumn ){
                    if( ( column + rowSpan) >= pTarget.columnCount )
                        pTarget.nextColumn = 0;
                    else
                        pTarget.nextColumn = column + rowSpan;
                }

                window.setLayoutParams( params );

                gridLayout.addView( window );

                window.setTag( R.id.tiles_occupied_position, position);
                window.setTag( R.id.tiles_occupied_row_span, colSpan );
                window.setTag( R.id.tiles_occupied_column_span, rowSpan );
            }else if( pTarget.horizontal ){
                if( !verticalBreak && pTarget.breakIndex > 0 ) {
                    for (int c = (gridLayout.getChildCount() - 1); c >= pTarget.breakIndex; c--) {
                        gridLayout.removeViewAt(c);
                    }
                    i = pTarget.breakIndex - 1;
                }else
                    i--;
                if( horizontalBreak ) {
                    pTarget.occupied.clear();
                    gridLayout = new GridLayout(pTarget.getContext());
                    gridLayout.setRowCount(pTarget.rowCount);
                    gridLayout.setColumnCount(pTarget.columnCount);
                    gridLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    pTarget.container = new LinearLayout(pTarget.getContext());
                    pTarget.addView( pTarget.container );
                    pTarget.container.addView( gridLayout );
                    pTarget.columnCursor = pTarget.nextRow;
                }
                pTarget.nextRow = 0;
                pTarget.nextColumn = 0;
                pTarget.columnCursor = 0;
                pTarget.rowCursor = 0;
            }
        }
        Log.i("tiles", "calculated");
    }

    // dettach all children from their parrents
    public final void detachChildren() {
        // clear
        for( int c = 0; c<children.size(); c++ ){
            ViewParent parent = children.get(c).getParent();
            if( parent != null && parent instanceof ViewGroup ) {
                ViewGroup view = (ViewGroup) parent;
                // Clears the whole GridLayout holding a tile, not just that tile, because a view
                // can only join a new parent after leaving its old one; parents of other types are
                // left alone.
                if (view instanceof GridLayout) view.removeAllViews();
            }
        }
    }

    @Override
    public void removeAllViews() {
        // Tiles leave their grids before the list is dropped, so they can be added elsewhere.
        detachChildren();
        children.clear();
        super.removeAllViews();
    }

    @Override
    public void removeView(View view) {
        // Only tracked tiles are handled: any other view is ignored and super is not called. The
        // remaining tiles are laid out again through attach.
        if( children.contains( view ) ){
            detachChildren();
            children.remove( view );
            attach( cellSize, anchorView );
        }
    }

    @Override
    public void removeViewAt(int index) {
        // The index refers to the tile list, not to the layout's own children; indexes at or past
        // its size are ignored.
        if( children.size() > index ){
            detachChildren();
            children.remove( index );
            attach( cellSize, anchorView );
        }
    }

    /**
     * Adds a tile with the four tags that layoutChildren reads: whether it breaks the row and the
     * column before it, and its horizontal and vertical size codes (see spanFraction). The tile is
     * placed on the next layout pass after attach.
     */
    public void addChild( View pChild, boolean pHorizontalBreak, boolean pVerticalBreak, byte pHorizontalSize, byte pVerticalSize )
    {
        pChild.setTag( R.id.tiles_org_horizontal_break, pHorizontalBreak );
        pChild.setTag( R.id.tiles_org_vertical_break, pVerticalBreak );
        pChild.setTag( R.id.tiles_org_horizontal_size, pHorizontalSize );
        pChild.setTag( R.id.tiles_org_vertical_size, pVerticalSize );
        children.add( pChild );
    }

    /**
     * Takes effect on the next layoutChildren; true selects the row-by-row search and the break
     * rollback.
     */
    public void setHorizontalStyle( boolean pHorizontal )
    {
        horizontal = pHorizontal;
    }

    // scale ::=  1/4 | 1/3 | 1/2 | 2/3 | 3/4 | 1
    public final double spanFraction(byte pHorizontalSize )
    {
        switch( pHorizontalSize ){
            case 0:
                return 0.25;
            case 1:
                return 0.3333333333333333;
            case 2:
                return 0.5;
            case 3:
                return 0.6666666666666666;
            case 4:
                return 0.75;
        }
        // Any other code, including 5, means a full span; the float literal widens to 1.0.
        return 1.0f;
    }

    /**
     * Empties this layout's own views while keeping the tile list intact.
     */
    private void superRemoveAllViews(){
        super.removeAllViews();
    }
}
