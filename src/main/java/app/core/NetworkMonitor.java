/*
 * Reports the active network's connected state, a 0 to 4 signal level, a coarse quality and a
 * category, reading ConnectivityManager afresh on each call. Wi-Fi and Ethernet levels come
 * straight from system values. For mobile data, getSignalLevel starts a helper thread that
 * registers SignalStrengthListener on the main looper and waits up to 50 ms. The listener
 * unregisters after one reading, stores the level in the shared signalLevel field and interrupts
 * that thread. Each getter returns -1 when there is no connection or the network type has no case.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.network.NetworkInfo2;

import java.lang.reflect.Method;

public class NetworkMonitor implements NetworkInfo2
{
	public final Context context;
	/**
	 * Shared between the listener callback on the main thread and getSignalLevel on the caller's
	 * thread. -1 means unknown, 0 means none, and the scale runs up to 4 for excellent.
	 */
	public int signalLevel = -1; 

	/**
	 * An inner, non-static class, so it can write signalLevel and reach the enclosing monitor's
	 * telephonyManager and listenerThread.
	 */
	public class SignalStrengthListener extends PhoneStateListener
	{
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStr)
		{
			super.onSignalStrengthsChanged(signalStr);

			/* Unregister the listener after the first reading */
			telephonyManager.listen(this, LISTEN_NONE);
			// Reset so that any branch finding no usable value leaves the level unknown.
			signalLevel = -1;

			if(android.os.Build.VERSION.SDK_INT >= 29)
			{
				// On API 29 and later getLevel is used directly: 0 or less gives 0, 1 to 4 pass
				// through, and anything higher gives -1.
				if(signalStr.getLevel() <= 0)
					signalLevel = 0;
				else
					if((signalStr.getLevel() > 0) && (signalStr.getLevel() < 5))
						signalLevel = signalStr.getLevel();
					else
						signalLevel = -1;
			}
			else
				if((android.os.Build.VERSION.SDK_INT < 29) && (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE))
				{
					signalLevel = -1;

					// Before API 29 on LTE, getLteLevel is found by name through reflection and
					// invoked. If the call throws, the level is -1.
					Method[] methods = SignalStrength.class.getMethods();
					for(Method mthd : methods)
					{
						try
						{
							if(mthd.getName().equals("getLteLevel"))
							{
								// Maps the result like the API 29 branch: 1 to 4 pass through, 0
								// or less gives 0, and higher gives -1.
								int res = (((Integer)mthd.invoke(signalStr)).intValue());
								if(res == 4)
									signalLevel = 4; // excellent
								else
									if(res == 3)
										signalLevel = 3; // good
									else
										if(res == 2)
											signalLevel = 2; // fair
										else
											if(res == 1)
												signalLevel = 1; // poor
											else
												if(res <= 0)
													signalLevel = 0; // none
												else
													signalLevel = -1;
							}
						}
						catch(Exception e)
						{
							signalLevel = -1;
						}
					}
				}
				else
				{
					if(signalStr.isGsm())
					{
						// GSM ASU: 99 means unknown and 2 or less counts as none. For example, asu
						// 10 is at least 8 but below 12, so the level is 3.
						int asu = signalStr.getGsmSignalStrength();
						if(asu <= 2 || asu == 99)
							signalLevel = 0;
						else
							if(asu >= 12)
								signalLevel = 4; // excellent
							else
								if(asu >= 8)
									signalLevel = 3; // good
								else
									if(asu >= 5)
										signalLevel = 2; // fair
									else
										signalLevel = 1; // poor
					}
					else
					{
						// CDMA: the dBm and Ec/Io readings are graded separately and the lower
						// grade wins. For example, dBm -80 grades 3 and Ec/Io -120 grades 2, so
						// the level is 2. Readings below the last threshold stay 0.
						int dBm = signalStr.getCdmaDbm();
						int evdoDbm = signalStr.getCdmaEcio();

						int dbmLevel = 0;
						int evdoLevel = 0;

						if(dBm >= -75)
							dbmLevel = 4; // excellent
						else
							if(dBm >= -85)
								dbmLevel = 3; // good
							else
								if(dBm >= -95)
									dbmLevel = 2; // fair
								else
									if(dBm >= -100)
										dbmLevel = 1; // poor

						if(evdoDbm >= -90)
							evdoLevel = 4; // excellent
						else
							if(evdoDbm >= -110)
								evdoLevel = 3; // good
							else
								if(evdoDbm >= -130)
									evdoLevel = 2; // fair
								else
									if(evdoDbm >= -150)
										evdoLevel = 1; // poor

						signalLevel = (dbmLevel < evdoLevel) ? dbmLevel : evdoLevel;
					}
				}

			// Wakes the helper thread from its 50 ms sleep once a reading is stored.
			listenerThread.interrupt();
		}
	};

	public PhoneStateListener signalListener; public Thread listenerThread;
	public TelephonyManager telephonyManager;

	public NetworkMonitor(Context context)
	{
		this.context = context;
	}

	/** Get Network Information **/
	public final NetworkInfo getActiveNetworkInfo2(Context context)
	{
		// Uses the passed context, not the field; getActiveNetworkInfo gives null when no network
		// is active.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/** Get Network Signal Level **/
	public byte getSignalLevel()
	{
		byte _rssi = -1;

		NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context);
		if(activeNetworkInfo != null && activeNetworkInfo.isConnected())
		{
			int networkType = activeNetworkInfo.getType();

			switch(networkType)
			{
			case ConnectivityManager.TYPE_MOBILE_MMS:
				break;

			case ConnectivityManager.TYPE_MOBILE:
			{
				// Cleared before each query, so a reading from an earlier call is not returned if
				// no callback arrives in time.
				signalLevel = -1;

				listenerThread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							// The listener is built and registered inside a runnable posted to the
							// main looper, so its callbacks run on the main thread.
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
										signalListener = new SignalStrengthListener();

										telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
									}
									catch(Exception e)
									{
										Log.e("NETCONSPI", "Exception:" + e.toString());
										e.printStackTrace();
									}
								}
							});

							Thread.sleep(50);
						}
						catch(InterruptedException e)
						{
							Log.i("NETCONSPI", "InterruptedException " + e.toString());
						}
					}
				};

				listenerThread.start();

				try
				{
					// The caller waits at most 50 ms. Whatever signalLevel holds afterwards is
					// returned, so a callback that arrives later only updates the field.
					listenerThread.join(50);
				}
				catch(Exception e)
				{
				}

				_rssi = (byte)signalLevel;  
			}
				break;

			case ConnectivityManager.TYPE_BLUETOOTH:
				break;

			case ConnectivityManager.TYPE_DUMMY:
				break;

			case ConnectivityManager.TYPE_ETHERNET:
				_rssi = 4;
				break;

			case ConnectivityManager.TYPE_MOBILE_DUN:
				break;

			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				break;

			case ConnectivityManager.TYPE_MOBILE_SUPL:
				break;

			case ConnectivityManager.TYPE_VPN:
				break;

			case ConnectivityManager.TYPE_WIMAX:
				break;

			case ConnectivityManager.TYPE_WIFI:
			{
				WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = manager.getConnectionInfo();

				if(wifiInfo != null)
				{
					// calculateSignalLevel with 5 buckets yields 0 to 4, so each bucket maps to
					// the level of the same number.
					int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
					switch(level)
					{
					case 4:
						_rssi = 4; // excellent
						break;
					case 3:
						_rssi = 3; // good
						break;
					case 2:
						_rssi = 2; // fair
						break;
					case 1:
						_rssi = 1; // poor
						break;
					case 0:
						_rssi = 0; // none
						break;
					default:
						_rssi = -1;
					}//end switch
				}
				else
					_rssi = -1;
			}
			break;
			}//end switch
		}

		return _rssi;
	}

	/** Get Network Connection Quality **/
	public byte getConnectionQuality()
	{
		byte quality = -1; // unknown;
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context);
		if(activeNetworkInfo != null && activeNetworkInfo.isConnected())
		{
			int networkType = activeNetworkInfo.getType();

			switch(networkType)
			{
			case ConnectivityManager.TYPE_MOBILE_MMS:
				break;

			case ConnectivityManager.TYPE_MOBILE:
				// Quality 0 covers the 2G subtypes, 1 the 3G family and 2 HSPA+ and LTE; any
				// subtype not listed gives -1.
				int subType = activeNetworkInfo.getSubtype();

				switch (subType)
				{
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					quality = 0; // bad
					break;

				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					quality = 1; // average
					break;

				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_LTE:
					quality = 2; // good
					break;

				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					quality = -1; // unknown
					break;
				}//end switch
				break;

			case ConnectivityManager.TYPE_BLUETOOTH:
				break;

			case ConnectivityManager.TYPE_DUMMY:
				break;

			// Ethernet, WiMAX and Wi-Fi are rated 2 by type alone, without measuring throughput.
			case ConnectivityManager.TYPE_ETHERNET:
				quality = 2;
				break;

			case ConnectivityManager.TYPE_MOBILE_DUN:
				break;

			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				break;

			case ConnectivityManager.TYPE_MOBILE_SUPL:
				break;

			case ConnectivityManager.TYPE_VPN:
				break;

			case ConnectivityManager.TYPE_WIMAX:
				quality = 2;
				break;

			case ConnectivityManager.TYPE_WIFI:
				quality = 2;
				break;
			}//end switch
		}

		return quality;
	}

	/** Get Network Category **/
	public byte getNetworkCategory()
	{
		// Categories are 0 for mobile, 1 for Wi-Fi, 2 for WiMAX and 3 for Ethernet, and -1 for any
		// other type or no connection.
		byte category = -1; // unknown;
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context);
		if(activeNetworkInfo != null && activeNetworkInfo.isConnected())
		{
			int networkType = activeNetworkInfo.getType();

			switch(networkType)
			{
			case ConnectivityManager.TYPE_MOBILE_MMS:
				break;

			case ConnectivityManager.TYPE_MOBILE:
				category = 0; // telephone
				break;

			case ConnectivityManager.TYPE_BLUETOOTH:
				break;

			case ConnectivityManager.TYPE_DUMMY:
				break;

			case ConnectivityManager.TYPE_ETHERNET:
				category = 3;
				break;

			case ConnectivityManager.TYPE_MOBILE_DUN:
				break;

			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				break;

			case ConnectivityManager.TYPE_MOBILE_SUPL:
				break;

			case ConnectivityManager.TYPE_VPN:
				break;

			case ConnectivityManager.TYPE_WIMAX:
				category = 2;
				break;

			case ConnectivityManager.TYPE_WIFI:
				category = 1;
				break;
			}//end switch
		}

		return category;
	}

	@Override
	public boolean isConnected()
	{
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo2(context);
		return(activeNetworkInfo != null && activeNetworkInfo.isConnected());
	}
}
