/*
 * Starts the client controller and then routes a startup command line to the first controller
 * state. handleCommand always calls startController first; that step migrates the platform
 * database toward version 16, opens the data store inside a transaction, creates the
 * EventProcessor and ServiceManager and adds them to the shared listener list, then reloads the
 * list manager. The first argument, lowercased and stripped of its first character, picks a state
 * that is handed to runner.resume, and unknown or failed non-force commands fall back to the root
 * menu. Command failures are flattened into an ErrorRecord by fillErrorRecord and stored by
 * reportException. Methods that use runner, manager or config depend on startController having
 * run.
 */
package app.dispatch;


import java.util.Hashtable;
import java.util.Objects;

import app.callback.Callback;
import app.callback.CallbackListener;
import app.client.ClientMainActivity;
import app.client.ClientProxy;
import app.callback.ResultListener;
import app.config.MigrationAction;
import app.config.PlatformMigration;
import app.core.AppContext;
import app.core.DbFileHandler;
import app.core.DeviceInfo;
import app.core.SettingsStore;
import app.core.Translator;
import app.error.AppException;
import app.list.ListManager;
import app.list.PathKey;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.masterdata.ErrorRecord;
import app.menu.ControllerStateMenuInfo;
import app.menu.ControllerStateMenuOptions;
import app.menu.MainMenuCategory;
import app.menu.MenuStartSynevelState;
import app.menu.SyncState;
import app.menu.SyncState2;
import app.menu.SystemExitState;
import app.result.ResultSettings;
import app.screen.ScreenManager;
import app.storage.ErrorLogStore;
import app.storage.SqlDataStore;
import app.store.AbstractRecordStore;
import app.sync.DatagramProcessor;
import app.task.TaskContext;
import app.checksum.Checksum;
import app.database2.ImportingDatabaseContext;
import crypto.BlockCipher;

public class StartupDelegate implements Dispatcher {

	/**
	 * Cast to AppContext wherever it is used, so the object passed in must be an AppContext.
	 */
	public final ResultSettings app;
	public final AppConfig value;
	public final boolean autoStart;
	public final long startTime;
	/**
	 * Cast to ScreenManager by showProgress and startController.
	 */
	public final Host host;
	public final AttributeSource options;

	/**
	 * Starts with the constructor's listener; startController appends runner and manager on every
	 * call, so calling it twice adds them twice.
	 */
	public final ListenerList listeners = new ListenerList();

	/**
	 * runner, manager and config stay null until startController fills them; config is the
	 * manager's syncHelper.
	 */
	public EventProcessor runner;
	public ServiceManager manager;
	public AppSettings config;

	/**
	 * Keys are ResultListener objects and values are boxed id arrays from addPending; the first
	 * registration of a listener wins.
	 */
	public final Hashtable scheduleMap;

	public StartupDelegate(AppConfig value, boolean autoStart, long startTime, Host host,
			AttributeSource options, Listener listener, ResultSettings app) {
		super();
		this.value = value;
		// The null check runs after the field is assigned, so a null value throws
		// NullPointerException and the object is never built.
		Objects.requireNonNull(value);
		this.autoStart = autoStart;
		this.startTime = startTime;
		this.host = host;
		this.options = options;
		this.listeners.entries.addElement(listener);
		this.app = app;

		this.scheduleMap = new Hashtable();
	}

	// 99 marks a failed start and closes the activity; 100 stores setting 4 in the preferences.
	public final void showProgress(int progress, String s) {
		final ScreenManager screen = (ScreenManager) host;
		screen.progressBar.setProgress(progress);
		// s is not used; only the number reaches the progress bar.
		if (progress != 99) {
			if (progress != 100) {
				Objects.requireNonNull(screen.appContext);
			} else {
				// Also stores the controller's syncHelper in screen.engine; failures while reading
				// option 4 or writing it to the preferences are swallowed so startup goes on.
				final AppSettings settings = screen.engine = screen.controller.manager.syncHelper;
				try {
					final Integer option = (Integer) settings.getOption(4);
					ClientProxy.getInstance().getContext().getSharedPreferences(SettingsStore.class.getSimpleName(), 0)
							.edit().putInt(String.valueOf(4), option).commit();
				} catch (Exception e) {
				}
				Objects.requireNonNull(screen.appContext);
			}
		} else {
			// Drops any pending dialog reference before closing the activity.
			final ClientMainActivity activity = screen.appContext;
			if (activity.pendingDialog != null) {
				activity.pendingDialog = null;
			}
			activity.finish();
		}
	}

