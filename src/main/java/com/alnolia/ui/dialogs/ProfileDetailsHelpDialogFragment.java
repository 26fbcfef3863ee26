/*
 * Builds a help dialog in code for one SchemaRow. onCreateDialog makes an AlertDialog with a Close
 * button and a scrollable view. The view is a vertical list with one label-and-guide pair per
 * attribute and dividers around and between them. The list sits in a padded wrapper inside a
 * ScrollView. onCreateView only sets the title.
 */
package com.alnolia.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alnolia.R;
import com.alnolia.model.descriptor.schema.SchemaAttribute;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.ui.views.ICVTextView;

/**
 * Help dialog that lists each attribute of a schema row as a label with its guide text, framed top
 * and bottom by full-width dividers and wrapped in a scroll view.
 */
public class ProfileDetailsHelpDialogFragment extends DialogFragment
{
	
	
	/**
	 * Read only in onCreateDialog. Its attrs give the help items, in order.
	 */
	private SchemaRow sectionRow;

	public ProfileDetailsHelpDialogFragment(SchemaRow sectionRow)
    {
        this.sectionRow = sectionRow;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog already exists here, because DialogFragment creates it before it asks for the
		// view.
		getDialog().setTitle(getString(R.string.ui_guide)); 
		// Fragment's default returns no view, so the dialog shows only the content set on the
		// builder.
		return super.onCreateView(inflater, container, savedInstanceState);
    }
    
	 @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState)
	    {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        // With a null listener the Close button only performs AlertDialog's default dismiss.
	        builder.setPositiveButton(
	            getString(R.string.ui_close),
	             null
	        );
	        
		   // Pixel sizes from dimension resources: the divider thickness, the indent of the inner
		   // dividers and the text padding.
		   int dividerHeight = getResources().getDimensionPixelSize(R.dimen.divider_height);
		   int dividerMarginLeft = getResources().getDimensionPixelOffset(R.dimen.divider_margin_left);
		   int padding = getResources().getDimensionPixelOffset(R.dimen.padding);	   
		   // Holds, from top to bottom, one divider, one attrLayout per attribute and then another
		   // divider.
		   LinearLayout listLayout = new LinearLayout(getActivity());
		   listLayout.setBackgroundResource(R.color.list_item_bg);
		   listLayout.setOrientation(LinearLayout.VERTICAL);
		   
		   LinearLayout.LayoutParams params;
		   
		   View viewDivider = getActivity().getLayoutInflater().inflate(R.layout.divider, null);
		   listLayout.addView(viewDivider);
		   // The cast is valid only after addView: the divider is inflated with no parent and so
		   // has no params until the LinearLayout assigns its default LinearLayout.LayoutParams.
		   params = (LinearLayout.LayoutParams)viewDivider.getLayoutParams();
		   // The divider_height dimension replaces whatever height the divider layout declares.
		   params.height = dividerHeight;
	        
	       int count = 0;
	       
	       // With null or empty attrs the list holds just the top and bottom dividers.
	       if(sectionRow.attrs != null && sectionRow.attrs.length > 0)
	       {
	    	   for(SchemaAttribute attr : sectionRow.attrs)
	    	   {
	    		   
	    		   // count starts at 1, so it equals attrs.length on the last attribute.
	    		   count++;
	    		   
	    		   // Each attribute gets its own vertical layout, so its inner divider sits under
	    		   // its two texts.
	    		   LinearLayout attrLayout = new LinearLayout(getActivity());
	    		   attrLayout.setOrientation(LinearLayout.VERTICAL);
	    		   
	    		   ICVTextView labelView = new ICVTextView(getActivity());
				   labelView.setTextSize(ICVTextView.ICVTextSize.MEDIUM);
				   // The label has no bottom padding and the guide below it has no top padding, so
				   // the two read as one block.
				   labelView.setPadding(padding, padding, padding, 0);
			       labelView.setText(attr.getLabel(getActivity()));
			       attrLayout.addView(labelView);
			       
			       ICVTextView guideView = new ICVTextView(getActivity());
				   guideView.setTextSize(ICVTextView.ICVTextSize.NORMAL);
				   guideView.setPadding(padding, 0, padding, padding);
			       guideView.setText(attr.getLabelGuide(getActivity()));
			       attrLayout.addView(guideView);
			       
			       // Indented dividers go only between items. With 3 attributes, items 1 and 2 get
			       // one and item 3 does not, because the full-width closing divider follows it.
			       if(count < sectionRow.attrs.length)
			       {
					    viewDivider = getActivity().getLayoutInflater().inflate(R.layout.divider, null);
					    attrLayout.addView(viewDivider);
					    params = (LinearLayout.LayoutParams)viewDivider.getLayoutParams();
					    params.height = dividerHeight;
					    params.leftMargin = dividerMarginLeft;
	                }
			        
			        listLayout.addView(attrLayout);
	    	   }
	       }
			        
		   // The closing divider sets no left margin, so it spans the full width like the opening
		   // one.
		   viewDivider = getActivity().getLayoutInflater().inflate(R.layout.divider, null);
		   listLayout.addView(viewDivider);
		   params = (LinearLayout.LayoutParams)viewDivider.getLayoutParams();
		   params.height = dividerHeight;
		   
		   // This wrapper adds the list_item_gap above and below the list on the list_bg colour.
		   LinearLayout scrollContent = new LinearLayout(getActivity());
		   scrollContent.setBackgroundResource(R.color.list_bg);
		   int gap = getResources().getDimensionPixelOffset(R.dimen.list_item_gap);	 
		   scrollContent.setPadding(0, gap, 0, gap);
		   scrollContent.addView(listLayout);
	        
	        // The scroll bar is hidden, but the content still scrolls when it is taller than the
	        // dialog.
	        ScrollView scrollView = new ScrollView(getActivity());
	        scrollView.setVerticalScrollBarEnabled(false);
	        scrollView.addView(scrollContent);
			
			builder.setView(scrollView);
			
	        return builder.create();
	    }

}
