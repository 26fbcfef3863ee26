/*
 * Runs in-app purchases and purchase restores for a device's app store, delegating store work to
 * an Amazon or Google Play backend chosen from the device type. A purchase goes through sign-in,
 * online and pending-purchase checks. The backend returns a receipt, and the purchase is kept as a
 * pending record in settings, saved to the server through AccountService, then consumed with the
 * store. A "can be consumed" flag in settings records how far that sequence got, so
 * restorePurchases can resume it. Restore then walks pending purchase, premium account and theme
 * purchases in sequence, ending with listener.onPurchasedRestored. onCreate must run first,
 * because every other path uses the activity and listener it stores.
 */
package com.alnolia.managers.inappbilling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.managers.inappbilling.googleplay.GooglePlayInAppBillingManager;
import com.alnolia.model.DataItem;
import com.alnolia.model.DataItem.Key;
import com.alnolia.model.account.Account;
import com.alnolia.model.descriptor.Model;
import com.alnolia.services.ICVServiceTask.ServiceListener;
import com.alnolia.services.Response;
import com.alnolia.services.ResponseItem;
import com.alnolia.services.ResponseListItems;
import com.alnolia.services.account.AccountService;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.services.profile.ResponseGetDownloadedProfiles;
import com.alnolia.ui.ICVActivity;
import com.alnolia.utilities.Constants;
import com.alnolia.utilities.ICVLog;

import java.util.HashMap;
import java.util.Map;

public class InAppBillingManager {

	/**
	 * Broadcast after a premium account purchase is saved or the server reports the account as
	 * already premium.
	 */
	public static final String ACTION_PURCHASED_PREMIUM_ACCOUNT = "com.alnolia.ACTION_PURCHASED_PREMIUM_ACCOUNT";

	/**
	 * Builds store SKUs from a shared prefix: PREMIUM_ACCOUNT gives
	 * "com.android.icv.premium_account", and THEME with value "abc" gives
	 * "com.android.icv.theme.abc". THEME with no value gives "com.android.icv.theme", which
	 * savePurchase uses as a prefix test.
	 */
	public enum PurchaseType {
		PREMIUM_ACCOUNT {
			@Override
			public String getId(String... values) {
				return super.getId() + "premium_account";
			}
		},
		EXTERNAL_PROFILE {
			@Override
			public String getId(String... values) {
				return super.getId() + "external_profile";
			}
		},
		THEME {
			@Override
			public String getId(String... values) {
				String id = super.getId() + "theme";
				if (values != null && values.length > 0) {
					id += "." + values[0];
				}
				return id;
			}
		};

		/**
		 * Base prefix only; each constant calls super.getId() to get it and appends its own
		 * suffix, ignoring any extra values except THEME's first.
		 */
		public String getId(String... values) {
			return "com.android.icv.";
		}
	}

	public interface OnPurchaseConsumedListener {
		public void onPurchaseConsumed(boolean success);
	}

	/**
	 * Activity and listener are set in onCreate; activity supplies settings, cache, service
	 * dispatcher and dialogs to every flow.
	 */
	private ICVActivity activity;
	private InAppBillingManagerListener listener;
	private InAppBillingManagerInterface manager;
	/**
	 * In-memory purchase record held between purchase() and a non-null onPurchased(), holding the
	 * sku plus the request body.
	 */
	private DataItem currentPendingPurchase = null;

	/**
	 * Any device type other than the two handled leaves manager null, which isEnabled then reports
	 * as false.
	 */
	public InAppBillingManager() {
		switch (Constants.androidDeviceType) {
		case ANDROID_AMZN:
			manager = new AmazonInAppBillingManager();
			break;

		case ANDROID_GOOGL:
			manager = new GooglePlayInAppBillingManager();
			break;
		}
	}

	/**
	 * Passes this object to the backend along with the activity and its settings.
	 */
	public void onCreate(ICVActivity activity, InAppBillingManagerListener listener) {
		this.activity = activity;
		this.listener = listener;
		manager.onCreate(activity, activity.settings, this);
	}

	public void checkProductsAvailability() {
		manager.checkProductsAvailability();
	}

	/**
	 * A SKU with no price from the backend counts as not purchasable, even if the backend allows
	 * it.
	 */
	public boolean isPurchable(String sku) {
		return manager.isPurchable(sku) && getPrice(sku) != null;
	}

	public String getPrice(String sku) {
		return manager.getPrice(sku);
	}

