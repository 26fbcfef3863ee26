/*
 * Shows the profile as a sectioned list built from the account's schema. Each schema section
 * except the last lists its visible rows, the last lists the profile's cached custom-section
 * entities, and an add-button section follows for every row type of that last section. Clicks,
 * swipes and external select calls update one selection and pass it to the host activity through
 * the listener interface, which also supplies the operations dispatcher the profile service is
 * built from. setup must run before onCreate, which reads the profile entity and the schema rows;
 * onResume then loads the custom entities. A confirmed left swipe removes an entity and saves the
 * shortened list through the profile service.
 */
package com.alnolia.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.alnolia.R;
import com.alnolia.cache.CacheDB;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.schema.Schema;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.profile.ProfileService;
import com.alnolia.ui.SubsectionsFragment;
import com.alnolia.ui.views.ICVButton;
import com.alnolia.ui.views.ICVSectionRowView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;
import com.alnolia.utilities.Settings;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Section indices follow one layout: indices below length-1 are schema sections, length-1 is the
 * custom section, and each index from length on is an add button for one custom row type. With 4
 * schema sections whose last has 3 row types, sections 0 to 2 hold schema rows, 3 holds entities,
 * and 4 to 6 map to custom rows 0 to 2.
 */
public class ProfileSectionsFragment extends SubsectionsFragment implements MasterFragmentList{

    /**
     * Set in onAttach from the activity, which must implement the listener, and cleared in
     * onDetach; clicks are forwarded only while it is set.
     */
    private ProfileSectionsFragmentListener mCallbacks;
    private CacheDB cacheDB;
	private Schema schema;
	/**
	 * Maps each schema section to its visible rows; it is filled once in onCreate and read by
	 * counting, view setup and click handling for the sections below the custom one.
	 */
	private HashMap<SchemaSection, List<SchemaRow>> mapRows;
	private LinkedList<SchemaSection> sections;
    private Settings settings;
    private ProfileService serviceProfile;
    /**
     * At most one of these two selections is non-null, since every path that sets one clears the
     * other.
     */
    private SchemaRow schemaRowSelected;
    private Entity entityCustomSectionSelected;

