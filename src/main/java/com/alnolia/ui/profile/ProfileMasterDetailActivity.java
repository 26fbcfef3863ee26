/*
 * Runs the profile editor as two hand-managed stacks of fragments: a master stack shown in
 * R.id.frame_master and a details stack shown in R.id.frame_detail, with separate layouts for
 * tablets and phones. Fragments report selections through the listener interfaces. Each callback
 * builds a bundle keyed on the profile's client key, picks a fragment type from the schema row,
 * and pushes it onto one of the stacks. Back navigation and the action bar icon and title are
 * driven by these stacks, not by the framework's back stack. The preview menu item starts a
 * synchronization whose completion pushes a PreviewFragment. The editing flag from the operations
 * dispatcher hides that item, covers the master pane and blocks the back button. Billing callbacks
 * are handed on to the top master fragment when it listens for them.
 */
package com.alnolia.ui.profile;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaAttribute;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.managers.inappbilling.InAppBillingManagerListener;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.profile.settings.SettingsCustomLabelFragment;
import com.alnolia.ui.profile.settings.SettingsFragment;
import com.alnolia.ui.profile.settings.SettingsListItemDetailsFragment;
import com.alnolia.ui.profile.settings.SettingsThemesFragment;
import com.alnolia.ui.views.ADView;
import com.alnolia.ui.views.BuyPremiumView;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements the callback interfaces of the section, details and list fragments, so those
 * fragments call back here to open or close the next screen.
 */