	/**
	 * Walks an AppException cause chain recursively and returns the innermost throwable, or null
	 * when e is null. Severity keeps the highest value seen, and the module, data and document ids
	 * are overwritten only by nonzero values, so the deepest nonzero one wins. Example: outer
	 * detail 7, cause detail 0 leaves moduleId 7; a cause with detail 9 makes it 9. A
	 * non-AppException ends the chain, and t, the original exception, goes to dumpStackTrace.
	 */
	public final Throwable fillErrorRecord(final ErrorRecord error, final Throwable e,
			final Throwable t) {
		if (e == null) {
			return null;
		}
		if (e instanceof AppException) {
			final AppException ae = (AppException) e;
			// Keeps the maximum: an outer severity of 2 and an inner one of 4 give 4.
			error.severity = error.severity < ae.severity ? ae.severity : error.severity;
			if ((ae.detail == null ? 0 : ae.detail.intValue()) != 0) {
				error.moduleId = ae.detail == null ? 0 : ae.detail.intValue();
			}

			if ((ae.value1 == null ? 0L : ae.value1.longValue()) != 0L) {
				error.moduleDataId = ae.value1 == null ? 0L : ae.value1.longValue();
			}

			if ((ae.value2 == null ? 0L : ae.value2.longValue()) != 0L) {
				error.documentId = ae.value2 == null ? 0L : ae.value2.longValue();
			}

			if (ae.cause == null) {
				error.code = ae.code;
				error.message = e.getMessage();
				((AppContext) app).dumpStackTrace(t, e, error);
				return e;
			}
			error.code = ae.code;
			final String info = "" + ae.code + ":" + ae.getMessage();
			// reserved counts the stored trace lines; entries beyond 16 are dropped, so
			// internalTrace must hold at least 16.
			if (error.reserved < 16) {
				error.internalTrace[error.reserved++] = info;
			}
			return this.fillErrorRecord(error, ae.cause, t);
		}
		// String concatenation with a Class gives "class " followed by the fully qualified name.
		error.className = "" + e.getClass();
		if (error.severity == 0) {
			// A plain exception with no severity set yet defaults to 3.
			error.severity = 3;
		}
		error.message = e.getMessage();
		((AppContext) app).dumpStackTrace(t, e, error);
		return e;
	}

	/**
	 * Builds the category screen inside an engine transaction and commits it. It returns false
	 * without resuming when the category has no entries. Any exception in the block triggers a
	 * rollback and is rethrown so callers can report it.
	 */
	public final boolean runCategory(String[] pathArr) throws Exception {
		try {
			((AppContext) app).getEngine().beginTransaction();
			this.manager.synevelService.setRefreshMode(true);
			// rootDepth is the path length, so a path of two names gives depth 2.
			this.manager.synevelService.rootDepth = pathArr.length;
			final MainMenuCategory rootScreen = new MainMenuCategory(this.manager,
					new PathKey(pathArr));
			rootScreen.advance();
			((AppContext) app).getEngine().commitTransaction();
			if (!rootScreen.hasAnyEntries()) {
				return false;
			}
			this.runner.resume(new SyncState(this.manager, rootScreen));
			return true;
		} catch (final Exception e) {
			((AppContext) app).getEngine().rollbackTransaction();
			throw e;
		}
	}

	/**
	 * An empty path selects the root category.
	 */
	public final void runDefault() {
		this.runner.resume(new SyncState(this.manager,
				new MainMenuCategory(this.manager, new PathKey(new String[0]))));
	}

