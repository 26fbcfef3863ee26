/*
 * Describes one request to the remote service: its HTTP method, path, query string, payload,
 * header, expected response class and the client keys of the entities it touches. getURL joins the
 * configured services base, "api" and the path. mustBeQueued sorts the request into a queued or a
 * real-time call by its method and path, and toString reports that choice with the method and full
 * URL.
 */
package com.alnolia.cache;

import com.alnolia.model.DataItem;
import com.alnolia.services.ICVServiceTask;
import com.alnolia.utilities.social.EngineSocialNetwork;

import java.util.LinkedList;
import java.util.List;

public class Operation {

	public static final String S3_BUCKET_HOST_COLLAUDO = "https://s3-eu-west-1.amazonaws.com";
	public static final String S3_BUCKET_HOST_PRODUCTION = "https://s3-eu-west-1.amazonaws.com";
	public static final String S3_BUCKET_NAME_COLLAUDO = "cvapp-collaudo-bucket";
	public static final String S3_BUCKET_NAME_PRODUCTION = "cvapp-produzione-bucket";

	/**
	 * Read once when the class is initialised from the system property "icv.url.bucket", falling
	 * back to the production host, so setting the property later has no effect.
	 */
	public static final String S3_BUCKET_HOST = System.getProperty("icv.url.bucket", S3_BUCKET_HOST_PRODUCTION);
	public static final String S3_BUCKET_NAME = S3_BUCKET_NAME_PRODUCTION;
	public static final String URL_SERVICES_COLLAUDO = "http://collaudo.cvapp.example/icv/";
	public static final String URL_SERVICES_PRODUCTION = "https://www.cvapp.example/icv/";

	/**
	 * Base of every operation URL, taken at class initialisation from "icv.url.services" or else
	 * the production value.
	 */
	public static final String URL_SERVICES = System.getProperty("icv.url.services", URL_SERVICES_PRODUCTION);
	public static final String URL_API_VERSION = "/v1/";
	public static final String URL_API_VERSION_2 = "/v2/";

	public enum HeaderProperty {
		profile, object, parent
	}

	public long id;
	public long accountId;
	/**
	 * Holds the enum constant's name, not the enum, so comparisons elsewhere are string equality
	 * against RequestMethod names.
	 */
	public String method = ICVServiceTask.RequestMethod.GET.name();
	public List<String> entitiesClientKeyBefore = new LinkedList<String>();
	public ICVServiceTask.Payload body;
	public DataItem header;
	public Class<?> responseClass;
	public String insertedEntityClientKey;
	public String deletedEntityClientKey;
	public boolean isSecured;
	public String queryParameters;
	public String url;

	public String getURL() {
		// No separator is added after "api", so url must carry its own leading slash, as
		// URL_API_VERSION "/v1/..." does.
		String operationURL = URL_SERVICES + "api" + url;

		// A null or empty query string leaves the URL without a trailing "?".
		if (queryParameters != null && queryParameters.length() > 0) {
			operationURL += "?" + queryParameters;
		}

		return operationURL;
	}

	// Non-GET operations are queued, except those that need an immediate answer (login, signup, purchases, imports...)
	public boolean mustBeQueued() {
		// GET requests and requests with no url are never queued.
		boolean res = ICVServiceTask.RequestMethod.GET.name().equals(method) == false && url != null;

		if (res) {
			if (url.contains("account")) {
				// For example, POST "/v1/account/login" contains "login" and runs in real time,
				// and so does POST "/v1/account", which ends with "account".
				res = url.endsWith("account") == false
						&& url.contains("signup") == false
						&& url.contains("login") == false
						&& url.contains(EngineSocialNetwork.SN.FACEBOOK.name()
								.toLowerCase()) == false
						&& url.contains(EngineSocialNetwork.SN.LINKEDIN.name()
								.toLowerCase()) == false
						&& url.contains("password") == false
						&& url.contains("receipt") == false
						&& url.contains("purchase") == false;
			} else {
				// Admin paths run in real time, and profile paths do too when they also mention
				// europass, facebook, linkedin or duplicate; so PUT "/v1/profile/12" is queued
				// while POST "/v1/profile/12/duplicate" is not.
				res = url.contains("admin") == false
						&& (url.contains("profile") == false
								|| url.contains("europass") == false
										&& url.contains(EngineSocialNetwork.SN.FACEBOOK
												.name().toLowerCase()) == false
										&& url.contains(EngineSocialNetwork.SN.LINKEDIN
												.name().toLowerCase()) == false && url
											.contains("duplicate") == false);
			}
		}

		return res;
	}

	@Override
	public String toString() {
		String type = mustBeQueued() ? "QUEUED" : "REAL TIME";
		return type + " OPERATION: (" + method + "): " + getURL();
	}
}
