/*
 * Provides the tablet detail-pane content: a buy-premium view and an ad view, both created against
 * the hosting activity with 3:2 weights and released in onDestroy.
 */
package com.alnolia.ui.dashboard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.R;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.views.ADView;
import com.alnolia.ui.views.BuyPremiumView;

public class DashboardInfoFragment extends Fragment {

	private ADView viewAd;
    private BuyPremiumView buttonBuyPremium;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {            
    	
    	View viewRoot = inflater.inflate(R.layout.dashboard_info, container, false);	
    	    	
    	this.buttonBuyPremium = (BuyPremiumView) viewRoot.findViewById(R.id.button_buy_premium);
    	this.buttonBuyPremium.onCreate((ICVActivity) getActivity(), true);
    	this.buttonBuyPremium.setWeights(3, 2);
    	
    	// Runs right after the premium view is set up, so it reloads with the freshly created
    	// view.
    	this.reload();
    	
    	this.viewAd = (ADView) viewRoot.findViewById(R.id.view_ad);
    	this.viewAd.setWeights(3, 2);
    	this.viewAd.onCreate((ICVActivity) getActivity(), ADView.UUID_DASHBOARD_TABLET);
    	
    	return viewRoot;

    }
    
    /**
     * Does nothing before onCreateView has run, because the field is still null.
     */
    protected void reload() {
    	if (this.buttonBuyPremium != null) {
    		this.buttonBuyPremium.reload();    		
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Both views are released in onDestroy rather than onDestroyView.
    	this.viewAd.onDestroy();
    	this.buttonBuyPremium.onDestroy();
    	
    }	

}
