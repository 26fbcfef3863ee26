/*
 * A dashboard tab that shows the account's cached profiles in a sectioned recycler list. Section 0
 * holds the account's own profiles, section 1 holds external profiles when there are any, and the
 * last section is a single row of buttons to create, create external or import. update() rebuilds
 * both backing lists from the cache database. The create, import and duplicate flows open
 * CreateProfileDialog, and its callbacks record the pending request in profileToCreate and
 * profileToDuplicate before calling ProfileService. Service replies arrive in onResponseReceived
 * or onResponseError, and both clear that pending state through reset(). The service and the
 * social login manager are only created in onBindToServiceOperationDispatcher.
 */
package com.alnolia.ui.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.model.descriptor.Languages.Language;
import com.alnolia.model.profile.Profile;
import com.alnolia.model.profile.ProfileToCreate;
import com.alnolia.model.profile.complete.ProfileComplete;
import com.alnolia.services.Response;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.services.profile.ResponseGetDownloadedProfiles;
import com.alnolia.ui.dashboard.DashboardActivity.DashboardTab;
import com.alnolia.ui.dialogs.CreateProfileDialog;
import com.alnolia.ui.profile.ProfileMasterDetailActivity;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVTextView.ICVTextSize;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.social.EngineSocialNetwork.SN;
import com.alnolia.utilities.social.LoginWithSNManager;
import com.alnolia.utilities.social.LoginWithSNManager.LoginManagerListener;

import java.util.LinkedList;
import java.util.List;

public class DashboardTabProfilesList extends DashboardTabList implements CreateProfileDialog.OnProfileCreatedListener, ProfileView.ProfileViewListener {

	private ICVRecyclerView list;
	/**
	 * Holds the name and language of the profile being created or imported. onResponseError reuses
	 * it when a social-network login retry reissues importFromSN.
	 */
	private ProfileToCreate profileToCreate;
	/**
	 * Set by onDuplicate before it calls createNew. While it is non-null, onProfileCreated clones
	 * this profile instead of creating a new one, and the swiped row is reset.
	 */
	private Profile profileToDuplicate;
	private LoginWithSNManager managerLoginWithSN;

	/**
	 * Backs section 0 (non-external profiles), while entitiesExternal backs section 1. Every add
	 * or remove on these lists is paired with list.insert or list.remove on the same section and
	 * row, so the adapter stays in step with the data.
	 */
	private List<Entity> entities = new LinkedList<Entity>();
	private List<Entity> entitiesExternal = new LinkedList<Entity>();

	private ProfileService serviceProfile;

	public DashboardTabProfilesList(Context context) {
		super(context);
	}

