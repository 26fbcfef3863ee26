/*
 * Signs the user into the app's account through a social network. login builds an engine for the
 * chosen network, and the engine reports back through listenerLogin. For a new account, the
 * network identifier is first checked by the privacy service, and then performLogin sends the
 * access token to AccountService. Server replies land in listenerServiceAccount, which updates the
 * cached account and the settings and then tells the caller's LoginManagerListener. currentEngine,
 * listener, alreadyLoggedIn and isSigningUp are shared by all these callbacks, so login or logout
 * must run before any reply is handled.
 */
package com.alnolia.utilities.social;

import android.app.DialogFragment;
import android.content.Intent;

import com.alnolia.cache.Entity;
import com.alnolia.model.account.Account;
import com.alnolia.model.account.LoginWithSN;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.Response;
import com.alnolia.services.account.AccountService;
import com.alnolia.services.account.ResponseAuthorization;
import com.alnolia.services.account.ResponsePrivacy;
import com.alnolia.services.account.ResponseRenewedSNAccessToken;
import com.alnolia.services.account.ResponseSNDisconnected;
import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.dialogs.AcceptPrivacyDialogFragment;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;

public class LoginWithSNManager
		implements AcceptPrivacyDialogFragment.OnAcceptPrivacyListener {
	
	public interface LoginManagerListener {
		public void onFail(EngineSocialNetwork.SN sn);
		public void onSuccess(EngineSocialNetwork.SN sn);
		public void onStarting(EngineSocialNetwork.SN sn);
	}
	
	private EngineSocialNetwork currentEngine;
	/**
	 * Set in login when the settings account id is not -1; it picks renewing the token over a full
	 * login and skips the privacy check.
	 */
	private boolean alreadyLoggedIn;
	private ICVActivity activity;
	private AccountService serviceAccount;
	private LoginManagerListener listener;
	/**
	 * Lets an ACCOUNT_NOT_EXISTS privacy error open the privacy dialog instead of failing.
	 */
	private boolean isSigningUp;
	
	public LoginWithSNManager(ICVActivity activity) {
		this.activity = activity;
		
		//
		// Create AccountService
		//
		serviceAccount = new AccountService(this.activity.settings, this.activity.serviceOperationsDispatcher);
		// Every reply to requests made through this manager arrives in listenerServiceAccount.
		serviceAccount.setServiceListener(listenerServiceAccount);
	}
	
	public void showDialogAcceptPrivacy() {
		// The loader is switched off while the dialog is shown and switched back on in onAccepted.
		this.activity.showLoader(false);
		DialogFragment dlg = new AcceptPrivacyDialogFragment(this);
		dlg.show(this.activity.getFragmentManager(), "dialogAcceptPrivacy");
	}
	
	@Override
	public void onAccepted(boolean accepted) {
		//
		// On accepted privacy dialog
		//
		if (accepted) {
			// When the user declines, nothing else runs, so the listener hears neither onFail nor
			// onSuccess.
			this.activity.showLoader(true);
			performLogin();
		}
	}
	
	private void performLogin() {
		//
		// Perform the user login; this is called when the user is logged into the SN
		// and if the need, is accepted the privacy policy
		//
		String accessToken = currentEngine.getAccessToken(this.activity);
		// currentEngine must already be set by login, so this is only reached after an engine
		// login.
		if (alreadyLoggedIn)
			serviceAccount.renewLoginWithSN(currentEngine.sn, accessToken);			
		else {
			LoginWithSN data = LoginWithSN.build(currentEngine.sn, accessToken, Utility.getVersion(this.activity));
			serviceAccount.loginWithSN(currentEngine.sn, data);
		}
		// The network session is closed right after the request is queued; the request already
		// carries the token read above.
		currentEngine.logout(this.activity);
	}
	
	/**
	 * Returns false when no engine exists yet; otherwise the engine decides whether the result is
	 * its own and reports through listenerLogin.
	 */
	public boolean onActivityResult(ICVActivity activity, int requestCode, int resultCode, Intent data) {
		//
		// Called by the parent activity on activity result
		//
		if (currentEngine != null)
			return currentEngine.onActivityResult(activity, requestCode, resultCode, data, this.listenerLogin);
		else
			return false;
	}
	
	public void login(EngineSocialNetwork.SN sn, LoginManagerListener listener, boolean isSigningUp) {
		//
		// Try to login on a social network
		//
		this.isSigningUp = isSigningUp;
		this.listener = listener;
		// For example, an account id of 42 makes alreadyLoggedIn true, so the flow only renews the
		// network token.
		this.alreadyLoggedIn = activity.settings.getAccount().getId() != -1;
		currentEngine = EngineSocialNetwork.build(sn);		
		currentEngine.login(activity, listenerLogin);
	}
	
	public void logout(EngineSocialNetwork.SN sn, LoginManagerListener listener) {
		//
		// Try to logout from the social network
		//
		this.listener = listener;
		currentEngine = EngineSocialNetwork.build(sn);		
		currentEngine.logout(activity);
		// The reply comes back as ResponseSNDisconnected and clears the flag for currentEngine.sn,
		// which was set just above to the same network.
		serviceAccount.disconnectSN(sn);
	}
	
	private EngineSocialNetwork.LoginListener listenerLogin = new EngineSocialNetwork.LoginListener() {
		@Override
		public void onFinished(final EngineSocialNetwork.SN sn, boolean success) {
			ICVLog.D(getClass().getCanonicalName() + ": finisched login with " + sn.name() + " with success? " + success);
			// Connection state is checked first, so a disconnected engine fails even when success
			// is true.
			if (!currentEngine.isConnected()) {
				if (listener != null)
					listener.onFail(currentEngine.sn);
			}
			else if (success) {
				if (listener != null)
					listener.onStarting(sn);
				if (alreadyLoggedIn)
					performLogin();
				else
					currentEngine.getIdentifier(activity, new EngineSocialNetwork.OnGetIdentifierListener() {
						@Override
						public void onGetIdentifier(String id) {
							// A null identifier fails; otherwise the privacy check continues in
							// listenerServiceAccount, as a response or as an error.
							if (id != null)
								serviceAccount.privacy(id, sn);
							else if (listener != null)
								listener.onFail(sn);
						}
					});
			}
			else
				if (listener != null)
					listener.onFail(sn);
		}
	};

	private ICVServiceTask.ServiceListener listenerServiceAccount = new ICVServiceTask.ServiceListener() {
		@Override
		public void onResponseReceived(Response response) {
			if (response instanceof ResponsePrivacy) {
				// Privacy is already accepted, so login goes ahead without the dialog.
				performLogin();
			}
			else if (response instanceof ResponseAuthorization) {
				ResponseAuthorization res = (ResponseAuthorization) response;
				activity.settings.setRestOAuthToken(res.data.restAuthToken);
				Account account = activity.settings.getAccount();
				// The cached entity is what gets updated; when no entry is cached, the flags stay
				// unchanged but onSuccess still fires.
				Entity e = activity.cacheDB.getEntityAccount(account);
				if (e != null) {
					account = (Account) e.value;
					switch (currentEngine.sn) {
					case FACEBOOK:
						account.setConnectedToFacebook(true);
						break;
					case LINKEDIN:
						account.setConnectedToLinkedin(true);
						break;
					// Other networks have no flag, but the entity is still saved.
					default:
					}
					activity.cacheDB.saveEntity(e);
					activity.settings.setAccount(account);
				}
				if (listener != null)
					listener.onSuccess(currentEngine.sn);
			}
			else if (response instanceof ResponseRenewedSNAccessToken) {
				ResponseRenewedSNAccessToken res = (ResponseRenewedSNAccessToken) response;
				// The server's entity version is copied into the cached account so that the local
				// copy matches the server.
				long versionServer = res.data.getEntityVersion();
				Account account = activity.settings.getAccount();
				Entity e = activity.cacheDB.getEntityAccount(account);
				if (e != null) {
					((Account)e.value).setEntityVersion(versionServer);
					account = (Account) e.value;
					switch (currentEngine.sn) {
					case FACEBOOK:
						account.setConnectedToFacebook(true);
						break;
					case LINKEDIN:
						account.setConnectedToLinkedin(true);
						break;
					default:
					}
					activity.cacheDB.saveEntity(e);
					activity.settings.setAccount(account);
				}
				if (listener != null)
					listener.onSuccess(currentEngine.sn);
			}
			else if (response instanceof ResponseSNDisconnected) {
				ResponseSNDisconnected res = (ResponseSNDisconnected) response;
				long versionServer = res.data.getEntityVersion();
				Account account = activity.settings.getAccount();
				Entity e = activity.cacheDB.getEntityAccount(account);
				if (e != null) {
					((Account)e.value).setEntityVersion(versionServer);
					// The version and the disconnect flag are written straight into the cached
					// value before it is copied to settings.
					switch (currentEngine.sn) {
					case FACEBOOK:
						((Account)e.value).setConnectedToFacebook(false);
						break;
					case LINKEDIN:
						((Account)e.value).setConnectedToLinkedin(false);
						break;
					default:
					}
					account = (Account) e.value;
					activity.cacheDB.saveEntity(e);
					activity.settings.setAccount(account);
				}
				if (listener != null)
					listener.onSuccess(currentEngine.sn);
			}
			else
				if (listener != null)
					listener.onFail(currentEngine.sn);
		}

		@Override
		public void onResponseError(Response response) {
			if (response instanceof ResponsePrivacy) {
				// PRIVACY_NOT_ACCEPTED always opens the dialog, while ACCOUNT_NOT_EXISTS opens it
				// only when signing up; when signing in, a missing account shows the error and
				// fails.
				if (response.getErrorType() == Response.ErrorType.PRIVACY_NOT_ACCEPTED ||
						(response.getErrorType() == Response.ErrorType.ACCOUNT_NOT_EXISTS && isSigningUp))
					showDialogAcceptPrivacy();
				else {
					ICVActivity.showDialogError(response, activity);
					if (listener != null)
						listener.onFail(currentEngine.sn);					
				}
			}
			else {
				// Errors from renewing, logging in or disconnecting all show the error dialog and
				// fail.
				ICVActivity.showDialogError(response, activity);
				if (listener != null)
					listener.onFail(currentEngine.sn);
			}
		}	
	};	
}
