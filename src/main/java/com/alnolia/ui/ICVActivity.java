/*
 * Base activity for the app's screens: it locks orientation by device class, wraps each content
 * layout with a sliding no-connection banner, binds to OperationsDispatcherService on every start
 * and reacts to its broadcasts with a shared synchronization loader. It also owns an
 * InAppBillingManager whose purchase callbacks close the loading dialog. The banner methods rely
 * on the view that setContentView creates. Subclasses change behavior by overriding hooks such as
 * hideActionBar, navigationUpHandled, hasParentActivity, onSynchronized and
 * performingCacheInvalidation. The logout, premium and trial checks show a dialog and return false
 * to stop the caller.
 */
package com.alnolia.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.cache.CacheDB;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.managers.inappbilling.InAppBillingManager;
import com.alnolia.managers.inappbilling.InAppBillingManagerListener;
import com.alnolia.model.descriptor.schema.SchemaItem;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.ui.dashboard.DashboardActivity;
import com.alnolia.ui.dialogs.DialogLoading;
import com.alnolia.ui.dialogs.PurchasePremiumAccountDialog;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Settings;

public class ICVActivity extends FragmentActivity implements ICVServiceTask.ServiceListener, InAppBillingManagerListener {

	/**
	 * Created in onCreate; lifetime tied to this activity instance.
	 */
	public CacheDB cacheDB;
	/**
	 * Holds the persisted flags read here: the banner enable state, trial state, pending purchase
	 * and account.
	 */
	public Settings settings;
	
	/**
	 * Created in onCreate and released in onDestroy; it receives onActivityResult first, and this
	 * activity is its listener.
	 */
	public InAppBillingManager managerInAppBilling;

	/**
	 * Any value of the appOrientation integer resource other than the portrait constant counts as
	 * a tablet, so the resource selects the device class per configuration.
	 */
	public boolean isTablet() {
		int appOrientation = getResources().getInteger(R.integer.appOrientation);
		return appOrientation != Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Set true in onResume and false in onPause.
	 */
	public boolean isResumed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Tablets are locked to sensor landscape and phones to portrait before the window is
		// created.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Notifications
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.alnolia.ACTION_CONNECTION_STATUS_CHANGED");
			intentFilter.addAction("com.alnolia.ACTION_SYNCHRONIZATION_STARTED");
			intentFilter.addAction("com.alnolia.ACTION_INVALIDATING_ENTITIES_DB");
			intentFilter.addAction("com.alnolia.ACTION_SYNCHRONIZATION_ENDED");
			intentFilter.addAction("com.alnolia.ACTION_LOGOUT");
			intentFilter.addAction("com.alnolia.ACTION_OPERATION_ERROR_OLD_DATA");

			// Registered here and unregistered only in onDestroy, so sync, logout and old-data
			// broadcasts still reach activities that are paused or stopped.
			registerReceiver(receiverOperationsDispatcherService, intentFilter);
		}

		super.onCreate(savedInstanceState);
		
		// One loader per activity, shared by showLoader, hideLoaderWithSuccess and the purchase
		// callbacks; it is separate from the synchronization dialog.
		dialogLoading = new DialogLoading(this);

		ICVLog.D(this.getClass().getName() + ": onCreate");

		// Settings
		settings = new Settings(this);

		// Data Base
		cacheDB = new CacheDB(getApplicationContext());

		// Subclasses hide the action bar by returning true from hideActionBar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null && hideActionBar())
			actionBar.hide();

