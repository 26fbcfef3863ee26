/*
 * Defines the contract that each social-network engine keeps, plus the factory that picks the
 * engine for a network. A caller builds an engine, calls login, forwards the activity's result to
 * onActivityResult with the same listener, and reads the token and identifier once isConnected is
 * true.
 */
package com.alnolia.utilities.social;

import android.content.Intent;

import com.alnolia.ui.ICVActivity;

/**
 * Signs the user in to a social network and hands out the network's access token and user
 * identifier. One engine is built for each login or logout; the login result comes back through
 * the activity's onActivityResult, which must be passed on to onActivityResult here.
 */
public abstract class EngineSocialNetwork {

	/**
	 * The names are sent lowercased in the server URLs and compared with a profile's source.
	 */
	public enum SN {
		FACEBOOK, LINKEDIN
	}

	public interface LoginListener {
		public void onFinished(SN sn, boolean success);
	}

	public interface OnGetIdentifierListener {
		/**
		 * The id is null when it could not be read.
		 */
		public void onGetIdentifier(String id);
	}

	/**
	 * Each subclass constructor sets this, and it is passed back through LoginListener.onFinished
	 * so the listener can tell which network finished.
	 */
	public SN sn;

	public static EngineSocialNetwork build(SN sn) {
		// A null sn throws NullPointerException here, as every Java switch on an enum does.
		switch (sn) {
		case FACEBOOK:
			return new EngineFacebook();
		case LINKEDIN:
			return new EngineLinkedin();
		// Reached only by an SN value that has no case above, and then build returns null.
		default:
			return null;
		}
	}

	/**
	 * Starts the sign-in; the result arrives through onActivityResult.
	 */
	public abstract void login(ICVActivity activity, LoginListener listener);

	public abstract void logout(ICVActivity activity);

	/**
	 * True while the engine holds an access token.
	 */
	public abstract boolean isConnected();

	/**
	 * Null when not connected.
	 */
	public abstract String getAccessToken(ICVActivity activity);

	/**
	 * The network's id of the signed-in user, given to the listener; null on failure.
	 */
	public abstract void getIdentifier(ICVActivity activity, OnGetIdentifierListener listener);

	/**
	 * Returns false for a result that does not belong to a login started by this engine. When it
	 * does, the listener is told whether the login succeeded and true is returned.
	 */
	public abstract boolean onActivityResult(ICVActivity activity, int requestCode, int resultCode, Intent data, LoginListener listener);
}