	/**
	 * Returns true, after showing a non-cancelable dialog, when billing is not enabled; returns
	 * false with no UI otherwise. purchase() and onPurchased() use a true result to stop or to
	 * skip their own error dialog.
	 */
	public boolean showDialogNotSignedIn() {
		boolean notSignedIn = false;
		if (!isEnabled()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(R.string.app_name);
			switch (Constants.androidDeviceType) {
			case ANDROID_AMZN:
				builder.setMessage(R.string.message_error_purchase_amazonSignIn);
				break;
			case ANDROID_GOOGL:
				builder.setMessage(R.string.message_error_purchase_googlePlaySignIn);
				break;
			}

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On Amazon builds the OK button also opens a browser page for getting the
					// store app before dismissing.
					if (Constants.BUILD_FOR_AMAZON) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/getandroidapp"));
						activity.startActivity(browserIntent);
					}

					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();

			notSignedIn = true;

		}
		return notSignedIn;
	}

	public void onCheckedProductsAvailability() {
		if (listener != null) {
			listener.onCheckedProductsAvailability();
		}
	}

	public void purchasePremiumAccount() {
		String sku = PurchaseType.PREMIUM_ACCOUNT.getId();
		purchase(sku, null);
	}

	/**
	 * The theme SKU carries the model code, and the body tells the server the product type and
	 * code.
	 */
	public void purchaseTheme(Model model) {
		String sku = PurchaseType.THEME.getId(model.code);
		DataItem body = new DataItem();
		body.setString(Key.productType.name(), PurchaseType.THEME.name());
		body.setString(Key.productCode.name(), model.code);
		purchase(sku, body);
	}

	/**
	 * Profile fields go nested under "profileDto", and productCode here is the SKU itself rather
	 * than a model code.
	 */
	public void purchaseExternalProfile(String profileName, String languageCode, String externalFirstName, String externalLastName) {
		String sku = PurchaseType.EXTERNAL_PROFILE.getId();
		DataItem bodyProfile = new DataItem();
		bodyProfile.setString(Key.name.name(), profileName);
		bodyProfile.setString(Key.langCode.name(), languageCode);
		bodyProfile.setString(Key.externalFirstName.name(), externalFirstName);
		bodyProfile.setString(Key.externalLastName.name(), externalLastName);

		DataItem body = new DataItem();
		body.put("profileDto", bodyProfile);
		body.setBoolean(Key.isGift.name(), false);
		body.setString(Key.productType.name(), PurchaseType.EXTERNAL_PROFILE.name());
		body.setString(Key.productCode.name(), sku);
		purchase(sku, body);
	}

	/**
	 * Guards run in order: billing sign-in, network, then the activity's pending-purchase check.
	 * Any failure reports onPurchased(sku, false) at once and the store is never contacted.
	 */
	private void purchase(String sku, DataItem body) {
		if (showDialogNotSignedIn()) {
			if (listener != null) {
				listener.onPurchased(sku, false);
			}

		} else if (!activity.checkIsOnline()) {
			if (listener != null) {
				listener.onPurchased(sku, false);
			}

		} else if (!activity.checkPendingPurchase()) {
			if (listener != null) {
				listener.onPurchased(sku, false);
			}

		} else {
			DataItem item;
			if (body == null) {
				item = new DataItem();

			} else {
				// The sku is set on the result of body.copy(), while the backend call below
				// receives body itself.
				item = body.copy();
			}
			item.setString(Key.sku.name(), sku);

			// Kept until the backend reports back through onPurchased, which moves it into
			// settings.
			currentPendingPurchase = item;

			manager.purchase(activity, sku, body);
		}
	}

	/**
	 * A null receipt means the store purchase did not complete. All pending state is cleared, and
	 * an error dialog is shown unless the sign-in dialog appears instead. A non-null receipt
	 * starts the save-then-consume sequence.
	 */
	public void onPurchased(final String sku, final String receipt) {
		if (receipt == null) {
			currentPendingPurchase = null;

			activity.settings.setPendingPurchase(null);
			activity.settings.setPendingPurchaseCanBeConsumed(false);

			if (!showDialogNotSignedIn()) {
				activity.showDialogError(activity.getString(R.string.message_error_purchase_failed));
			}

			if (listener != null) {
				listener.onPurchased(sku, false);
			}

		} else {

			// The in-memory record is written to settings and read back, so the receipt and
			// premium fields below are added to the settings record.
			activity.settings.setPendingPurchase(currentPendingPurchase);
			currentPendingPurchase = null;

			DataItem pendingPurchase = activity.settings.getPendingPurchase();
			pendingPurchase.setString(Key.receipt.name(), receipt);
			Account account = activity.settings.getAccount();
			Entity entityAccount = activity.cacheDB.getEntityAccount(account);

			// Premium purchases also need the store code, the store-specific receipt fields, and
			// an entity version one above the cached account's (for example 4 becomes 5).
			if (PurchaseType.PREMIUM_ACCOUNT.getId().equals(sku)) {
				pendingPurchase.put(Key.store.name(), manager.getSotre().getStoreCode());
				switch (manager.getSotre()) {
				case ANDROID_AMZN:
					pendingPurchase.put(Key.amazonReceiptId.name(), receipt);
					pendingPurchase.put(Key.amazonUserId.name(), entityAccount.accountId);
					break;

				case ANDROID_GOOGL:
					pendingPurchase.put(Key.googleReceipt.name(), receipt);
					break;
				}
				pendingPurchase.setEntityVersion(entityAccount.value.getEntityVersion() + 1);
			}

			// The stored pending purchase keeps sku and receipt so it can be resumed later
			activity.settings.setPendingPurchase(pendingPurchase);
			// False marks that the server has not yet accepted the purchase, so a restore will
			// save before consuming.
			activity.settings.setPendingPurchaseCanBeConsumed(false);

			// The body sent to the server carries neither field; savePurchase receives the sku
			// separately.
			pendingPurchase.remove(Key.sku.name());
			pendingPurchase.remove(Key.receipt.name());

			savePurchase(sku, pendingPurchase, new OnPurchaseSaved() {

				@Override
				public void onPurchaseSaved(final String sku, boolean success) {
					if (success) {
						// Set once the server holds the purchase, so a restore after this point
						// only consumes. The listener reports true even when consumption fails, in
						// which case the pending record stays for a later restore.
						activity.settings.setPendingPurchaseCanBeConsumed(true);
						manager.consumePurchase(sku, receipt, new OnPurchaseConsumedListener() {

							@Override
							public void onPurchaseConsumed(boolean success) {
								if (success) {
									activity.settings.setPendingPurchase(null);
									activity.settings.setPendingPurchaseCanBeConsumed(false);
								}

								if (listener != null) {
									listener.onPurchased(sku, true);
								}
							}
						});

					} else if (listener != null) {
						listener.onPurchased(sku, false);
					}
				}
			});
		}
	}

	/**
	 * Sends one purchase request and handles the reply by SKU type. Premium updates the cached
	 * account with the server's entity version and plan "PREMIUM", saves it to cache and settings,
	 * clears trial expiry, notifies and broadcasts. External profile downloads the profile before
	 * notifying. Any other SKU is treated as a theme and its product code is marked purchased.
	 */
	private void savePurchase(final String sku, DataItem purchaseInfo, final OnPurchaseSaved listenerSavage) {
		AccountService serviceAccount = new AccountService(activity.settings, activity.serviceOperationsDispatcher);
		serviceAccount.setServiceListener(new ServiceListener() {

			@Override
			public void onResponseReceived(Response response) {
				ResponseItem responsePurchase = (ResponseItem) response;

				if (PurchaseType.PREMIUM_ACCOUNT.getId().equals(sku)) {
					long entityVersion = responsePurchase.data.getEntityVersion();
					Account account = activity.settings.getAccount();
					Entity entityAccount = activity.cacheDB.getEntityAccount(account);
					Account updatedAccount = (Account) entityAccount.value;
					updatedAccount.setEntityVersion(entityVersion);
					updatedAccount.setString(Key.plan.name(), "PREMIUM");
					activity.cacheDB.saveEntity(entityAccount);

					activity.settings.setAccount(updatedAccount);
					activity.settings.setTrialExpired(false);

					if (listenerSavage != null) {
						listenerSavage.onPurchaseSaved(sku, true);
					}

					Intent intent = new Intent(ACTION_PURCHASED_PREMIUM_ACCOUNT);
					activity.sendBroadcast(intent);

				} else if (PurchaseType.EXTERNAL_PROFILE.getId().equals(sku)) {
					// The new profile's id comes from the "profileDto" object in the response.
					DataItem profile = (DataItem) responsePurchase.data.get("profileDto", DataItem.class);
					long profileId = profile.getId();
					downloadExternalProfile(sku, profileId, listenerSavage);

				} else {
					String code = responsePurchase.data.getString(Key.productCode.name());
					activity.settings.setThemePurchased(code);
					if (listenerSavage != null) {
						listenerSavage.onPurchaseSaved(sku, true);
					}
				}
			}

			@Override
			public void onResponseError(Response response) {
				// A STILL_PREMIUM reply to a premium purchase counts as success without changing
				// the entity version. A STILL_PURCHASED reply to a theme or external profile also
				// counts as success. Every other error shows a dialog and reports false.
				if (response.getErrorType() == Response.ErrorType.STILL_PREMIUM) {
					if (PurchaseType.PREMIUM_ACCOUNT.getId().equals(sku)) {
						Account account = activity.settings.getAccount();
						Entity entityAccount = activity.cacheDB.getEntityAccount(account);
						Account updatedAccount = (Account) entityAccount.value;
						updatedAccount.setString(Key.plan.name(), "PREMIUM");
						activity.cacheDB.saveEntity(entityAccount);

						activity.settings.setAccount(updatedAccount);
						activity.settings.setTrialExpired(false);

						if (listenerSavage != null) {
							listenerSavage.onPurchaseSaved(sku, true);
						}

						Intent intent = new Intent(ACTION_PURCHASED_PREMIUM_ACCOUNT);
						activity.sendBroadcast(intent);

						return;
					}

				} else if (response.getErrorType() == Response.ErrorType.STILL_PURCHASED) {
					if (sku.startsWith(PurchaseType.THEME.getId())) {
						// The theme code is the part after the last dot, so
						// "com.android.icv.theme.abc" yields "abc".
						String[] components = sku.split("\\.");
						String code = components[components.length - 1];
						activity.settings.setThemePurchased(code);
						if (listenerSavage != null) {
							listenerSavage.onPurchaseSaved(sku, true);
						}

						return;

					} else if (sku.startsWith(PurchaseType.EXTERNAL_PROFILE.getId())) {
						if (listenerSavage != null) {
							listenerSavage.onPurchaseSaved(sku, true);
						}

						return;
					}
				}

				activity.showDialogError(activity.getString(R.string.message_error_purchase));
				if (listenerSavage != null) {
					listenerSavage.onPurchaseSaved(sku, false);
				}
			}
		});
		serviceAccount.purchase(sku, purchaseInfo);
	}

	/**
	 * Restore is a callback chain: pending purchase, the backend's purchased-products query,
	 * onCheckedPurchasedProducts, premium account, then themes. It ends in
	 * onPurchasedRestored(true) only when every step succeeds.
	 */
	public void restorePurchases() {
		ICVLog.D("InAppBillingManager - restorePurchases");
		checkPendingPurchase();
	}

	/**
	 * Resumes a purchase interrupted after the store returned a receipt.
	 */
	private void checkPendingPurchase() {
		ICVLog.D("InAppBillingManager - checkPendingPurchase");

		DataItem pendingPurchase = activity.settings.getPendingPurchase();
		if (pendingPurchase != null) {
			// The sku and receipt are taken out of the record before any of it goes to the server,
			// while the store code stays in it.
			final String sku = (String) pendingPurchase.remove(Key.sku.name());
			final String receipt = (String) pendingPurchase.remove(Key.receipt.name());
			final String store = pendingPurchase.getString(Key.store.name());

			// When the server already holds the purchase, it is only consumed; otherwise it is
			// saved first. Both success paths clear pending state and then query the backend for
			// purchased products, continuing the chain.
			if (activity.settings.canPendingPurchaseBeConsumed()) {
				manager.consumePurchase(store, sku, receipt, new OnPurchaseConsumedListener() {

					@Override
					public void onPurchaseConsumed(boolean success) {
						if (success) {
							activity.settings.setPendingPurchase(null);
							activity.settings.setPendingPurchaseCanBeConsumed(false);

							manager.checkPurchasedProducts();

						} else if (listener != null) {
							ICVLog.D("InAppBillingManager - onPurchasedRestored");
							listener.onPurchasedRestored(false);
						}
					}
				});

			} else {
				ICVLog.D("InAppBillingManager - saveing pending purchase");
				savePurchase(sku, pendingPurchase, new OnPurchaseSaved() {

					@Override
					public void onPurchaseSaved(String purchasedItemId, boolean success) {
						if (success) {
							activity.settings.setPendingPurchaseCanBeConsumed(true);
							manager.consumePurchase(store, sku, receipt, new OnPurchaseConsumedListener() {

								@Override
								public void onPurchaseConsumed(boolean success) {

									if (success) {
										activity.settings.setPendingPurchase(null);
										activity.settings.setPendingPurchaseCanBeConsumed(false);

										manager.checkPurchasedProducts();

									} else if (listener != null) {
										ICVLog.D("InAppBillingManager - onPurchasedRestored");
										listener.onPurchasedRestored(false);
									}
								}
							});

						} else if (listener != null) {
							ICVLog.D("InAppBillingManager - onPurchasedRestored");
							listener.onPurchasedRestored(false);
						}
					}
				});
			}

		} else {
			// With no pending record, restore goes straight to the store query.
			manager.checkPurchasedProducts();
		}
	}

	public void onCheckedPurchasedProducts(final Map<String, String> purchasedProducts) {
		ICVLog.D("InAppBillingManager - get purchased updates: " + purchasedProducts);
		checkPremiumAccountPurchase(purchasedProducts);
	}

	/**
	 * Skipped when the account is already premium or the premium SKU is missing from the map.
	 * Otherwise it builds the same premium record as onPurchased, then saves and consumes it
	 * before moving on to themes.
	 */
	private void checkPremiumAccountPurchase(final Map<String, String> purchasedProducts) {
		ICVLog.D("InAppBillingManager - checkPremiumAccountPurchase");

		boolean needToCheck = true;
		if (activity.settings.getAccount().isPremium()) {
			needToCheck = false;
		}
		if (!purchasedProducts.containsKey(PurchaseType.PREMIUM_ACCOUNT.getId())) {
			needToCheck = false;
		}

		if (!needToCheck) {
			checkThemePurchases(purchasedProducts);

		} else {
			final String sku = PurchaseType.PREMIUM_ACCOUNT.getId();
			// Removing the entry leaves only the remaining products in the map passed on to the
			// theme step.
			final String receipt = purchasedProducts.remove(sku);
			DataItem pendingPurchase = new DataItem();
			Account account = activity.settings.getAccount();
			Entity entityAccount = activity.cacheDB.getEntityAccount(account);

			pendingPurchase.put(Key.store.name(), manager.getSotre().getStoreCode());
			switch (manager.getSotre()) {
			case ANDROID_AMZN:
				pendingPurchase.put(Key.amazonReceiptId.name(), receipt);
				pendingPurchase.put(Key.amazonUserId.name(), entityAccount.accountId);
				break;

			case ANDROID_GOOGL:
				pendingPurchase.put(Key.googleReceipt.name(), receipt);
				break;
			}
			pendingPurchase.setEntityVersion(entityAccount.value.getEntityVersion() + 1);

			savePurchase(sku, pendingPurchase, new OnPurchaseSaved() {

				@Override
				public void onPurchaseSaved(String purchasedItemId, boolean success) {
					if (success) {
						manager.consumePurchase(sku, receipt, new OnPurchaseConsumedListener() {

							@Override
							public void onPurchaseConsumed(boolean success) {
								if (success) {
									checkThemePurchases(purchasedProducts);

								} else if (listener != null) {
									ICVLog.D("InAppBillingManager - onPurchasedRestored");
									listener.onPurchasedRestored(false);
								}
							}
						});

					} else if (listener != null) {
						ICVLog.D("InAppBillingManager - onPurchasedRestored");
						listener.onPurchasedRestored(false);
					}
				}
			});
		}
	}

	/**
	 * An empty map selects no models, so this only fetches server-held themes, marks them
	 * purchased and then reports onPurchasedRestored(true) through the recursion with zero models.
	 */
	public void checkPurchasedThemes() {
		checkThemePurchases(new HashMap<String, String>());
	}

	private void checkThemePurchases(final Map<String, String> purchasedProducts) {
		ICVLog.D("InAppBillingManager - checkThemePurchases");

		// Keyed by model code; only models whose theme SKU appears in the store's purchased map
		// are saved.
		final Map<String, Model> modelsToCheck = new HashMap<>();
		for (Model model : activity.settings.getModels().models) {
			if (purchasedProducts.containsKey(PurchaseType.THEME.getId(model.code))) {
				modelsToCheck.put(model.code, model);
			}
		}

		ICVLog.D("InAppBillingManager - getPurchasedThemes: " + modelsToCheck);

		AccountService serviceAccount = new AccountService(activity.settings, activity.serviceOperationsDispatcher);
		serviceAccount.setServiceListener(new ServiceListener() {

			@Override
			public void onResponseReceived(Response response) {
				// Themes the server already knows about are marked purchased before the store-held
				// ones are saved.
				ResponseListItems responseItems = (ResponseListItems) response;
				if (responseItems.data != null) {
					for (DataItem modelSaved : responseItems.data) {
						String code = modelSaved.getString(Key.productCode.name());
						activity.settings.setThemePurchased(code);
					}
				}

				Model[] modelsToSave = new Model[modelsToCheck.size()];
				modelsToCheck.values().toArray(modelsToSave);
				saveThemePurchaseRecursively(modelsToSave, purchasedProducts, 0);
			}

			@Override
			public void onResponseError(Response response) {
				if (listener != null) {
					listener.onPurchasedRestored(false);
				}
			}
		});
		serviceAccount.getPurchasedThemes();
	}

	/**
	 * Saves and consumes one model per call, advancing only after both succeed. The first failure
	 * reports onPurchasedRestored(false) and stops. With two models it runs for index 0 and 1,
	 * then index 2 exceeds 1 and reports true.
	 */
	private void saveThemePurchaseRecursively(final Model[] models, final Map<String, String> purchasedProducts, final int index) {
		ICVLog.D("InAppBillingManager - saveThemePurchaseRecursively: " + index + "/" + models.length);

		if (index > models.length - 1) {
			if (listener != null) {
				ICVLog.D("InAppBillingManager - onPurchasedRestored");
				listener.onPurchasedRestored(true);
			}

		} else {
			Model model = models[index];
			final String sku = PurchaseType.THEME.getId(model.code);
			// The receipt is removed from the shared map, so each theme entry is used once.
			final String receipt = purchasedProducts.remove(sku);
			DataItem purchaseInfo = new DataItem();
			purchaseInfo.setString(Key.productType.name(), PurchaseType.THEME.name());
			purchaseInfo.setString(Key.productCode.name(), model.code);

			savePurchase(sku, purchaseInfo, new OnPurchaseSaved() {

				@Override
				public void onPurchaseSaved(String sku, boolean success) {
					if (success) {
						manager.consumePurchase(sku, receipt, new OnPurchaseConsumedListener() {

							@Override
							public void onPurchaseConsumed(boolean success) {
								if (success) {
									saveThemePurchaseRecursively(models, purchasedProducts, index + 1);

								} else if (listener != null) {
									ICVLog.D("InAppBillingManager - onPurchasedRestored");
									listener.onPurchasedRestored(false);
								}
							}
						});

					} else if (listener != null) {
						ICVLog.D("InAppBillingManager - onPurchasedRestored");
						listener.onPurchasedRestored(false);
					}
				}
			});
		}
	}

	/**
	 * Fetches the newly purchased profile by id and stores it in the cache before the purchase is
	 * reported as saved.
	 */
	private void downloadExternalProfile(final String sku, long profileId, final OnPurchaseSaved listenerSavage) {
		ProfileService serviceProfile = new ProfileService(activity.settings, activity.serviceOperationsDispatcher);
		serviceProfile.setServiceListener(new ServiceListener() {

			@Override
			public void onResponseReceived(Response response) {
				final ResponseGetDownloadedProfiles responseProfiles = (ResponseGetDownloadedProfiles) response;

				// The cache write runs on a new thread, and the callback is posted back to the UI
				// thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						activity.cacheDB.saveCompleteProfiles(activity.settings.getAccount(), responseProfiles.data);

						if (listenerSavage != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									listenerSavage.onPurchaseSaved(sku, true);
								}
							});
						}
					}
				}).start();
			}

			@Override
			public void onResponseError(Response response) {
				// The error is passed to the activity and a forced cache invalidation is flagged,
				// but the purchase is still reported as saved.
				activity.onResponseError(response);
				activity.settings.setForceCacheInvalidation(true);
				if (listenerSavage != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							listenerSavage.onPurchaseSaved(sku, true);
						}
					});
				}
			}
		});
		serviceProfile.download(profileId);
	}

	/**
	 * False when no backend matched the device type or the backend itself reports billing
	 * unavailable.
	 */
	public boolean isEnabled() {
		return manager != null && manager.isEnabled();
	}

	/**
	 * Returns the backend's answer on whether it handled this activity result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return manager.handleActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		manager.onDestroy();
	}

	/**
	 * Internal callback from savePurchase; success is true when the server accepted or already
	 * held the purchase.
	 */
	private interface OnPurchaseSaved {
		public void onPurchaseSaved(String purchasedItemId, boolean success);
	}

}