		// Calls the override below, which sets the Up button from hasParentActivity.
		invalidateOptionsMenu();
		
		
		managerInAppBilling = new InAppBillingManager();
		managerInAppBilling.onCreate(this, this);
	}
	
	/**
	 * Billing results are consumed by the manager when it recognizes the request; anything else
	 * goes to the normal fragment handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Pass on the activity result to the helper for handling
	    if (!managerInAppBilling.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	private DialogLoading dialogLoading;

	/**
	 * Banner view found by setContentView; setAlertNoConnection reads its measured height and
	 * changes its top margin.
	 */
	private View viewAlertNoConnection;

	@Override
	public void setContentView(int layoutResID) {
		// The screen layout is inflated first and the banner second, so the banner is the later
		// child of the RelativeLayout and draws on top of the content.
		RelativeLayout layoutMain = new RelativeLayout(this);
		getLayoutInflater().inflate(layoutResID, layoutMain);

		getLayoutInflater().inflate(R.layout.alert_no_connectivity, layoutMain);

		viewAlertNoConnection = layoutMain.findViewById(R.id.view_alert_no_connectivity);
		viewAlertNoConnection.setVisibility(View.GONE);
		// Closing disables the banner in settings and slides it away over 500 ms;
		// setAlertNoConnection re-enables the setting whenever the service reports a connection,
		// so the close lasts only until connectivity returns.
		View buttonClose = viewAlertNoConnection.findViewById(R.id.button_close);
		buttonClose.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settings.setAlertNoConnectionEnabled(false);
				setAlertNoConnection(false);
			}
		});

		ICVTextView label = (ICVTextView) viewAlertNoConnection.findViewById(R.id.label);
		label.setTextColor(Color.WHITE);
		label.setTextSize(ICVTextView.ICVTextSize.SMALL);

		super.setContentView(layoutMain);
	}

	// Operations Dispatcher Service
	public OperationsDispatcherService serviceOperationsDispatcher;
	/**
	 * Guards unbindService in onStop, which must only run for an active binding.
	 */
	boolean isBound = false;
	/**
	 * onStart binds again on every start, but this flag makes onBindToServiceOperationDispatcher
	 * run only on the first connection for this instance.
	 */
	boolean firstBound = true;
	private ServiceConnection serviceConnectionOperationsDispatcher = new ServiceConnection() {

		// Runs on the main thread after bindService in onStart; it stores the service instance
		// used by the logout, online and synchronization checks.
		public void onServiceConnected(ComponentName className, IBinder service) {
			OperationsDispatcherService.OperationsDispatcherServiceBinder binder = (OperationsDispatcherService.OperationsDispatcherServiceBinder) service;
			serviceOperationsDispatcher = binder.getService();
			isBound = true;

			ICVLog.D(ICVActivity.this.getClass().getName() + ": " + "onBindToServiceOperationDispatcher");

			if (firstBound) {
				firstBound = false;
				onBindToServiceOperationDispatcher();
			}
		}

		// Only clears isBound; serviceOperationsDispatcher keeps the last instance.
		public void onServiceDisconnected(ComponentName className) {
			isBound = false;
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so trial alerts only appear on the
	 * screen in front.
	 */
	private BroadcastReceiver receiverTrialNotfications = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.alnolia.ACTION_SHOW_TRIAL_ALERT".equals(action)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ICVActivity.this);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.web_home_pricing_free_trial)).setTitle(R.string.web_home_pricing_free);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trial alert is recorded as shown only when the user taps OK.
						settings.setTrialAlertShown(true);
						dialog.dismiss();
					}
				});

				builder.show();
			} else if ("com.alnolia.ACTION_TRIAL_EXPIRED".equals(action)) {
				// Shows the expiry dialog only if settings already mark the trial as expired.
				checkTrialIsExpired();
			}
		}
	};

	private BroadcastReceiver receiverOperationsDispatcherService = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Se está actualizando
			if ("com.alnolia.ACTION_SYNCHRONIZATION_STARTED".equals(action)) {
				// Any sync start shows the shared synchronization dialog if it is not already up.
				updateDialogSynchronization();
			}

			// Invalida la cache
			else if ("com.alnolia.ACTION_INVALIDATING_ENTITIES_DB".equals(action)) {
				// By default the activity closes when entity caching is invalidated; subclasses
				// that clear finishWhenStartingToInvalidateEntitiesDB stay open, keep the loader
				// updated and get the performingCacheInvalidation hook.
				if (finishWhenStartingToInvalidateEntitiesDB) {
					finish();
				} else {
					updateDialogSynchronization();
					performingCacheInvalidation();
				}
			}

			// Fin de actualización
			else if ("com.alnolia.ACTION_SYNCHRONIZATION_ENDED".equals(action)) {
				// Runs first in every case so the synchronization dialog turns into its success
				// state and is dismissed later.
				updateDialogSynchronization();

				if (logoutAfterSynchronization) {
					// The flag is cleared before logout is retried, so a retry that starts another
					// sync sets it again rather than looping on a stale value.
					logoutAfterSynchronization = false;
					// Changes still unsent (the sync failed): logout() would only sync again.
					if (!serviceOperationsDispatcher.needToSynchronize())
						logout();
				} else {
					// Ordinary sync end: subclass hook, then the dashboard alone retries restoring
					// a pending purchase.
					onSynchronized();

					if (settings.getPendingPurchase() != null && ICVActivity.this instanceof DashboardActivity)
						managerInAppBilling.restorePurchases();
				}
			}

			// Hay cambios en la conexión
			else if ("com.alnolia.ACTION_CONNECTION_STATUS_CHANGED".equals(action)) {
				// Animated (fast is false), and a no-op when the banner already matches the
				// connection state.
				setAlertNoConnection(false);
			}

			// Logout
			else if ("com.alnolia.ACTION_LOGOUT".equals(action)) {
				finish();
			}

			// Exception Old Data
			else if ("com.alnolia.ACTION_OPERATION_ERROR_OLD_DATA".equals(action)) {
				// Only the dashboard shows the old-data message; other screens ignore the
				// broadcast.
				if (ICVActivity.this instanceof DashboardActivity == false)
					return;

				// A non-null dialogOldData means the message is already on screen, so repeated
				// broadcasts do not stack dialogs.
				if (dialogOldData != null)
					return;

				AlertDialog.Builder builder = new AlertDialog.Builder(ICVActivity.this);
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.message_error_old_data)).setTitle(R.string.app_name);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared on OK so that a later broadcast can show the message again.
						dialogOldData = null;
						dialog.dismiss();
					}
				});

				dialogOldData = builder.create();
				dialogOldData.show();
			}
		}
	};

	private Dialog dialogOldData;

	private boolean alertNoConnectionIsShown = false;

	/**
	 * Set by logout when unsent changes force a sync first; read and cleared when the sync-ended
	 * broadcast arrives.
	 */
	private boolean logoutAfterSynchronization = false;

	/**
	 * First-connection setup: it clears any synchronization listener on the service, announces the
	 * binding by broadcast, syncs the banner instantly (fast gives a zero-length animation) and
	 * shows the loader if a sync is already running.
	 */
	public void onBindToServiceOperationDispatcher() {
		serviceOperationsDispatcher.setSynchronizationListener(null);

		{
			// Send a broadcast
			Intent intent = new Intent();
			intent.setAction("com.alnolia.ACTION_BIND_TO_SERVICE_OPERATIONS_DISPATCHER");
			sendBroadcast(intent);
		}

		// Update no connecion alert
		setAlertNoConnection(true);

		updateDialogSynchronization();
	}

	@Override
	public void onResume() {
		// Set before super.onResume so the flag is already true while subclasses resume.
		isResumed = true;

		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.alnolia.ACTION_SHOW_TRIAL_ALERT");
			intentFilter.addAction("com.alnolia.ACTION_TRIAL_EXPIRED");

			// Paired with the unregisterReceiver in onPause; each resume registers the receiver
			// again.
			registerReceiver(receiverTrialNotfications, intentFilter);
		}

		// The loader and banner are refreshed on every resume, since sync or connectivity may have
		// changed while the screen was hidden.
		super.onResume();
		updateDialogSynchronization();

		ICVLog.D(this.getClass().getName() + ": onResume");

		setAlertNoConnection(true);
	}

	@Override
	public void onPause() {
		isResumed = false;

		unregisterReceiver(receiverTrialNotfications);

		super.onPause();

		ICVLog.D(this.getClass().getName() + ": onPause");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// BIND_AUTO_CREATE starts the service when needed; the connection result arrives
		// asynchronously in serviceConnectionOperationsDispatcher.
		bindService(new Intent(this, OperationsDispatcherService.class), serviceConnectionOperationsDispatcher, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unbind from the service
		if (isBound) {
			// Only unbinds when a binding exists, and resets isBound so a second onStop does
			// nothing.
			unbindService(serviceConnectionOperationsDispatcher);
			isBound = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		ICVLog.D(this.getClass().getName() + ": onDestroy");

		// Pairs with the registration at the top of onCreate.
		unregisterReceiver(receiverOperationsDispatcherService);
		
		managerInAppBilling.onDestroy();
	}

	/**
	 * Hook read once in onCreate; returning true hides the action bar.
	 */
	public boolean hideActionBar() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		ICVLog.D(this.getClass().getName() + ": onBackPressed");
	}

	/**
	 * Hook for the Up button: returning true means the subclass handled it, so only the menu is
	 * refreshed instead of navigating to the parent.
	 */
	public boolean navigationUpHandled() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ICVLog.D(ICVActivity.this.getClass().getName() + ": onOptionsItemSelected " + item.getItemId());

		// Returning true consumes the Home/Up press whichever branch runs.
		if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; go home
			if (navigationUpHandled() == false) {
				NavUtils.navigateUpFromSameTask(this);
			} else {
				invalidateOptionsMenu();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hook read by invalidateOptionsMenu to enable the Up arrow; defaults to true for every
	 * screen.
	 */
	public boolean hasParentActivity() {
		return true;
	}

	/**
	 * Every menu refresh also reapplies the Up button state, so a subclass whose hasParentActivity
	 * changes can update it by calling this.
	 */
	@Override
	public void invalidateOptionsMenu() {
		super.invalidateOptionsMenu();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(hasParentActivity());
			actionBar.setHomeButtonEnabled(hasParentActivity());
		}
	}

	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// check if no view has focus:
		View viewInFocus = getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (viewInFocus != null)
			inputManager.hideSoftInputFromWindow(viewInFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// Service Listener
	public void onResponseReceived(Response response) {
	}

	/**
	 * Default handler for failed service tasks; it shows the shared error dialog with this
	 * activity as context.
	 */
	public void onResponseError(Response response) {
		ICVActivity.showDialogError(response, this);
	}

	/**
	 * Chooses the message in order: for a server error with an errorCode, the label looked up by
	 * SchemaItem.getLabel; for a server error with no code but an errorDesc, that text; otherwise
	 * the generic system error string.
	 */
	public static void showDialogError(Response response, Context context) {
		String errorLabel = null;
		if (response.isServerError && !TextUtils.isEmpty(response.errorCode)) {
			errorLabel = SchemaItem.getLabel(context, response.errorCode);
		} else if (response.isServerError && TextUtils.isEmpty(errorLabel) && !TextUtils.isEmpty(response.errorDesc)) {
			// errorLabel is still null here, so this branch depends only on a server error having
			// no code and a non-empty description.
			errorLabel = response.errorDesc;
		} else {
			errorLabel = context.getString(R.string.message_error_system);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(errorLabel).setTitle(R.string.app_name);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Non-cancelable message under the app title, closed only by OK.
	 */
	public void showDialogError(String errorLabel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(errorLabel).setTitle(R.string.app_name);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Same as showDialogError but with an added cancel button; both buttons only close the dialog.
	 */
	public void showDialogInfo(String errorLabel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(errorLabel).setTitle(R.string.app_name);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.ui_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A message id of 0 is passed for both messages.
	 */
	public void showLoader(boolean show) {
		showLoader(show, 0, 0);
	}
	
	/**
	 * Switches the loader to its success state on the UI thread, then dismisses it 2500 ms later
	 * through a Handler on the calling thread's looper, so the success state stays visible for
	 * that long.
	 */
	public void hideLoaderWithSuccess() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialogLoading.stopLoadingWithSuccess();
			}
		});
			
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				dialogLoading.dismiss();				
			}
		}, 2500);
	}

	/**
	 * Showing resets the messages, restarts the animation and shows the dialog, all inside
	 * runOnUiThread; hiding dismisses at once on the calling thread.
	 */
	public void showLoader(boolean show, final int messageLoadingResId, final int messageFinalizingResId) {
		if (show) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reset
					dialogLoading.setMessages(messageLoadingResId, messageFinalizingResId);
					// Play
					dialogLoading.startLoading();
					// Show
					dialogLoading.show();
				}
			});
		} else {
			// Hide
			dialogLoading.dismiss();
		}
	}
	
	/**
	 * Proceso de logout
	 */
	public void logout() {
		// HAY UNA COMPRA PENDIENTE?
		if (!checkPendingPurchase())
			return;

		// ESTAMOS ONLINE? (en caso de logout exigimos estar online)
		if (!checkIsOnline())
			return;

		// HAY CAMBIOS POR SUBIR Y NO ESTÁ EXPIRADA LA CUENTA DE LA PRUEBA?
		if (!settings.isTrialExpired() && serviceOperationsDispatcher.needToSynchronize()) {
			// Logout waits for the upload: the sync-ended broadcast reads this flag and calls
			// logout again once nothing is left to send.
			logoutAfterSynchronization = true;
			serviceOperationsDispatcher.synchronize();
		}
		// PIDE CONFIRMACIÓN Y HACE LOGOUT
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.message_alert_logout).setTitle(R.string.app_name);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The request goes to the service; this activity finishes when the
					// ACTION_LOGOUT broadcast reaches its receiver.
					serviceOperationsDispatcher.logout();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Synchronized because it is called from lifecycle methods, the close button and broadcasts.
	 * It does nothing until the service is bound, and alertNoConnectionIsShown records which
	 * direction was last animated.
	 */
	private synchronized void setAlertNoConnection(boolean fast) {
		// Service
		if (serviceOperationsDispatcher != null) {
			// Any connected state re-enables the banner, undoing an earlier tap on close.
			boolean isConnected = serviceOperationsDispatcher.isConnected();

			// Habilitamos el "No Connection" alert
			if (isConnected)
				settings.setAlertNoConnectionEnabled(true);

			ValueAnimator a = null;

			// Ojo! no mostramos el alert si está deshabilitado por el usuario
			if (!isConnected && settings.isAlertNoConnectionEnabled() && !alertNoConnectionIsShown) {
				
				alertNoConnectionIsShown = true;

				// Slide in: with a measured height of 48 px, topMargin animates from -48 to 0,
				// moving the banner from just above the top edge into view.
				a = ValueAnimator.ofInt((-1) * viewAlertNoConnection.getMeasuredHeight(), 0);
			}

			// Hidden once connected, or once the user has closed it.
			if ((isConnected || !settings.isAlertNoConnectionEnabled()) && alertNoConnectionIsShown) {
				alertNoConnectionIsShown = false;

				// Reverse slide: for a height of 48, topMargin runs from 0 to -48.
				a = ValueAnimator.ofInt(0, (-1) * viewAlertNoConnection.getMeasuredHeight());
			}

			if (a != null) {
				a.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						// The listeners read the flag at callback time, so a later call that flips
						// it decides the banner's final visibility.
						if (alertNoConnectionIsShown) {
							viewAlertNoConnection.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (alertNoConnectionIsShown == false) {
							viewAlertNoConnection.setVisibility(View.GONE);
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						if (alertNoConnectionIsShown == false) {
							viewAlertNoConnection.setVisibility(View.GONE);
						}
					}
				});
				a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						// Each frame writes the animated value into the RelativeLayout top margin,
						// which moves the banner.
						int val = (Integer) valueAnimator.getAnimatedValue();
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewAlertNoConnection.getLayoutParams();
						layoutParams.topMargin = val;
						viewAlertNoConnection.setLayoutParams(layoutParams);
					}
				});
				// A duration of 0 applies the end position at once, which is used for the initial
				// state after binding and on resume.
				a.setDuration(fast ? 0 : 500);
				a.start();
			}
		}
	}

	/**
	 * Non-null while a synchronization loader is on screen; it is separate from dialogLoading.
	 */
	private DialogLoading dialogSynchronization;

	/**
	 * Shows one loader while the service is synchronizing and turns it into a success state when
	 * synchronization stops; skipped while finishing or before the service is bound.
	 */
	public synchronized void updateDialogSynchronization() {
		if (isFinishing())
			return;

		ICVLog.D(ICVActivity.this.getClass().getName() + ": Updating loader synnchronization");

		if (serviceOperationsDispatcher == null)
			return;

		if (serviceOperationsDispatcher.isSynchronizing()) {
			// Only one dialog is created per sync, so repeated start broadcasts and resumes do not
			// stack loaders.
			if (dialogSynchronization == null) {
				dialogSynchronization = new DialogLoading(this);
				dialogSynchronization.setMessages(R.string.ui_syncronize, R.string.message_success_sync);
				
				dialogSynchronization.startLoading();
				dialogSynchronization.show();

				ICVLog.D(ICVActivity.this.getClass().getName() + ": Showing loader synnchronization");
			}
		} else {
			if (dialogSynchronization != null) {				
				// The field is cleared at once so a new sync can open a fresh dialog, while this
				// local keeps the old one for the delayed dismiss 2500 ms later.
				final DialogLoading dialogToDismiss = dialogSynchronization;
				
				dialogSynchronization.stopLoadingWithSuccess();
				dialogSynchronization = null;
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						dialogToDismiss.dismiss();
					}
				}, 2500);		

				ICVLog.D(ICVActivity.this.getClass().getName() + ": Hiding loader synnchronization");
			}
		}
	}

	/**
	 * Hook called when a synchronization ends that was not started for logout.
	 */
	public void onSynchronized() {

	}

	/**
	 * Returns true when online; otherwise it shows the online-required dialog and returns false.
	 */
	public boolean checkIsOnline() {
		if (serviceOperationsDispatcher.isConnected()) {
			return true;
		} else {
			showDialogError(getString(R.string.message_alert_online));
			return false;
		}
	}

	/**
	 * Returns true when no purchase is pending; otherwise it shows the purchase error and returns
	 * false.
	 */
	public boolean checkPendingPurchase() {
		if (settings.getPendingPurchase() == null) {
			return true;
		} else {
			showDialogError(getString(R.string.message_error_purchase));
			return false;
		}
	}

	/**
	 * Returns true for a premium account. Otherwise it opens the purchase dialog, asks the billing
	 * manager to show its not-signed-in dialog and returns false.
	 */
	public boolean checkIsPremium() {
		if (settings.getAccount() != null && settings.getAccount().isPremium()) {
			return true;
		} else {
			PurchasePremiumAccountDialog dialog = new PurchasePremiumAccountDialog(this, managerInAppBilling,
					new PurchasePremiumAccountDialog.OnPurchasePremiumAccountListener() {

						@Override
						public void onPurchasePremiumAccount() {
							// The loader stays up with a success message until onPurchased hides
							// it.
							showLoader(true, 0, R.string.message_success);
				
							managerInAppBilling.purchasePremiumAccount();
						}
					});
			dialog.show();
		
			managerInAppBilling.showDialogNotSignedIn();
			
			return false;
		}
	}

	/**
	 * Returns true and shows the expiry dialog only when settings mark the trial as expired; the
	 * buy button goes through checkIsPremium.
	 */
	public boolean checkTrialIsExpired() {
		if (settings.isTrialExpired()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.message_error_account_trialExpired)).setTitle(R.string.message_error_account_trialExpired_title);
			builder.setPositiveButton(R.string.ui_purchase_buy, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					checkIsPremium();
				}
			});

			builder.setNegativeButton(R.string.message_response_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return false;
	}

	/**
	 * True makes the activity finish on the cache-invalidation broadcast; subclasses set false to
	 * stay open and receive performingCacheInvalidation.
	 */
	protected boolean finishWhenStartingToInvalidateEntitiesDB = true;

	public void performingCacheInvalidation() {

	}

	/**
	 * The loader opened here is closed in onCheckedProductsAvailability.
	 */
	public void checkProductsAvailability() {
		showLoader(true);
		managerInAppBilling.checkProductsAvailability();
	}
	
	/**
	 * The loader is closed by onPurchasedRestored, which also handles restores started from the
	 * sync-ended broadcast.
	 */
	public void restorePurchases() {
		showLoader(true, 0, R.string.message_success_purchase_restore);
		managerInAppBilling.restorePurchases();
	}

	/**
	 * Success plays the success state and then dismisses; failure dismisses the loader at once.
	 */
	@Override
	public void onPurchased(String purchasedItemId, boolean success) {
		if (success)
			hideLoaderWithSuccess();
		else
			showLoader(false);
	}

	@Override
	public void onPurchasedRestored(boolean success) {
		if (success)
			hideLoaderWithSuccess();
		else
			showLoader(false);
	}

	@Override
	public void onCheckedProductsAvailability() {
		showLoader(false);
	}

}
