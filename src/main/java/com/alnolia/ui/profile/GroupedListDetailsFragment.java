/*
 * Shows the entities of one schema row grouped under parent records, either under education or
 * position entities or as one group of entities that are not yet associated with either.
 * reloadEntities rebuilds the shared groups list from the cache, and the anonymous ICVRecyclerView
 * reads that list for sections and rows. When both groupings apply, a selector occupies section 0,
 * so every data section index is shifted down by one before indexing groups. Edit mode turns on
 * reordering, and a left swipe removes an entity after confirmation; save writes every group back
 * through serviceProfile. In two-pane mode, the bar buttons and automatic selection of the first
 * entry take the place of the options menu.
 */
package com.alnolia.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.SchemaRelation;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.ui.SubsectionsFragment;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.SegmentedGroup;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GroupedListDetailsFragment extends ProfileDetailsFragment implements MasterFragmentList {

	/**
	 * One section of the list: a parent entity and the child entities shown under it, in display
	 * order.
	 */
	public class Group implements Comparable<Group> {

		public Entity entityParent;
		public List<Entity> entities = new LinkedList<Entity>();

		/**
		 * Builds a relation whose id matches the current grouping and asks the schema for the row
		 * of that relation, so the parent's title is rendered with the education or position row
		 * rather than this fragment's row.
		 */
		public String getName() {
			SchemaRelation groupRelation = new SchemaRelation();
			if (SchemaRow.Type.GROUPED_EDUCATION == currentSelection) {
				groupRelation.relId = "education";
			} else if (SchemaRow.Type.GROUPED_POSITION == currentSelection) {
				groupRelation.relId = "position";
			}
			DataItem item = (DataItem) entityParent.value;
			return item.getTitle(settings.getSchema().getRowForRelation(groupRelation)).toString();
		}

		/**
		 * Returns a new group with its own list that holds the same entity references, so
		 * reordering the copy leaves this group's order unchanged.
		 */
		public Group copy() {
			Group group = new Group();
			group.entityParent = entityParent;
			group.entities.addAll(entities);
			return group;
		}

		/**
		 * Groups are ordered by their parent entities, which is how reloadEntities sorts the list
		 * of groups.
		 */
		@Override
		public int compareTo(Group another) {
			return entityParent.compareTo(another.entityParent);
		}

	}

	/**
	 * The ordinals serve as the recycler view type ids, so getRowViewTypeCount is the number of
	 * constants.
	 */
	protected enum ViewType {
		SELECTOR, ROW, BUTTON_ADD;
	}

	/**
	 * Rebuilt on each reload, and edited in place by drag and swipe until save or cancel.
	 */
	private List<Group> groups = new LinkedList<Group>();

	/**
	 * One of GROUPED_EDUCATION, GROUPED_POSITION or GROUPED_NOT_ASSOCIATED; it decides which
	 * groups are loaded and how rows behave.
	 */
	private SchemaRow.Type currentSelection;

	private ListDetailsFragment.ListCallbacks mCallbacksList;

	private ICVRecyclerView listView;
	private View buttonEdit;
	private View buttonSave;
	private View buttonCancel;
	private View buttonAdd;

	/**
	 * A pending swipe deletion: the group it came from and the removed entity, handed to
	 * saveListItems for that group only.
	 */
	private Group groupToReorderAfterRemove;
	private Entity itemToRemove;

	/**
	 * The entity shown as selected; rows compare it by clientKey to set their highlight.
	 */
	private Entity entitySelected;

	// A selector is shown only when the row supports more than one grouping
	private boolean hasSelector() {
		return getTypes().size() > 1;
	}

	public GroupedListDetailsFragment(boolean twoPane) {
		super(twoPane);
	}

	/**
	 * Only the education and position groupings that the row's type includes can be listed here;
	 * GROUPED_NOT_ASSOCIATED is never added, so the list has at most two entries.
	 */
	private List<SchemaRow.Type> getTypes() {
		List<SchemaRow.Type> types = new LinkedList<SchemaRow.Type>();
		for (SchemaRow.Type t : SchemaRow.Type.values()) {
			switch (t) {
			case GROUPED_EDUCATION:
			case GROUPED_POSITION:
				if (t.is(schemaRow.type)) {
					types.add(t);
				}
				break;
			}
		}
		return types;
	}

	@Override
	public boolean hasOptionsMenu() {
		return !twoPane;
	}

	@Override
	protected int getLayout() {
		return R.layout.profile_details_list;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getTypes must not be empty here, since get(0) on an empty list throws.
		currentSelection = getTypes().get(0);

		final RelativeLayout viewRoot = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
		// The listeners from the superclass layout are cleared so that touches reach the list.
		viewRoot.setOnTouchListener(null);
		viewRoot.setOnClickListener(null);

		listView = new ICVRecyclerView(getActivity()) {

			@Override
			public int getRowViewTypeCount() {
				return ViewType.values().length;
			}

			@Override
			public int getRowViewType(int section, int row) {
				// With a selector, section 0 is the selector row, and section n maps to
				// groups.get(n - 1).
				if (hasSelector()) {
					if (section == 0) {
						return ViewType.SELECTOR.ordinal();
					}
					section--;
				}
				// Example: a group with 3 entities has rows 0 to 2 as ROW and row 3 as BUTTON_ADD.
				return row < groups.get(section).entities.size() ? ViewType.ROW.ordinal() : ViewType.BUTTON_ADD.ordinal();
			}

			@Override
			public boolean hideParentView(int s, int r, int viewType) {
				return hasSelector() && s == 0;
			}

			@Override
			public View getView(LayoutInflater inflater, int viewType) {
				ViewType type = ViewType.values()[viewType];
				View view = null;
				switch (type) {
				case SELECTOR:
					view = getActivity().getLayoutInflater().inflate(R.layout.list_grouped_selector, null);
					SegmentedGroup viewSelector = (SegmentedGroup) view.findViewById(R.id.selector);
					// The layout holds buttons for all three choices; the ones that do not apply
					// are removed from the group.
					if (!getTypes().contains(SchemaRow.Type.GROUPED_EDUCATION)) {
						RadioButton button = (RadioButton) viewSelector.findViewById(R.id.segmente_education);
						viewSelector.removeView(button);
					}
					if (!getTypes().contains(SchemaRow.Type.GROUPED_POSITION)) {
						RadioButton button = (RadioButton) viewSelector.findViewById(R.id.segmente_position);
						viewSelector.removeView(button);
					}
					// The not-associated choice appears only if such entities exist when the
					// selector view is built.
					if (getNotAssociatedEntities().length > 0) {
						RadioButton button = (RadioButton) viewSelector.findViewById(R.id.segmente_not_associated);
						button.setVisibility(View.VISIBLE);
					}
					viewSelector.setTintColor(getResources().getColor(R.color.segmented_group_selected_color));

					switch (currentSelection) {
					case GROUPED_EDUCATION:
						viewSelector.check(R.id.segmente_education);
						break;
					case GROUPED_POSITION:
						viewSelector.check(R.id.segmente_position);
						break;
					case GROUPED_NOT_ASSOCIATED:
						viewSelector.check(R.id.segmente_not_associated);
						break;
					}
					viewSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						// On each change the menu and bar buttons are refreshed, the groups are
						// reloaded for the new grouping, and in two-pane mode the first entry is
						// opened.
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (checkedId == R.id.segmente_education) {
								currentSelection = SchemaRow.Type.GROUPED_EDUCATION;
							} else if (checkedId == R.id.segmente_position) {
								currentSelection = SchemaRow.Type.GROUPED_POSITION;
							} else if (checkedId == R.id.segmente_not_associated) {
								currentSelection = SchemaRow.Type.GROUPED_NOT_ASSOCIATED;
							} else {
								currentSelection = null;
							}
							invalidateOptionsMenu();
							reloadEntities();
							selectFirst();
						}
					});
					break;
				case ROW:
					view = getActivity().getLayoutInflater().inflate(R.layout.profile_list_item, null);
					break;
				case BUTTON_ADD:
					ICVButton button = new ICVButton(getActivity());
					String label = schemaRow.getLabelSingle(getContext());
					label = getResources().getString(R.string.ui_add) + " " + label;
					button.setText(label);
					button.setBackgroundResource(R.drawable.selector_button_green);
					button.setTextColor(Color.WHITE);
					button.setTextSize(ICVTextView.ICVTextSize.BIG);
					view = button;
					break;
				}
				return view;
			}

			@Override
			public void setupView(final View view, int section, final int row, int viewType) {
				ViewType type = ViewType.values()[viewType];
				if (hasSelector()) {
					section--;
				}
				// The selector view gets a null group, because its shifted section index is -1.
				final Group group = section >= 0 ? groups.get(section) : null;  
				switch (type) {
				case SELECTOR:
					SegmentedGroup viewSelector = (SegmentedGroup) view.findViewById(R.id.selector);
					viewSelector.setEnabled(!isEditing);
					break;
				case ROW:
					Entity entity = group.entities.get(row);
					ListItemView viewItem = (ListItemView) view;
					DataItem item = (DataItem) entity.value;
					viewItem.setup(item.getTitle(schemaRow),item.getSubtitle(schemaRow));
					boolean hidden = item.getBoolean(DataItem.Key.hide.name());
					viewItem.setHidden(hidden);
					viewItem.setImageLogo(null);
					viewItem.findViewById(R.id.front).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Under the not-associated grouping, a tap starts associating the
							// entity with a parent; otherwise it opens the entity's details,
							// unless the list is in edit mode or the entity is already selected.
							if (currentSelection == SchemaRow.Type.GROUPED_NOT_ASSOCIATED) {
								associate(entity);
							} else {
								if (!isEditing && entitySelected != entity) {
									openDetails(group, entity);
								}
							}
						}
					});
					// The highlight is suppressed while reordering, so that drag mode shows no
					// selection.
					if (!isReordering() && entitySelected != null && entity.clientKey.equals(entitySelected.clientKey)) {
						viewItem.setSelected(true);
					} else {
						viewItem.setSelected(false);
					}
					break;
				case BUTTON_ADD:
					ICVButton button = (ICVButton) view;
					button.setEnabled(!isReordering());
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The add button belongs to its own group, so a new entity is opened
							// with that group's parent.
							add(group);
						}
					});
					break;
				}
			}

			@Override
			public void onDrop(int section, int rowFrom, int rowTo) {
				if (hasSelector()) {
					section--;
				}
				Group group = groups.get(section);
				List<Entity> items = group.entities;
				Entity item = items.remove(rowFrom);
				items.add(rowTo, item);
			}

			@Override
			public void onDismissedBySwipeRight(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener) {

			}

			@Override
			public void onDismissedBySwipeLeft(final int section, final int row, final SwipeableRecyclerViewTouchListener swipeTouchListener) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setCancelable(false);
				builder.setMessage(R.string.message_alert_delete).setTitle(R.string.app_name);
				builder.setNegativeButton(R.string.message_alert_delete_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						swipeTouchListener.resetSwipe();
					}
				});
				builder.setPositiveButton(R.string.message_alert_delete_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The shifted index is used for groups, but listView.remove below takes
						// the unshifted section index, because the view counts the selector
						// section.
						int s = section;
						if (hasSelector()) {
							s--;
						}
						groupToReorderAfterRemove = groups.get(s);
						itemToRemove = groupToReorderAfterRemove.entities.remove(row);
						// save calls endEditingList, which clears this flag again, so it is set
						// only for the length of the save.
						OperationsDispatcherService.isEditingProfile = true;
						save();

						listView.remove(section, row);
						swipeTouchListener.resetSwipe();
						mCallbacks.onItemDeleted();
						// After removal the first remaining entry is opened, or in two-pane mode
						// the open detail is closed if nothing is left.
						selectFirst();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}

			@Override
			public boolean showHeaderAsMessage(int section) {
				if (hasSelector()) {
					if (section == 0) {
						return false;
					}
					section--;
				}
				// When there are no groups, the single placeholder section shows its title as an
				// empty-state message.
				return groups.size() == 0;
			}

			@Override
			public String getTitleForSection(int section) {
				String s = null;
				if (hasSelector()) {
					if (section == 0) {
						return s;
					}
					section--;
				}
				// Example: an education grouping with no parents shows the prompt to add a first
				// education; with groups present, each section title is the parent's name, except
				// under the not-associated grouping.
				if (groups.size() == 0) {
					if (currentSelection == SchemaRow.Type.GROUPED_EDUCATION) {
						s = getString(R.string.ui_list_empty_addFirstEducationPerExamOrProject);
					} else if (currentSelection == SchemaRow.Type.GROUPED_POSITION) {
						s = getString(R.string.ui_list_empty_addFirstPositionPerProject);
					} else if (currentSelection == SchemaRow.Type.GROUPED_NOT_ASSOCIATED) {
						s = getString(R.string.section_cvAdvanced_project_notAssociated_empty);
					}
				} else {
					if (currentSelection == SchemaRow.Type.GROUPED_NOT_ASSOCIATED) {
						s = getString(R.string.section_cvAdvanced_project_notAssociated_press);
					} else {
						s = groups.get(section).getName();
					}
				}
				return s;
			}

			@Override
			public int getSectionsCount() {
				int count = hasSelector() ? 1 : 0;
				// With no groups, one empty section is still counted so that the empty-state
				// message has a place to appear.
				count += (groups.size() != 0 ? groups.size() : 1);
				return count;
			}

			@Override
			public int getRowsCountForSection(int section) {
				if (hasSelector()) {
					if (section == 0) {
						return 1;
					}
					section--;
				}
				// The trailing add row is counted except under the not-associated grouping, whose
				// sections hold only entities.
				return groups.size() == 0 ? 0 : groups.get(section).entities.size()
						+ (currentSelection != SchemaRow.Type.GROUPED_NOT_ASSOCIATED ? 1 : 0);
			}

			@Override
			public boolean canSwipe(int section, int row) {
				if (hasSelector()) {
					if (section == 0) {
						return false;
					}
					section--;
				}
				// Only entity rows can be swiped, never the selector or the add button, and
				// nothing can be swiped under the not-associated grouping.
				return currentSelection != SchemaRow.Type.GROUPED_NOT_ASSOCIATED && row < groups.get(section).entities.size();
			}

			@Override
			public boolean canBeReordered(int section, int row) {
				if (hasSelector()) {
					if (section == 0) {
						return false;
					}
					section--;
				}
				return currentSelection != SchemaRow.Type.GROUPED_NOT_ASSOCIATED && row < groups.get(section).entities.size();
			}
		};
		listView.setCanReorder(true);

		LinearLayout layoutContainer = (LinearLayout) viewRoot.findViewById(R.id.layout_container);
		layoutContainer.addView(listView);
		listView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

		buttonEdit = viewRoot.findViewById(R.id.button_edit);
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEditingList();
			}
		});

		buttonSave = viewRoot.findViewById(R.id.button_save);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		buttonCancel = viewRoot.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelChanges();
			}
		});
		buttonAdd = viewRoot.findViewById(R.id.button_add);
		buttonAdd.setVisibility(View.GONE);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});

		// In single-pane mode the edit bar is hidden, and edit, save and cancel come from the
		// options menu instead.
		if (!twoPane) {
			viewRoot.findViewById(R.id.layout_bar_edit).setVisibility(View.GONE);
		}

		// Puts the list into its normal, non-editing state and refreshes the buttons once the view
		// exists.
		endEditingList();

		return viewRoot;
	}

	/**
	 * The entity may be null, which asks the callbacks for a new entity under the group's parent.
	 */
	private void openDetails(Group group, Entity entity) {
		entitySelected = entity;
		notifyDataSetChanged();
		mCallbacksList.onListItemSelected(schemaSection, schemaRow, entity, group.entityParent, isFromCustomSection);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ListCallbacks, or this cast throws.
		mCallbacksList = (ListDetailsFragment.ListCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// currentSelection is set here as onCreateView sets it, so that this load finds the groups
		// and selectFirst opens the first entry. onResume loads again once the view exists.
		super.onCreate(savedInstanceState);
		currentSelection = getTypes().get(0);
		reloadEntities();
		selectFirst();
	}

	/**
	 * Acts only in two-pane mode. It opens the first entity of the first group, or, when there is
	 * nothing to open, closes the detail pane if an entity was selected.
	 */
	private void selectFirst() {
		if (twoPane) {
			if (groups.size() > 0) {
				Group group = groups.get(0);
				if (group.entities.size() > 0) {
					Entity entity = group.entities.get(0);
					openDetails(group, entity);
					return;
				}
			}
			if (entitySelected != null) {
				entitySelected = null;
				mCallbacks.popDetail();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacksList = null;
	}

	/**
	 * Looks up the entities of this row that are stored under the profile's key instead of under
	 * an education or position parent.
	 */
	private Entity[] getNotAssociatedEntities() {
		return cacheDB.getEntities(settings.getAccount(), schemaRow.id, entityProfile.clientKey, true, false);
	}

	/**
	 * Under the not-associated grouping this produces at most one group, with the profile as its
	 * parent. Otherwise it produces one group per education or position entity, including parents
	 * with no children, and each of those shows only its add row.
	 */
	private void reloadEntities() {
		groups.clear();
		if (SchemaRow.Type.GROUPED_NOT_ASSOCIATED == currentSelection) {
			Entity[] entitiesChild = getNotAssociatedEntities();
			if (entitiesChild.length > 0) {
				Group group = new Group();
				group.entityParent = entityProfile;
				for (Entity entityChild : entitiesChild) {
					group.entities.add(entityChild);
				}
				Collections.sort(group.entities);
				groups.add(group);
			}
		} else {
			String type = null;
			if (SchemaRow.Type.GROUPED_EDUCATION == currentSelection) {
				type = "education";
			} else if (SchemaRow.Type.GROUPED_POSITION == currentSelection) {
				type = "position";
			}
			if (type != null) {
				Entity[] entitiesGroup = cacheDB.getEntities(settings.getAccount(), type, entityParent.clientKey, true, false);
				for (Entity entityGroup : entitiesGroup) {
					Group group = new Group();
					group.entityParent = entityGroup;
					Entity[] entitiesChild = cacheDB.getEntities(settings.getAccount(), schemaRow.id, entityGroup.clientKey, true, false);
					for (Entity entityChild : entitiesChild) {
						group.entities.add(entityChild);
					}
					Collections.sort(group.entities);
					groups.add(group);
				}
			}
		}
		// Groups are sorted by parent entity, and each group's entities by their own ordering, so
		// drag order is not kept across reloads unless it has been saved.
		Collections.sort(groups);
		invalidateOptionsMenu();
		notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		// Reloading here picks up any changes made in the detail screen while this fragment was
		// paused.
		super.onResume();
		reloadEntities();
	}

	// Groups with two or more items require premium to add more
	protected void add(Group group) {
		if (group.entities.size() < 2 || mCallbacks.checkIsPremium()) {
			openDetails(group, null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (twoPane) {
			buttonEdit.setVisibility(isEditing ? View.GONE : View.VISIBLE);
			buttonSave.setVisibility(isEditing ? View.VISIBLE : View.GONE);
			buttonCancel.setVisibility(isEditing ? View.VISIBLE : View.GONE);
		} else {
			if (!mCallbacks.isEditingDetails()) {
				super.onCreateOptionsMenu(menu, inflater);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false lets the activity or other fragments handle cancel and save when this
		// list is not editing or is in two-pane mode.
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.cancel:
			if (isEditing && !twoPane) {
				cancelChanges();
			} else {
				success = false;
			}
			break;
		case R.id.save:
			if (isEditing && !twoPane) {
				save();
			} else {
				success = false;
			}
			break;
		case R.id.edit:
			startEditingList();
			break;
		default:
			success = false;
			break;
		}
		return success;
	}

	@Override
	protected boolean needToShowEdit() {
		// Reordering is not offered under the not-associated grouping, and in two-pane mode the
		// edit bar button is used instead.
		return !twoPane && currentSelection != SchemaRow.Type.GROUPED_NOT_ASSOCIATED;
	}

	protected boolean needToShowAdd() {
		return false;
	}

	@Override
	protected boolean needToShowDelete() {
		return false;
	}

	@Override
	protected boolean needToShowHelp() {
		return false;
	}

	/**
	 * Both checks are needed, because onCreate reloads before the list view or its adapter exists.
	 */
	public void notifyDataSetChanged() {
		if (listView != null) {
			if (listView.getAdapter() != null) {
				listView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sets the global editing flag, blocks row clicks and turns on drag reordering; the rows then
	 * rebind without a selection highlight.
	 */
	private void startEditingList() {
		OperationsDispatcherService.isEditingProfile = true;
		isEditing = true;
		listView.setClickable(false);
		invalidateOptionsMenu();
		listView.setIsReordering(true);
		notifyDataSetChanged();
		mCallbacks.reloadEditingOptions(false);
	}

	/**
	 * Also used at the end of onCreateView to set the starting state, and it reopens the first
	 * entry in two-pane mode.
	 */
	private void endEditingList() {
		OperationsDispatcherService.isEditingProfile = false;
		isEditing = false;
		invalidateOptionsMenu();
		listView.setIsReordering(false);
		notifyDataSetChanged();
		listView.setClickable(true);
		selectFirst();
		mCallbacks.reloadEditingOptions(false);
	}

	/**
	 * The check on buttonCancel covers calls made before the view is created, such as the reload
	 * in onCreate; the bar buttons stay hidden under the not-associated grouping.
	 */
	private void invalidateOptionsMenu() {
		if (twoPane) {
			if (buttonCancel != null) {
				boolean isNA = currentSelection == SchemaRow.Type.GROUPED_NOT_ASSOCIATED;
				buttonEdit.setVisibility(!isNA && !isEditing ? View.VISIBLE : View.GONE);
				buttonSave.setVisibility(!isNA && isEditing ? View.VISIBLE : View.GONE);
				buttonCancel.setVisibility(!isNA && isEditing ? View.VISIBLE : View.GONE);
			}
		}
		getActivity().invalidateOptionsMenu();
	}

	@Override
	protected void save() {
		// Each group writes its current order; only the group from the pending swipe deletion also
		// passes the removed entity.
		for (Group group : groups) {
			if (groupToReorderAfterRemove == group) {
				serviceProfile.saveListItems(entityProfile, group.entityParent, schemaRow, itemToRemove, group.entities);
			} else {
				serviceProfile.saveListItems(entityProfile, group.entityParent, schemaRow, null, group.entities);
			}
		}
		groupToReorderAfterRemove = null;
		itemToRemove = null;
		endEditingList();
	}

	@Override
	protected void cancelChanges() {
		itemToRemove = null;
		reloadEntities();
		endEditingList();
	}

	@Override
	public boolean needToBeSaved() {
		return isEditing;
	}

	public boolean isSingle() {
		return false;
	}

	/**
	 * Highlights the tapped entity, then opens a subsection screen listing education parents in
	 * section 0 and position parents in section 1 as radio buttons. Saving there associates the
	 * entity with the chosen parent.
	 */
	private void associate(final Entity entity) {
		entitySelected = entity;
		notifyDataSetChanged();
		final Entity[] entitiesEducation = cacheDB.getEntities(settings.getAccount(), "education", entityParent.clientKey, true, false);
		final Entity[] entitiesPosition = cacheDB.getEntities(settings.getAccount(), "position", entityParent.clientKey, true, false);
		SubsectionsFragment fragmentSubsections = new SubsectionsFragment() {

			private Entity entityAssociatedSelected;

			@Override 
			public View getView(LayoutInflater inflater, int viewType) {
				RadioButton viewRadioButton = (RadioButton) getActivity().getLayoutInflater().inflate(R.layout.list_fonts_row, null);
				return viewRadioButton;
			}

			@Override
			public void setupView(View view, int s, final int r, int viewType) {
				SchemaRow row = new SchemaRow();
				final Entity entityToAssociate ;
				if (s == 0) {
					row.id = "education";
					entityToAssociate = entitiesEducation[r];
				} else {
					row.id = "position";
					entityToAssociate = entitiesPosition[r];
				}
				DataItem item = (DataItem) entityToAssociate.value;
				RadioButton viewRadioButton = (RadioButton) view;
				ICVTextView.ICVTextSize.MEDIUM.set(viewRadioButton);
				viewRadioButton.setText(item.getTitle(row));
				// Only the row whose clientKey matches the chosen parent is checked, so the rows
				// act as a single choice across both sections.
				viewRadioButton.setChecked(entityAssociatedSelected != null && entityToAssociate.clientKey.equals(entityAssociatedSelected.clientKey));
				viewRadioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Picking a parent counts as an edit, so the host refreshes its editing
						// options and the save item becomes visible.
						OperationsDispatcherService.isEditingProfile = true;
						GroupedListDetailsFragment.this.mCallbacks.reloadEditingOptions(true);
						entityAssociatedSelected = entityToAssociate;
						reload();
					}
				});
			}

			@Override
			public int getSectionsCount() {
				return 2;
			}

			@Override
			public int getRowsCountForSection(int section) {
				return section == 0 ? entitiesEducation.length : entitiesPosition.length;
			}

			@Override
			public String getTitleForSection(int section) {
				return section == 0 ? getString(R.string.section_cvBase_education) : getString(R.string.section_cvBase_position);
			}

			@Override 
			public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
				super.onCreateOptionsMenu(menu, inflater);
				MenuItem item = menu.findItem(R.id.save);
				item.setVisible(entityAssociatedSelected != null);
				menu.findItem(R.id.cancel).setVisible(true);
				menu.findItem(R.id.edit).setVisible(false);
			}

			@Override
			public void save() {
				// Without a chosen parent, save behaves like cancel.
				if (entityAssociatedSelected != null) {
					GroupedListDetailsFragment.this.serviceProfile.associateProject(GroupedListDetailsFragment.this.schemaRow, entity, entityAssociatedSelected, GroupedListDetailsFragment.this.entityProfile);
				}
				cancel();
			}

			@Override
			public void cancel() {
				entityAssociatedSelected = null;
				// Clears the choice and the editing flag, then reports a save with no entity so
				// that the host can close this screen.
				OperationsDispatcherService.isEditingProfile = false;
				GroupedListDetailsFragment.this.mCallbacks.reloadEditingOptions(true);
				GroupedListDetailsFragment.this.mCallbacks.onItemSaved(null);
			}

		};
		mCallbacks.onSettingsSubsectionSelected(fragmentSubsections, R.drawable.project, getString(R.string.section_cvAdvanced_project), false);
		// Called after the fragment is handed to the host, so that its rows are built from the two
		// arrays captured above.
		fragmentSubsections.reload();
	}

	@Override
	public void reloadList() {
		reloadEntities();
	}

	@Override
	public void select(Entity entity) {
		entitySelected = entity;
		notifyDataSetChanged();
	}

	@Override
	public void deselect() {
		select(null);
	}

}
