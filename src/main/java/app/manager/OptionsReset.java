/*
 * Resets the client's local state at four levels, from resetHard, which resets the record store
 * and may restore backups, down to resetMasterdata, which only empties the masterdata tables. Each
 * reset posts a localized message through parent.postAction and then marks engine value 15.
 * resetSoft ORs in 1, resetMasterdata ORs in 2, resetDocuments ORs in 4, and resetHard overwrites
 * the value with 7, which is 1|2|4. resetHard and resetSoft share a teardown of notifications,
 * badge, push connections and sync stamp. They also share a rebuild of sync options, language,
 * service and device id, and recycle the DataAccessManager's transaction in between when hasBackup
 * is set.
 */
package app.manager;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import config.AnswerTypes;
import app.access.DataAccessManager;
import app.callback.OptionProvider;
import app.client.PropertiesStore;
import app.core.ConnectionManager;
import app.core.DeviceInfo;
import app.core.AppContext;
import app.core.LogFileManager;
import app.core.SettingsStore;
import app.core.SplashScreenConfig;
import app.customization.Branding;
import app.customization.CustomizationLoader;
import app.customization.CustomizationManager;
import app.entry.NotificationHelper;
import app.error.AppException;
import app.files3.FileUtils;
import app.screen.ScreenManager;
import app.store.AbstractRecordStore;
import app.store.RecordStoreAccess;
import app.util3.StringUtils2;
import app.checksum.Checksum;
import app.logfiles.SecureStore;

import java.io.File;

public class OptionsReset {
	/**
	 * Checks connection ids 0 to 3 and closes and removes only those present in connectionTable,
	 * so a repeated call closes nothing.
	 */
	public static void clearPushNotifications(ServiceManager parent) {
		NotificationHelper at = ((AppContext)parent.spiFactory).dataStore;
		for (short i=0; i<4; i++) {
			if (parent.connectionTable.contains(i)) {
				((ConnectionManager)at).closeConnection(i);
				parent.connectionTable.removeEntry(i);
			}
		}
	}