public class ProfileMasterDetailActivity extends ICVActivity implements ProfileSectionsFragment.ProfileSectionsFragmentListener,
		ProfileDetailsFragment.ProfileFragmentCallbacks, ListDetailsFragment.ListCallbacks, FixedListDetailsFragment.ListCallbacks {

	/**
	 * Loaded in onCreate from the intent's client key. Its clientKey goes into every bundle built
	 * by getBundle, so it must be set before any fragment is created.
	 */
	protected Entity entityProfile;
	/**
	 * The last element is the fragment shown in frame_master. The first is the
	 * ProfileSectionsFragment pushed in onCreate, and back only pops the master stack while it
	 * holds more than one element.
	 */
	private LinkedList<StackElement> stackMaster = new LinkedList<StackElement>();
	/**
	 * The last element is the fragment shown in frame_detail. This stack may be empty, and then
	 * the detail frame shows nothing new.
	 */
	private LinkedList<StackElement> stackDetails = new LinkedList<StackElement>();
	/**
	 * Set by the preview menu item and read and cleared in onSynchronized, so only the first
	 * synchronization that completes after the tap pushes a preview.
	 */
	private boolean showPreview;
	private BuyPremiumView buttonBuyPremium;
	private ADView viewAd;
	/**
	 * The last editing state seen by reloadEditingOptions for the master pane. A change only takes
	 * effect when it differs from the stored value.
	 */
	private boolean isEditingMaster;
	/**
	 * The last editing state seen by reloadEditingOptions for the details pane. A change only
	 * takes effect when it differs from the stored value.
	 */
	private boolean isEditingDetails;
	/**
	 * Covers the master pane while details are being edited. Setting a null click listener still
	 * makes the view clickable, so while it is visible it absorbs taps meant for the master list.
	 */
	private View viewOverlayMaster;
	/**
	 * Holds the delayed preview runnable when it fires while the activity is paused. onResume runs
	 * it once and clears this field.
	 */
	private Runnable runnablePreviewOnResume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.finishWhenStartingToInvalidateEntitiesDB = true;

		// The fragment stacks are not saved and are built again below from the intent, so the
		// framework must not restore the old fragments, which were never set up for it.
		super.onCreate(null);
		// onCheckedProductsAvailability below passes any result on to the top master fragment, if
		// that fragment listens for billing.
		managerInAppBilling.checkProductsAvailability();

		// Both layouts must contain frame_master, frame_detail and view_overlay_master, because
		// those are used without null checks. The ad view and the buy button may be missing from a
		// layout.
		if (isTablet()) {
			setContentView(R.layout.profile_master_detail_tablet);
		} else {
			setContentView(R.layout.profile_master_detail);
		}

		// Optional view, so it is only set up when the current layout has it.
		viewAd = (ADView) findViewById(R.id.view_ad);
		if (viewAd != null) {
			viewAd.setWeights(3, 2);
			viewAd.onCreate(this, "ca-app-pub-0000000000000000/0000000000");
		}

		buttonBuyPremium = (BuyPremiumView) findViewById(R.id.button_buy_premium);
		if (buttonBuyPremium != null) {
			buttonBuyPremium.onCreate(this, true);
			buttonBuyPremium.setWeights(3, 2);
		}

		// No null check is made here, so both layouts must provide this view.
		viewOverlayMaster = findViewById(R.id.view_overlay_master);
		viewOverlayMaster.setOnClickListener(null);
		viewOverlayMaster.setVisibility(View.GONE);

		// Requires the extra that open() puts in the intent. If the intent has no extras at all,
		// getExtras() returns null and this line throws.
		String clientKey = getIntent().getExtras().getString("profile_client_key");
		entityProfile = cacheDB.getEntity(settings.getAccount(), null, clientKey, false, false);

		// Root of the master stack. As the first master push, it fades in instead of sliding.
		ProfileSectionsFragment fragmentSections = new ProfileSectionsFragment();
		fragmentSections.setup(settings, cacheDB);
		fragmentSections.setArguments(getBundle());
		pushMaster(fragmentSections, R.drawable.profile, getString(R.string.ui_profile));
	}

	/**
	 * Rebuilt whenever push, pop, back or a change in editing state calls invalidateOptionsMenu,
	 * so the preview item follows the current stacks.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_sections, menu);

		boolean isShowingPreview = false;
		if (stackDetails.size() > 0) {
			StackElement currentStackElement = stackDetails.getLast();
			isShowingPreview = currentStackElement.fragment instanceof PreviewFragment;
		}
		boolean canShowPreview = false;
		// A preview is offered only at the sections level, or one level down when that level is
		// the settings screen. For example, [sections, SettingsFragment] allows it, while
		// [sections, ListDetailsFragment] does not.
		if (stackMaster.size() < 2) {
			canShowPreview = true;
		} else if (stackMaster.size() == 2) {
			StackElement currentStackElement = stackMaster.get(1);
			canShowPreview = currentStackElement.fragment instanceof SettingsFragment;
		}

		boolean isEditing = isEditingMaster || isEditingDetails;
		MenuItem item = menu.findItem(R.id.preview);
		// Equivalent to !isShowingPreview && !isEditing && canShowPreview.
		item.setVisible(isShowingPreview ? false : (isEditing ? false : (canShowPreview ? true : false)));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			// The action bar home button goes through back() directly, without the
			// isEditingProfile check that onBackPressed makes.
			case android.R.id.home:
				back();
				break;
			case R.id.preview:
				// Nothing happens when offline. Otherwise the loader stays up until
				// synchronization completes, and onSynchronized picks up the flag.
				if (checkIsOnline()) {
					showPreview = true;
					showLoader(true);
					serviceOperationsDispatcher.synchronizeSilently();
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onSynchronized() {
		super.onSynchronized();

		if (showPreview) {
			showPreview = false;

			// The master stack always holds the sections fragment from onCreate, so getLast does
			// not fail here. A list on top is reloaded with the synced data and left with no row
			// selected.
			StackElement currentStackElement = stackMaster.getLast();
			if (currentStackElement.fragment instanceof MasterFragmentList) {
				MasterFragmentList fragment = (MasterFragmentList) currentStackElement.fragment;
				fragment.reloadList();
				fragment.select(null);
			}

			// The preview is pushed 2500 ms after synchronization, or on the next resume if the
			// activity is paused by then. On a tablet the details are cleared first and it takes
			// the profile title. On a phone it goes on top of the details with the preview title.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Committing a fragment transaction after the activity state is saved throws
					// IllegalStateException, so the push is deferred to onResume instead.
					if (!isResumed) {
						runnablePreviewOnResume = this;
						return;
					}
					PreviewFragment fragment = new PreviewFragment(isTablet(), false);
					fragment.setup(settings, cacheDB);
					fragment.setArguments(getBundle());

					if (isTablet()) {
						// The non-animated clear leaves the details stack empty. On a tablet, the
						// first detail push then uses no custom animation, as set in push.
						popAllDetails(false);
						pushDetail(fragment, R.drawable.profile, getString(R.string.ui_profile));
					} else {
						// pushDetail drops a lone existing PreviewFragment first, so repeated
						// previews do not stack up on a phone.
						pushDetail(fragment, R.drawable.profile, getString(R.string.ui_profile_preview));
					}
				}
			}, 2500);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (runnablePreviewOnResume != null) {
			// The field is cleared before running, so that if the runnable stores itself again
			// (still not resumed), that new deferral is kept.
			Runnable runnable = runnablePreviewOnResume;
			runnablePreviewOnResume = null;
			runnable.run();
		}
	}

	@Override
	public void onBackPressed() {
		// The back button does nothing while the profile is being edited. hasParentActivity
		// reports the same state.
		if (!OperationsDispatcherService.isEditingProfile) {
			back();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both views are optional, matching the null checks in onCreate.
		if (viewAd != null) {
			viewAd.onDestroy();
		}

		if (buttonBuyPremium != null) {
			buttonBuyPremium.onDestroy();
		}
	}

	/**
	 * Returns a new bundle on each call, so callers can add their own keys without affecting other
	 * fragments.
	 */
	private Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("profile_client_key", entityProfile.clientKey);

		return bundle;
	}

	/**
	 * Remembers each fragment together with the action bar icon and title to restore when it
	 * becomes the top of its stack again.
	 */
	private class StackElement {
		public Fragment fragment;
		public int iconResId;
		public String title;
	}

	private void setupIconAndTitle(StackElement stackElement) {
		// A resource id of 0 means no icon. The custom-section screens push with 0.
		if (stackElement.iconResId == 0) {
			getActionBar().setIcon(null);
		} else {
			getActionBar().setIcon(stackElement.iconResId);
		}
		getActionBar().setTitle(stackElement.title);
	}

	/**
	 * Appends the fragment to the stack and replaces the frame's content with it. The replaced
	 * fragment stays referenced by its StackElement, so pop can put it back. The title is
	 * upper-cased once here, and a null title stays null.
	 */
	private void push(Fragment fragment, int iconResId, String title, LinkedList<StackElement> stack, int frameId) {
		StackElement stackElement = new StackElement();
		stackElement.fragment = fragment;
		stackElement.iconResId = iconResId;
		stackElement.title = title != null ? title.toUpperCase() : null;
		stack.add(stackElement);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// The first detail on a tablet appears without a custom animation. The first master
		// fragment fades in, and every later push slides in.
		if (stack == stackDetails && stack.size() == 1 && isTablet()) {
		} else if (stack.size() == 1 && stack == stackMaster) {
			fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		} else {
			fragmentTransaction.setCustomAnimations(R.animator.slide_in, android.R.animator.fade_out);
		}
		fragmentTransaction.replace(frameId, stackElement.fragment);
		fragmentTransaction.commit();

		// The action bar always shows the most recently pushed fragment, whichever stack it went
		// on. On a tablet, a detail's title therefore replaces the master's title.
		setupIconAndTitle(stackElement);
		invalidateOptionsMenu();
	}

	private void pushMaster(Fragment fragment, int iconResId, String title) {
		push(fragment, iconResId, title, stackMaster, R.id.frame_master);
	}

	/**
	 * When the only detail is a preview, it is cleared first so that back from the new detail does
	 * not return to the preview. Example: details [preview], a row is tapped, the stack becomes
	 * [], then [new detail].
	 */
	private void pushDetail(Fragment fragment, int iconResId, String title) {
		if (stackDetails.size() == 1) {
			StackElement currentStackElement = stackDetails.getFirst();
			if (currentStackElement.fragment instanceof PreviewFragment) {
				popAllDetails(false);
			}
		}
		push(fragment, iconResId, title, stackDetails, R.id.frame_detail);
	}

	/**
	 * Returns the removed element, or null with no transaction when the stack is empty. Popping
	 * the only element removes its fragment and blanks the action bar. Otherwise the previous
	 * fragment replaces it, sliding out, and that fragment's icon and title are restored.
	 */
	private StackElement pop(List<StackElement> stack, int frameId) {
		StackElement stackElement = null;
		int size = stack.size();
		if (size == 0) {
			stackElement = null;
		} else {
			int index = size - 1;
			int previousIndex = index - 1;
			stackElement = stack.remove(index);

			if (previousIndex < 0) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
				fragmentTransaction.remove(stackElement.fragment);
				fragmentTransaction.commit();

				getActionBar().setIcon(null);
				getActionBar().setTitle(null);

			} else {
				StackElement previousStackElement = stack.get(previousIndex);

				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, R.animator.slide_out);
				fragmentTransaction.remove(stackElement.fragment);
				fragmentTransaction.replace(frameId, previousStackElement.fragment);
				fragmentTransaction.commit();

				setupIconAndTitle(previousStackElement);
			}

			invalidateOptionsMenu();
		}

		return stackElement;
	}

	/**
	 * Empties the stack without touching the action bar or the menu. Only with animated true is
	 * the top fragment removed from its frame. With false, it stays displayed until a later
	 * replace swaps it out.
	 */
	private void popAll(LinkedList<StackElement> stack, boolean animated) {
		if (stack.size() > 0) {
			if (animated) {
				StackElement currentStackElement = stack.getLast();
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
				fragmentTransaction.remove(currentStackElement.fragment);
				fragmentTransaction.commit();
			}

			stack.clear();
		}
	}

	public void popAllDetails(boolean animated) {
		popAll(stackDetails, animated);
	}

	public void popMaster() {
		pop(stackMaster, R.id.frame_master);
	}

	public void popDetail() {
		pop(stackDetails, R.id.frame_detail);
	}

	/**
	 * Mirrors the entry transition used in open().
	 */
	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.fade_in, R.anim.slide_out);
	}

	/**
	 * Hides the keyboard, then unwinds whichever stack the device layout treats as innermost. The
	 * activity finishes only when nothing is left to pop.
	 */
	@Override
	public void back() {
		hideKeyboard();

		if (isTablet()) {
			// Tablet with a stack of details: one detail is popped and the master is left alone.
			if (stackDetails.size() > 1) {
				popDetail();
				if (stackDetails.size() == 0) {
					StackElement masterStackElement = stackMaster.getLast();
					setupIconAndTitle(masterStackElement);
				}
			} else if (stackMaster.size() > 1) {
				// Tablet with at most one detail: that detail (if any) and the top master are
				// popped together. For example, master [sections, list] with details [item]
				// returns to [sections] with no row selected.
				popDetail();
				popMaster();
				deselectMaster();
			} else {
				finish();
			}
		} else {
			// On a phone, details cover the master entirely, so they are popped first. The pop of
			// the last detail blanks the action bar, and the next lines restore the master's title
			// and refresh its list.
			if (stackDetails.size() > 0) {
				popDetail();

				StackElement currentStackElement = stackMaster.getLast();
				setupIconAndTitle(currentStackElement);

				if (currentStackElement.fragment instanceof MasterFragmentList) {
					MasterFragmentList fragment = (MasterFragmentList) currentStackElement.fragment;
					fragment.reloadList();
					fragment.select(null);
				}
			} else if (stackMaster.size() > 1) {
				popMaster();

				StackElement currentStackElement = stackMaster.getLast();
				if (currentStackElement.fragment instanceof MasterFragmentList) {
					MasterFragmentList fragment = (MasterFragmentList) currentStackElement.fragment;
					fragment.reloadList();
					fragment.select(null);
				}
			} else {
				finish();
			}
		}

		// Rebuilds the menu after every branch, so the preview item matches the new stacks.
		invalidateOptionsMenu();
	}

	/**
	 * Unlike select(null) elsewhere, this calls deselect() after reloading the top master list.
	 */
	private void deselectMaster() {
		if (stackMaster.size() > 0) {
			StackElement currentStackElement = stackMaster.getLast();
			if (currentStackElement.fragment instanceof MasterFragmentList) {
				MasterFragmentList fragment = (MasterFragmentList) currentStackElement.fragment;
				fragment.reloadList();
				fragment.deselect();
			}
		}
	}

	/**
	 * Only the client key travels in the intent. The activity loads the entity itself in onCreate.
	 */
	public static void open(Activity context, Entity entityProfile) {
		Intent intent = new Intent(context, ProfileMasterDetailActivity.class);
		intent.putExtra("profile_client_key", entityProfile.clientKey);

		context.startActivity(intent);
		context.overridePendingTransition(R.anim.slide_in, R.anim.fade_out);
	}

	/**
	 * Exposes the dispatcher inherited from the base activity to fragments that hold this activity
	 * as their callback.
	 */
	@Override
	public OperationsDispatcherService getServiceOperationDispatcher() {
		return serviceOperationsDispatcher;
	}

	/**
	 * The section id is tested before the row type, so any row of the settings section opens
	 * SettingsFragment. LIST, FIXED and grouped rows open a list on the master stack. Every other
	 * row opens a details fragment, which goes on the details stack.
	 */
	@Override
	public void onRowSelected(SchemaSection schemaSection, SchemaRow schemaRow) {
		Fragment fragment = null;
		boolean onMaster = true;

		Bundle bundle = getBundle();
		bundle.putSerializable("profile_section", schemaSection);
		bundle.putSerializable("profile_section_row", schemaRow);
		bundle.putSerializable("profile_entity_parent_client_key", entityProfile.clientKey);

		if (SchemaRow.Type.SETTINGS.is(schemaSection.id)) {
			SettingsFragment settingsFragment = new SettingsFragment(isTablet());
			settingsFragment.setup(settings, cacheDB);
			settingsFragment.setArguments(bundle);

			fragment = settingsFragment;
		} else if (SchemaRow.Type.LIST.is(schemaRow.type)) {
			ListDetailsFragment listItemDetails = new ListDetailsFragment(isTablet());
			listItemDetails.setup(settings, cacheDB);
			listItemDetails.setArguments(bundle);

			fragment = listItemDetails;
		} else if (SchemaRow.Type.FIXED.is(schemaRow.type)) {
			FixedListDetailsFragment listDetailsFragment = new FixedListDetailsFragment(isTablet());
			listDetailsFragment.setup(settings, cacheDB);
			listDetailsFragment.setArguments(bundle);

			fragment = listDetailsFragment;
		} else if (SchemaRow.Type.GROUPED_EDUCATION.is(schemaRow.type) || SchemaRow.Type.GROUPED_POSITION.is(schemaRow.type)) {
			GroupedListDetailsFragment listDetailsFragment = new GroupedListDetailsFragment(isTablet());
			listDetailsFragment.setup(settings, cacheDB);
			listDetailsFragment.setArguments(bundle);

			fragment = listDetailsFragment;
		} else {
			ProfileDetailsFragment itemDetails = getDetailsFragmentForItem(schemaRow, isTablet());
			itemDetails.setup(settings, cacheDB);
			itemDetails.setArguments(bundle);

			fragment = itemDetails;

			onMaster = false;
		}

		// A master push clears the details with a fade, because the detail frame is not replaced.
		// A detail push clears them silently, because its replace swaps out the old fragment.
		popAllDetails(onMaster);
		if (onMaster) {
			pushMaster(fragment, schemaRow.getIcon(getApplicationContext()), schemaRow.getLabelTitle(this));
		} else {
			pushDetail(fragment, schemaRow.getIcon(getApplicationContext()), schemaRow.getLabelTitle(this));
		}
	}

	/**
	 * Opens one attribute of a fixed list as a detail, replacing any details already shown.
	 */
	@Override
	public void onFixedListItemSelected(SchemaSection schemaSection, SchemaRow schemaRow, SchemaAttribute attr) {
		popAllDetails(false);
		Bundle bundle = getBundle();
		bundle.putSerializable("profile_client_key", entityProfile.clientKey);
		bundle.putSerializable("profile_section", schemaSection);
		bundle.putSerializable("profile_section_row", schemaRow);
		bundle.putSerializable("attr", attr);
		bundle.putSerializable("profile_entity_parent_client_key", entityProfile.clientKey);

		ListItemDetailsFragment listItemDetails = new ListItemDetailsFragment(isTablet());
		listItemDetails.setup(settings, cacheDB);
		listItemDetails.setArguments(bundle);

		pushDetail(listItemDetails, schemaRow.getIcon(getApplicationContext()), schemaRow.getLabelTitle(this));
	}

	@Override
	public void onListItemSelected(SchemaSection schemaSection, SchemaRow schemaRow, Entity entity, Entity entityParent, boolean isFromCustomSection) {
		popAllDetails(false);
		Bundle bundle = getBundle();
		bundle.putSerializable("profile_section", schemaSection);
		bundle.putSerializable("profile_section_row", schemaRow);
		// Falls back to the profile as the parent when no parent entity is given.
		bundle.putSerializable("profile_entity_parent_client_key", entityParent != null ? entityParent.clientKey : entityProfile.clientKey);
		bundle.putSerializable("profile_custom_section_item", isFromCustomSection);
		// Without an entity, the fragment receives no profile_entity_client_key.
		if (entity != null) {
			bundle.putSerializable("profile_entity_client_key", entity.clientKey);
		}

		ProfileDetailsFragment itemDetails = getDetailsFragmentForItem(schemaRow, isTablet());
		itemDetails.setup(settings, cacheDB);
		itemDetails.setArguments(bundle);

		pushDetail(itemDetails, schemaRow.getIcon(getApplicationContext()), schemaRow.getLabelTitle(this));
	}

	/**
	 * Details are not cleared here, so the relation stacks on top of the current detail and back
	 * returns to it. Passing false as the two-pane flag does not depend on the device.
	 * entityParent must not be null.
	 */
	@Override
	public void onRelationSelected(SchemaSection schemaSection, SchemaRow parentSchemaRow, SchemaRow schemaRowRelation, Entity entityParent) {
		Bundle bundle = getBundle();
		bundle.putSerializable("profile_section", schemaSection);
		bundle.putSerializable("profile_parent_section_row", parentSchemaRow);
		bundle.putSerializable("profile_section_row", schemaRowRelation);
		bundle.putSerializable("profile_entity_parent_client_key", entityParent.clientKey);

		ProfileDetailsFragment itemDetails = getDetailsFragmentForItem(schemaRowRelation, false);
		itemDetails.setup(settings, cacheDB);
		itemDetails.setArguments(bundle);

		pushDetail(itemDetails, schemaRowRelation.getIcon(getApplicationContext()), schemaRowRelation.getLabelTitle(this));
	}

	/**
	 * The custom section's own key serves as both the entity key and the parent key. Its value
	 * must be a DataItem, whose label becomes the title, and no icon is shown.
	 */
	@Override
	public void onCustomSectionRowSelected(SchemaSection section, SchemaRow sectionRow, Entity entityCustomSection) {
		Bundle bundle = getBundle();
		bundle.putSerializable("profile_section", section);
		bundle.putSerializable("profile_section_row", sectionRow);
		bundle.putSerializable("profile_entity_client_key", entityCustomSection.clientKey);
		bundle.putSerializable("profile_entity_parent_client_key", entityCustomSection.clientKey);
		bundle.putSerializable("profile_custom_section_item", true);

		DataItem value = (DataItem) entityCustomSection.value;
		String title = value.getString(DataItem.Key.label.name());

		// A list row goes on the master stack and clears the details with a fade. Any other row
		// replaces the details silently.
		if (SchemaRow.Type.LIST.is(sectionRow.type)) {
			ListDetailsFragment listItemDetails = new ListDetailsFragment(isTablet());
			listItemDetails.setup(settings, cacheDB);
			listItemDetails.setArguments(bundle);

			popAllDetails(true);
			pushMaster(listItemDetails, 0, title);
		} else {
			ProfileDetailsFragment fragment = getDetailsFragmentForItem(sectionRow, isTablet());
			fragment.setup(settings, cacheDB);
			fragment.setArguments(bundle);

			popAllDetails(false);
			pushDetail(fragment, 0, title);
		}
	}

	/**
	 * Builds its own bundle rather than calling getBundle, but with the same profile key.
	 */
	@Override
	public void onEditCustomSectionRowSelected(SchemaSection section, SchemaRow row, Entity entityCustomSection) {
		popAllDetails(false);
		Bundle bundle = new Bundle();
		bundle.putSerializable("profile_client_key", entityProfile.clientKey);
		bundle.putSerializable("profile_section", section);
		bundle.putSerializable("profile_section_row", row);
		bundle.putSerializable("profile_entity_parent_client_key", entityProfile.clientKey);
		bundle.putSerializable("profile_custom_section", true);
		bundle.putSerializable("profile_custom_section", true);

		String title;
		// With an entity, its label is the title and its key is passed on. Without one, the title
		// comes from a string resource chosen by the row type.
		if (entityCustomSection != null) {
			DataItem value = (DataItem) entityCustomSection.value;
			title = value.getString(DataItem.Key.label.name());
			bundle.putSerializable("profile_entity_client_key", entityCustomSection.clientKey);
		} else {
			if (SchemaRow.Type.ONE.is(row.type)) {
				title = getString(R.string.section_cvCustom_one);
			} else {
				title = getString(R.string.section_cvCustom_base);
			}
		}

		CustomSectionFragment fragment = new CustomSectionFragment(isTablet());
		fragment.setup(settings, cacheDB);
		fragment.setArguments(bundle);

		pushDetail(fragment, 0, title);

		invalidateOptionsMenu();
	}

	/**
	 * A null entity means the top detail is closed, as onItemDeleted does. The top master list is
	 * then reloaded and the saved entity selected, or nothing when it is null.
	 */
	@Override
	public void onItemSaved(Entity entity) {
		if (entity == null) {
			popDetail();
		}

		if (stackMaster.size() > 0) {
			StackElement currentStackElement = stackMaster.getLast();
			if (stackDetails.size() == 0) {
				setupIconAndTitle(currentStackElement);
			}
			if (currentStackElement.fragment instanceof MasterFragmentList) {
				MasterFragmentList fragment = (MasterFragmentList) currentStackElement.fragment;
				fragment.reloadList();
				fragment.select(entity);
			}
		}
	}

	@Override
	public void onSettingsSubsectionSelected(SchemaSection section, SchemaRow settingsParentRow, SchemaRow settingsRow, Entity entity) {
		// Custom-label subsections keep the current details and stack on top of them. All other
		// subsections replace them.
		if (!"customLabel".equals(settingsParentRow.entity)) {
			popAllDetails(false);
		}

		Bundle bundle = getBundle();
		if (entity != null) {
			bundle.putSerializable("profile_entity_client_key", entity.clientKey);
		}
		bundle.putSerializable("profile_entity_parent_client_key", entityProfile.clientKey);
		bundle.putSerializable("profile_section", section);
		bundle.putSerializable("profile_section_row", settingsRow);
		bundle.putSerializable("profile_parent_section_row", settingsParentRow);

		ProfileDetailsFragment fragment = getDetailsFragmentForSettings(settingsParentRow, settingsRow, isTablet());
		fragment.setup(settings, cacheDB);
		fragment.setArguments(bundle);

		// Falls back in order: label title, then label, then header. For example, an empty label
		// title with a non-empty label uses the label.
		String title = settingsParentRow.getLabelTitle(this);
		if (title == null || title.length() == 0) {
			title = settingsParentRow.getLabel(this);
		}
		if (title == null || title.length() == 0) {
			title = settingsParentRow.getLabelHeader(this);
		}

		// The export model row opens on the master stack. Every other settings row opens as a
		// detail.
		if (DataItem.Key.exportModel.is(settingsRow.id)) {
			pushMaster(fragment, R.drawable.settings, title);
		} else {
			pushDetail(fragment, R.drawable.settings, title);
		}
	}

	private ProfileDetailsFragment getDetailsFragmentForSettings(SchemaRow settingsParentRow, SchemaRow settingsRow, boolean mTwoPane) {
		ProfileDetailsFragment fragment;

		// Checked in this order, so a customLabel parent wins even when the row is exportModel.
		if ("customLabel".equals(settingsParentRow.entity)) {
			fragment = new SettingsCustomLabelFragment(mTwoPane);
		} else if (DataItem.Key.exportModel.is(settingsRow.id)) {
			fragment = new SettingsThemesFragment(mTwoPane);
		} else if (SchemaRow.Type.ONE.is(settingsRow.type)) {
			fragment = new SettingsListItemDetailsFragment(mTwoPane);
		} else {
			fragment = new ProfileDetailsFragment(mTwoPane);
		}

		return fragment;
	}

	/**
	 * The caller supplies a ready-made fragment. The details are cleared with a fade before it is
	 * pushed on the chosen stack.
	 */
	@Override
	public void onSettingsSubsectionSelected(Fragment fragment, int iconResId, String title, boolean master) {
		popAllDetails(true);
		if (master) {
			pushMaster(fragment, iconResId, title);
		} else {
			pushDetail(fragment, iconResId, title);
		}
	}

	@Override
	public void onItemDeleted() {
		// onItemSaved(null) pops the top detail and refreshes the master. The master title is
		// restored here when no details remain.
		onItemSaved(null);
		if (stackDetails.size() == 0) {
			StackElement masterStackElement = stackMaster.getLast();
			setupIconAndTitle(masterStackElement);
		}
	}

	/**
	 * Photo and signature rows of type ONE get a photo editor. All other ONE, DIRECT_DETAIL, LIST,
	 * FIXED and grouped rows get a list item editor, and any other type gets the base details
	 * fragment.
	 */
	private ProfileDetailsFragment getDetailsFragmentForItem(SchemaRow sectionRow, boolean mTwoPane) {
		ProfileDetailsFragment fragment;

		if (SchemaRow.Type.ONE.is(sectionRow.type)) {
			if (SchemaRow.Name.photo.is(sectionRow.id) || SchemaRow.Name.signature.is(sectionRow.id)) {
				fragment = new PhotoDetailsFragment(mTwoPane);
			} else {
				fragment = new ListItemDetailsFragment(mTwoPane);
			}
		} else if (SchemaRow.Type.DIRECT_DETAIL.is(sectionRow.type)) {
			fragment = new ListItemDetailsFragment(mTwoPane);
		} else if (SchemaRow.Type.LIST.is(sectionRow.type)) {
			fragment = new ListItemDetailsFragment(mTwoPane);
		} else if (SchemaRow.Type.FIXED.is(sectionRow.type)) {
			fragment = new ListItemDetailsFragment(mTwoPane);
		} else if (SchemaRow.Type.GROUPED_EDUCATION.is(sectionRow.type)) {
			fragment = new ListItemDetailsFragment(mTwoPane);
		} else if (SchemaRow.Type.GROUPED_POSITION.is(sectionRow.type)) {
			fragment = new ListItemDetailsFragment(mTwoPane);
		} else {
			fragment = new ProfileDetailsFragment(mTwoPane);
		}

		return fragment;
	}

	/**
	 * Reads the dispatcher's static editing flag and acts only on a change for the given pane. The
	 * details pane fades the master overlay in or out. The master pane hides or shows the current
	 * detail's view.
	 */
	@Override
	public synchronized void reloadEditingOptions(boolean forDetails) {
		boolean isEditing = OperationsDispatcherService.isEditingProfile;
		if (forDetails) {
			if (isEditingDetails != isEditing) {
				isEditingDetails = isEditing;

				// Fades from 0 to 1 when editing starts and from 1 to 0 when it ends, over 250 ms.
				AlphaAnimation alphaAnimation = new AlphaAnimation(isEditing ? 0 : 1, isEditing ? 1 : 0);
				alphaAnimation.setDuration(250);
				// The overlay is made visible before fading in, and hidden only when the fade-out
				// ends. It therefore keeps absorbing taps during the fade-out.
				if (isEditing) {
					viewOverlayMaster.setVisibility(View.VISIBLE);
				}
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (!isEditing) {
							viewOverlayMaster.setVisibility(View.GONE);
						}
					}
				});
				viewOverlayMaster.startAnimation(alphaAnimation);

				invalidateOptionsMenu();
			}
		} else {
			if (isEditingMaster != isEditing) {
				isEditingMaster = isEditing;

				// check if we are editing master and currently we have some details fragment popped up
				if (stackDetails.size() > 0) {
					StackElement currentStackElement = stackDetails.getLast();
					// The view is null when the fragment's view has not been created or has been
					// destroyed. In that case, only the flag and the menu change.
					if (currentStackElement.fragment.getView() != null) {
						currentStackElement.fragment.getView().setVisibility(isEditing ? View.GONE : View.VISIBLE);
					}
				}

				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public boolean hasParentActivity() {
		// While editing, there is no parent to go up to. This matches onBackPressed ignoring the
		// back button.
		return !OperationsDispatcherService.isEditingProfile;
	}

	@Override
	public boolean isEditingDetails() {
		// On a phone, any shown detail counts as editing details. On a tablet, the flag set in
		// reloadEditingOptions is used.
		return isTablet() ? isEditingDetails : stackDetails.size() > 0;
	}

	// The billing results are handed on to the master fragment on top when it listens to them
	// (SettingsThemesFragment), as DashboardActivity does for its tabs.
	private InAppBillingManagerListener getMasterBillingListener() {
		// Null when the master stack is empty or its top fragment does not implement the listener.
		Fragment fragment = stackMaster.size() > 0 ? stackMaster.getLast().fragment : null;
		return fragment instanceof InAppBillingManagerListener ? (InAppBillingManagerListener) fragment : null;
	}

	@Override
	public void onPurchased(String purchasedItemId, boolean success) {
		// The base activity handles each billing result first, then the top master fragment
		// receives the same result.
		super.onPurchased(purchasedItemId, success);
		if (getMasterBillingListener() != null) getMasterBillingListener().onPurchased(purchasedItemId, success);
	}

	@Override
	public void onPurchasedRestored(boolean success) {
		super.onPurchasedRestored(success);
		if (getMasterBillingListener() != null) getMasterBillingListener().onPurchasedRestored(success);
	}

	@Override
	public void onCheckedProductsAvailability() {
		super.onCheckedProductsAvailability();
		if (getMasterBillingListener() != null) getMasterBillingListener().onCheckedProductsAvailability();
	}

}
