/*
 * Lets the activity drive a master-pane list fragment: reload its items, select one entity or
 * clear the selection.
 */
package com.alnolia.ui.profile;

import com.alnolia.cache.Entity;

/**
 * A fragment of the master pane that shows a list. It stands outside ProfileMasterDetailActivity, because the activity
 * implements the callbacks of the fragments that implement this.
 */
public interface MasterFragmentList {
	public void reloadList();

	public void select(Entity entity);

	public void deselect();
}
