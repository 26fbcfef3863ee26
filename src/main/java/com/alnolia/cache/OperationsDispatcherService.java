/*
 * Runs as a sticky Android service that keeps a queue of offline operations, sends them to the
 * backend in order, and then refreshes the local cache from the server. A synchronization run
 * starts in synchronize and goes through an authorization check, which is answered in
 * onResponseReceived. It then goes to dispatchOperations, which walks a copy of the queue one
 * request at a time, and ends in invalidateCache, which either ends the run or resets the cache
 * and downloads the account and profiles before finalizeSynchronization. Two timers drive runs:
 * one polls a health resource until the backend answers, the other repeats silent runs. Timer
 * threads, network callbacks and bound clients all share the queue, the pending ids, the flags and
 * the cache database.
 */
package com.alnolia.cache;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.alnolia.managers.CVPreviewManager;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.Account;
import com.alnolia.model.account.Authorization;
import com.alnolia.model.account.OperationBadError;
import com.alnolia.model.profile.Reorder;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.ResponseItem;
import com.alnolia.services.ResponseListItems;
import com.alnolia.services.account.AccountService;
import com.alnolia.services.account.ResponseAccount;
import com.alnolia.services.account.ResponseAuthorization;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.services.profile.ResponseGetDownloadedProfiles;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.LoginActivity;
import com.alnolia.ui.OperationBadErrorActivity;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;
import com.alnolia.utilities.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the listener of the account and profile services, so their responses arrive
 * in this class's onResponseReceived and onResponseError.
 */
public class OperationsDispatcherService extends Service implements ICVServiceTask.ServiceListener {

	/**
	 * skip true tells the pass to skip the following operation too.
	 */
	private interface OperationDispatcherListener {
		void onOperationDispatched(boolean skip);
		void onAllOperationsDispatched();
	}

	/**
	 * Bound clients get the service instance itself and call its public methods directly.
	 */
	public class OperationsDispatcherServiceBinder extends Binder {
		public OperationsDispatcherService getService() {
			return OperationsDispatcherService.this;
		}
	}

	public interface SynchronizationListener {
		void onSynchronized(boolean success);
	}

	/**
	 * Values are kept in seconds and get converts them to milliseconds, for example Small gives 10
	 * * 1000 = 10000. The result is used for Timer periods and HTTP timeouts.
	 */
	public enum TimeOutInterval {
		VerySmall(5),
		Small(10),
		Normal(20),
		High(60),
		VeryHigh(120),
		UltraHigh(240);

		private int timeoutInSeconds;

		TimeOutInterval(int timeoutInSeconds) {
			this.timeoutInSeconds = timeoutInSeconds;
		}

		public int get() {
			return timeoutInSeconds * 1000;
		}
	}

	public static final String ACTION_BIND_TO_SERVICE_OPERATIONS_DISPATCHER = "com.alnolia.ACTION_BIND_TO_SERVICE_OPERATIONS_DISPATCHER";
	public static final String ACTION_CONNECTION_STATUS_CHANGED = "com.alnolia.ACTION_CONNECTION_STATUS_CHANGED";
	public static final String ACTION_SYNCHRONIZATION_STARTED = "com.alnolia.ACTION_SYNCHRONIZATION_STARTED";
	public static final String ACTION_INVALIDATING_ENTITIES_DB = "com.alnolia.ACTION_INVALIDATING_ENTITIES_DB";
	public static final String ACTION_SYNCHRONIZATION_ENDED = "com.alnolia.ACTION_SYNCHRONIZATION_ENDED";
	public static final String ACTION_TRIAL_EXPIRED = "com.alnolia.ACTION_TRIAL_EXPIRED";
    public static final String ACTION_SHOW_TRIAL_ALERT = "com.alnolia.ACTION_SHOW_TRIAL_ALERT";
	public static final String ACTION_OPERATION_ERROR_OLD_DATA = "com.alnolia.ACTION_OPERATION_ERROR_OLD_DATA";
	public static final String ACTION_LOGOUT = "com.alnolia.ACTION_LOGOUT";
    /**
     * When true, invalidateCache does not reset the cache and ends the run as a success, leaving
     * the force flag set so a later run performs the reset.
     */
    public static boolean isEditingProfile = false;

