package calendar.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.SelectionListener;
import app.client.DrawableLoader;
import app.style.Point2;
import app.style.StyleState;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.util3.StringUtils2;

import calendar.Appointment;

import com.zenlaro.client.android.app.R;

import callback.DbNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A View for rendering the list of appointments of a given day.
 */
public class AppointmentListView extends LinearLayout
{
	/**
	 * A list of all rows in this view.
	 */
	public final List<AppointmentRow> rows;

	/**
	 * View for a single appointment row: shows the time and the summary of the appointment and can be tapped or
	 * clicked.
	 */
	public class AppointmentRow extends LinearLayout implements OnClickListener, OnFocusChangeListener
	{
		/**
		 * Fixed for the row's lifetime; passed to both listener callbacks.
		 */
		public final int appointmentId;
		public final TextView arrowView;
		public LinearLayout contentRow;
		public int color;
		public int focusColor;
		public SelectionListener listener;
		public StyleState palette;
		/**
		 * Mirrors focus via onFocusChange; click and space act only while this is true.
		 */
		public boolean selected = false;

		/**
		 * Builds one row: colour strip, time and summary texts, and a hidden arrow shown on focus.
		 * Only enabled appointments get click, focus and key listeners, so disabled rows are
		 * inert.
		 */
		public AppointmentRow(
			final Context context,
			final Appointment appointment,
			final LayoutInflater inflater,
			final SelectionListener eventListener,
			final StyleState styleSet,
			final Point2 textStyle)
		{
			super(context);

			// Width? Centered. Stretches full width of dialog view.
			setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// Make nice rectangle that has enough area for finger works even for huge fat fingers. If the View is disabled, row will still conform to size. Just not very useful. ;)
			setMinimumHeight(Dimens.buttonSize);

			// Install view to receive keyboard / focus events
			if (appointment.isEnabled())
			{
				setFocusable(true);
				setFocusableInTouchMode(true);
			}

			// Keep track of the appointment we represent
			this.appointmentId = appointment.getId();

			// Event listener for item clicks or focus changes
			this.listener = eventListener;

			// The palette to be used.
			this.palette = styleSet;

			// Appointment color. Used to color the strip on the left to give quick visual hint
			this.color = appointment.getColor();
			// Background used for the content row and arrow while this row has focus.
			this.focusColor = styleSet.getStartX();

			if (appointment.isEnabled())
			{
				setOnClickListener(this);
				setOnFocusChangeListener(this);
			}

			// Install the inflated layout - being an item of a one row
			final LinearLayout rowLayout = (LinearLayout)inflater.inflate(R.layout.calendar_monthview_appointment, null);
			rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			contentRow = new LinearLayout(getContext());
			contentRow.setOrientation(LinearLayout.HORIZONTAL);
			// Gives the content row full width and wrapped height, matching the row around it.
			contentRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// Make nice rectangle that has enough area for finger works even for huge fat fingers. If the View is disabled, row will still conform to size. Just not very useful. ;)
			contentRow.setMinimumHeight(Dimens.buttonSize);

			// Color strip... small color field on the left to give quick visual categorization hint
			{
				final LinearLayout colorView = new LinearLayout(context);
				// Fixed-width strip that stretches to the row's full height.
				colorView.setLayoutParams(new LinearLayout.LayoutParams(Dimens.paddingMedium, LayoutParams.MATCH_PARENT));
				colorView.setBackgroundColor(color);

				@SuppressWarnings("UnnecessaryLocalVariable")
				final LinearLayout parent = contentRow;
				parent.addView(colorView);
			}

			{
				// Upper row: Time
				final LinearLayout textLayout = new LinearLayout(getContext());
				// Zero width with weight 1 makes the text column take all space left between strip
				// and arrow.
				final LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
					0,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					1.0f);
				textLayoutParams.leftMargin = textLayoutParams.rightMargin = Dimens.paddingMedium;
				textLayout.setPadding(0, Dimens.marginTiny, 0, Dimens.marginTiny);
				textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				textLayout.setLayoutParams(textLayoutParams);
				textLayout.setOrientation(LinearLayout.VERTICAL);

				// Render the time unless it's a whole day appointment
				if (!appointment.isWholeDay())
				{
					// Text to use for point in time...
					final String startTime = appointment.getStartTime();
					// Produces "start" alone, or "start - end" when the two times differ; equal
					// times show a single point.
					final StringBuffer timeText = new StringBuffer().append(startTime);
					final String endTime = appointment.getEndTime();

					final boolean isSamePoint = StringUtils2.areEqual(startTime, endTime);
					if (!isSamePoint)
					{
						timeText.append(DbNames.concat(" - ", endTime));
					}

					// Times use the style passed in by the list, not the appointment's own style.
					final TextView timeTextView = StyleDrawables.createTextView();
					ViewStyles.applyTextStyleWithGravity(timeTextView, textStyle, (byte)0, textStyle.color);
					timeTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					timeTextView.setText(timeText.toString());
					textLayout.addView(timeTextView);
				}

				// Lower row: Text
				{
					final TextView summaryTextView = StyleDrawables.createTextView();
					summaryTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					
					final Point2 style = appointment.getTextStyle();
					// The summary uses the appointment's own style and gravity, unlike the time
					// line.
					ViewStyles.applyTextStyleWithGravity(summaryTextView, style, appointment.getGravity(), style.color);
					summaryTextView.setText(appointment.getSummary());
					textLayout.addView(summaryTextView);
				}

				contentRow.addView(textLayout);
			}

