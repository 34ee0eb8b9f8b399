/*
 * Sets the given rewarded ad's open-links-in-app flag to the caller's boolean, unchanged, and
 * keeps no state.
 */
package com.yandex.mobile.ads.rewarded;

public final class YandexAdMobOpenLinksInAppConfigurator
{

	public final void configureOpenLinksInApp(RewardedAd rewardedAd, boolean shouldOpenLinksInApp)
	{
		rewardedAd.setShouldOpenLinksInApp(shouldOpenLinksInApp);
	}
}