	private boolean isSynchronizing = false;
	private boolean isInvalidatingCache = false;
	/**
	 * Tracks device connectivity only; isServiceStatusOk separately records whether the backend
	 * health check has succeeded.
	 */
	private boolean isConnected = false;
	private boolean isServiceStatusOk = false;
	private Timer timerServiceStatus;
	private Timer timerSynchronization;

	/**
	 * In-memory mirror of the operations stored in cacheDB for the signed-in account;
	 * onStartCommand replaces it with what loadOperations returns.
	 */
	private List<Operation> operations = new LinkedList<Operation>();
	/**
	 * Ids of queued operations that hit a bad error; dispatch skips them until
	 * resolvePendingOperation removes the id.
	 */
	private List<Long> pendingOperationIds = new LinkedList<Long>();
	public CacheDB cacheDB;
	/**
	 * Set by manageResponseError to end the current pass after the operation in progress; reset at
	 * the start of each pass and when a pass's copy is exhausted.
	 */
	public boolean forceDispatcherInterruptionImmediately;
	/**
	 * While false, synchronize ends at once, and only a user-waiting call reports a failure;
	 * logout sets it back to false.
	 */
	public boolean canSynchronize = false;
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_IS_CODE = "is_code";
	public Settings settings;
	/**
	 * Result of the latest authorization check; nulled at the start of each run and on logout.
	 * While null, invalidateCache does not treat the account as changed elsewhere.
	 */
	public Authorization authorization;
	private SynchronizationListener listenerSynchronization;

	public void setSynchronizationListener(SynchronizationListener listenerSynchronization) {
		this.listenerSynchronization = listenerSynchronization;
	}

	/**
	 * True only when the device has a network and the backend health check has succeeded.
	 */
	public boolean isConnected() {
		return isConnected && isServiceStatusOk;
	}

	public CacheDB getCacheDB() {
		return cacheDB;
	}

	public boolean isSynchronizing() {
		return isSynchronizing;
	}

	public boolean isInvalidatingCache() {
		return isInvalidatingCache;
	}

