/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdProperties), which no registry
 * serves: the properties of a loaded ad, a parameter type of AdListener.onAdLoaded. The stand-in
 * never loads an ad, so it has no members.
 */
package com.amazon.device.ads;

public class AdProperties {
}
