// Stand-in for an ad network's interstitial: no ad is ever scheduled, so it shows nothing.
package ads;

import android.util.Log;

public final class InterstitialAd {
    public void showIfScheduled() {
        Log.d("InterstitialAd", "no interstitial scheduled");
    }
}