	public final void registerCategory(long userId, long secret, String[] pathArr) throws Exception {

		// Must run before setSyncIds, because it compares the new ids with the stored ones; after
		// setSyncIds they would always match and nothing would be reset.
		this.resetIfChanged(userId, secret);
		this.config.setSyncIds(userId, secret);
		this.manager.synevelService.rootDepth = pathArr.length;
		final MainMenuCategory customBase = new MainMenuCategory(this.manager, new PathKey(
				pathArr));

		// The category state is passed twice, with a SystemExitState of -1 as the third state and
		// mode byte 17.
		final SyncState2 controllerState = new SyncState2((this.manager),
				customBase, customBase,
				new SystemExitState(-1, this.manager), (byte) 17, false, null,
				-1, -1, false);
		this.runner.resume(controllerState);
	}

	/**
	 * Same sequence as registerCategory, but the entry state starts the menu item mId and exits
	 * with 0.
	 */
	public final void registerExecute(long userId, long secret, int mId) throws Exception {

		this.resetIfChanged(userId, secret);
		this.config.setSyncIds(userId, secret);
		final MenuStartSynevelState customBase = new MenuStartSynevelState(this.manager,
				new SystemExitState(0, this.manager), mId);

		final SyncState2 controllerState = new SyncState2((this.manager),
				customBase, customBase,
				new SystemExitState(-1, this.manager), (byte) 17, false, null,
				-1, -1, false);
		this.runner.resume(controllerState);
	}

	public final void syncSilent() throws Exception {

		// Differs from the "sync" command only in the mode byte: 17 here, 1 there.
		final SyncState2 controllerState = new SyncState2
				(this.manager,
						new SystemExitState(-2, this.manager),
						new SystemExitState(-1, this.manager),
						new SystemExitState(2, this.manager),
						(byte) 17, false, null,
						-1, -1, false);
		this.runner.resume(controllerState);
	}

	public final void startController() throws Exception {

		this.showProgress(10, "Upgrade");
		final PlatformMigration migration = PlatformMigration.instance;
		final AppContext context = (AppContext) this.app;
		// The task context is created lazily, so later calls reuse the first DbFileHandler.
		if (context.taskContext == null) {
			context.taskContext = new DbFileHandler(new ImportingDatabaseContext(context.context),
					context.config, context.cipher, (Callback) context.listener);
		}
		final TaskContext taskContext = context.taskContext;
		final BlockCipher recordStore = ((AppContext) this.app).cipher;
		final Translator translator = ((AppContext) this.app).strings;
		final CallbackListener callbackListener = (CallbackListener) ((AppContext) this.app).listener;
		// look if we need to upgrade the platform
		synchronized (migration) {
			if (taskContext != null && recordStore != null) {
				final short version = ((DbFileHandler) taskContext).findDbVersion((short) 14);
				migration.version = version;
				// Versions 14 and 15 are upgraded to 16, versions above 16 are downgraded, 16 is
				// left alone and versions below 14 are skipped. Example: 15 shows the migration
				// text and runs upgrade(15, 16).
				if (version != 16 && version >= 14) {
					final String text = translator.getText("migration-text");
					final MigrationAction action = new MigrationAction(callbackListener);
					((ScreenManager) this.host).showMigration(text, action);
					// Reads the version back from the shared field after the migration dialog is
					// shown.
					final short current = migration.version;
					if (current < 16) {
						migration.upgrade(current, (short) 16, recordStore, taskContext);
					} else if (current > 16) {
						migration.downgrade(current, (short) 16, recordStore, taskContext);
					}
				}
			}
		}

		this.showProgress(20, "Dataaccess");
		final SqlDataStore dataStore = (SqlDataStore) ((AppContext) this.app).getEngine();
		// The store is opened before the transaction begins; the finally block commits even when
		// startup fails.
		dataStore.open2();
		dataStore.beginTransaction();
		try {

			this.showProgress(30, "Controller");
			// Created only on the first call, with a null last argument.
			if (this.runner == null) {
				this.runner = new EventProcessor(
						this.listeners, this.host, this, this.value, this.autoStart, this.startTime,
						((AppContext) this.app).getEngine(),
						null);
			}

			this.listeners.entries.addElement(this.runner);
			this.showProgress(50, "ManagerFactory");
			if (this.manager == null) {
				this.manager = new ServiceManager(this.value, this.app, this.host, this.options,
						this.listeners, this, this.runner, this);
			}
			this.listeners.entries.addElement(this.manager);

			this.showProgress(60, "Customizations");
			this.config = this.manager.syncHelper;

			final DatagramProcessor pm = this.manager.pushManager;
			// The push manager is stopped only when push is enabled; a failure is reported with
			// code 155 and startup continues.
			if ((pm != null) && this.config.pushEnabled) {
				this.showProgress(65, "PushService");
				try {
					pm.stopIfActive();
				} catch (final Exception pmoe) {
					this.manager.errorDelegate.reportException(new AppException(
							(short) 155, "Exception upon PushManager initialization", pmoe,
							(byte) 3));
				}
			}
			this.showProgress(70, "List");
			final ListManager list = this.manager.synevelService;
			Objects.requireNonNull(list);
			try {
				list.reload(true, false);
			} catch (final Exception le) {
				// A list reload failure becomes AppException code 50, which reaches the catch
				// below and shows progress 99.
				throw new AppException((short) 50, false, le, (byte) 3);
			}

			// Progress 100 makes showProgress save option 4 to the preferences.
			this.showProgress(100, "Controller start");
		} catch (final Exception t) {
			// Progress 99 closes the activity; the exception is still rethrown, and the commit in
			// finally still runs.
			this.showProgress(99, "Error: " + t);
			throw t;
		} finally {
			dataStore.commitTransaction();
		}
	}

