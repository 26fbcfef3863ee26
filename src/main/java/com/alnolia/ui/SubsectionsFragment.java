/*
 * Abstract base fragment that builds a sectioned list view in code and forwards most of its
 * callbacks (counts, titles, row creation and binding, swipe and drop events) to overridable
 * methods on itself, so subclasses supply only data and row views. It also runs a reorder mode
 * from the options menu: edit turns reordering on, save or cancel call the subclass hooks and turn
 * it off, and reload() refreshes both menu and adapter after each change. listView exists only
 * after onCreateView, so methods that touch it need the view created first.
 */
package com.alnolia.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.R;
import com.alnolia.ui.views.ICVRecyclerView;
import com.alnolia.ui.views.SwipeableRecyclerViewTouchListener;

public abstract class SubsectionsFragment extends Fragment
{
	protected ICVRecyclerView listView;
	private String title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// Passes this fragment's own hasOptionsMenu() answer, which a subclass can override to
		// return false and keep the menu off.
		setHasOptionsMenu(hasOptionsMenu());
		
		// Parent views are never hidden, headers never show as messages and every row reports it
		// can be reordered; whether reordering is allowed at all is set separately through
		// resetCanReorder().
		listView = new ICVRecyclerView(getActivity())
		{
			@Override
			public boolean hideParentView(int section, int row, int viewType)
			{
				return false;
			}

			@Override
			public boolean showHeaderAsMessage(int section)
			{
				return false;
			}

			@Override
			public boolean canBeReordered(int section, int row)
			{
				return true;
			}
			
			@Override
			public int getRowViewTypeCount()
			{
				return SubsectionsFragment.this.getRowViewTypeCount();
			}

			@Override
			public int getRowViewType(int section, int row)
			{
				return SubsectionsFragment.this.getRowViewType(section, row);
			}

			@Override
			public void setupView(View view, int section, int row, int viewType)
			{
				SubsectionsFragment.this.setupView(view, section, row, viewType);
			}
			
			@Override
			public View getView(LayoutInflater inflater, int viewType)
			{
				return SubsectionsFragment.this.getView(inflater, viewType);
			}

			@Override
			public boolean showNextArrow(int section, int row)
			{
				return SubsectionsFragment.this.showNextArrow(section, row);
			}

			@Override
			public String getTitleForSection(int section)
			{
				return SubsectionsFragment.this.getTitleForSection(section);
			}

			@Override
			public int getSectionsCount()
			{
				return SubsectionsFragment.this.getSectionsCount();
			}

			@Override
			public int getRowsCountForSection(int section)
			{
				return SubsectionsFragment.this.getRowsCountForSection(section);
			}

			@Override
			public boolean canSwipe(int section, int row)
			{
				return SubsectionsFragment.this.canSwipe(section, row);
			}

			@Override
			public void onDismissedBySwipeLeft(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener)
			{
				SubsectionsFragment.this.onDismissedBySwipeLeft(section, row, swipeTouchListener);
			}
			
			@Override
			public void onDismissedBySwipeRight(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener)
			{
				SubsectionsFragment.this.onDismissedBySwipeRight(section, row, swipeTouchListener);
			}
			
			@Override
			public void onDrop(int section, int rowFrom, int rowTo)
			{
				SubsectionsFragment.this.onDrop(section, rowFrom, rowTo);
			}
		};
		
		// resetCanReorder() dereferences listView, so it must follow the assignment; onListReady()
		// is the hook where subclasses can fill the finished list.
		resetCanReorder();
		onListReady();
		
		return listView;
	}

	//Methods that allow override
	public int getRowViewTypeCount()
	{
		return 1;
	}
	
	public int getRowViewType(int section, int row)
	{
		return 0;
	}
	
	public boolean canSwipe(int section, int row)
	{
		return false;
	}
	
	public boolean showNextArrow(int section, int row)
	{
		return true;
	}
	
	public void onDismissedBySwipeLeft(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener){}
	
	public void onDismissedBySwipeRight(int section, int row, SwipeableRecyclerViewTouchListener swipeTouchListener){}
	
	/**
	 * Each step is skipped when its target is null, so this can run before the view exists or
	 * while detached; invalidating the menu makes onCreateOptionsMenu recompute edit, save and
	 * cancel visibility.
	 */
	public void reload()
	{
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
		
		if (listView != null && listView.getAdapter() != null)
			listView.getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Subclasses return true to enable reordering; resetCanReorder() copies this into the list,
	 * and onCreateOptionsMenu reads it for the edit item.
	 */
	public boolean canReorder()
	{
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.profile_details, menu);
		
		// Edit shows only when reordering is allowed but not active, save and cancel only while it
		// is active; e.g. canReorder true and not reordering gives edit visible, save and cancel
		// hidden.
		final boolean editModeOn = listView != null && listView.isReordering();
		final boolean canReorder = canReorder();
		
		MenuItem item = menu.findItem(R.id.edit);
		if (item != null)
			item.setVisible(canReorder && !editModeOn);
		
		item = menu.findItem(R.id.save);
		if (item != null)
			item.setVisible(canReorder && editModeOn);
		
		item = menu.findItem(R.id.cancel);
		if (item != null)
			item.setVisible(canReorder && editModeOn);
		
		item = menu.findItem(R.id.help);
		if (item != null)
			item.setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Reads the list's copy of the reorder flag, not canReorder(), so a changed subclass
		// answer only counts after resetCanReorder(); when reordering is off the super result is
		// ignored and the switch still runs.
		boolean out = true;
		final boolean canReorder = listView.canReorder();
		
		if (!canReorder)
			super.onOptionsItemSelected(item);
		
		switch (item.getItemId())
		{
			// The subclass cancel() or save() runs before reordering is switched off, so it still
			// sees the list in edit state; reload() then swaps the menu items back.
			case R.id.cancel:
				cancel();
				listView.setIsReordering(false);
				reload();
				break;
				
			case R.id.save:
				save();
				listView.setIsReordering(false);
				reload();
				break;
				
			case R.id.edit:
				listView.setIsReordering(true);
				reload();
				break;
				
			default:
				out = false;
				break;
		}
		
		return out;
	}
	
	public boolean hasOptionsMenu()
	{
		return true;
	}
	
	public void save(){}
	
	public void cancel(){}
	
	public void onDrop(int section, int rowFrom, int rowTo){}

	/**
	 * A title from setTitle() is read here, so it only takes effect on a later attach.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (title != null)
			getActivity().getActionBar().setTitle(title);
		
		activity.invalidateOptionsMenu();
	}
	
	public void resetCanReorder()
	{
		listView.setCanReorder(canReorder());
	}
	
	public boolean isReordering()
	{
		return listView.isReordering();
	}
	
	//Abstract methods
	public abstract int getSectionsCount();
	
	public abstract String getTitleForSection(int section);
	
	public abstract int getRowsCountForSection(int section);
	
	public abstract View getView(LayoutInflater inflater, int viewType);
	
	public abstract void setupView(View view, int section, int row, int viewType);

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void select(int section, int row)
	{
		final int position = listView.getPosition(section, row);
		listView.scrollToPosition(position);
	}
	
	public void onListReady(){}
}
