/*
 * Runs a tabbed dashboard where each DashboardTab value maps to a DashboardTabView, found by its
 * layout id, and sends lifecycle events, menu actions, back navigation, activity results and
 * billing callbacks to the view of the selected tab. selectedTab is the shared state. onCreate
 * restores it from the saved bundle, onTabChanged treats it as the tab being left before reading
 * the new one from the TabHost, and titles, menus and navigation read it. On tablets a detail pane
 * shows DashboardInfoFragment for profiles or DashboardShareFragment for account and more. On
 * phones the share fragment appears only after the gift action. Tab refreshes in onResume wait
 * until onBindToServiceOperationDispatcher has run.
 */
package com.alnolia.ui.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.alnolia.R;
import com.alnolia.cache.Entity;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.managers.inappbilling.InAppBillingManagerListener;
import com.alnolia.model.descriptor.schema.Schema;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.descriptor.schema.SchemaSection;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.profile.ProfileDetailsFragment;
import com.alnolia.ui.views.ADView;
import com.alnolia.ui.views.BuyPremiumView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.ICVLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DashboardActivity extends ICVActivity implements TabHost.OnTabChangeListener, ProfileDetailsFragment.ProfileFragmentCallbacks, InAppBillingManagerListener {
	
	/**
	 * Checked in onActivityResult before any tab view is asked, so a tab that used the same code
	 * would never receive its result.
	 */
	private static final int PICKFILE_REQUEST_CODE = 15;

	/**
	 * Declaration order matters: tabs are added to the TabHost in values() order, so an ordinal is
	 * both the tab index and the value saved in the bundle. Reordering changes which tab gets
	 * restored and how onTabChanged maps the current index back to a tab.
	 */
	public enum DashboardTab {	

		/**
		 * The first id serves twice: it is the TabSpec content and it is the id getTabView uses to
		 * find the DashboardTabView.
		 */
		PROFILES(R.id.tab_profiles, R.string.ui_profile_list, R.drawable.selector_tab_profiles),
		CV_LIST(R.id.tab_cv_list, R.string.ui_archive, R.drawable.selector_tab_archive),
		ACCOUNT(R.id.tab_account, R.string.ui_account, R.drawable.selector_tab_account),
		PURCHASES(R.id.tab_purchases, R.string.ui_purchase, R.drawable.selector_tab_purchases),
		MORE(R.id.tab_more, R.string.ui_more, R.drawable.selector_tab_more);
		
	    private int layoutId;
	    private int label;
	    private int icon;
		
	    DashboardTab(int layoutId, int label, int icon) {	        
	        this.layoutId = layoutId;
	        this.label = label;
	        this.icon = icon;
	    }
	    	    	    
		public int getLabel() {
			return label;
		}
 
		public int getLayoutId() {
			return layoutId;
		}		
		
	}
	
	private ADView viewAd;
	private DashboardTab selectedTab;
	private TabHost tabHost;
	private boolean isShowingShareFragment = false;
	private DashboardInfoFragment fragmentInfo;
	private DashboardShareFragment fragmentShare;
	private BuyPremiumView buttonBuyPremium;
	
	public Schema schema;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {   
    	
    	// Assigned before super.onCreate so the value is already in place when the base class's
    	// onCreate runs.
    	this.finishWhenStartingToInvalidateEntitiesDB = false;
    	
        // Its fragments are not restored by the framework, which cannot set them up: the tabs
        // build their panes again, as on a first start.
        super.onCreate(null);
        
        managerInAppBilling.checkProductsAvailability();
        
        // One instance of each detail fragment is created per activity and reused by every later
        // show and remove call. The share fragment is told whether the device is a tablet.
        this.fragmentInfo = new DashboardInfoFragment();        
        this.fragmentShare = new DashboardShareFragment(this.isTablet());
        
        // The layout must be set before any findViewById. Both layouts are expected to hold
        // view_ad and the tabhost, but button_buy_premium may be missing, hence the null check
        // below.
        if (isTablet()) {
        	setContentView(R.layout.dashboard_tablet);
        } else {	        	
        	setContentView(R.layout.dashboard);
        }
        
        this.viewAd = (ADView) findViewById(R.id.view_ad);
        
        if (isTablet()) {
        	
        	this.viewAd.setWeights(3, 2);
        	viewAd.onCreate(this, ADView.UUID_DASHBOARD_TABLET);
        	
        } else {
        	
        	this.viewAd.setWeights(1, 1);
        	viewAd.onCreate(this, ADView.UUID_DASHBOARD_SMARTPHONE);
        	
        }
        
        this.buttonBuyPremium = (BuyPremiumView) findViewById(R.id.button_buy_premium);        
        if (this.buttonBuyPremium != null) {
        	this.buttonBuyPremium.onCreate(this, true);
        	this.buttonBuyPremium.setWeights(3, 2);
        }
        
        settings.setAlertNoConnectionEnabled(true);
        
        // Restores the tab by ordinal and falls back to ACCOUNT (ordinal 2) when the key is
        // absent. An ordinal outside 0 to 4 would throw an ArrayIndexOutOfBoundsException.
        if (savedInstanceState != null) {
        	int selected = savedInstanceState.getInt("selected_tab", DashboardTab.ACCOUNT.ordinal());
        	selectedTab = DashboardTab.values()[selected];
        } else {
        	selectedTab = DashboardTab.ACCOUNT;
        }
        
        schema = settings.getSchema();
        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();
        // Every tab view is initialised with the saved bundle before its spec is added. Setting
        // the content by id makes the TabHost show that existing view rather than inflate a new
        // one.
        for (DashboardTab dashboardTab : DashboardTab.values()) {
        	
        	DashboardTabView view = this.getTabView(dashboardTab);
        	view.init(dashboardTab, this, savedInstanceState);
        	
	        TabHost.TabSpec tabSpec = tabHost.newTabSpec(dashboardTab.name());
	        tabSpec.setContent(dashboardTab.getLayoutId());
	        
	        View viewIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, null);
	        
	        ImageView icon = (ImageView) viewIndicator.findViewById(R.id.icon);
	        icon.setImageResource(dashboardTab.icon);
	        
	        ICVTextView label = (ICVTextView) viewIndicator.findViewById(R.id.label);
	        label.setTextSize(ICVTextView.ICVTextSize.XSMALL);
	        label.setPadding(0, 0, 0, 0);
	        label.setText(dashboardTab.label);
	        label.setTextColor(this.getResources().getColorStateList(R.color.selector_tab_text_color));
	        // The indicator shows only the icon. The label is filled in but hidden.
	        label.setVisibility(View.GONE);
	        
	        tabSpec.setIndicator(viewIndicator);
	        tabHost.addTab(tabSpec);
	        
        }

        // Set once the tabs are added: the first addTab selects tab 0, which must not overwrite
        // selectedTab. onTabChanged reads selectedTab as the previous tab and switches on it for
        // tablets, so it must never be null when a tab change fires.
        tabHost.setOnTabChangedListener(this);
        // For ACCOUNT (index 2) this fires onTabChanged with selectedTab already ACCOUNT, so the
        // same tab is both left and entered. A restored PROFILES is index 0, which is already
        // current after the first addTab, so no change fires. This is why the title and the update
        // follow explicitly.
        tabHost.setCurrentTab(selectedTab.ordinal());
        
        this.getActionBar().setTitle(this.selectedTab.label);
        
        if (isTablet()) {
        	this.showFragmentDetail(this.fragmentInfo);	
        }
        
        this.getTabView(this.selectedTab).update();        
        
    }
    
    /**
     * Stays true until the dispatcher binds, and onResume skips the tab refresh while it is true.
     */
    private boolean waitToBindToServiceOperationDispatcher = true;
    
    @Override
    public void onBindToServiceOperationDispatcher() {
    	super.onBindToServiceOperationDispatcher();
    	
    	this.waitToBindToServiceOperationDispatcher = false;
    	
    	// Dar la posibilidad de sincronizar las vistas
    	
    	for (DashboardTab dashboardTab : DashboardTab.values()) {
        	// Every tab view is notified before synchronisation starts.
        	this.getTabView(dashboardTab).onBindToServiceOperationDispatcher();
    	}
    	    	    	
    	// The flag is raised just before synchronize is requested.
    	this.serviceOperationsDispatcher.canSynchronize = true;
    	this.serviceOperationsDispatcher.synchronize();

    	// Al iniciar la aplicación revisar si existen temas comprados pero que no han sido sincronizados
    	this.managerInAppBilling.checkPurchasedThemes();
    	
    }
    
    @Override
    public void onResume() {

    	super.onResume();
    	
    	// Before the bind nothing is refreshed. A tab that can navigate up keeps its current
    	// sub-level instead of being updated.
    	if (!this.waitToBindToServiceOperationDispatcher) {    		
    		DashboardTabView view = this.getTabView(this.selectedTab);
        	if (view != null && !view.canNavigateUp()) {
        		view.update();        		
        	}    		
    	}
    	
    	// Runs on every resume, taking the referral counts from the dispatcher's authorization
    	// once it is available.
    	this.reloadShareFragment();
    	
    }
        
    @Override
    public boolean hasParentActivity() {
    	
    	// The open share fragment takes priority; otherwise Up follows the selected tab.
    	if (this.isShowingShareFragment) {
    		return true;
    	} else {
    		DashboardTabView view = this.getTabView(this.selectedTab);
    		if (view != null) {
    			return view.canNavigateUp();
    		} else {
    			return false;
    		}    		
    	}
    	
    }
    
    @Override
    public void onBackPressed() {
    	// When neither the share fragment nor the tab consumes back, the default behaviour leaves
    	// the activity.
    	if (!this.navigationUpHandled()) {
    		super.onBackPressed();	
    	} else {
    		this.invalidateOptionsMenu();
    	}
    }
    
    @Override
    public boolean navigationUpHandled() {
    	
    	boolean handled = false;
    	
    	// The share fragment closes first; the tab only navigates when it is not open.
    	if (this.isShowingShareFragment) {
    		this.isShowingShareFragment = false;
    		this.removeSublevelFragment(fragmentShare);
    		this.getActionBar().setTitle(this.selectedTab.label);
    		this.invalidateOptionsMenu();    		
    		
    		handled = true;
    	} else {
    		handled = this.getTabView(this.selectedTab).navigationUpHandled(); 
	    	
    		// Not handled means back is about to leave the dashboard, so the dispatcher service is
    		// stopped first.
    		if (!handled) {		    		    	
		    	serviceOperationsDispatcher.stopSelf();
    		} else {
    			
    			// On tablets, after ACCOUNT or MORE returns from a sub-level, the refreshed share
    			// fragment is put back into the detail pane.
    			if (this.isTablet() && (this.selectedTab == DashboardTab.ACCOUNT || this.selectedTab == DashboardTab.MORE)) {
    				this.reloadShareFragment();
    				this.showFragmentDetail(fragmentShare);    				
    			}
    			
    			this.invalidateOptionsMenu();
    		}
    	}
    	
    	return handled;
    	
    }
        
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	viewAd.onDestroy();    	
    	if (this.buttonBuyPremium != null) {
    		this.buttonBuyPremium.onDestroy();
    	}
    	// The account tab's own buy-premium view is released separately. The cast relies on the
    	// ACCOUNT layout view being a DashboardTabAccount.
    	DashboardTabAccount viewTabAccount = (DashboardTabAccount) this.getTabView(DashboardTab.ACCOUNT);    	
    	viewTabAccount.buttonBuyPremium.onDestroy();
    }
 
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == PICKFILE_REQUEST_CODE) {
    		
    		// A null intent, such as from a cancelled picker, gives a null Uri, which
    		// prepareEuropassFile reports as an error. Other request codes go to PROFILES, ACCOUNT
    		// and MORE in turn, and the first tab returning true ends the chain.
    		Uri uriFile = data != null ? data.getData() : null;
    		this.prepareEuropassFile(uriFile);
    		
    	} else if (this.getTabView(DashboardTab.PROFILES).handleActivityResult(requestCode, resultCode, data)) {
    		// Handled in within tab
    	} else if (this.getTabView(DashboardTab.ACCOUNT).handleActivityResult(requestCode, resultCode, data)) {
    		// Handled in within tab
    	} else if (this.getTabView(DashboardTab.MORE).handleActivityResult(requestCode, resultCode, data)) {
    		// Handled in within tab
    	}
    	
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

	    // The key must match the one onCreate reads.
	    savedInstanceState.putInt("selected_tab", this.selectedTab.ordinal());
	    
	    // All tabs write into the same bundle, so a key shared by two tabs would be overwritten by
	    // the later one.
	    for (DashboardTab dashboardTab : DashboardTab.values()) {
        	this.getTabView(dashboardTab).onSaveInstanceState(savedInstanceState);
    	}
	}
    
    @Override    
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	
        // Rebuilt on every invalidateOptionsMenu, with each item's visibility derived from the
        // current state.
        getMenuInflater().inflate(R.menu.main, menu);        
        
        DashboardTabAccount viewAccount = (DashboardTabAccount) getTabView(DashboardTab.ACCOUNT);
        
        boolean selectedAccount = this.selectedTab == DashboardTab.ACCOUNT;
        // Cancel and save show only on the account tab while it is editing.
        boolean isEditingInfo = viewAccount != null && viewAccount.isEditing();
        
        MenuItem itemCancel = menu.findItem(R.id.cancel);
        itemCancel.setVisible(selectedAccount && isEditingInfo);
        
        MenuItem itemSave = menu.findItem(R.id.save);
        itemSave.setVisible(selectedAccount && isEditingInfo);
                
        // Share actions apply on the account tab when it is neither editing nor showing a detail
        // fragment, and always on MORE.
        boolean needShowShareActions = (selectedAccount && !isEditingInfo && viewAccount.fragmentDetail == null) 
        		|| this.selectedTab == DashboardTab.MORE;        
        
        MenuItem itemInvite = menu.findItem(R.id.invite);
        
        // Example on a phone: account tab, not editing, no detail shows gift and hides invite.
        // Tapping gift opens the share fragment, after which invite shows and gift hides. On
        // tablets invite simply follows the share-action rule and gift never shows.
        if (this.isTablet()) {
        	itemInvite.setVisible(needShowShareActions);
        } else {
        	itemInvite.setVisible(this.isShowingShareFragment ? true : false);
        }
        
        MenuItem itemGift = menu.findItem(R.id.gift);
        itemGift.setVisible(needShowShareActions && !this.isTablet() && !this.isShowingShareFragment ? true : false);
        
        return super.onCreateOptionsMenu(menu);
        
    }          
            
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.cancel:
	        	this.cancelChanges();
	            return true;
	        case R.id.save:
        		this.save();
	            return true;	
	        case R.id.invite:
	        	DashboardTabMore viewMore = (DashboardTabMore) getTabView(DashboardTab.MORE);
	        	viewMore.inviteAFriend();
	        	return true;
	        case R.id.gift:
	        	// The flag is set before the reload and the menu rebuild so both see it.
	        	// navigationUpHandled clears it again.
	        	this.isShowingShareFragment = true;
	        	this.reloadShareFragment();
	        	this.showFragmentDetail(fragmentShare);
	        	this.getActionBar().setIcon(R.drawable.gift);
	        	this.getActionBar().setTitle(R.string.ui_win_awards);
	        	this.invalidateOptionsMenu();
				return true;	        		        		        	
	        default:
	            return super.onOptionsItemSelected(item);
	    }
    }
        
    private void cancelChanges() {    	
    	this.getTabView(DashboardTab.ACCOUNT).cancelChanges();
    }
    
    private void save() {
    	this.getTabView(DashboardTab.ACCOUNT).save();
    }
    
    @SuppressLint("InlinedApi") 
    protected void selectEuropassFile() {
    	
    	// API 19 and later use ACTION_OPEN_DOCUMENT, and older releases use ACTION_GET_CONTENT.
    	// The lint suppression covers that newer constant. Any MIME type is accepted.
    	String action = Build.VERSION.SDK_INT < 19 ? Intent.ACTION_GET_CONTENT : Intent.ACTION_OPEN_DOCUMENT;
		
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		
		this.startActivityForResult(Intent.createChooser(intent, this.getResources().getString(R.string.ui_select)), PICKFILE_REQUEST_CODE);
		
    }
    
    private void prepareEuropassFile(Uri uri) {
    	
    	if (uri == null) {
			
			this.showDialogError(this.getString(R.string.message_error_europass));
			
		} else {
		
			try {
								
				// The stream is opened on the UI thread. If opening fails, the outer catch shows
				// the error before the loader or the thread starts.
				final InputStream inputStream = this.getContentResolver().openInputStream(uri);
				this.showLoader(true);
				
				// Reading and encoding run off the UI thread. The whole file is held in memory and
				// then Base64-encoded, and DEFAULT inserts line breaks into the output.
				new Thread(new Runnable() {
					@Override
					public void run() {
				
						try {
							
							ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(); 
							
							int buffersize = 1024;
							byte[] buffer = new byte[buffersize]; 
	
							int len = 0; 
							
							try {
								// Copies 1024-byte chunks until read returns -1. The finally block
								// closes the stream even if a read fails.
								while ((len = inputStream.read(buffer)) != -1) { 
									byteBuffer.write(buffer, 0, len); 
								}	
							} finally {
								inputStream.close();
							}
							
							String fileBase64 = Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT);							
							getTabView(DashboardTab.PROFILES).importFromEuropass(fileBase64);
							
						} catch (Exception ex) {
							
							// Any failure while reading, encoding or importing is logged, hides
							// the loader and shows the error dialog, posted to the UI thread.
							ICVLog.E("Error importing profile: " + ex.getMessage(), ex);
							
							showLoader(false);
							
							runOnUiThread(new Runnable() {								
								@Override
								public void run() {
									showDialogError(getString(R.string.message_error_europass));									
								}
							});
							
						}
						
					}
				}).start();	
		
			} catch (Exception e) {
				this.showDialogError(this.getString(R.string.message_error_europass));
			}
			
		}
    	
    }
    
    /**
     * Views are looked up afresh on every call rather than cached. A null tab gives null.
     */
    private DashboardTabView getTabView(DashboardTab dashboardTab) {    	
    	return dashboardTab == null ? null : (DashboardTabView)findViewById(dashboardTab.getLayoutId());    	
    }
    
    @Override
    public void onTabChanged(String tabId) {
    	
    	this.invalidateOptionsMenu();

    	DashboardTabView viewSelected = this.getTabView(this.selectedTab);

    	// On entry selectedTab is still the tab being left, so this tears down that tab's detail
    	// pane. CV_LIST and PURCHASES drop their own detail fragment and clear the reference.
    	if (this.isTablet()) {

	    	switch (this.selectedTab) {
			
			case PROFILES:
				this.removeSublevelFragment(fragmentInfo);
				break;
				
			case ACCOUNT:
			case MORE:
				this.removeSublevelFragment(fragmentShare);
				break;
	
			default:
	    		if (viewSelected.fragmentDetail != null) {
	    			this.removeSublevelFragment(viewSelected.fragmentDetail);
	    			viewSelected.fragmentDetail = null;
	    		}
				break;
			}
    		
    	}
    	
    	if (this.selectedTab == DashboardTab.ACCOUNT) {
    		
    		final DashboardTabAccount view = (DashboardTabAccount) viewSelected;

    		// The dialog does not block. The switch below still happens at once, and the save or
    		// discard choice later applies to the account view. Making it not cancelable forces
    		// one of the two answers.
    		if (view.isAccountToSave()) {
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setCancelable(false);
    			
				builder.setMessage(R.string.message_alert_saveBeforeExit)
					.setTitle(R.string.app_name);
				
				builder.setPositiveButton(R.string.message_response_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						view.save();
						dialog.dismiss();						
					}
				});
				
				builder.setNegativeButton(R.string.ui_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						view.cancelChanges();
					}
				});				
				
				AlertDialog dialog = builder.create();
				dialog.show();
    			
    		} else {
    			view.cancelChanges();
    		}
    		
    	}
    	
    	// This is the only place selectedTab moves to the newly chosen tab.
    	this.selectedTab = DashboardTab.values()[tabHost.getCurrentTab()];
    	
    	this.getTabView(this.selectedTab).update();
    	this.getActionBar().setTitle(this.selectedTab.label);
    	
    	if (this.selectedTab == DashboardTab.PURCHASES) {
    		this.checkProductsAvailability();
    	}
    	
    	if (this.isTablet()) {
	    	switch (this.selectedTab) {
				case PROFILES:
					this.showFragmentDetail(fragmentInfo);
					break;
					
				case ACCOUNT:					
				case MORE:					
					reloadShareFragment();
					this.showFragmentDetail(fragmentShare);
					break;
	
				default:
					break;
				}
    	}
    	
    }
    
    private void reloadShareFragment() {
    	// The premium flag is refreshed every time. The referral counts change only once the
    	// dispatcher and its authorization exist; until then the previous values stay. The long
    	// counts are narrowed to int.
    	this.fragmentShare.isPremium = this.settings.getAccount().isPremium();
    	if (this.serviceOperationsDispatcher != null && this.serviceOperationsDispatcher.authorization != null) {
    		this.fragmentShare.installCount = (int) this.serviceOperationsDispatcher.authorization.referralInstallCount;
    		this.fragmentShare.premiumCount = (int) this.serviceOperationsDispatcher.authorization.referralPremiumCount;
    	}
    	this.fragmentShare.reload();
    }

    /**
     * Starts the dashboard from the caller with a plain intent that carries no extras.
     */
    public static void open(Activity context) {
		
		Intent intent = new Intent(context, DashboardActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onSynchronized() {
		super.onSynchronized();
		
		// View updates must run on the UI thread. Only the profiles and account tabs are
		// refreshed.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				DashboardTabProfilesList viewProfiles = (DashboardTabProfilesList) getTabView(DashboardTab.PROFILES);
				viewProfiles.update();
				
				DashboardTabAccount viewAccount = (DashboardTabAccount) getTabView(DashboardTab.ACCOUNT);
				viewAccount.update();
			}
		});
		
	}

	/**
	 * The dashboard hosts no profile detail flow, so these callbacks do nothing and
	 * isEditingDetails reports false.
	 */
	@Override
	public void reloadEditingOptions(boolean forDetails) {}
	
	@Override
	public void onRelationSelected(SchemaSection section, SchemaRow parentSectionRow, SchemaRow relationRow,	Entity parentItem) {}
	
	@Override
	public void onSettingsSubsectionSelected(SchemaSection section, SchemaRow settingsParentRow, SchemaRow settingsRow, Entity entity) {}
	
	@Override
	public void onSettingsSubsectionSelected(Fragment fragment, int titleBarImageResId, String titleToBeDisplayed, boolean displayTabs) {}
		
	@Override
	public boolean isEditingDetails() {
		return false;
	}

	@Override
	public void onItemSaved(Entity entity) {}

	@Override
	public void onItemDeleted() {}

	@Override
	public OperationsDispatcherService getServiceOperationDispatcher() {
		return serviceOperationsDispatcher;
	}
	
	@Override
	public void back() {}

	@Override
	public void popDetail() {}
	
	/**
	 * A null fragment is ignored. Phones animate the removal. The title and icon go back to the
	 * tab's own, which also undoes the gift icon set by the gift action.
	 */
	public void removeSublevelFragment(Fragment fragment) {
		if (fragment != null) {
		    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		    if (!this.isTablet()) {
		    	fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, R.animator.slide_out);
		    }
		    fragmentTransaction.remove(fragment);
		    fragmentTransaction.commit();	    
		    this.getActionBar().setTitle(this.selectedTab.label);
		    this.getActionBar().setIcon(R.drawable.ic_launcher);
		    this.invalidateOptionsMenu();
		}
	}	
	
	/**
	 * Applies the same rule as onResume, but without waiting for the dispatcher bind.
	 */
	public void updateSelectedTab() {
		DashboardTabView view = this.getTabView(DashboardActivity.this.selectedTab);
    	if (view != null && !view.canNavigateUp()) {
    		view.update();        		
    	}
	}	
	
	public void showFragmentDetail(Fragment fragment) {
		
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		
		if (!this.isTablet()) {
			fragmentTransaction.setCustomAnimations(R.animator.slide_in, android.R.animator.fade_out);
		}
		
		// replace swaps out whatever frame_detail holds, and commit only schedules the change.
		fragmentTransaction.replace(R.id.frame_detail, fragment);					
		fragmentTransaction.commit();
		
		this.invalidateOptionsMenu();
		
	}
	
	@Override
	public void onPurchased(String purchasedItemId, boolean success) {
		
		super.onPurchased(purchasedItemId, success);
		
		DashboardTabView view = this.getTabView(this.selectedTab);
		view.update();
			
		if (view instanceof DashboardTabPurchases && success && view.fragmentDetail != null) {
			PurchaseThemeFragment fragmentPurchaseTheme = (PurchaseThemeFragment) view.fragmentDetail;
			fragmentPurchaseTheme.onPurchased(purchasedItemId, success);
		}
		
	}
	
	@Override
	public void onPurchasedRestored(boolean success) {
		
		super.onPurchasedRestored(success);
		
		DashboardTabView view = this.getTabView(this.selectedTab);
		view.update();
			
	}
	
	@Override
	public void onCheckedProductsAvailability() {
		
		super.onCheckedProductsAvailability();
		
		DashboardTabView view = this.getTabView(this.selectedTab);
		
		// Null-checked because the selected tab's view may not be found.
		if (view != null) {
			view.update();
			if (view instanceof DashboardTabPurchases && view.fragmentDetail != null) {
				PurchaseThemeFragment fragmentPurchaseTheme = (PurchaseThemeFragment) view.fragmentDetail;
				fragmentPurchaseTheme.onCheckedProductsAvailability();
			}
		}
		
	}

}
