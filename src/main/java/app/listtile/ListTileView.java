/*
 * A list row built from the listtile_item layout. The constructor inflates it, keeps final
 * references to its tile container, icon, texts and separator, sets a minimum height, and adds it
 * as the only child. Padding requests are sent to the inner tile container instead of this view.
 */
package app.listtile;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.client.ClientProxy;
import app.ui2.Dimens;

public class ListTileView extends LinearLayout {

	public final ImageView  		icon;
	public final TextView  			itemText;
	public final TextView  			subText;
	public final View 				separator;
	public final LinearLayout 		tileLayout;
	
	public ListTileView(Context context) {
        super(context);

        // The row is focusable and clickable but does not take focus in touch mode.
        setFocusable(true);
        setFocusableInTouchMode(false);
        setClickable(true);

        // Inflated without a parent, so layout attributes on the inflated root are not applied
        // before addView.
        final LinearLayout ll = (LinearLayout) ClientProxy.getInstance().getLayoutInflater().inflate(R.layout.listtile_item, null);

        tileLayout		= (LinearLayout) 	ll.findViewById(R.id.ListTile);
        icon    		= (ImageView)    	ll.findViewById(R.id.ListTileIcon);
        itemText 		= (TextView)    	ll.findViewById(R.id.ListTileItemText);
        subText 		= (TextView)    	ll.findViewById(R.id.ListTileSubText);
        separator 		= ll.findViewById(R.id.ListTileSeparator);

        tileLayout.setMinimumHeight(Dimens.chipMinWidth);
        
    	addView(ll);
    }
	
	
	public View getContentLayout() {
    	return tileLayout;
    }
	
	
	/**
	 * The array always has the same order: container, icon, item text, sub text, separator.
	 */
	public View[] getSubViews() {
		return new View[] {
				tileLayout,
                icon,
                itemText,
                subText,
                separator
		};
	}


	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Padding goes to the inner tile layout, so this view's own padding is never changed
		// through this method.
		tileLayout.setPadding(left, top, right, bottom);
	}
}
