/*
 * Wraps the account endpoints: each method assembles a URL, an optional query string, and a body
 * or request properties. It hands them to sendRequest, or to sendPublicRequest for signup, login,
 * social login, privacy and the email form of password reset. The reply type is the class passed
 * in, mostly small Response subclasses from this package. Only renewLoginWithSN reads local state,
 * taking the account entity from the dispatcher's cache. update also attaches an OperationHandler
 * that records the account's client key.
 */
package com.alnolia.services.account;

import com.alnolia.cache.Entity;
import com.alnolia.cache.Operation;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.managers.inappbilling.InAppBillingManager;
import com.alnolia.model.DataItem;
import com.alnolia.model.account.Login;
import com.alnolia.model.account.LoginWithSN;
import com.alnolia.model.account.OperationBadError;
import com.alnolia.model.account.SignUp;
import com.alnolia.services.ICVService;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.services.ResponseItem;
import com.alnolia.services.ResponseItemDeleted;
import com.alnolia.services.ResponseListItems;
import com.alnolia.utilities.Settings;
import com.alnolia.utilities.social.EngineSocialNetwork;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AccountService extends ICVService {

    public AccountService(Settings settings, OperationsDispatcherService serviceOperationsDispatcher) {
        super(settings, serviceOperationsDispatcher);
    }

    protected String getCommonURLRequest() {
        return "/v1/account/";
    }

    public void purchase(String sku, DataItem purchaseInfo) {
        // The premium-account SKU goes to the receipt endpoint; any other SKU, null included since
        // equals then returns false, goes to the purchase endpoint.
        if (InAppBillingManager.PurchaseType.PREMIUM_ACCOUNT.getId().equals(sku)) {
            sendRequest("/v2/account/receipt", null, purchaseInfo, ResponseItem.class, ICVServiceTask.RequestMethod.POST, null);
        } else {
            sendRequest("/v2/account/purchase", null, purchaseInfo, ResponseItem.class, ICVServiceTask.RequestMethod.POST, null);
        }
    }

    public void getPurchasedThemes() {
        // Builds the query productType=THEME from the two enum names.
        String queryProperties = DataItem.Key.productType.name() + "=" + InAppBillingManager.PurchaseType.THEME.name();
        sendRequest("/v2/account/purchase", queryProperties, null, ResponseListItems.class, ICVServiceTask.RequestMethod.GET, null);
    }

    public void signup(SignUp signUp) {
        // Signup and login go through sendPublicRequest and expect a ResponseAuthorization, the
        // same reply type checkAuthorization uses through sendRequest.
        sendPublicRequest("/v2/account/signup", null, signUp, ResponseAuthorization.class, ICVServiceTask.RequestMethod.POST, null);
    }

    public void login(Login login) {
        sendPublicRequest("/v2/account/login", null, login, ResponseAuthorization.class, ICVServiceTask.RequestMethod.POST, null);
    }

    public void loginWithSN(EngineSocialNetwork.SN sn, LoginWithSN data) {
        // The network enum's lower-cased name is the last path segment, so a constant ABC posts to
        // /v2/account/abc.
        String url = "/v2/account/" + sn.name().toLowerCase();
        sendPublicRequest(url, null, data, ResponseAuthorization.class, ICVServiceTask.RequestMethod.POST, null);
    }

    public void renewLoginWithSN(EngineSocialNetwork.SN sn, String accessToken) {
        // The cached account entity must exist here, since its value is read for the version
        // without a null check.
        Entity entity = serviceOperationsDispatcher.cacheDB.getEntityAccount(settings.getAccount());
        DataItem data = new DataItem();
        data.setString(DataItem.Key.value.name(), accessToken);
        // The sent entityVersion is one past the cached one, so a cached version of 4 sends 5.
        data.put(DataItem.Key.entityVersion.name(), entity.value.getEntityVersion() + 1L);
        String url = "/v2/account/" + sn.name().toLowerCase();
        sendRequest(url, null, data, ResponseRenewedSNAccessToken.class, ICVServiceTask.RequestMethod.PUT, null);
    }

    public void disconnectSN(EngineSocialNetwork.SN sn) {
        // Unlike the other social calls this builds on the v1 base, giving for example
        // /v1/account/abc, sent as a DELETE with no body.
        String url = getCommonURLRequest() + sn.name().toLowerCase();
        sendRequest(url, null, null, ResponseSNDisconnected.class, ICVServiceTask.RequestMethod.DELETE, null);
    }

    public void privacy(String sn_id, EngineSocialNetwork.SN sn) {
        try {
            // If encoding throws, the raw id is kept; an id of a@b becomes a%40b.
            sn_id = URLEncoder.encode(sn_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        // A null network is sent as type=MANUAL.
        String queryProperties = "id=" + sn_id + "&type=" + (sn != null ? sn.name() : "MANUAL");
        sendPublicRequest("/v2/account/privacy", queryProperties, null, ResponsePrivacy.class, ICVServiceTask.RequestMethod.GET, null);
    }

    public void checkAuthorization() {
        sendRequest("/v2/account/authorized", null, null, ResponseAuthorization.class, ICVServiceTask.RequestMethod.GET, null);
    }

    public void passwordChange(String oldPassword, String newPassword) {
        DataItem data = new DataItem();
        data.put("oldPassword", oldPassword);
        data.put("newPassword", newPassword);
        sendRequest("/v2/account/password/change", null, data, ResponsePasswordChanged.class, ICVServiceTask.RequestMethod.POST, null);
    }

    public void passwordReset(String email) {
        try {
            email = URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        String queryProperties = "email=" + email;
        sendPublicRequest("/v2/account/password/reset", queryProperties, null, ResponsePasswordReset.class, ICVServiceTask.RequestMethod.GET, null);
    }

    public void passwordReset() {
        // Without an email, this resets through the authenticated path as a PUT with no body.
        sendRequest("/v2/account/password/reset", null, null, ResponsePasswordReset.class, ICVServiceTask.RequestMethod.PUT, null);
    }

    public void get() {
        sendRequest("/v2/account", null, null, ResponseAccount.class, ICVServiceTask.RequestMethod.GET, null);
    }

    public void update(final Entity entityAccount, boolean adminMode) {
        // The cast runs in both modes, so the entity's value must be a DataItem; admin mode sends
        // it untouched as a POST to the admin name-change path.
        DataItem data = (DataItem) entityAccount.value;
        if (!adminMode) {
            data = prepareBodyToSend(entityAccount, false);
        }
        String url = adminMode ? "/v1/admin/nameChangeReq" : "/v2/account";
        ICVServiceTask.RequestMethod requestMethod = adminMode ? ICVServiceTask.RequestMethod.POST : ICVServiceTask.RequestMethod.PUT;
        sendRequest(url, null, data, ResponseItem.class, requestMethod, null, new OperationHandler() {
            @Override
            public void onPrepare(Operation operation) {
                operation.entitiesClientKeyBefore.add(entityAccount.clientKey);
            }
        });
    }

    public void invite(String to) {
        try {
            to = URLEncoder.encode(to, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        String queryProperties = DataItem.Key.email.name() + "=" + to;
        // Resolves to /v1/account/referral with the encoded address as the email query value.
        String url = getCommonURLRequest() + "referral";
        sendRequest(url, queryProperties, null, ResponseItem.class, ICVServiceTask.RequestMethod.GET, null);
    }

    public void close(String password) {
        DataItem requestProperties = new DataItem();
        requestProperties.put("password", password);
        // The password travels in the request properties argument, not in the body, which stays
        // null for this DELETE.
        sendRequest("/v2/account", null, null, ResponseItemDeleted.class, ICVServiceTask.RequestMethod.DELETE, requestProperties);
    }

    public void logOperationBadError(OperationBadError data) {
        sendRequest("/v1/admin/logError", null, data, ResponseItem.class, ICVServiceTask.RequestMethod.POST, null, new OperationHandler() {
            @Override
            public void onPrepare(Operation operation) {

            }
        });
    }

}