	public DashboardTabProfilesList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DashboardTabProfilesList(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init(DashboardTab tab, DashboardActivity activity,
			Bundle savedInstanceState) {

		super.init(tab, activity, savedInstanceState);

		list = new ICVRecyclerView(getContext()) {

			@Override
			public int getRowViewTypeCount() {
				// Type 0 is a profile row and type 1 is the button row.
				return 2;
			}

			@Override
			public int getRowViewType(int section, int row) {
				// The last section is always the button row. That is section 1 when there are no
				// external profiles, otherwise section 2.
				return section == getSectionsCount() - 1 ? 1 : 0;
			}
			
			@Override
			public boolean showHeaderAsMessage(int section) {
				// When there are no own profiles, section 0 shows its header as a message, and
				// getTitleForSection supplies the empty-list text for it.
				return section == 0 && entities.size() == 0;
			}

			@Override
			public View getView(LayoutInflater inflater, int viewType) {

				View view;

				if (viewType == 0) {
					view = inflater.inflate(R.layout.profile, this, false);
				} else {
					view = inflater.inflate(R.layout.tab_profiles_buttons,
							this, false);

					ICVButton buttonAdd = (ICVButton) view
							.findViewById(R.id.button_add);
					buttonAdd.setBackgroundResource(R.drawable.selector_button_green);
					buttonAdd.setTextColor(Color.WHITE);
					buttonAdd.setTextSize(ICVTextSize.BIG);
					buttonAdd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createNew();
						}
					});
					
					ICVButton buttonAddExternal = (ICVButton) view
							.findViewById(R.id.button_add_external);
					buttonAddExternal.setBackgroundResource(R.drawable.selector_button_green);
					buttonAddExternal.setTextColor(Color.WHITE);
					buttonAddExternal.setTextSize(ICVTextSize.BIG);
					buttonAddExternal.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							createNewExternal();
						}
					});

					ICVButton buttonImport = (ICVButton) view
							.findViewById(R.id.button_import);
					buttonImport.setBackgroundResource(R.drawable.selector_button_green);
					buttonImport.setTextColor(Color.WHITE);
					buttonImport.setTextSize(ICVTextSize.BIG);
					buttonImport.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							importFrom();
						}
					});
				}

				return view;
			}

			@Override
			public void setupView(View view, int section, int row, int viewType) {

				if (viewType == 0) {
					// Profile rows exist only before the last section. Section 0 maps to entities,
					// and any other profile section can only be section 1, which exists only when
					// entitiesExternal is non-empty.
					Entity entity  = (section == 0 ? entities.get(row) : entitiesExternal.get(row));
					ProfileView viewProfile = (ProfileView) view;
					viewProfile.setProfile(parentActivity.settings, parentActivity.cacheDB,
							entity);
					viewProfile.setListener(DashboardTabProfilesList.this);
					viewProfile.getChildAt(0).setVisibility(View.GONE);
				}

			}

			@Override
			public void onDrop(int section, int rowFrom, int rowTo) {

			}

			@Override
			public void onDismissedBySwipeRight(int section, int row,
					SwipeableRecyclerViewTouchListener swipeTouchListener) {
				
				// Ignores swipes on the button section, which has no entity behind it.
				if (section != getSectionsCount() - 1) {
					Entity entity  = (section == 0 ? entities.get(row) : entitiesExternal.get(row));
					onDuplicate(entity);
				}

			}

			@Override
			public void onDismissedBySwipeLeft(int section, int row,
					SwipeableRecyclerViewTouchListener swipeTouchListener) {
				
				if (section != getSectionsCount() - 1) {
					Entity entity  = (section == 0 ? entities.get(row) : entitiesExternal.get(row));
					onDelete(entity);
				}

			}

			@Override
			public boolean hideParentView(int section, int row, int viewType) {
				return section == getSectionsCount() - 1;
			}

			@Override
			public String getTitleForSection(int section) {
				if (section == 0) {
					return entities.size() == 0 ? getContext().getString(R.string.ui_profile_empty) : getContext().getString(R.string.ui_profile_list_header);
				} else if (section == 1 && hasExternalProfiles()) {
					return getContext().getString(R.string.ui_profile_list_externalHeader);
				}
				return null;
			}

			@Override
			public int getSectionsCount() {
				// For example, 3 own and 0 external profiles give 2 sections (own, buttons), while
				// 3 own and 2 external give 3 sections (own, external, buttons).
				return 2 + (hasExternalProfiles() ? 1 : 0);
			}

			@Override
			public int getRowsCountForSection(int section) {
				if (section == 0) {
					return entities.size();
				} else if (section == 1 && hasExternalProfiles()) {
					return entitiesExternal.size();
				} else {
					// Any section not matched above is the button section, which always has
					// exactly one row.
					return 1;
				}
			}

			@Override
			public boolean canSwipe(int section, int row) {
				// Only rows in the own-profile section report as swipeable. External rows do not
				// offer duplicate or delete by swipe here.
				return section == 0;
			}
			
			@Override
			public boolean canBeReordered(int section, int row) {
				return false;
			}
			
		};

		addView(list);

	}
	
	private boolean hasExternalProfiles() {
		return entitiesExternal.size() > 0;
	}

	@Override
	public void onBindToServiceOperationDispatcher() {
		this.serviceProfile = new ProfileService(parentActivity.settings,
				parentActivity.serviceOperationsDispatcher);
		this.serviceProfile.setServiceListener(this);

		managerLoginWithSN = new LoginWithSNManager(parentActivity);

		super.onBindToServiceOperationDispatcher();
	}

	@Override
	public void update() {

		// Reloads only when there is no dispatcher yet or it is not synchronizing. Otherwise the
		// current lists and rows are left untouched.
		if (parentActivity.serviceOperationsDispatcher == null
				|| !parentActivity.serviceOperationsDispatcher
						.isSynchronizing()) {
			
			// Both lists are cleared and refilled from the cache, split by isExternal. Each cached
			// value is cast to Profile, so the cache must return Profile values here.
			entities.clear();
			entitiesExternal.clear();
			
			Entity[] dbEntities = parentActivity.cacheDB
					.loadProfileEntities(parentActivity.settings.getAccount());
			
			for (Entity entityProfile : dbEntities) {

				Profile profile = (Profile) entityProfile.value;
				
				if (!profile.isExternal()) {
					entities.add(entityProfile);
				} else {
					entitiesExternal.add(entityProfile);
				}

			}

			// A full refresh is used because the section count changes when the external list goes
			// from empty to non-empty or back.
			list.getAdapter().notifyDataSetChanged();

			super.update();

		}

	}

	@Override
	public void onResponseReceived(Response response) {

		if (response instanceof ResponseGetDownloadedProfiles) {

			final ResponseGetDownloadedProfiles responseProfiles = (ResponseGetDownloadedProfiles) response;

			// Each downloaded profile is saved to the cache off the UI thread; adding it to the
			// lists, its row insert and hiding the loader are posted back to it.
			Thread creationThread = new Thread(new Runnable() {
				@Override
				public void run() {

					for (ProfileComplete data : responseProfiles.data) {

						final Entity entityProfile = parentActivity.cacheDB
								.saveCompleteProfile(
										parentActivity.settings.getAccount(),
										data);
						
						Profile profile = (Profile) entityProfile.value;
						
						if (profile.isExternal()) {
							parentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									entitiesExternal.add(entityProfile);
									// The new row index is the last index after the add. For
									// example, if the list grew to 2 items, row 1 is inserted.
									list.insert(1, entitiesExternal.size() - 1);
								}
							});
						} else {
							parentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									entities.add(entityProfile);
									list.insert(0, entities.size() - 1);
								}
							});
						}

					}

					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							parentActivity.hideLoaderWithSuccess();
						}
					});

					// This runs on the worker thread once the UI posts are queued, so the pending
					// state can be cleared before those posts have run.
					reset();

				}
			});
			creationThread.start();

		} else {
			super.onResponseReceived(response);
		}

	}

	private void reset() {
		profileToCreate = null;
		profileToDuplicate = null;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Returns whether the social login manager consumed the activity result.
		return managerLoginWithSN.onActivityResult(parentActivity, requestCode,
				resultCode, data);
	}

	@Override
	public void onResponseError(Response response) {

		if (response instanceof Response) {

			SN sn = null;

			// Invalid Facebook or LinkedIn tokens map to a network. For that network the user is
			// logged in again and the import is retried. Any other error type leaves sn null.
			switch (response.getErrorType()) {
			case INVALID_TOKEN_FACEBOOK:
				sn = SN.FACEBOOK;
				break;
			case INVALID_TOKEN_LINKEDIN:
				sn = SN.LINKEDIN;
				break;
			default:
				break;
			}

			if (sn != null) {

				showLoader(false);

				managerLoginWithSN.login(sn, new LoginManagerListener() {
					@Override
					public void onStarting(SN sn) {
						showLoader(true);
					}

					@Override
					public void onSuccess(SN sn) {

						switch (sn) {
						case FACEBOOK:
							parentActivity
									.showLoader(
											true,
											0,
											R.string.message_success_import_facebook);
							break;
						case LINKEDIN:
							parentActivity
									.showLoader(
											true,
											0,
											R.string.message_success_import_linkedin);
							break;
						default:
							break;
						}

						// Retries with the profileToCreate stored by onProfileCreatedFromSN, which
						// has not been reset on this path.
						serviceProfile.importFromSN(sn, profileToCreate);

					}

					@Override
					public void onFail(SN sn) {

						reset();
						update();
						showLoader(false);
						parentActivity
								.showDialogError(getResources()
										.getString(
												R.string.message_error_system));
					}
				}, false);

				// Returning here skips reset, update and the base error handling, so the pending
				// request survives for the retry.
				return;
			}
		}

		// For any other error the pending request is dropped and the lists are reloaded from the
		// cache, which also drops rows that were only added on screen. The base class then handles
		// the error.
		reset();
		update();

		super.onResponseError(response);
	}

	@Override
	public void createNew() {
		
		if (parentActivity.checkTrialIsExpired()) {
			return;
		}
		
		// Free users may create only their first own profile. Because of the short-circuit,
		// checkIsPremium is not called at all while entities is empty. With one or more profiles,
		// the dialog opens only if checkIsPremium returns true.
		if (entities.size() <= 0 || parentActivity.checkIsPremium()) {
			CreateProfileDialog dialog = new CreateProfileDialog(
					parentActivity, parentActivity.managerInAppBilling, null,
					true, this);
			dialog.show();
		}
	}
	
	public void createNewExternal() {
		
		if (parentActivity.checkTrialIsExpired()) {
			return;
		}
		
		// External profiles always require premium, even when none exist yet.
		if (parentActivity.checkIsPremium()) {
			CreateProfileDialog dialog = new CreateProfileDialog(
					parentActivity, parentActivity.managerInAppBilling, null,
					true, true, this);
			dialog.show();
		}
	}

	public void importFrom() {

		// Import requires an active trial or subscription and premium. Either failed check returns
		// without showing the chooser.
		if (parentActivity.checkTrialIsExpired() || !parentActivity.checkIsPremium()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setCancelable(false);

		builder.setTitle(R.string.ui_profile_import)
				.setItems(
						new String[] {
								getContext().getString(
										R.string.ui_profile_import_facebook),
								getContext().getString(
										R.string.ui_profile_import_device)},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Item indices follow the array above: 0 imports from Facebook and
								// 1 picks a file from the device.
								switch (which) {
								case 0:
									importFrom(SN.FACEBOOK);
									break;
								case 1:
									parentActivity.selectEuropassFile();
									break;
								}
							}
						});

		builder.setNegativeButton(R.string.ui_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		Dialog dialog = builder.create();

		dialog.show();

	}

	@Override
	public void importFrom(SN sn) {
		CreateProfileDialog dialog = new CreateProfileDialog(parentActivity,
				parentActivity.managerInAppBilling, sn,
				sn != SN.FACEBOOK, this);
		dialog.show();
	}
	
	@Override
	public void importFromEuropass(String fileBase64) {
		// The file content arrives as a Base64 string and is passed to the service unchanged. The
		// loader stays up until the service replies.
		parentActivity.showLoader(true, 0, R.string.message_success_import_europass);
		serviceProfile.importFromEuropass(fileBase64);
	}

	@Override
	public void onProfileCreatedFromSN(SN sn, String profileName, Language lang) {

		switch (sn) {
		case FACEBOOK:
			parentActivity.showLoader(true, 0,
					R.string.message_success_import_facebook);
			break;
		case LINKEDIN:
			parentActivity.showLoader(true, 0,
					R.string.message_success_import_linkedin);
			break;
		default:
			break;
		}

		profileToCreate = new ProfileToCreate();

		if (lang != null) {
			profileToCreate.langCode = lang.code;
		}
		// A null or empty name leaves the ProfileToCreate name unset rather than sending an empty
		// string.
		if (profileName != null && profileName.length() > 0) {
			profileToCreate.name = profileName;
		}

		serviceProfile.importFromSN(sn, profileToCreate);

	}

	@Override
	public void onProfileCreated(String profileName, Language lang) {

		// A duplicate always starts from a swipe, so the swiped row is restored before the request
		// goes out.
		if (profileToDuplicate != null) {
			list.swipeTouchListener.resetSwipe();
		}

		showLoader(true);

		profileToCreate = new ProfileToCreate();
		if (lang != null) {
			profileToCreate.langCode = lang.code;
		}
		profileToCreate.name = profileName;

		// Duplication goes only to the service, and no row is added here. The list changes only
		// when a later service reply or update() brings the clone in.
		if (profileToDuplicate != null) {
			parentActivity.showLoader(true, 0, R.string.message_success_clone);
			serviceProfile.duplicate(profileToDuplicate, profileToCreate);
		} else {

			// A new profile is built locally, saved to the cache and shown at once, then sent to
			// the service. If the service fails, onResponseError calls update(), which rebuilds
			// the lists from the cache.
			ProfileComplete completeProfile = ProfileComplete.createNew(
					parentActivity, profileToCreate);

			Entity entityProfile = parentActivity.cacheDB
					.saveCompleteProfile(parentActivity.settings.getAccount(),
							completeProfile);

			entities.add(entityProfile);
			// The row is the last index after the add. For example, with 3 own profiles the new
			// one goes in at row 3.
			list.insert(0, entities.size() - 1);

			serviceProfile.add(entityProfile, profileToCreate);
		}

	}

	@Override
	public void onCancelProfileCreation() {

		if (profileToDuplicate != null) {
			list.swipeTouchListener.resetSwipe();
		}

		// Cancelling clears both pending fields, so a later plain create is not treated as a
		// duplicate.
		reset();
	}

	public void onDelete(final Entity entityProfile) {

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setCancelable(false);

		builder.setMessage(R.string.message_alert_delete).setTitle(
				R.string.app_name);
		builder.setNegativeButton(R.string.message_alert_delete_no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons restore the swiped row, so it is reset whether or not the
						// profile is deleted.
						list.swipeTouchListener.resetSwipe();
					}
				});
		builder.setPositiveButton(R.string.message_alert_delete_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						list.swipeTouchListener.resetSwipe();
						
						// The delete is sent to the service first, then the row is removed
						// locally. The row index is read before remove(), because afterwards
						// indexOf would return -1.
						serviceProfile.delete(entityProfile);
						
						Profile profile = (Profile) entityProfile.value;
						
						if (!profile.isExternal()) {
							int row = entities.indexOf(entityProfile);
							entities.remove(entityProfile);
							list.remove(0, row);
							
						} else {
							int row = entitiesExternal.indexOf(entityProfile);
							entitiesExternal.remove(entityProfile);
							list.remove(1, row);
						}

					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	public void onDuplicate(Entity entityProfile) {
		
		// Non-premium users are refused before any dialog, and their swiped row is put back.
		if (!parentActivity.checkIsPremium()) {
			list.swipeTouchListener.resetSwipe();
			return;
		}
		
		profileToDuplicate = (Profile) entityProfile.value;
		// Duplication reuses the create dialog. Its onProfileCreated callback sees
		// profileToDuplicate and clones instead of creating.
		createNew();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public void onOpen(Entity entityProfile) {
		
		// An expired trial blocks opening a profile, the same as creating or importing.
		if (parentActivity.checkTrialIsExpired()) {
			return;
		}
		
		ICVLog.D("Opening profile: " + entityProfile.clientKey);
		ProfileMasterDetailActivity.open(parentActivity, entityProfile);
		
	}
	
	@Override
	public void onPurchaseExternalProfile(final String profileName,
										  final String externalName,
										  final String externalSurname,
										  final Language lang) {
		parentActivity.showLoader(true, 0, R.string.message_success);

		// lang must be non-null here because lang.code is read directly. The loader shown above
		// stays up while the in-app billing manager handles the purchase.
		parentActivity.managerInAppBilling.purchaseExternalProfile(profileName,
																   lang.code,
																   externalName,
																   externalSurname);
	}

}
