/*
 * An abstract tile for list and grid screens: a vertical LinearLayout with a title, a subtitle and
 * a weighted content container. The constructor builds these, calls the subclass's bindContent to
 * create its content views, then calls bind to apply the item's styling. bind can be called again
 * to restyle the same views for another item and always ends with bindDetails, so bindContent must
 * have created every view that bindDetails uses. Sizes and spacing come from the reader's width,
 * height, margin and padding types, which are mapped to pixels by ScreenSearchHelper and
 * ViewStyles.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import accessor.PrimitiveReader;
import accessor.TypedValueReader;

import app.client.ClientProxy;
import app.style.EdgeInsets;
import app.style.Point2;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;

import screen.ScreenSearchHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class ListItemView extends LinearLayout implements View.OnClickListener {

	/**
	 * Base padding is saved here so the touch highlight can restore it after a press.
	 */
	public int paddingLeft, paddingRight, paddingTop, paddingBottom;
    /**
     * Set in bind from the reader's width and height types minus margins; ThumbnailListItemView
     * reads measuredWidth.
     */
    public int measuredWidth, measuredHeight;
    public byte contentWidthType, contentHeightType;
    public OnClickListener clickListener;
	/**
	 * Subclasses add the bitmaps they display here; ThumbnailListItemView adds every scaled
	 * thumbnail, including null.
	 */
	public List<Bitmap> bitmaps = new ArrayList<>();
	
	public TextView titleView;
	public TextView subtitleView;
    public LinearLayout contentContainer;

    public ListItemView(PrimitiveReader reader, int itemIndex, int orientation, OnClickListener clickListener) {
		// The context is always the ClientProxy host, not one passed by the caller.
		super(ClientProxy.getInstance().host);
		setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(getContext());
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(llp);
        // The title needs its LinearLayout params before this call, because
        // updateTitleBottomMargin casts them.
        updateTitleBottomMargin(reader, itemIndex);
		titleView.setLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(titleView);
		
		subtitleView = new TextView(getContext());
		llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = ViewStyles.getSpacingForType((byte)1);
        llp.bottomMargin = ViewStyles.getSpacingForType((byte)1);
		subtitleView.setLayoutParams(llp);
		subtitleView.setLines(1);
		subtitleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(subtitleView);

        // Container for content-view
        contentContainer = new LinearLayout(getContext());
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 gives the content container all the height left after the
        // title and subtitle.
        llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1f);
        llp.gravity = Gravity.CENTER;
        contentContainer.setGravity(Gravity.CENTER);
        contentContainer.setLayoutParams(llp);
        addView(contentContainer);

		// bindContent must run before bind, because bind ends with bindDetails, which uses the
		// views bindContent created.
		bindContent(reader, itemIndex);
		// The orientation argument is passed on as bind's parentWidth, which sizes the tile.
		bind(reader, itemIndex, orientation);
		
		// The listener is stored only after binding; onClick delegates to it only on a user click.
		this.clickListener = clickListener;
	}

    public abstract void bindContent(PrimitiveReader reader, int itemIndex);
    public abstract void bindDetails(PrimitiveReader reader, int itemIndex);


    public final void updateTitleBottomMargin(PrimitiveReader reader, int itemIndex) {
        LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams)titleView.getLayoutParams();
        // Without a subtitle the title gets the bottom spacing itself; with one, the subtitle's
        // top margin provides the gap.
        llp2.bottomMargin = reader.hasSubtitle(itemIndex) ? 0 : ViewStyles.getSpacingForType((byte)1);
    }

    public TextView createTextView(int lines) {
        TextView textView = new TextView(getContext());
        textView.setLines(lines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    public void bind(PrimitiveReader reader, final int itemIndex, final int parentWidth) {

        // listener
        boolean clickable = reader.isClickable(itemIndex);
        if (clickable) {
            setOnTouchListener(new OnTouchListener() {
                /**
                 * Adds a highlight effect while the item is pressed.
                 */
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On press, 1dp is added to each saved padding edge, which shrinks the content
                    // slightly; any other action restores the saved padding. Returning false lets
                    // the click still reach onClick.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        int high = (int) ScreenUtils.dpToPx(1);
                        setPadding(paddingLeft + high, paddingTop + high, paddingRight + high, paddingBottom + high);
                        ListItemView.this.invalidate();
                    } else {
                        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        ListItemView.this.invalidate();
                    }
                    return false;
                }
            });

            setOnClickListener(ListItemView.this);
        } else {
            setOnTouchListener(null);
            setOnClickListener(null);
        }
        // The item index is stored as a tag so the click listener can tell which item was tapped.
        setTag(R.id.tag_view_index, itemIndex);

        // style: background
        int backgroundColor = reader.getBackgroundColor(itemIndex);
        setBackgroundColor(backgroundColor);
        reader.getBackgroundColor(itemIndex);
        // style: size and layout
        contentWidthType = reader.getWidthType(itemIndex);
        contentHeightType = reader.getHeightType(itemIndex);
        final EdgeInsets rawMargin = reader.getMargin(itemIndex);
        final EdgeInsets rawPadding = reader.getPadding(itemIndex);
        final int marginLeft = ViewStyles.getSpacingForType(rawMargin.left);
        final int marginRight = ViewStyles.getSpacingForType(rawMargin.right);
        final int marginTop = ViewStyles.getSpacingForType(rawMargin.top);
        final int marginBottom = ViewStyles.getSpacingForType(rawMargin.bottom);
        final int paddingLeft = ViewStyles.getSpacingForType(rawPadding.left);
        final int paddingRight = ViewStyles.getSpacingForType(rawPadding.right);
        final int paddingTop = ViewStyles.getSpacingForType(rawPadding.top);
        final int paddingBottom = ViewStyles.getSpacingForType(rawPadding.bottom);
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        // Example: if scaleByMode returns 300 and the left and right margins are 8 each, the width
        // is 284. The height is also scaled from parentWidth.
        this.measuredWidth = ScreenSearchHelper.scaleByMode(contentWidthType, parentWidth) - marginLeft - marginRight;
        this.measuredHeight = ScreenSearchHelper.scaleByMode(contentHeightType, parentWidth) - marginTop - marginBottom;
        // A tile placed in TileLayout's grid keeps its grid params (its cell): only size and margins change.
        ViewGroup.MarginLayoutParams llp = getLayoutParams() instanceof GridLayout.LayoutParams
                ? (GridLayout.LayoutParams) getLayoutParams() : new LinearLayout.LayoutParams(measuredWidth, measuredHeight);
        llp.width = measuredWidth;
        llp.height = measuredHeight;
        llp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        setLayoutParams(llp);
        // Padding is applied after the base values are saved, so the touch highlight offsets from
        // these values.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // style: title text view
        titleView.setText(reader.getTitle(itemIndex));
        updateTitleBottomMargin(reader, itemIndex);
        final Point2 titleStyle = reader.getTitleStyle(itemIndex);
        // The style's colour is passed separately along with the reader's alignment.
        ViewStyles.applyTextStyleWithGravity(titleView, titleStyle, reader.getTitleAlignment(itemIndex), titleStyle.color);
        titleView.setVisibility(reader.isTitleVisible(itemIndex) ? View.VISIBLE : View.GONE);

        // style: subtitle text view
        subtitleView.setText(reader.getSubtitle(itemIndex));
        final Point2 subtitleStyle = reader.getSubtitleStyle(itemIndex);
        ViewStyles.applyTextStyleWithGravity(subtitleView, subtitleStyle, reader.getSubtitleAlignment(itemIndex), subtitleStyle.color);
        subtitleView.setVisibility(reader.hasSubtitle(itemIndex) ? View.VISIBLE : View.GONE);

        // bindDetails runs last so subclasses see the updated size types and measured size.
        bindDetails(reader, itemIndex);
	}

    /**
     * A null view is ignored, so subclasses may pass a caption that was never created.
     */
    public void bindText(final TextView view, TypedValueReader r, int index) {
        if(view != null) {
            view.setText(r.getCaption(index));
            view.setLines(r.getCaptionLines(index));
            final Point2 captionStyle = r.getCaptionStyle(index);
            ViewStyles.applyTextStyleWithGravity(view, captionStyle, r.getCaptionAlignment(index), captionStyle.color);
            view.setVisibility(r.isCaptionVisible(index) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
	public void onClick(View view) {
		// Reached only when the reader marked the item clickable, because bind otherwise removes
		// this listener.
		clickListener.onClick(view);
	}
}
