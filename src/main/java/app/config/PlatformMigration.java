/*
 * Moves stored data between format versions one step at a time, recursing until the current
 * version equals the target. createStep maps a version to a MigrationTask built from two storages
 * that the context creates, and the context must be a DbFileHandler. Only versions 14 and 15 have
 * a step; other versions give null and are passed over. An upgrade step runs copyMdFile,
 * runMigration, any version-specific platform fixes and then prepareSourceFiles. A downgrade step
 * runs describe, copyCeFile and prepareTargetFiles.
 */
package app.config;

import android.content.SharedPreferences;
import android.util.Log;

import app.callback.Callback;
import crypto.BlockCipher;
import app.core.DbFileHandler;
import app.core.SplashScreenConfig;
import app.files3.ExternalStorage;
import app.files3.FileUtils;
import app.imagecodec.ColorUtils;
import app.push.PushAlarmHelper;
import app.resource.ResourceReader;
import app.store.AbstractRecordStore;
import app.storage3.AbstractStorage;
import app.task.TaskContext;
import app.util3.StringUtils2;

import java.io.File;

public class PlatformMigration
{
	public final static PlatformMigration instance = new PlatformMigration();

	public short version;

	public final void downgrade(short currentVersion, short destinationVersion, BlockCipher cipher, TaskContext context)
	{
		// Base case of the recursion; each call moves the version by exactly one.
		if(currentVersion==destinationVersion) return;

		// The version is decremented first, so going down from 16 uses the step created for 15,
		// the same step that upgrades 15 to 16.
		MigrationTask migrationTask = createStep(--currentVersion, cipher, context);

		if(migrationTask!=null)
		{
			migrationTask.describe();
			migrationTask.copyCeFile();
			migrationTask.prepareTargetFiles();
		}

		downgrade(currentVersion, destinationVersion, cipher, context);
	}

	/**
	 * Returns null for any version other than 14 or 15. A context that is not a DbFileHandler
	 * throws ClassCastException.
	 */
	public final MigrationTask createStep(short currentVersion, BlockCipher cipher, TaskContext context)
	{
		MigrationTask migrationTask = null;
		DbFileHandler handler;
		switch(currentVersion)
		{
			case 14:
				handler = (DbFileHandler) context;
				// Each step pairs the storage of the given version with the storage of the next
				// version.
				ResourceReader reader = (ResourceReader) handler.createDbTask((short) 14);
				AbstractStorage legacyEntity = (AbstractStorage) handler.createDbTask((short) 15);
				migrationTask = new LegacyDataMigration(reader, legacyEntity, cipher, handler);
				break;
			case 15:
				handler = (DbFileHandler) context;
				AbstractStorage oldStorage = (AbstractStorage) handler.createDbTask((short) 15);
				AbstractRecordStore newStorage = (AbstractRecordStore) handler.createDbTask((short) 16);
				migrationTask = new RecordStoreMigration(oldStorage, newStorage, cipher, handler);
				break;
		}

		return migrationTask;
	}

	public final void upgrade(short oldVersion, short newVersion, BlockCipher cipher, TaskContext context)
	{
		if(oldVersion==newVersion) return;

		// The step is keyed by the version being left, so upgrading from 14 builds the 14-to-15
		// task.
		MigrationTask migrationTask = createStep(oldVersion, cipher, context);

		if(migrationTask!=null)
		{
			migrationTask.copyMdFile();
			migrationTask.runMigration();

			DbFileHandler handler = (DbFileHandler) context;
			switch(oldVersion)
			{
				case 14:
					// move the docdata folder into the app's files dir

					try
					{
						// The old docdata folder lives under external storage when it is enabled,
						// otherwise under the internal directory.
						File baseDir = ExternalStorage.isExternalStorageEnabled(handler.context) ? ExternalStorage.getAppExternalDir(handler.context) : StringUtils2.getInternalDir(handler.context);
						File sourceDir = new File(baseDir, "docdata");
						File destDir = new File(handler.context.getFilesDir(), "docdata");

						// The copy runs only when the old folder exists, and the source is deleted
						// only after the copy returns. Any exception is swallowed, so a failed
						// move does not stop the upgrade.
						if(sourceDir.exists())
						{
							if(!destDir.exists()) destDir.mkdir();
							FileUtils.copyRecursively(sourceDir, destDir, true);
							FileUtils.deleteDirectory(sourceDir);
						}
					}
					catch(Exception e)
					{
					}

					// swap the installId and deviceId push preferences

					try
					{
						SharedPreferences preferences = PushAlarmHelper.getPushPreferences(handler.context);
						// Missing keys read as 0. The two stored values are exchanged, and commit
						// writes them before returning.
						int installId = preferences.getInt("installId", 0);
						int deviceId = preferences.getInt("deviceId", 0);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("deviceId", installId);
						editor.putInt("installId", deviceId);
						editor.commit();
					}
					catch(Exception e)
					{
						Log.e("AndroidMigrationSPI", "Error while upgrading the platform", e);
					}
					break;
				case 15:
					try
					{
						Callback callback = handler.callback;
						SplashScreenConfig splashScreenConfig = (SplashScreenConfig) callback;
						// Only a splash screen with a loaded image is changed. The progress colour
						// is taken from the backgroundColor field after the black background has
						// been set.
						if(splashScreenConfig.imageLoaded)
						{
							splashScreenConfig.setBackgroundColor("#000000");
							splashScreenConfig.setImageFit((byte) 1);
							splashScreenConfig.setProgressColor(ColorUtils.toHexString(splashScreenConfig.backgroundColor));
						}
					}
					catch(Exception e)
					{
					}
					break;
			}

			// Runs after the version-specific fixes, for steps that have no fix as well.
			migrationTask.prepareSourceFiles();
		}

		// Recurses with the next version even when no step existed for this one.
		upgrade(++oldVersion, newVersion, cipher, context);
	}
}