	/**
	 * Compares the given ids with those stored in config; if either differs, data access is reset,
	 * the sync stamp is cleared, engine value 15 is set to 2, sync options are reloaded and the
	 * list is put into refresh mode. It does not store the new ids; callers do that afterwards.
	 */
	public final void resetIfChanged(long userId, long secret) throws Exception {
		if ((this.config.userId != userId) || (this.config.secret != secret)) {
			this.manager.dataAccess.reset();
			this.manager.syncManager.syncStamp = null;
			((AppContext) this.manager.spiFactory).getEngine().setLong(15, 2L);
			this.config.loadSyncOptions();
			this.manager.synevelService.setRefreshMode(true);
		}
	}

	/**
	 * Builds a record stamped with the current time, then fills it from the exception chain.
	 */
	public void reportException(final Exception e) {
		final ErrorRecord error = new ErrorRecord();

		error.timestamp = System.currentTimeMillis();

		this.fillErrorRecord(error, e, e);

		try {
			final ErrorLogStore ele = (ErrorLogStore) ((AppContext) this.app).getEngine()
					.getStoreRoot();
			final ErrorRecord[] previous = ele.findErrors(error);
			// With zero or one matching record the new record is simply added; with two or more,
			// the newest match is deleted first. Example: matches stamped 100, 300 and 200 lose
			// 300, leaving 100, 200 and the new record.
			if ((previous == null) || (previous.length <= 1)) {
				ele.insertError(error);
			} else {
				long latest = 0L;
				ErrorRecord latestRecord = null;
				if (previous.length >= 2) {
					for (int i = 0; i < previous.length; i++) {
						// Only timestamps above 0 can be chosen; if none are, nothing is deleted
						// and the record is still inserted.
						if (previous[i].timestamp > latest) {
							latest = previous[i].timestamp;
							latestRecord = previous[i];
						}
					}
					if (latestRecord != null) {
						ele.deleteError(latestRecord);
					}
					ele.insertError(error);
				}

			}
		} catch (final Exception e2) {
			// failures while storing the error are ignored
		}

	}