    /**
     * This is registered only when the dispatcher was missing at creation. It unregisters itself
     * after the first broadcast, so binding is tried once more at most; onDetach unregisters it
     * when no broadcast came.
     */
    private BroadcastReceiver receiverBinderToServiceOperationsDispatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBindToServiceOperationDispatcher();
            getActivity().unregisterReceiver(receiverBinderToServiceOperationsDispatcher);
            isReceiverRegistered = false;
        }
    };
    /**
     * Lets onDetach unregister only a receiver that is still registered, because Android throws
     * when unregistering one that is not.
     */
    private boolean isReceiverRegistered;

    /**
     * Builds the profile service once from the activity's dispatcher and returns true when it
     * already exists or was just built, or false when the activity has no dispatcher yet. It needs
     * mCallbacks, so it runs only after onAttach. The listener ignores both responses and errors.
     */
    protected boolean onBindToServiceOperationDispatcher() {
        boolean success = true;
        if( serviceProfile == null ) {
            OperationsDispatcherService ops = mCallbacks.getServiceOperationDispatcher();
            if (ops == null) {
                success = false;
            } else {
                serviceProfile = new ProfileService(settings, ops);
                serviceProfile.setServiceListener(new ICVServiceTask.ServiceListener() {
                    @Override
                    public void onResponseReceived(Response response) {
                    }

                    @Override
                    public void onResponseError(Response response) {
                    }
                });
            }
        }
        return success;
    }

	@Override
	public boolean hasOptionsMenu() {
		return false;
	}

    /**
     * Must be called before onCreate, which reads the schema, settings and cache stored here.
     */
    protected void setup(Settings settings, CacheDB cacheDB) {
        this.settings = settings;
        this.schema = settings.getSchema();
        this.cacheDB = cacheDB;
    }

    private List<Entity> entitiesCustomSections = new LinkedList<Entity>();
    private Entity entityProfile;

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        // When the dispatcher is not ready yet, the receiver waits for the bind broadcast and then
        // retries.
        if( ! onBindToServiceOperationDispatcher() ){
            IntentFilter filter = new IntentFilter("com.alnolia.ACTION_BIND_TO_SERVICE_OPERATIONS_DISPATCHER");
            getActivity().registerReceiver( receiverBinderToServiceOperationsDispatcher , filter);
            isReceiverRegistered = true;
        }
		super.onActivityCreated(savedInstanceState);
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // C a r g o   E l   P e r f i l
        String entityProfileClientKey = getArguments().getString("profile_client_key");
        // The client key comes from the fragment arguments; the profile loaded here is the parent
        // whose custom-section entities reloadList reads.
        entityProfile = cacheDB.getEntity(settings.getAccount(), null, entityProfileClientKey, false, false);

		sections = new LinkedList<SchemaSection>();
		mapRows = new HashMap<SchemaSection, List<SchemaRow>>();
		
		for (SchemaSection schemaSection : schema.sections) {
			sections.add(schemaSection);
			List<SchemaRow> rows = new LinkedList<SchemaRow>();			
			
			for (SchemaRow schemaRow : schemaSection.rows) {
				// Hidden schema rows are left out of mapRows, which the shown list counts and
				// shows.
				if (!schemaRow.hide) {
					rows.add(schemaRow);
				}
			}
			mapRows.put(schemaSection, rows);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // The custom-section entities are read from the cache again each time the fragment
        // resumes.
        reloadList();
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (ProfileSectionsFragmentListener) activity;
	}

	@Override
	public void onDetach() {
		if (isReceiverRegistered) {
			getActivity().unregisterReceiver(receiverBinderToServiceOperationsDispatcher);
			isReceiverRegistered = false;
		}
		super.onDetach();
		mCallbacks = null;
	}

    /**
     * The custom section is the last schema section, so the schema must have at least one section.
     */
    private SchemaSection getCustomSection() {
        return schema.sections[schema.sections.length-1];
    }

    /**
     * Rows are matched by list position. reloadList keeps the list sorted by the entities' order
     * values, so a gap in those values leaves no row without its entity.
     */
    private Entity getCustomSectionEntity(int row) {
        return entitiesCustomSections.get(row);
    }

    @Override
    public int getRowViewTypeCount() {
        // Type 0 is a section row, shared by schema rows and custom entity rows; type 1 is an add
        // button.
        return 2;
    }

    @Override
    public int getRowViewType(int section, int row) {
        return section >= schema.sections.length ? 1 : 0;
    }

    @Override
    public View getView( LayoutInflater mInflater, int viewType ) {
        View convertView;
        if( viewType == 1 ) {
            ICVButton b = new ICVButton(getActivity());
            b.setBackgroundResource( R.drawable.selector_button_green );
            b.setTextColor( Color.WHITE );
            b.setTextSize( ICVTextView.ICVTextSize.BIG );
            b.setText( R.string.ui_add );
            convertView = b;
        } else {
            // Schema rows and custom rows share this layout, so setupView sets the hidden and
            // selected state on every use of a reused view.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.main_section_row, null);
            ICVSectionRowView vs = (ICVSectionRowView) convertView.findViewById( R.id.front );
            vs.hideDivider( true );
            vs.showNextArrow( true );
        }
        return convertView;
    }

    @Override
    public void setupView(View convertView, final int section, final int row, int viewType ) {

        if (section >= schema.sections.length) {
            SchemaSection customSection = getCustomSection();
            // Counted from the first button section: with 4 schema sections, section 4 takes
            // custom row 0.
            SchemaRow customRow = customSection.rows[section - schema.sections.length];
            ICVButton mButton = (ICVButton) convertView;
            mButton.setText( customRow.getLabel( getActivity() ) );
            mButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickOnRow( view, section, row );
                }
            });
        } else if (section == schema.sections.length-1) {
            // IS IN CUSTOM SECTION
            Entity e = getCustomSectionEntity(row);
            DataItem item = e == null ? null : (DataItem) e.value;
            String label;
            if (e == null) {
                // A row with no entity shows an empty label instead of failing.
                label = "";
            }
            else {
                label = item.getString(DataItem.Key.label.name());
            }

            ICVSectionRowView mRowView = (ICVSectionRowView) convertView.findViewById(R.id.front);
            mRowView.setSectionInfo(null, label.toUpperCase());
            // Hidden custom entities stay in the list but are marked as hidden; a row with no
            // entity is shown as not hidden.
            boolean isHidden = item != null && item.getBoolean(DataItem.Key.hide.name());
            mRowView.setHidden(isHidden);

            mRowView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickOnRow( view, section, row );
                }
            });
            // Matched by clientKey rather than by reference, so a different object with the same
            // key still shows as selected.
            if( e != null && entityCustomSectionSelected!= null  && e.clientKey.equals( entityCustomSectionSelected.clientKey)) {
                mRowView.setSelected( true );
            } else {
                mRowView.setSelected( false );
            }

        } else {
            SchemaSection schemaSection = schema.sections[section];
            final SchemaRow r = mapRows.get(schemaSection).get(row);
            ICVSectionRowView mRowView = (ICVSectionRowView) convertView.findViewById(R.id.front);
            // Reset because the reused view may have shown a hidden custom row before.
            mRowView.setHidden(false);
            mRowView.setSectionInfo(r.getIcon(getActivity()), r.getLabel(getActivity()));

            mRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickOnRow( view, section, row);
                }
            });
            // Comparing references works because both values come from the schema row objects
            // stored in mapRows.
            if( r == schemaRowSelected ) {
                mRowView.setSelected(true);
            } else {
                mRowView.setSelected( false );
            }
        }
    }

    @Override
    public int getSectionsCount() {
        // Schema sections plus one button section per custom row type, so 4 sections whose last
        // has 3 rows give 7; the count is zero before setup.
        return schema == null ? 0 : schema.sections.length + getCustomSection().rows.length;
    }

    @Override
    public int getRowsCountForSection(int section) {
        // A button section has one row, the custom section has one row per loaded entity, and
        // every other section has its visible rows.
        return section >= schema.sections.length ? 1 :
               section == schema.sections.length-1 ? (entitiesCustomSections == null ? 0 : entitiesCustomSections.size()) :
                                                     mapRows.get(schema.sections[section]).size();
    }

    @Override
    public String getTitleForSection(int section) {
        // The first section and the button sections get no header.
        return section == 0 || section >= schema.sections.length ? null : schema.sections[section].getLabelHeader(getActivity());
    }

    /* C A L L B A C K S */

	public interface ProfileSectionsFragmentListener {

        void onRowSelected( SchemaSection s, SchemaRow r );
		/**
		 * The row is the custom row whose id equals the entity's type, or null when none matches.
		 */
		void onCustomSectionRowSelected( SchemaSection s, SchemaRow r, Entity e );
        /**
         * The entity is null when this is called from an add button, and it is the swiped entity
         * after a right swipe.
         */
        void onEditCustomSectionRowSelected(SchemaSection s, SchemaRow r, Entity e);
        /**
         * May return null while the dispatcher is not ready; the fragment then waits for the bind
         * broadcast.
         */
        OperationsDispatcherService getServiceOperationDispatcher();
        /**
         * Called when the selected entity is deleted, so that its detail is closed.
         */
        void popDetail();
	}

    /* S E L E C T I O N  */

    public void onClickOnRow( View v, final int section, final int row ) {
        // Both selections are cleared first, so each branch below leaves at most one set; an add
        // button or a missing listener leaves none.
        entityCustomSectionSelected = null;
        schemaRowSelected = null;
        if( mCallbacks != null ) {
            if (section >= schema.sections.length) {
                SchemaSection customSection = getCustomSection();
                SchemaRow customRow = customSection.rows[section - schema.sections.length];
                // No entity is passed, so the listener gets only the row type for a new entry.
                mCallbacks.onEditCustomSectionRowSelected(customSection, customRow, null);

            } else if (section == schema.sections.length - 1) {

                Entity e = getCustomSectionEntity(row);
                DataItem item = (DataItem) e.value;
                String type = item.getString(DataItem.Key.type.name());

                // BUSCA LA SOSEXION CORRESPONDIENTE
                SchemaSection customSection = getCustomSection();
                SchemaRow customRow = null;
                // Finds the custom row whose id equals the entity's type; customRow stays null
                // when nothing matches.
                for (SchemaRow customSectionRow : customSection.rows) {
                    if (customSectionRow.id.equals(type)) {
                        customRow = customSectionRow;
                        break;
                    }
                }
                entityCustomSectionSelected = e;
                mCallbacks.onCustomSectionRowSelected(customSection, customRow, e);

            } else {
                SchemaSection schemaSection = schema.sections[section];
                final SchemaRow r = mapRows.get(schemaSection).get(row);
                schemaRowSelected = r;
                mCallbacks.onRowSelected(schemaSection, r);
            }
            // Redraws the list so the selected flags set in setupView follow the new selection.
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void reloadList() {
        entitiesCustomSections.clear();
        // Reads this account's entities of the custom section under the profile's client key; the
        // list is cleared first so a reload never duplicates rows.
        Entity[] entities = cacheDB.getEntities(settings.getAccount(), getCustomSection().id, entityProfile.clientKey, true, false);
        for (Entity e : entities)
            entitiesCustomSections.add(e);
        Collections.sort(entitiesCustomSections);
        reload();
    }

    /* E D I T I O N */


    @Override
    public boolean canSwipe(int section, int row) {
        // Only custom entity rows can be swiped; schema rows and add buttons cannot.
        return section == schema.sections.length-1;
    }

    @Override
    public void onDismissedBySwipeRight(int section, int row, final SwipeableRecyclerViewTouchListener swipeTouchListener) {
        Entity e = getCustomSectionEntity(row);
        DataItem item = (DataItem) e.value;
        String type = item.getString(DataItem.Key.type.name());
        SchemaSection customSection = getCustomSection();
        SchemaRow customRow = null;
        for (SchemaRow customSectionRow : customSection.rows) {
            if (customSectionRow.id.equals(type)) {
                customRow = customSectionRow;
                break;
            }
        }
        // A right swipe opens the entity for editing and selects it, without removing the row.
        mCallbacks.onEditCustomSectionRowSelected(customSection, customRow, e);
        swipeTouchListener.resetSwipe();
        schemaRowSelected = null;
        entityCustomSectionSelected = e;

        // The redraw is posted on the current thread's looper and runs 500 ms after the swipe has
        // been reset.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.getAdapter().notifyDataSetChanged();
            }
        }, 500);


    }

    @Override
    public void onDismissedBySwipeLeft(final int section, final int row, final SwipeableRecyclerViewTouchListener swipeTouchListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the dialog closes only through one of its two buttons, and each of
        // them resets or removes the swiped row.
        b.setCancelable(false);
        b.setMessage(R.string.message_alert_delete).setTitle(R.string.app_name);
        b.setNegativeButton(R.string.message_alert_delete_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining puts the swiped row back in place.
                swipeTouchListener.resetSwipe();
            }
        });
        b.setPositiveButton(R.string.message_alert_delete_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Entity e = getCustomSectionEntity(row);

                // ME FIJA SI ESTÁ SELECCIONADO
                if (entityCustomSectionSelected != null && e.clientKey.equals(entityCustomSectionSelected.clientKey)) {
                    entityCustomSectionSelected = null;
                    listView.getAdapter().notifyDataSetChanged();
                    // Deleting the selected entity also clears the selection and closes its detail
                    // through the listener.
                    mCallbacks.popDetail();
                }

                // The entity was looked up by the same list position, so it is the one removed.
                // Removal happens before the save, so the saved list no longer contains the entity.
                entitiesCustomSections.remove(row);
                serviceProfile.saveCustomSectionsList(entityProfile, getCustomSection(), e, entitiesCustomSections);
                // The list view drops the row after the data list has lost it, so the row counts
                // it reads stay in step.
                listView.remove(section, row);
                swipeTouchListener.resetSwipe();
            }
        });
        AlertDialog dialog = b.create();
        dialog.show();
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

    @Override
    public void select(Entity entity) {
        // An external selection always names a custom entity, so the schema row selection is
        // dropped; passing null, as deselect does, clears both.
        schemaRowSelected = null;
        entityCustomSectionSelected = entity;
        reload();
    }

    @Override
    public void deselect() {
        select( null );
    }

}
