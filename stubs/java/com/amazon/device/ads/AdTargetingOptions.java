/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdTargetingOptions), which no
 * registry serves: the targeting options passed to AdLayout.loadAd. The app sets none.
 */
package com.amazon.device.ads;

public class AdTargetingOptions {
}
