/*
 * Builds and holds the app-wide helpers. The constructor takes the host Context, the string helper
 * and the bridge from the ClientProxy singleton and creates each device, storage and network
 * helper once, so other code reaches them through the public fields. The record store is the one
 * part built lazily: getEngine creates it on first use, and reloadDocuments goes through getEngine
 * so it works even if no one opened the store yet.
 */
package app.core;

import android.content.Context;
import android.location.LocationManager;

import app.core.AssetLoader;
import app.callback.CallbackHandler;
import app.callback.OptionsCallback;
import app.client.ClientProxy;
import crypto.BlockCipher;
import app.dispatch.AppConfig;
import app.dispatch.Listener;
import app.entry.NotificationHelper;
import app.gps.GpsProvider;
import app.image.ImageFilter;
import app.io.TransportHolder;
import app.license.LicenseSource;
import app.location.GpsTracker;
import app.masterdata.ErrorRecord;
import app.math.MathCipher;
import app.network.NetworkInfo2;
import app.result.ResultSettings;
import app.logfiles.SecureStore;
import app.storage.SqlDataStore;
import app.store.AbstractRecordStore;
import app.task.TaskContext;

import java.util.Objects;

public class AppContext implements ResultSettings
{

	public final TransportHolder helper;
	public final Translator strings;
	public final ImageFilter imageConverter;
	public final SecureStore prefs;
	public final ArchiveStore checker;
	public final CallbackHandler listener;
	public final ContextHolder tracker;
	public final NotificationHelper dataStore;
	public final NetworkInfo2 networkMonitor;
	public final BlockCipher cipher;
	public final OptionsCallback settings;
	public final Context context;
	public final Listener bridge;
	/**
	 * Non-final and null until getEngine first runs, so read it through getEngine rather than
	 * directly.
	 */
	public AbstractRecordStore engine;
	public final AppConfig config;
	public TaskContext taskContext;
	public final AssetLoader assetLoader;
	public final GpsProvider locationProvider;
	public final ServiceController serviceController;
	public final LicenseSource libraryInfo;
	public final PropertyLoader propertyReader;
	public final RingerState audioState;
	/** The sizes of the screen: the same SplashScreenConfig as listener. */
	public final ScreenInfo screen;

	public AppContext(SplashScreenConfig listener, AppConfig config)
	{
		this.config = config;
		// The field is assigned first, but a null config still throws NullPointerException here,
		// before any helper that receives config, such as ConnectionManager, is built.
		Objects.requireNonNull(config);
		this.context = ClientProxy.getInstance().host;
		this.dataStore = new ConnectionManager(config, context);
		this.cipher = new MathCipher();
		this.helper = new HttpDataConnection();
		this.networkMonitor = new NetworkMonitor(context);
		this.serviceController = new ServiceController(context);
		this.propertyReader = new PropertyLoader(context);
		this.listener = listener;
		this.screen = listener;
		this.imageConverter = new ImageConverter(context);
		this.settings = new SettingsStore();
		this.tracker = new ContextHolder(context);
		this.checker = new ArchiveStore(context);
		this.strings = ClientProxy.getInstance().helper;
		this.assetLoader = new FontLoader(ClientProxy.getInstance().host.getAssets());
		this.prefs = new LogFileManager(ClientProxy.getInstance().host);
		this.bridge = ClientProxy.getInstance().config;
		this.locationProvider = GpsTracker.create((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
		this.libraryInfo = new DeviceInfo(ClientProxy.getInstance().host);
		this.audioState = new RingerState(ClientProxy.getInstance().host);
	}	

	/**
	 * Adds e2's frames first and then e1's, one string per StackTraceElement; e2 must be non-null,
	 * while a null e1 is skipped.
	 */
	public void dumpStackTrace(Throwable e1, Throwable e2, ErrorRecord err)
	{
		for(int i = 0, n = e2.getStackTrace().length; i < n; i++)
			err.addErrorTrace(e2.getStackTrace()[i].toString());

		if(e1 != null)
			for(int i = 0, n = e1.getStackTrace().length; i < n; i++)
				err.addErrorTrace(e1.getStackTrace()[i].toString());
	}

	/**
	 * On the first call it builds an SqlDataStore from the host context, config, cipher and proxy
	 * settings and caches it in engine; later calls return that same instance.
	 */
	public AbstractRecordStore getEngine()
	{
		if(this.engine == null)
			this.engine = new SqlDataStore(this.context, this.config, this.cipher, ClientProxy.getInstance().settings, ClientProxy.getInstance().host, ClientProxy.getInstance().host);
		return this.engine;
	}

	/**
	 * Marks the documents for a full reload (bit 4 of the reset flags, key 15), as the documents
	 * reset does; DocumentStorage calls this when it drops its index with nothing to copy back.
	 */
	public void reloadDocuments()
	{
		AbstractRecordStore store = getEngine();
		// A read-modify-write that ORs in the value 4 and keeps the other flags. For example a
		// stored 1 becomes 5, and a missing key counts as 0, which gives 4.
		store.setLong(15, store.getLongOrDefault(15, 0L) | 4L);
	}

	/**
	 * Returns the NetworkMonitor created in the constructor, typed as NetworkInfo2.
	 */
	public NetworkInfo2 getConnectivity()
	{
		return this.networkMonitor;
	}
}
