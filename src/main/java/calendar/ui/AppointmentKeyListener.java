package calendar.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Detects if space is pressed on an appointment.
 */
public class AppointmentKeyListener implements View.OnKeyListener
{
	/**
	 * Row whose selection state decides whether a space press opens its appointment.
	 */
	public final AppointmentListView.AppointmentRow row;

	public AppointmentKeyListener(final AppointmentListView.AppointmentRow row, final AppointmentListView list)
	{
		this.row = row;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
	{
		// Only onDown since onDown and onUp events get delivered
		if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
		{
			return false;
		}

		// Space must be pressed
		if (keyCode != KeyEvent.KEYCODE_SPACE)
		{
			return false;
		}

		// Notify the listener about the focused appointment
		if (row.selected)
		{
			row.listener.onPageChanged(row.appointmentId);
		}

		// Space is consumed even when the row is not selected, so it never reaches other handlers.
		return true;
	}
}
