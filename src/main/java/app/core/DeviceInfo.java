/*
 * Supplies device facts through LicenseSource: a display name from brand or manufacturer plus
 * model, an int identifier, the operator name, the CPU architecture and a fixed table of bundled
 * open-source libraries. getDeviceId tries three device sources in turn and hashes the first
 * non-empty one, and only falls back to a time-based hash when all three fail.
 */
package app.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.license.LicenseInfo;
import app.license.LicenseSource;
import app.util3.StringUtils2;

public class DeviceInfo implements LicenseSource
{
	public Context context;

	public DeviceInfo(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns "" for null or empty input and uppercases only the first character, leaving the rest
	 * as is; "phone one" becomes "Phone one".
	 */
	public final String capitalize(String str)
	{
		if(str == null || str.length() == 0)
			return "";

		char first = str.charAt(0);
		if(Character.isUpperCase(first))
			return str;
		else
			return Character.toUpperCase(first) + str.substring(1);
	}

	/**
	 * Prefers Build.BRAND and uses MANUFACTURER only when the brand is null or empty; the model is
	 * appended unchanged after one space.
	 */
	public String getDeviceName()
	{
		String manufacturer = android.os.Build.BRAND;

		if(StringUtils2.isNullOrEmpty(manufacturer))
			return capitalize(android.os.Build.MANUFACTURER) + " " + android.os.Build.MODEL;
		else
			return capitalize(manufacturer) + " " + android.os.Build.MODEL;
	}

	/**
	 * Tries the sources in this order: the Wi-Fi MAC address, then Settings.Secure.ANDROID_ID
	 * (only if it is longer than one character), then the telephony device id. Each step sits in
	 * its own try block, so a missing service or a SecurityException just moves on to the next
	 * source. The result is the String.hashCode of the chosen value and may be negative.
	 */
	public int getDeviceId()
	{
		int id = -1;
		try
		{
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
			if(wm != null)
			{
				String macAddr = wm.getConnectionInfo().getMacAddress();
				if(!StringUtils2.isNullOrEmpty(macAddr))
				{
					id = macAddr.hashCode();
					return id;
				}
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(!StringUtils2.isNullOrEmpty(androidId) && androidId.length() > 1)
			{
				id = androidId.hashCode();
				return id;
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null)
			{
				final String deviceId = telephonyManager.getDeviceId();
				if(!StringUtils2.isNullOrEmpty(deviceId))
				{
					id = deviceId.hashCode();
					return id;
				}
			}
		}
		catch(Exception e)
		{
		}

		// Last resort: hashes "ST" plus the current time in milliseconds, so this value differs
		// from call to call and from run to run.
		long random = System.currentTimeMillis();
		String randomReason = "ST" + random;
		id = randomReason.hashCode();
		return id;
	}

	/** The name of the mobile network operator; "" without telephony (MelFunctions' device info 6). */
	public String getOperatorName()
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager and a null operator name both give "".
		return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
	}

	public String getArchitecture()
	{
		// System.getProperty returns null if os.arch is not set.
		return System.getProperty("os.arch");
	}

	/**
	 * Fixed list of bundled libraries, each with a name, a version string (empty when none is
	 * recorded), a project address and a byte code.
	 */
	public static final LicenseInfo[] OPEN_SOURCE_LIBRARIES = {

			new LicenseInfo("Conceal", "1.1.3", "https://facebook.github.io/conceal/", (byte) 3),
			new LicenseInfo("SmoothProgressBar", "", "https://github.com/castorflex/SmoothProgressBar", (byte) 1),
			new LicenseInfo("tree-view-list-android", "", "https://github.com/Polidea/tree-view-list-android", (byte) 3),
			new LicenseInfo("Calligraphy", "2.2.0", "https://github.com/chrisjenx/Calligraphy", (byte) 1),
			new LicenseInfo("zxing", "2.3.0", "https://github.com/zxing/zxing", (byte) 1),
			new LicenseInfo("Android-GoogleDirectionLibrary", "1.0.5", "https://github.com/akexorcist/Android-GoogleDirectionLibrary", (byte) 1),
			new LicenseInfo("TimePickerDialog", "1.0.1", "https://github.com/JZXiang/TimePickerDialog", (byte) 1),
			new LicenseInfo("FastBle", "2.1.7", "https://github.com/Jasonchenlijian/FastBle", (byte) 1),
			new LicenseInfo("MPAndroidChart", "3.0.2", "https://github.com/PhilJay/MPAndroidChart", (byte) 1),
			new LicenseInfo("CircularProgressView", "2.5.0", "https://github.com/rahatarmanahmed/CircularProgressView", (byte) 2),
			new LicenseInfo("adjustable-imageview", "1.0.0", "https://github.com/nuuneoi/AdjustableImageView", (byte) 1),
			new LicenseInfo("email-intent-builder", "1.0.0", "https://github.com/cketti/EmailIntentBuilder", (byte) 1),
			new LicenseInfo("NFC reader", "0.15", "https://github.com/nadam/nfc-reader/issues/19", (byte) 1),
			new LicenseInfo("Volley", "1.2.1", "https://github.com/google/volley", (byte) 1),
			new LicenseInfo("SwiftDecoder", "5.4.8", "https://sps.honeywell.com/us/en/products/advanced-sensing-technologies/logistics-sensing/swiftdecoder-barcode-decoding-software", (byte) 0),
			new LicenseInfo("RootBeer", "0.1.0", "https://github.com/scottyab/rootbeer", (byte) 1),
			new LicenseInfo("Tape", "1.2.3", "https://github.com/square/tape", (byte) 1)

	};

}
