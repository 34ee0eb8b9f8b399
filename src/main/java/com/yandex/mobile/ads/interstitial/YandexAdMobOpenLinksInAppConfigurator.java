/*
 * Sets the given interstitial ad's open-links-in-app flag to the caller's boolean, unchanged, and
 * keeps no state.
 */
package com.yandex.mobile.ads.interstitial;

public final class YandexAdMobOpenLinksInAppConfigurator
{

	public final void configureOpenLinksInApp(InterstitialAd interstitialAd, boolean shouldOpenLinksInApp)
	{
		interstitialAd.setShouldOpenLinksInApp(shouldOpenLinksInApp);
	}
}
