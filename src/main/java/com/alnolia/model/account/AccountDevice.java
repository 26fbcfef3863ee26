/*
 * Holds one device tied to an account. The argument constructor fills it from the running device's
 * build data and leaves lastAccess unset.
 */
package com.alnolia.model.account;

import android.os.Build;

import com.alnolia.model.ICVDateTime;
import com.alnolia.utilities.Utility;

public class AccountDevice {
	public ICVDateTime lastAccess;
	public String deviceId;
	public String devType;
	public String devOs;
	public String appVersion;
	
	public AccountDevice(){}
	
	public AccountDevice(String appVersion) {
		this.deviceId = Build.SERIAL;
		this.devOs = Utility.getAndroidVersion();
		this.devType = Build.MODEL;
		this.appVersion = appVersion;
	}
}