	@Override
	public void onCreate() {
		ICVLog.D(getClass().getName() + " - onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ICVLog.D(getClass().getName() + " - onStartCommand");

		settings = new Settings(getApplicationContext());
		cacheDB = new CacheDB(getApplicationContext());

		// startTimerServiceStatus below does nothing unless settings already hold a REST OAuth
		// token.
		isConnected = Utility.isConnected(getApplicationContext());
		startTimerServiceStatus();
		// Calling the receiver directly applies the current connectivity state at once instead of
		// waiting for a broadcast; the receiver never reads the null intent.
		receiverConnectionStatus.onReceive(getApplicationContext(), null);
		serviceAccount = new AccountService(settings, this);
		serviceAccount.setServiceListener(this);
		serviceProfile = new ProfileService(settings, this);
		serviceProfile.setServiceListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(receiverConnectionStatus, filter);

		// Replaces the in-memory queue with the operations stored for the current account, so
		// queued work survives a service restart.
		operations = cacheDB.loadOperations(settings.getAccount());

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Broadcasts a status change on every call but creates a timer only if none exists. The first
	 * silent run comes after UltraHigh, 240 * 1000 = 240000 ms, and then one every 240000 ms.
	 */
	private void startTimerSynchronization() {
		ICVLog.D("Started timer synchronization.");
		synchronized(this) {
			Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
			sendBroadcast(intent);
			if (timerSynchronization == null) {
				timerSynchronization = new Timer();
				timerSynchronization.schedule(new TimerTask() {
					@Override
					public void run() {
						synchronize(false);
					}
				}, TimeOutInterval.UltraHigh.get(), TimeOutInterval.UltraHigh.get());
			}
		}
	}

	private void stopTimerSynchronization() {
		ICVLog.D("Stopped timer synchronization.");
		synchronized(this) {
			// Nulling the field lets a later start create a new timer.
			if (timerSynchronization != null) {
				timerSynchronization.cancel();
				timerSynchronization = null;
			}
		}
	}

	/**
	 * Starts only if no status timer exists, settings are loaded and a token is present. It first
	 * marks the backend as down and broadcasts that, then checks immediately (delay 0) and every
	 * 10000 ms after that until a check stops the timer.
	 */
	private void startTimerServiceStatus() {
		ICVLog.D("Started timer service status.");
		synchronized(this) {
			if (timerServiceStatus == null && settings != null && settings.getRestOAuthToken() != null) {
				isServiceStatusOk = false;
				Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
				sendBroadcast(intent);
				timerServiceStatus = new Timer();
				timerServiceStatus.schedule(new TimerTask() {
					@Override
					public void run() {
						checkServiceStatus();
					}
				}, 0, TimeOutInterval.Small.get());
			}
		}
	}

	private void stopTimerServiceStatus() {
		synchronized(this) {
			ICVLog.D("Stopped timer service status.");
			synchronized(this) {
				// The backend is marked as reachable before the timer is cancelled, also when
				// called from logout or onDestroy.
				isServiceStatusOk = true;
				Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
				sendBroadcast(intent);
				if (timerServiceStatus != null) {
					timerServiceStatus.cancel();
					timerServiceStatus = null;
				}
			}
		}
	}

	private final IBinder binder = new OperationsDispatcherServiceBinder();
	private AccountService serviceAccount;
	private ProfileService serviceProfile;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Unregisters the connectivity receiver and cancels both timers so no further ticks are
		// scheduled.
		super.onDestroy();
		ICVLog.D(getClass().getName() + " - onDestroy");
		unregisterReceiver(receiverConnectionStatus);
		stopTimerSynchronization();
		stopTimerServiceStatus();
	}

	/**
	 * Setting the flag first makes invalidateCache reset the cache even when the cache is not
	 * empty and this device made the last change.
	 */
	public void synchronizeForcingCacheInvalidation() {
		settings.setForceCacheInvalidation(true);
		synchronize(true);
	}

	public boolean needToSynchronize() {
		// Counts pending operations too, so this stays true while any operation awaits resolution.
		return operations.size() > 0;
	}
	
	public void synchronize() {
		synchronize(true);
	}

	public void synchronizeSilently() {
		synchronize(false);
	}

	/**
	 * Any call made while a run is in progress is ignored. Each guard otherwise ends the call, and
	 * only a user-waiting call reports the failure through finalizeSynchronization. For example,
	 * an offline user-initiated call broadcasts ACTION_SYNCHRONIZATION_ENDED with success false,
	 * while a timer's silent call returns with no broadcast.
	 */
	private synchronized void synchronize(boolean userIsWaiting) {
		if (isSynchronizing == false) {
			if (canSynchronize == false) {
				if (userIsWaiting) finalizeSynchronization(false);
			}
			else if (settings.getRestOAuthToken() == null) {
				if (userIsWaiting) finalizeSynchronization(false);
			}
			else if (isConnected == false) {
				if (userIsWaiting) finalizeSynchronization(false);
			}
			else if (isServiceStatusOk == false) {
				if (userIsWaiting) finalizeSynchronization(false);
				// Restarts the health polling, whose first success calls synchronize(false) again.
				startTimerServiceStatus();
			}
			else {
				// Cleared so invalidateCache never reads the previous run's authorization.
				authorization = null;
				startTimerSynchronization();
				isSynchronizing = true;
                if (userIsWaiting) {
                	Intent intent = new Intent(ACTION_SYNCHRONIZATION_STARTED);
					sendBroadcast(intent);
                }
				ICVLog.D(getClass().getName() + " - start synchronizing");

				Account account = settings.getAccount();
				// An id of -1 means settings hold no account; forcing invalidation makes this run
				// end with a cache reset and an account download.
				if (account.getId() == -1L) {
					ICVLog.D(getClass().getName() + " - account not found in settings.");
					settings.setForceCacheInvalidation(true);
				}

				// The run continues asynchronously: a ResponseAuthorization leads to
				// continueSynchronizationAfterAuthorization, and an error ends the run as failed.
				serviceAccount.checkAuthorization();
			}
		}
	}

	private void continueSynchronizationAfterAuthorization() {
		// Sending is skipped when every queued operation is pending, for example 3 queued and 3
		// pending gives 3 - 3 = 0, or when the trial has expired.
		if (operations.size() - pendingOperationIds.size() == 0 || settings.isTrialExpired()) {
			invalidateCache();
		}
		else {
			dispatchOperations(new OperationDispatcherListener() {
				@Override
				public void onOperationDispatched(boolean skip) {}
				@Override
				public void onAllOperationsDispatched() {
					// An interrupted pass ends the synchronization, failed, without cache invalidation.
					if (forceDispatcherInterruptionImmediately) {
						forceDispatcherInterruptionImmediately = false;
						finalizeSynchronization(false);
					}
					else {
						invalidateCache();
					}
				}
			});
		}
	}

	/**
	 * On connect it starts health polling, which needs a token, rather than starting a run
	 * directly. On disconnect it stops the repeat timer but leaves any health timer running.
	 */
	private BroadcastReceiver receiverConnectionStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isConnected = Utility.isConnected(context);
			if (isConnected) {
				startTimerServiceStatus();
			}
			else {
				stopTimerSynchronization();
				intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
				sendBroadcast(intent);
			}
		}
	};
	
	/**
	 * A reset is needed when the server reports another device as last modifier, when the account
	 * has no cached data, or when the force flag is set. On reset, serviceAccount.get leads
	 * through onResponseReceived to a profile download, whose handler saves the profiles, clears
	 * the force flag and ends the run.
	 */
	private void invalidateCache() {
		boolean isNotLastModifier = authorization != null && authorization.isLastModifier == false;
		if (isNotLastModifier || cacheDB.isCacheEmpty(settings.getAccount()) || settings.needToForceCacheInvalidation()) {
			// The flag stays set until the profiles are saved, so a reset that fails midway is
			// repeated by the next run.
			settings.setForceCacheInvalidation(true);
            if (isEditingProfile == false) {
                Intent intent = new Intent(ACTION_INVALIDATING_ENTITIES_DB);
                sendBroadcast(intent);
                isInvalidatingCache = true;
                cacheDB.reset(settings.getAccount());
                // The reset deleted the stored operations: the queue drops them too.
                clearQueue();
                serviceAccount.get();
                // Returning here leaves the run open; the profile response handler finalizes it.
                return;
            }
		}
		finalizeSynchronization(true);
	}

	/**
	 * Clears both flags so a new synchronize can start, then notifies the listener and broadcasts
	 * the end on success and on failure alike.
	 */
	private void finalizeSynchronization(boolean success) {
		isSynchronizing = false;
		isInvalidatingCache = false;
		if(listenerSynchronization != null) listenerSynchronization.onSynchronized(success);
		Intent intent = new Intent(ACTION_SYNCHRONIZATION_ENDED);
		sendBroadcast(intent);
		ICVLog.D(getClass().getName() + " - synchronization ended");
	}

	/**
	 * Snapshot that the current pass iterates; at the end of the pass it is compared with
	 * operations to find operations added meanwhile.
	 */
	private List<Operation> operationsOfPass = new LinkedList<Operation>();

	private synchronized void dispatchOperations(OperationDispatcherListener listenerOperationDispatcher) {
		ICVLog.D(getClass().getName() + " - start dispatching operations");
		if (operations == null || operations.size() - pendingOperationIds.size() == 0) {
			listenerOperationDispatcher.onAllOperationsDispatched();
			return;
		}

		forceDispatcherInterruptionImmediately = false;
		// Iterating a copy lets response callbacks remove entries from operations without
		// disturbing the iterator.
		List<Operation> queuedOperations = new LinkedList<Operation>();
		queuedOperations.addAll(operations);
		operationsOfPass = queuedOperations;
		Iterator<Operation> iterator = queuedOperations.iterator();
		dispatchQueuedOperationsRecursively(iterator, listenerOperationDispatcher);

	}

	/**
	 * Each step sends one operation and the next one starts only from that operation's callback,
	 * so queued requests go out one at a time in queue order. Example: with a copy of [A, B, C]
	 * and A pending, A reports skip, B is consumed unsent, and C is dispatched.
	 */
	private void dispatchQueuedOperationsRecursively(final Iterator<Operation> iterator, final OperationDispatcherListener listenerOperationDispatcher) {
		ICVLog.D(getClass().getName() + " - dispatching operation recursively: " + operations.size());
		if(iterator.hasNext()) {
			Operation operation = iterator.next();
			dispatchQueuedOperation(operation, new OperationDispatcherListener() {
				@Override
				public void onOperationDispatched(boolean skip) {
					if (forceDispatcherInterruptionImmediately) {
						// Ending the pass leaves the unsent operations in operations and in the
						// database for the next run.
						listenerOperationDispatcher.onAllOperationsDispatched();
					}
					else {
						// skip is true for pending operations and for operations that hit a bad
						// error; in that case the following operation is also skipped.
						if(skip) {
							if (iterator.hasNext() == false) {
								listenerOperationDispatcher.onAllOperationsDispatched();
								return;
							}
							else {
								// Skip the operation following the skipped one
								iterator.next();
							}
						}
						dispatchQueuedOperationsRecursively(iterator, listenerOperationDispatcher);
					}
				}
				@Override
				public void onAllOperationsDispatched() {}
			});
		}
		else {
			// When the copy is exhausted, a new pass starts from a fresh copy if performOperation
			// added operations during this pass.
			forceDispatcherInterruptionImmediately = false;
			// Example: the pass copy is [A, B] and C is added during the pass; after A and B are
			// removed, operations is [C], and [C] minus [A, B] leaves [C], so a new pass runs.
			List<Operation> operationsAdded = new LinkedList<Operation>(operations);
			operationsAdded.removeAll(operationsOfPass);
			if (operationsAdded.size() > 0) {
				dispatchOperations(listenerOperationDispatcher);
			}
			else {
				listenerOperationDispatcher.onAllOperationsDispatched();
			}
		}
	}

	/**
	 * Replaces each header string listed in entitiesClientKeyBefore with the server id that
	 * cacheDB holds for that client key, so an operation queued against a not-yet-sent entity
	 * sends the real id. The header is changed in place.
	 */
	private void prepareHeader(Operation operation) {
		Account account = settings.getAccount();
		if (operation.header != null) {
			for (String key : operation.header.keySet()) {
				Object value = operation.header.get(key);
				if (value != null && value instanceof String) {
					if (operation.entitiesClientKeyBefore.contains(value)) {
						long id = cacheDB.getEntityId(account, (String)value);
						operation.header.setLong(key, id);
					}
				}
			}
		}
	}

	/**
	 * Applies the same client-key-to-id replacement to a DataItem body or to each item of a
	 * Reorder body; any other body is returned unchanged.
	 */
	public ICVServiceTask.Payload prepareBody(Operation operation) {
		Account account = settings.getAccount();
		ICVServiceTask.Payload body = operation.body;
		if (body != null ) {
			if (body instanceof DataItem) {
				DataItem item = (DataItem)body;
				for (String key : item.keySet()) {
					Object value = item.get(key);
					if (value != null && value instanceof String) {
						if (operation.entitiesClientKeyBefore.contains(value)) {
							long id = cacheDB.getEntityId(account, (String)value);
							item.setLong(key, id);
						}
					}
				}
			}
			else if (body instanceof Reorder) {
				Reorder reorder = (Reorder)body;
				for (DataItem item : reorder.reordering) {
					for (String key : item.keySet()) {
						Object value = item.get(key);
						if (value != null && value instanceof String) {
							if (operation.entitiesClientKeyBefore.contains(value)) {
								long id = cacheDB.getEntityId(account, (String)value);
								item.setLong(key, id);
							}
						}
					}
				}
			}
		}
		return body;
	}

	/**
	 * Pending operations are reported with skip true before any request. Otherwise the stored copy
	 * is reloaded by id; if it is no longer in the database, it is dropped from the queue and the
	 * pass continues without skipping.
	 */
	private void dispatchQueuedOperation(final Operation operationToDispatch, final OperationDispatcherListener listenerOperationDispatcher) {
		if (isPendingOperation(operationToDispatch) == true) {
			listenerOperationDispatcher.onOperationDispatched(true);
			return;
		}
		final Operation operation = cacheDB.getOperation(operationToDispatch.id);
		if (operation == null) {
			operations.remove(operationToDispatch);
			listenerOperationDispatcher.onOperationDispatched(false);
			return;
		}
		prepareHeader(operation);
		operation.body = prepareBody(operation);
		final ICVServiceTask task = new ICVServiceTask(operation, this);
		if (operation.isSecured) task.setRestOAuthToken(settings.getRestOAuthToken());
		task.setServiceListener(new ICVServiceTask.ServiceListener() {
			@Override
			public void onResponseReceived(Response response) {
				synchronized(operations) {
					operations.remove(operationToDispatch);
					cacheDB.deleteOperation(operationToDispatch);
					if (operation.deletedEntityClientKey != null) {
						cacheDB.deleteEntityAndChilds(settings.getAccount(), operation.deletedEntityClientKey);
					}
					if (operation.insertedEntityClientKey != null) {
						// Store the server id of the inserted entity, so later operations
						// can replace its client key with the real id
						long id = 0;
						if (response instanceof ResponseItem) {
							ResponseItem responseItem = (ResponseItem)response;
							if (responseItem.data != null) {
								id = responseItem.data.getId();
								cacheDB.updateEntityId(settings.getAccount(), operation.insertedEntityClientKey, id);
							}
						}
						else if (response instanceof ResponseListItems) {
							ResponseListItems responseItems = (ResponseListItems) response;
							if (responseItems.data != null && responseItems.data.length > 0) {
								id = responseItems.data[0].getId();
								cacheDB.updateEntityId(settings.getAccount(), operation.insertedEntityClientKey, id);
							}
						}
					}
				}
				listenerOperationDispatcher.onOperationDispatched(false);
			}

			@Override
			public void onResponseError(Response response) {
				// Forwards response.skeep, which manageResponseError sets true only for bad errors
				// and unrecognised error types.
				if (listenerOperationDispatcher != null) listenerOperationDispatcher.onOperationDispatched(response.skeep);
			}
		});

		task.sendRequest();

	}

	/**
	 * Handles a failed response by its kind, stores the skip decision in response.skeep and then
	 * forwards the response to the listener. A network error interrupts the pass and returns to
	 * health polling. RESYNC_REQUIRED, OLD_DATA, FREE_PLAN_LIMITATION and NEWER_VERSION_REQUIRED
	 * drop a queued operation from the queue and the database. TRIAL_EXPIRED interrupts the pass,
	 * and NOT_AUTHORIZED or SCHEMA_NOT_AVAILABLE log out.
	 */
	public void manageResponseError(Operation operation, Response response, ICVServiceTask.ServiceListener listenerService) {
		boolean showDialogError = listenerService == null;
		boolean skip = false;
		if (response.isNetworkError) {
			forceDispatcherInterruptionImmediately = true;
			stopTimerSynchronization();
			startTimerServiceStatus();
		}
		else if (response.isBadError) {
			showDialogError = false;
			manageBadError(operation, response.statusCode, response.getErrorType());
			skip = true;
		}
		else if (response.getErrorType() == Response.ErrorType.RESYNC_REQUIRED) {
			showDialogError = false;
			settings.setForceCacheInvalidation(true);
			if (operation.mustBeQueued() == true) {
				synchronized(operations) {
					operations.remove(operation);
					cacheDB.deleteOperation(operation);
				}
			}
			else {
				// For a real-time operation a silent run is started; it is ignored if one is
				// already running.
				synchronize(false);
			}
		}
		else if (response.getErrorType() == Response.ErrorType.OLD_DATA) {
			showDialogError = false;
			settings.setForceCacheInvalidation(true);
			if (operation.mustBeQueued() == true) {
				synchronized(operations) {
					operations.remove(operation);
					cacheDB.deleteOperation(operation);
				}
			}
		    Intent intent = new Intent(ACTION_OPERATION_ERROR_OLD_DATA);
			sendBroadcast(intent);
		}
		else if (response.getErrorType() == Response.ErrorType.FREE_PLAN_LIMITATION) {
			if (operation.mustBeQueued() == true) {
				synchronized(operations) {
					operations.remove(operation);
					cacheDB.deleteOperation(operation);
				}
			}
		}
		else if (response.getErrorType() == Response.ErrorType.TRIAL_EXPIRED) {
			if (operation.mustBeQueued() == true) {
				synchronized(operations) {
					// The operation stays queued and stored; only the pass is stopped.
					forceDispatcherInterruptionImmediately = true;
				}
			}
			settings.setTrialExpired(true);
		    Intent intent = new Intent(ACTION_TRIAL_EXPIRED);
			sendBroadcast(intent);
		}
		else if (response.getErrorType() == Response.ErrorType.NOT_AUTHORIZED || response.getErrorType() == Response.ErrorType.SCHEMA_NOT_AVAILABLE) {
			if (operation.mustBeQueued() == true) {
				forceDispatcherInterruptionImmediately = true;
			}
			showDialogError = false;
			logout();
		}
		else if (response.getErrorType() == Response.ErrorType.NEWER_VERSION_REQUIRED) {
			if (operation.mustBeQueued() == true) {
				synchronized(operations) {
					operations.remove(operation);
					cacheDB.deleteOperation(operation);
				}
			}
		}
		else {
			showDialogError = false;
			manageBadError(operation, response.statusCode, response.getErrorType());
			skip = true;
		}

		// A dialog appears only when no listener was given and the error kind left the default in
		// place: network error, free plan limit, trial expiry or newer version required.
		if (showDialogError) {
			ICVActivity.showDialogError(response, this);
		}
		
		response.skeep = skip;
		if (listenerService != null) listenerService.onResponseError(response);
	}

	/**
	 * Sends at once without queueing; the caller's listener receives the response directly. Client
	 * keys are replaced the same way as for queued operations.
	 */
	public void dispatchRealTimeOperation(final Operation operation, final ICVServiceTask.ServiceListener listenerService) {
		final ICVServiceTask task = new ICVServiceTask(operation, this);
		prepareHeader(operation);
		operation.body = prepareBody(operation);
		if (operation.isSecured) task.setRestOAuthToken(settings.getRestOAuthToken());
		ICVLog.D(getClass().getName() + " - dispatching real time operation");
		task.setServiceListener(listenerService);
		task.sendRequest();
	}

	/**
	 * A queued operation is stored in the database and in memory. The caller then gets an empty
	 * instance of the operation's response class at once, or a plain Response if that cannot be
	 * created, as if the request had succeeded. A silent run is started if none is running.
	 */
	public synchronized void performOperation(final Operation operation, final ICVServiceTask.ServiceListener listenerService) {
		if (operation.mustBeQueued() == false) {
			dispatchRealTimeOperation(operation, listenerService);
		}
		else {
			synchronized(operations) {
				// Stored under the signed-in account, which loadOperations and reset select by.
				operation.accountId = settings.getAccount().getId();
				cacheDB.addOperation(operation);
				operations.add(operation);
				
			}
			Response fakeResponse;
			try {
				fakeResponse = (Response) operation.responseClass.newInstance();
			} catch (InstantiationException e) {
				fakeResponse = new Response();
			} catch (IllegalAccessException e) {
				fakeResponse = new Response();
			}

			if (listenerService != null) listenerService.onResponseReceived(fakeResponse);

			// During a running run, the end-of-pass check in dispatchQueuedOperationsRecursively
			// picks up the new operation.
			if (isSynchronizing == false) {
				synchronize(false);
			}
		}
	}
	
	@Override
	public void onResponseReceived(final Response response) {
		ICVLog.D(getClass().getName() + ": onResponseReceived");
		if (response instanceof ResponseAccount) {
			// Database work and the profile download start on a separate thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Account account = ((ResponseAccount) response).data;
					// The stored account replaces the one in settings, so later getAccount calls
					// use its saved id.
					account = (Account) cacheDB.saveAccount(account).value;
					settings.setAccount(account);

					// download the complete profiles
					serviceProfile.download();

					if (account.isPremium()) {
					    Intent intent = new Intent("com.alnolia.ACTION_PURCHASED_PREMIUM_ACCOUNT");
						sendBroadcast(intent);
					}
				}
			}).start();
		}
		else if (response instanceof ResponseAuthorization) {
			// Stored before continuing because invalidateCache reads isLastModifier from it.
			authorization = ((ResponseAuthorization)response).data;
			settings.setTrialExpired(authorization.isTrialExpired);
			
			continueSynchronizationAfterAuthorization();
			
			if (authorization.isTrialExpired) {
			    Intent intent = new Intent(ACTION_TRIAL_EXPIRED);
				sendBroadcast(intent);
				finalizeSynchronization(false);
			}
            else if (authorization.isPremium() == false && settings.wasTrialAlertShown() == false) {
                Intent intent = new Intent(ACTION_SHOW_TRIAL_ALERT);
                sendBroadcast(intent);
            }
		}
		else if (response instanceof ResponseGetDownloadedProfiles) {
			final ResponseGetDownloadedProfiles responseProfiles = (ResponseGetDownloadedProfiles)response;
			new Thread(new Runnable() {
				@Override
				public void run() {
					cacheDB.saveCompleteProfiles(settings.getAccount(), responseProfiles.data);
					// The only place in this class where the force flag is cleared, after the
					// downloaded profiles have been saved.
					settings.setForceCacheInvalidation(false);
					finalizeSynchronization(true);
				}
			}).start();
		}
	}

	/**
	 * Any account or profile service error ends the run as failed, which also clears
	 * isInvalidatingCache.
	 */
	@Override
	public void onResponseError(Response response) {
		ICVLog.D(getClass().getName() + " - onResponseError: " + response.errorCode);
		finalizeSynchronization(false);
	}

	private boolean isPendingOperation(Operation operation) {
		return pendingOperationIds.contains(operation.id);
	}

	/**
	 * Only queued operations become pending, and each one is reported and shown only once. The
	 * report copies the request and the backend error code, is logged through the account service,
	 * and opens OperationBadErrorActivity with the operation id. The operation stays pending until
	 * resolvePendingOperation is called with that id.
	 */
	private synchronized void manageBadError(final Operation operation, final long responseCode, final Response.ErrorType backendError) {
		// Report the operation and show the activity only once per pending operation
		if (operation.mustBeQueued() == true && isPendingOperation(operation) == false) {
			pendingOperationIds.add(operation.id);
			OperationBadError badError = new OperationBadError();
			badError.url = operation.getURL();
			badError.method = operation.method;
			if (operation.body != null) badError.body = operation.body.prepareToSend();
			if (operation.header != null) badError.header = operation.header.prepareToSend();
			badError.parameters = operation.queryParameters;
			badError.responseCode = responseCode;
			if (backendError != null) badError.errorDescription = backendError.getCode();

			serviceAccount.logOperationBadError(badError);

			Intent intent = new Intent(this, OperationBadErrorActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("_id", operation.id);
			startActivity(intent);
		}
	}

	/**
	 * Clears only the in-memory lists; callers reset the database rows themselves.
	 */
	private void clearQueue() {
		synchronized(operations) {
			operations.clear();
		}
		synchronized(pendingOperationIds) {
			pendingOperationIds.clear();
		}
	}

    public void logout() {
		// Synchronization is disabled first so no run starts during teardown. CVs and cache rows
		// are deleted while settings still hold the account, before settings.reset clears it.
		canSynchronize = false;
		CVPreviewManager managerCVs = new CVPreviewManager(getApplicationContext(), settings, this);
		managerCVs.deleteAll(cacheDB, settings.getAccount());

		cacheDB.reset(settings.getAccount());

		settings.reset(getApplicationContext(), this);
		authorization = null;

		clearQueue();

		stopTimerSynchronization();
		stopTimerServiceStatus();

		Intent intent = new Intent(ACTION_LOGOUT);
		sendBroadcast(intent);

		intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

    // Downloads a static resource to check that the backend is reachable
    private void checkServiceStatus() {
        String urlString = System.getProperty("icv.url.health", "https://www.resume-backend.example/app/resources/assets/img/health.png");

    	ICVLog.D("Checking iCV services stauts...");
    	try{
    		URL url = new URL(urlString);
    		HttpURLConnection conn = ((HttpURLConnection)url.openConnection());
    		// Both connect and read time out after VerySmall, 5 * 1000 = 5000 ms.
    		conn.setConnectTimeout(TimeOutInterval.VerySmall.get());
    		conn.setReadTimeout(TimeOutInterval.VerySmall.get());
    		conn.setRequestProperty("Content-Type", "image/png");
    		InputStream is = conn.getInputStream();
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		int nRead;
    		byte[] data = new byte[1024];
    		// The body is read fully and discarded; only the status code decides the outcome.
    		while ((nRead = is.read(data, 0, data.length)) != -1) {
    			buffer.write(data, 0, nRead);
    		}
    		buffer.flush();
    		is.close();
    		// HTTP 200 stops the polling, marks the backend reachable and starts a silent run. Any
    		// other code, or an IOException, leaves the timer polling every 10000 ms.
    		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
    			stopTimerServiceStatus();
    			synchronize(false);
    		}
    		conn.disconnect();
    	}
    	catch(IOException ex) {
    		ICVLog.E(ex.getLocalizedMessage(), ex);
    	}
    }

    /**
     * With delete true, the operation is removed from the queue and the database and a cache reset
     * is forced. With delete false, it stays queued to be retried. Either way it stops being
     * pending and a silent run starts.
     */
    public synchronized void resolvePendingOperation(long operationId, boolean delete) {
    	if (delete == true) {
    		settings.setForceCacheInvalidation(true);
    		synchronized(operations) {
        		for (Operation operation : operations) {
        			if (operation.id == operationId) {
        				// Breaking right after the removal ends the for-each loop before its
        				// iterator sees the changed list.
        				operations.remove(operation);
    					cacheDB.deleteOperation(operation);
        				break;
        			}
        		}
    		}
    	}
    	// The long argument boxes to Long, so this removes by value, not by index.
    	pendingOperationIds.remove(operationId);
    	synchronize(false);
    }
}
