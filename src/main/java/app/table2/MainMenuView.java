/*
 * Lays out a horizontal bar of equal-width buttons, one per MainMenuItem, each drawn from the
 * item's normal and pressed bitmaps. Clicks return to onClick, which marks the button pressed and
 * reports the item's id to the TableCallback set through setMainMenuToolBarListener. Until a
 * listener is set, clicks are ignored.
 */
package app.table2;


import app.table2.TableCallback;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.ui2.StyleDrawables;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import java.util.ArrayList;

public class MainMenuView extends LinearLayout implements View.OnClickListener {

	public TableCallback listener;
	public final Context context;
	public final ArrayList<MainMenuItem> items;

	public MainMenuView(Context context, ArrayList<MainMenuItem> items) {
		super(context);
		this.context = context;
		this.items = items;

		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		for (int i = 0; i < this.items.size(); i++) {

			MainMenuItem item = this.items.get(i);

			LinearLayout layout = new LinearLayout(context);
			// Width 0 with weight 1 gives every wrapper an equal share of the bar; for example,
			// four items take a quarter each.
			LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT,
					1.0f);
			layout.setLayoutParams(params);
			layout.setGravity(Gravity.CENTER);
			ZenlaroCompoundButton button = new ZenlaroCompoundButton(
					context);
			
			button.setContentDescription("MAIN_MENU_BUTTON_"+i);
			
			button.setBackground(StyleDrawables.createBitmapStates(item.icon,item.pressedIcon));

			layout.addView(button);

			button.setOnClickListener(this);
			// The tag carries the item id that onClick reports, while the view id is the list
			// position i.
			button.setTag(item.id);
			button.setId(i);

			addView(layout);
		}
		
	}

	@Override
	public void onClick(View view) {
		
		if (view != null && view instanceof ZenlaroCompoundButton) {
			
			if(this.listener != null){
				((ZenlaroCompoundButton)view).setPressed(true);
				// The tag was set to the Integer item id in the constructor, so the cast and
				// unboxing hold for buttons created here.
				listener.optionSelected((Integer)view.getTag());
			}
	    }
	}
	

	public void setMainMenuToolBarListener(TableCallback listener) {
		this.listener = listener;
	}
}