	/**
	 * Returns true only when hasBackup is false and at least one backup named by
	 * RestoreTSDBFromFile or RestoreMDDBFromFile was restored. Badge and settings-reopen failures
	 * are ignored. Failures in splash or push icon cleanup abort the reset with code 410 or 411.
	 */
	public static boolean resetHard(ServiceManager parent, DataAccessManager dam, boolean hasBackup) throws Exception {
		String message = parent.platform.getText("options-reset-hard");
		parent.postAction(message);
		ScreenManager screenManager = (ScreenManager)parent.screenManager;
		screenManager.notificationManager.cancelAll();
		screenManager.notificationIds.clear();
		try {
			ScreenManager.updateBadgeCount(screenManager.appContext, 0);
		} catch (Exception e) {
		}
		RecordStoreAccess ss = parent.dataAccess.getStoreSettings();
		ss.close();
		ss.open();
		clearPushNotifications(parent);
		SecureStore fc = ((AppContext)parent.spiFactory).prefs;
		if(fc != null) {
			FileUtils.clearDirectory(((LogFileManager)fc).logDir);
		}
		parent.verified = false;
		parent.locked = false;
		parent.dirty = false;
		parent.enabled = false;
		parent.keys = new byte[3][];
		boolean backupFound = false;
		try {
			RecordStoreAccess storeSettings = parent.dataAccess.getStoreSettings();
			storeSettings.open();
		} catch (Exception e) {
		}
		AbstractRecordStore store = parent.dataAccess;
		store.reset();
		//force to remove all old properties
		PropertiesStore propStore = (PropertiesStore)parent.propProxyDelegate;
		// Clearing before load drops keys the reloaded file no longer contains.
		propStore.properties.clear();
		propStore.load();
		if(!hasBackup) {
			AppSettings utils = parent.syncHelper;
			boolean restoredTS = BackupRestore.restoreTransactional(parent, utils.getCustomOptionMap());
			boolean restoredMD = BackupRestore.restoreMasterdata(parent, utils.getCustomOptionMap());
			if(restoredTS || restoredMD) {
				backupFound = true;

				//If no transactional backup was restored then retain previous userid and secret
				if(!restoredTS) {
					long userIdPropStore = Long.MIN_VALUE;
			    	String userID = ((PropertiesStore)parent.propProxyDelegate).getProperty("UserID", null);
			    	try {
			    		userIdPropStore = StringUtils2.isNullOrEmpty(userID) ? Long.MIN_VALUE : Long.parseLong(userID);
			    	}
			    	catch (NumberFormatException nfe) {
			    		userIdPropStore = Long.MIN_VALUE;
			    	}
					String secret = ((PropertiesStore)parent.propProxyDelegate).getProperty("Secret", null);
			    	String secretKey = ((PropertiesStore)parent.propProxyDelegate).getProperty("SecretAlphanumerical", null);
					long secretPropStore = Long.MIN_VALUE;
			    	try {
			    		secretPropStore = StringUtils2.isNullOrEmpty(secret) ? Long.MIN_VALUE : Long.parseLong(secret);
			    	}
			    	catch (NumberFormatException nfe) {
			    		secretPropStore = Long.MIN_VALUE;
			    	}

		    		if (!StringUtils2.isNullOrEmpty(secretKey)) {
		    			secretPropStore = Checksum.compute(secretKey);
		    		}
			    	if (userIdPropStore != Long.MIN_VALUE && secretPropStore != Long.MIN_VALUE) {
			    		utils.setSyncIds(userIdPropStore, secretPropStore);
			    	}
				}
				propStore = (PropertiesStore)parent.propProxyDelegate;
				String propertiesPath = propStore.propertiesPath;
				// After a restore, the properties file on disk is deleted when its path is known.
				if(propertiesPath != null) {
					FileUtils.deletePath(new File(propertiesPath));
				}
				utils.refreshLabels();
			}
		}
		CustomizationManager custManager = parent.synevelManager;
		try {
			SplashScreenConfig splashConfig = (SplashScreenConfig)((AppContext)parent.spiFactory).listener;
			// Only deleting the splash file may fail silently. Clearing the
			// SHARED_PREFS_SPLASH_SCREEN preferences must succeed.
			try {
				splashConfig.activity.deleteFile(SplashScreenConfig.splashName);
			} catch (Exception e) {
			}
			SharedPreferences.Editor editor = splashConfig.activity.getSharedPreferences("SHARED_PREFS_SPLASH_SCREEN", 0).edit();
			editor.clear();
			editor.commit();
		}
		catch (Exception e) {
			throw new AppException((short) 410, "Setting splash image failed - " + e.getMessage(), e);
		}
		try {
			((SplashScreenConfig)((AppContext)parent.spiFactory).listener).activity.deleteFile(SplashScreenConfig.pushIconName);
		}
		catch (Exception e) {
			throw new AppException((short) 411, "Setting push icon failed - " + e.getMessage(), e);
		}
		// In-memory customization is reset to match the deleted files: icons are dropped, splash
		// and push icon are cleared, and a fresh loader is created.
		custManager.icons.clear();
		Branding branding = custManager.branding;
		branding.setSplashImage(null);
		branding.setPushIcon(null);
		custManager.loader = new CustomizationLoader(custManager, true);
		OptionProvider sAPI = ((AppContext)parent.spiFactory).settings;
		if (sAPI != null) {
			SettingsStore provider = (SettingsStore)sAPI;
			int[] optionIds = provider.getIds();
			// For each option, the stored property is parsed with the option's type, or the
			// provider default is used when the key is absent. That value is compared with
			// syncHelper's value, and only changed options are pushed. A push failure is reported
			// as 501 and the loop continues.
			for (int i = 0; i < optionIds.length; i++) {
				int optionId = optionIds[i];
				String value;
				String key;
				int type = provider.getType(optionId);
				key = provider.getKey(optionId);
				value = ((PropertiesStore)parent.propProxyDelegate).getProperty(key, null);
				Object currentValue = value != null ? AnswerTypes.parse(type, value) : provider.getValue(optionId);
				Object recentValue = parent.syncHelper.getCustomValueAt(optionId);

				if (AnswerTypes.isValueChanged(type, recentValue, currentValue)) {
					try { parent.syncHelper.notifyCustomOptionsChangedSilently(optionId, currentValue); } catch (Exception e) {
						AppException error = new AppException((short) 501, 
								"Failed to reset custom option " + key,
								null, (byte) 2); parent.errorDelegate.reportException(error);
					}
				}
			}
		}
		parent.syncManager.syncStamp = null;
		parent.enabled = false;
		if(hasBackup) {
			try { dam.store.commitTransaction(); } catch (Exception _ignore) {}
			try { dam.store.beginTransaction(); } catch (Exception _ignore) {}
		}
		AppSettings utils = parent.syncHelper;
		((AppContext)parent.spiFactory).getEngine().setLong(15, 7L);
		utils.loadSyncOptions();
		utils.applyLanguage(utils.language);
		parent.synevelService.refresh();
		parent.synevelService.setActive(true);
		utils.refreshLabels();
		DeviceInfo libInfo = (DeviceInfo)((AppContext)parent.spiFactory).libraryInfo;
		int deviceId = libInfo.getDeviceId();
		// Clearing the sign bit keeps the id non-negative; for example, -1 becomes 2147483647.
		deviceId = deviceId & 0x7FFFFFFF;
		utils.setDeviceId(deviceId);
		return backupFound;
	}

