/*
 * Holds the settings options in a table keyed by integer id, filled once in the constructor; the
 * camera options and id 6 are added only when ClientProxy reports a camera or a positive state.
 * The getters look an id up in items and return the item's fields. setOption and applyOption act
 * only on ids 3, 4 and 8: they change the screen orientation, store the keyboard type in shared
 * preferences or toggle the current notification state.
 */
package app.core;

import android.content.Context;

import app.callback.OptionsCallback;
import app.client.ClientProxy;
import app.notify.NotifyState;
import options.OptionItem;
import app.ui.util.ScreenUtils;
import app.util3.StringUtils2;
import ui.settings.Option;

import java.util.Enumeration;
import java.util.Hashtable;

public class SettingsStore implements OptionsCallback
{
	/**
	 * Hashtable iteration order is unspecified, so getIds and findIdByName do not see the entries
	 * in insertion order.
	 */
	public final Hashtable<Integer, OptionItem> items = new Hashtable<Integer, OptionItem>();

	public SettingsStore()
	{
		if(ClientProxy.getInstance().hasCamera)
		{
			// Ids 0 and 1 exist only with a camera, so callers should take ids from getIds rather
			// than assume a fixed set.
			items.put(new Integer(0), new OptionItem(0, "options-barcodescan-searchbar", 0, "prop.BarcodeScanInSearchField", Boolean.FALSE, new Boolean[] { }, true));
			items.put(new Integer(1), new OptionItem(1, "options-use-native-camera-app", 0, "prop.UseNativeCameraApp", Boolean.FALSE, new Boolean[] { }, true));
		}
		items.put(new Integer(2), new OptionItem(2, "options-footerbar-on-softkeyboard", 0, "prop.FooterbarOnSoftkeyboard", Boolean.FALSE, new Boolean[] { }, true));
		items.put(new Integer(7), new OptionItem(7, "options-pdf-screen-additional-functionality", 0, "prop.PDFScreenAdditionalFunctionality", Boolean.FALSE, new Boolean[] { }, true));
		items.put(new Integer(3), new OptionItem(3, "Auto-Rotation", 2, "prop.RotationOptionItem", "Enabled", new String[] { "Enabled", "Portrait", "Landscape" }, true));
		Translator helper = ClientProxy.getInstance().helper;
		final Option o1 = new Option(0, helper.getText("options-hardkeyboard-type-none"));
		final Option o2 = new Option(1, helper.getText("options-hardkeyboard-type-alphanumerical"));
		final Option o3 = new Option(2, helper.getText("options-hardkeyboard-type-numerical"));
		// getOptions ignores this array for id 4 and rebuilds the list through hkOptions, so the
		// labels are looked up again on each call.
		items.put(new Integer(4), new OptionItem(4, "options-hardkeyboard-type", 4, "prop.HardKeyboardType", new Integer(0), new Option[] { o1, o2, o3 }, true));
		items.put(new Integer(5), new OptionItem(5, "options-documentstorage-on-externalsd", 0, "prop.DocumentStorageExtSD", Boolean.FALSE, new Boolean[] { }, false));
		if(ClientProxy.getInstance().state > 0)
			items.put(new Integer(6), new OptionItem(6, "options-force-footerbar-on-softkeyboard", 0, "prop.ForceFooterbarOnSoftkeyboardInComplex", Boolean.FALSE, new Boolean[] { }, false));
		items.put(new Integer(8), new OptionItem(8, "options-push-notification-notify-startmovelet", 0, "prop.push.notification.notify.startmovelet", Boolean.TRUE, new Boolean[] { }, false));
	}

	/**
	 * Returns the defaultValue stored when the table was built; neither setOption nor applyOption
	 * changes it.
	 */
	public Object getValue(int id)
	{
		final OptionItem item = items.get(id);
		return item.defaultValue;
	}

	public boolean isEnabled(int id)
	{
		final OptionItem item = items.get(id);
		return item.enabled;
	}

	/**
	 * Compares the lowercased property key with the lowercased name through StringUtils2.matches
	 * and returns the first hit, or -1 when nothing matches.
	 */
	public int findIdByName(String name)
	{
		final Enumeration<OptionItem> v = items.elements();
		while(v.hasMoreElements())
		{
			final OptionItem item = v.nextElement();
			if(StringUtils2.matches(item.propertyKey.toLowerCase(), name.toLowerCase()))
				return item.id;
		}
		return -1;
	}

	public String getTitle(int id)
	{
		final OptionItem item = items.get(id);
		return ClientProxy.getInstance().helper.getText(item.titleKey);
	}

	public int[] getIds()
	{
		// Sized to the entry count: 6 fixed ids, plus 2 with a camera and 1 when the state is
		// positive, so 6 to 9 ids.
		final int[] out = new int[items.size()];
		int i = 0;

		for(Enumeration<Integer> e = items.keys(); e.hasMoreElements(); i++)
			out[i] = e.nextElement().intValue();

		return out;
	}

	public Object getOptions(int itemId)
	{
		final OptionItem item = items.get(itemId);
		return (item.id == 4) ? hkOptions() : item.options;
	}

	public String getKey(int id)
	{
		return items.get(id).propertyKey;
	}

	public int getType(int id)
	{
		return items.get(id).type;
	}

	@Override
	public void setOption(int id, Object value)
	{
		// Only ids 3, 4 and 8 have an effect; other ids fall to the empty default. The value must
		// be a String, Integer or Boolean to match the id, or the cast throws ClassCastException.
		switch(id)
		{
		case 3:
			ScreenUtils.setOrientation((String)value);
			break;

		case 4:
			// Saved under the key "4" in a private preferences file named after this class; commit
			// writes it before returning.
			ClientProxy.getInstance().host.getSharedPreferences(SettingsStore.class.getSimpleName(), Context.MODE_PRIVATE).edit().putInt(String.valueOf(4), ((Integer)value).intValue()).commit();
			break;

		case 8:
			final boolean val = ((Boolean)value).booleanValue();
			final NotifyState state = NotifyState.current();

			// When there is no current notify state, the value is dropped.
			if(state != null)
				state.enabled = val;
			break;

		default:
		}
	}

	@Override
	public void applyOption(int id, Object value) throws Exception
	{
		switch(id)
		{
		case 3:
			ScreenUtils.setOrientation((String)value);
			break;

		case 4:
			ClientProxy.getInstance().host.getSharedPreferences(SettingsStore.class.getSimpleName(), Context.MODE_PRIVATE).edit().putInt(String.valueOf(4), ((Integer)value).intValue()).commit();
			break;

		case 8:
			final boolean val = ((Boolean)value).booleanValue();
			final NotifyState state = NotifyState.current();

			if(state != null)
				state.enabled = val;
			break;

		default:
		}
	}

	/**
	 * Rebuilds the three keyboard-type choices with ids 0 to 2 and looks their labels up afresh.
	 */
	private static Object[] hkOptions()
	{
		final Translator helper = ClientProxy.getInstance().helper;
		final Option o1 = new Option(0, helper.getText("options-hardkeyboard-type-none"));
		final Option o2 = new Option(1, helper.getText("options-hardkeyboard-type-alphanumerical"));
		final Option o3 = new Option(2, helper.getText("options-hardkeyboard-type-numerical"));

		final Option[] options = { o1, o2, o3 };

		return options;
	}
}
