// Stand-in for an ad network's banner size: the height of a banner for a given width.
package ads;

import android.content.Context;

public final class AdSize {
    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    /** A banner for the width in pixels: 50 dp high, 90 dp from 728 dp wide on. */
    public static AdSize forWidth(Context context, int widthPx) {
        float density = context.getResources().getDisplayMetrics().density;
        return new AdSize(widthPx / density >= 728 ? 90 : 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
