/*
 * Holds the fields returned when an account is authorized; isPremium gives false for a null plan.
 */
package com.alnolia.model.account;

public class Authorization {
	public long accountId;
	public long referralInstallCount;
	public long referralPremiumCount;
	public String accountPlan;
	public String restAuthToken;
	public boolean isTrialExpired;
	public boolean isLastModifier;
	
	public boolean isPremium() {
		return "PREMIUM".equals(accountPlan);
	}
}
