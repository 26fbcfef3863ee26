/*
 * Stand-in for the Facebook Android SDK 4.x callback (com.facebook.FacebookCallback) through
 * which a login reports its result.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

	public void onSuccess(RESULT result);

	public void onCancel();
}