	/**
	 * Unlike resetHard, the store is only synced, not reset. Properties and customization are
	 * kept, and the settings store is closed without being reopened.
	 */
	public static void resetSoft(ServiceManager parent, DataAccessManager dam, boolean hasBackup) throws Exception {
		String message = parent.platform.getText("options-reset-soft");
		parent.postAction(message);
		ScreenManager screenManager = (ScreenManager)parent.screenManager;
		screenManager.notificationManager.cancelAll();
		screenManager.notificationIds.clear();
		try {
			ScreenManager.updateBadgeCount(screenManager.appContext, 0);
		} catch (Exception e) {
		}
		RecordStoreAccess ss = parent.dataAccess.getStoreSettings();
		ss.close();
		clearPushNotifications(parent);
		parent.enabled = false;
		AbstractRecordStore store = parent.dataAccess;
		store.sync();
		parent.syncManager.syncStamp = null;
		if (hasBackup) {
			try { dam.store.commitTransaction(); } catch (Exception _ignore) {}
			try { dam.store.beginTransaction(); } catch (Exception _ignore) { }
		}
		AppSettings utils = parent.syncHelper;
		((AppContext)parent.spiFactory).getEngine().setLong(15, (1L | ((AppContext)parent.spiFactory).getEngine().getLong(15, 0L)));
		utils.loadSyncOptions();
		utils.applyLanguage(utils.language);
		parent.synevelService.refresh();
		parent.synevelService.setActive(true);
		DeviceInfo libInfo = (DeviceInfo)((AppContext)parent.spiFactory).libraryInfo;
		int deviceId = libInfo.getDeviceId();
		deviceId = deviceId & 0x7FFFFFFF;
		utils.setDeviceId(deviceId);
	}

	public static void resetDocuments(ServiceManager parent) throws Exception {
		AbstractRecordStore store = parent.dataAccess;
		parent.locked = false;
		String message = parent.platform.getText("options-reset-documents");
		parent.postAction(message);
		store.getStoreOptions().init();
		parent.syncManager.syncStamp = null;
		((AppContext)parent.spiFactory).getEngine().setLong(15, (((AppContext)parent.spiFactory).getEngine().getLong(15, 0L) | 4L));
	}

	public static void resetMasterdata(ServiceManager parent) throws Exception {
		parent.dirty = false;
		String message = parent.platform.getText("options-reset-masterdata");
		parent.postAction(message);
		// Empties Masterdata, MasterdataAck and MasterdataInfo in the updates database, then marks
		// bit 2.
		SQLiteDatabase crdb = parent.dataAccess.getStoreUpdates().database;
		crdb.execSQL("DELETE FROM Masterdata");
		crdb.execSQL("DELETE FROM MasterdataAck");
		crdb.execSQL("DELETE FROM MasterdataInfo");
		((AppContext)parent.spiFactory).getEngine().setLong(15, (((AppContext)parent.spiFactory).getEngine().getLong(15, 0L) | 2L));
	}
}
