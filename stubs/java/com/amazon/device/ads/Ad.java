/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.Ad), which no registry serves:
 * the ad handed to AdListener callbacks. Only what the app uses.
 */
package com.amazon.device.ads;

public interface Ad {
}