	public void addPending(ResultListener listener, int[] mids) {
		// Ignores a null listener, an empty id array or a listener that is already registered; a
		// null mids array with a non-null listener throws.
		if ((listener != null) && (mids.length > 0) && !this.scheduleMap.containsKey(listener)) {
			final Integer[] boxed = new Integer[mids.length];
			// Copies the ids into a new boxed array, so later changes to mids do not reach the
			// map.
			for (int i = 0; i < boxed.length; i++) {
				boxed[i] = mids[i];
			}
			this.scheduleMap.put(listener, boxed);
		}
	}

	/**
	 * Returns true once a state has been resumed and false when a force or register command fails;
	 * anything unrecognised or too short ends in runDefault.
	 */
	public boolean handleCommand(String[] args) throws Exception {
		this.startController();

		final int length = args.length;
		if (length > 0) {
			final String command1stUpper = args[0];
			final String command;
			// An empty or one-character first argument has no command name, so it falls through to
			// the default start.
			if (command1stUpper.length() <= 1) {
				; // falls through to the default start
			} else {
				// The first character is dropped without being checked, so "-Sync" and "/sync"
				// both become "sync".
				command = command1stUpper.toLowerCase().trim().substring(1);

				if (command.equalsIgnoreCase("sync")) {
					this.runner.resume(new SyncState2(this.manager,
							new SystemExitState(-2, this.manager),
							new SystemExitState(-1, this.manager),
							new SystemExitState(2, this.manager),
							(byte) 1, false, null,
							-1, -1, false));
					return true;
				} else if (command.equalsIgnoreCase("syncsilent")) {
					this.syncSilent();
					return true;
				} else if (command.equalsIgnoreCase("register")) {
					if (length > 2) {
						try {
							// args[1] is the user id and args[2] is reduced by Checksum.compute to
							// the secret.
							this.registerCategory(
									Long.parseLong(args[1]),
									Checksum.compute(args[2]),
									new String[0]);
							return true;
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter -register caused an exception",
									e, (byte) 3));
							return false;
						}
					}
					return false;
				} else if (command.equalsIgnoreCase("start")) {
					try {
						// The mask clears the sign bit so the device id is never negative.
						int deviceID = ((DeviceInfo) ((AppContext) this.app).libraryInfo).getDeviceId() & 0x7fffffff;
						final long currentId = ((AppContext) this.manager.spiFactory).getEngine()
								.getLong(1, Long.MAX_VALUE);
						// Long.MAX_VALUE is the default for a missing stored id; the device id is
						// saved only when none is stored or it differs from the low 32 bits of the
						// stored value.
						if ((currentId == Long.MAX_VALUE) || (deviceID != (int) currentId)) {
							this.config.setDeviceId(deviceID);
						}
						this.runDefault();
						return true;
					} catch (Exception e) {
						this.reportException(new AppException((short) 1,
								"Commandline startup with parameter -start caused an exception", e,
								(byte) 3));
						return false;
					}
				}

				else if (command.equalsIgnoreCase("registersyncsilent")) {
					if (length > 2) {
						try {
							final long userId = Long.parseLong(args[1]);
							final long secret = Checksum.compute(args[2]);

							this.resetIfChanged(userId, secret);
							this.config.setSyncIds(userId, secret);

							this.syncSilent();
							return true;
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter -registersyncsilent caused an exception",
									e, (byte) 3));
							return false;
						}
					}
					return false;
				} else if (command.equalsIgnoreCase("info")) {
					this.runner.resume(new ControllerStateMenuInfo(this.manager,
							new SystemExitState(0, this.manager), false));
					return true;
				} else if (command.equalsIgnoreCase("options")) {
					this.runner.resume(new ControllerStateMenuOptions(this.manager,
							new SystemExitState(0, this.manager), null));
					return true;
				} else if (command.equalsIgnoreCase("category")) {
					if (length > 1) {
						final String[] pathArr = new String[length - 1];
						for (int i = 1; i < length; i++) {
							pathArr[i - 1] = args[i];
						}

						try {
							if (this.runCategory(pathArr)) {
								return true;
							}
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter "
											+ "-category caused an exception", e, (byte) 3));
						}
					}
				} else if (command.equalsIgnoreCase("categoryforce")) {
					if (length > 1) {
						final String[] pathArr = new String[length - 1];
						for (int i = 1; i < length; i++) {
							pathArr[i - 1] = args[i];
						}

						try {
							return this.runCategory(pathArr);
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter "
											+ "-categoryforce caused an exception", e, (byte) 3));
							return false;
						}
					}
					return false;
				} else if (command.equalsIgnoreCase("registercategory")) {
					if (length > 3) {
						// Parsing happens outside the try, so a bad number propagates out of
						// handleCommand instead of being reported.
						final long userId = Long.parseLong(args[1]);
						final long secret = Checksum.compute(args[2]);

						// Arguments from index 3 onward form the path: "-registercategory 5 pw a
						// b" gives path {a, b}.
						final String[] pathArr = new String[length - 3];
						for (int i = 3; i < length; i++) {
							pathArr[i - 3] = args[i];
						}

						try {

							this.registerCategory(userId, secret, pathArr);
							return true;
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter "
											+ "-registercategory caused an exception", e,
									(byte) 3));
						}
					}
				} else if (command.equalsIgnoreCase("registercategoryforce")) {
					if (length > 3) {
						final long userId = Long.parseLong(args[1]);
						final long secret = Checksum.compute(args[2]);
						final String[] pathArr = new String[length - 3];
						for (int i = 3; i < length; i++) {
							pathArr[i - 3] = args[i];
						}

						try {
							this.registerCategory(userId, secret, pathArr);
							return true;
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter "
											+ "-registercategoryforce caused an exception", e,
									(byte) 3));
							return false;
						}
					}
					return false;

				} else if (command.equalsIgnoreCase("execute")) {
					if (length > 1) {
						try {
							final int mId = Integer.parseInt(args[1]);
							this.runner.resume(new MenuStartSynevelState(this.manager,
									new SystemExitState(0, this.manager), mId));
							return true;
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter "
											+ "-synevel caused an exception", e, (byte) 3));
						}
					}
				} else if (command.equalsIgnoreCase("registerexecute")) {
					if (length > 3) {
						try {
							final long userId = Long.parseLong(args[1]);
							final long secret = Checksum.compute(args[2]);
							final int mId = Integer.parseInt(args[3]);

							this.resetIfChanged(userId, secret);
							// registerExecute calls resetIfChanged again before storing the ids.
							this.registerExecute(userId, secret, mId);
							return true;
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter "
											+ "-registerexecute caused an exception", e,
									(byte) 3));
							return false;
						}
					}
					return false;
				} else if (command.equalsIgnoreCase("executeforce")) {
					if (length > 1) {
						try {
							final int mId = Integer.parseInt(args[1]);
							this.runner.resume(new MenuStartSynevelState(this.manager,
									new SystemExitState(0, this.manager), mId));
							return true;
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter "
											+ "-moveletforce caused an exception", e, (byte) 3));
							return false;
						}
					}
					return false;
				} else if (command.equalsIgnoreCase("registerexecuteforce")) {
					if (length > 3) {
						try {
							final long userId = Long.parseLong(args[1]);
							final long secret = Checksum.compute(args[2]);
							final int mId = Integer.parseInt(args[3]);

							this.resetIfChanged(userId, secret);
							this.config.setSyncIds(userId, secret);

							// Builds the same states as registerExecute.
							final MenuStartSynevelState customBase = new MenuStartSynevelState(
									this.manager,
									new SystemExitState(0, this.manager), mId);

							final SyncState2 controllerState = new SyncState2((this.manager),
									customBase, customBase,
									new SystemExitState(-1, this.manager),
									(byte) 17, false, null,
									-1, -1, false);
							this.runner.resume(controllerState);
							return true;
						} catch (Exception e) {
							this.reportException(new AppException((short) 1,
									"Commandline startup with parameter "
											+ "-moveletforce caused an exception", e, (byte) 3));
							return false;
						}
					}
					return false;
				}
			}
		}

		this.runDefault();
		return true;
	}

	@Override
	public String toString() {
		// Returns a fixed string with no field values.
		return "ExampleStartupDelegate=[]";
	}

}