			{
				// Arrow pointing to the right
				arrowView = StyleDrawables.createTextView();
				final LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arrowParams.gravity = Gravity.CENTER_VERTICAL; // Center arrow vertically - in case text lines get more than one
				arrowView.setLayoutParams(arrowParams);

				// The arrow uses a copy of the appointment's text style.
				final Point2 currentArrowAttributes = new Point2(appointment.getTextStyle().x, appointment.getTextStyle().y, appointment.getTextStyle().color);
				ViewStyles.applyTextStyleWithGravity(arrowView, currentArrowAttributes, (byte)0, currentArrowAttributes.color);

				arrowView.setPadding(Dimens.paddingMedium, 0, Dimens.paddingMedium, 0);
				// INVISIBLE rather than GONE keeps the arrow's width reserved, so text does not
				// shift when focus toggles.
				arrowView.setVisibility(View.INVISIBLE);
				arrowView.setText(">");
				contentRow.addView(arrowView);
			}

			rowLayout.addView(contentRow);
			addView(rowLayout);

			if (appointment.isEnabled())
			{
				// Added last, after all children exist, and only for enabled rows.
				setOnKeyListener(new AppointmentKeyListener(this, AppointmentListView.this));
			}
		}

		/**
		 * Get the appointment ID that this item represents in this view.
		 *
		 * @return ID of the appointment
		 */
		public int getAppointmentId()
		{
			return appointmentId;
		}

		@Override
		public void onClick(final View view)
		{
			// The first tap on a focusable-in-touch-mode row only gives it focus; the page change
			// happens on a tap while selected.
			if (selected)
			{
				listener.onPageChanged(appointmentId);
			}
		}

		@Override
		public void onFocusChange(final View view, final boolean hasFocus)
		{
			// Set before notifying the listener, so the selected state is already current during
			// the callback.
			selected = hasFocus;
			if (hasFocus)
			{
				arrowView.setVisibility(View.VISIBLE);
				contentRow.setBackgroundColor(focusColor);
				arrowView.setBackgroundColor(focusColor);
				// Focus gained reports the date selection; losing focus sends no callback.
				listener.onDateSelected(appointmentId);
			}
			else
			{
				arrowView.setVisibility(View.INVISIBLE);
				contentRow.setBackgroundColor(DrawableLoader.getColor(getContext(), R.color.transparent));
				arrowView.setBackgroundColor(DrawableLoader.getColor(getContext(), R.color.transparent));
			}
		}
	}

	/**
	 * Create a list view. All rows will get displayed, in the order given by the appointments array.
	 *
	 * @param context         the context
	 * @param appointments    list of appointments to show
	 * @param dateText        date string to be used as the overall list title
	 * @param eventListener   listener to take action on event
	 * @param width           width of this view
	 * @param ownerType       the owner type
	 * @param styleSet        palette to get several basic colors from for derivation
	 * @param selectedStyle   text style of the header
	 * @param outOfMonthStyle text style of the appointment times
	 * @param designMode      if set, nothing is shown
	 * @param locale          the locale
	 */
	public AppointmentListView(
		final Context context,
		final Appointment[] appointments,
		final String dateText,
		final SelectionListener eventListener,
		final int width,
		final int ownerType,
		final StyleState styleSet,
		final Point2 selectedStyle,
		final Point2 outOfMonthStyle,
		final boolean designMode,
		final Locale locale)
	{
		// Builds header, 2dp rule, then one row per appointment, each followed by a 1dp separator.
		// With null or empty appointments, or in design mode, only top padding remains.
		super(context);

		// Orientation. Will take available full screen width by default
		setOrientation(LinearLayout.VERTICAL);

		// Keep track of all rows
		rows = new ArrayList<>();

		// Top padding
		setPadding(0, Dimens.paddingXLarge, 0, 0);

		// Null, empty and design mode all give an empty list with no header.
		if (null != appointments && appointments.length > 0 && !designMode)
		{
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Header: Date of the events we have
			final TextView headerTextView = new TextView(context);
			headerTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			ViewStyles.applyTextStyleWithGravity(headerTextView, selectedStyle, (byte)2, selectedStyle.color);
			headerTextView.setText(dateText);
			headerTextView.setSingleLine(true);
			headerTextView.setEllipsize(TextUtils.TruncateAt.END);
			addView(headerTextView);

			// Add line under header
			final LinearLayout headerBottomBorderTop = new LinearLayout(getContext());
			headerBottomBorderTop.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int)ScreenUtils.dpToPx(2.0f)));
			headerBottomBorderTop.setBackgroundColor(styleSet.getEdgeColor());
			addView(headerBottomBorderTop);

			// One row per appointment, each followed by a separator line
			for (int i = 0; i < appointments.length; i++)
			{
				final AppointmentRow appointmentRow = new AppointmentRow(
					context,
					appointments[i],
					inflater,
					eventListener,
					styleSet,
					outOfMonthStyle);

				// Apply margins and paddings from appointment
				ViewStyles.applyMarginsToViews(appointments[i].getMargin(), appointmentRow);
				ViewStyles.applyPaddingToViews(appointments[i].getPadding(), appointmentRow);

				// Remember list of rows
				rows.add(appointmentRow);

				addView(appointmentRow);

				// Separator below current entry line
				final LinearLayout bottomBorderTop = new LinearLayout(context);
				bottomBorderTop.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					(int)ScreenUtils.dpToPx(1.0f)));
				bottomBorderTop.setBackgroundColor(styleSet.getEdgeColor());
				addView(bottomBorderTop);
			} // rows in calendar list view
		}
	}
}
