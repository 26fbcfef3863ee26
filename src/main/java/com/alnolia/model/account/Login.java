/*
 * Request body for email login, carrying exactly one AccountDevice built from the current device
 * and the given app version.
 */
package com.alnolia.model.account;

import com.alnolia.services.RequestPayload;

public class Login extends RequestPayload {
	public Login(String email, String password, String appVersion) {
		this.email = email;
		this.password = password;
		this.accountDevices = new AccountDevice[1];
		this.accountDevices[0] = new AccountDevice(appVersion);
	}
	public String email;
	public String password;
	public AccountDevice[] accountDevices;
}
