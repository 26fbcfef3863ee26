/*
 * Registration request that adds store origin, sign-up type, plan and an auto-signup flag to the
 * email login body. The defaults are a free applicant whose store follows the Amazon build flag.
 */
package com.alnolia.model.account;

import com.alnolia.utilities.Constants;

public class SignUp extends Login {
	public static enum RegisteredFrom {
		ANDROID_AMZN,
		ANDROID_GOOGL,
		;
		
		/**
		 * Maps each store constant to its store code; any constant not listed yields null.
		 */
		public String getStoreCode() {
			String legacy = null;
			switch(this) {
			case ANDROID_AMZN:
				legacy = "AMAZON";
				break;
			case ANDROID_GOOGL:
				legacy = "GOOGLE";
				break;
			default:
			}
			return legacy;
		}
	};
	
	public static enum SignUpType {
		APPLICANT
	};
	
	public static enum AccountPlan {
		FREE,
		PAID
	};
	
	public SignUp(String email, String password, String appVersion) {
		super(email, password, appVersion);
	}
	
	public boolean autoSignup = false;
	public RegisteredFrom registeredFrom = (Constants.BUILD_FOR_AMAZON ? RegisteredFrom.ANDROID_AMZN : RegisteredFrom.ANDROID_GOOGL);
	public SignUpType type = SignUpType.APPLICANT;
	public AccountPlan plan = AccountPlan.FREE;
}
