/*
 * Gives typed read and write access to an account record held by the DataItem base class. Each
 * accessor turns a Key constant into its name and passes it to the base getters and setters.
 */
package com.alnolia.model.account;

import com.alnolia.model.DataItem;

public class Account extends DataItem {
	
	public boolean isVerified() {
		return this.getBoolean(Key.verified.name());
	}
	
	public boolean isPremium() {
		// Comparing from the literal means a missing plan gives false instead of throwing.
		return "PREMIUM".equals(this.getString(Key.plan.name()));
	}
	
	public AccountDevice[] getAccountDevices() {
		return (AccountDevice[]) this.getList(Key.accountDevices.name(), AccountDevice.class);
	}
	
	public boolean isConnectedToFacebook() {
		return this.getBoolean(Key.connectedToFacebook.name());
	}
	
	public void setConnectedToFacebook(boolean val) {
		this.setBoolean(Key.connectedToFacebook.name(), val);
	}
	
	public boolean isConnectedToLinkedin() {
		return this.getBoolean(Key.connectedToLinkedin.name());
	}
	
	public void setConnectedToLinkedin(boolean val) {
		this.setBoolean(Key.connectedToLinkedin.name(), val);
	}
	
	public CharSequence getEMail() {
		return this.getString(Key.email.name());
	}
}
