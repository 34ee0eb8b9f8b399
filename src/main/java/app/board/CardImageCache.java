/*
 * Supplies card sprite sheets and draws single cards from them. Sheets are loaded by keys of the
 * form "cards_<style>_<width>", plus darkened copies and a stored sheet read under the name
 * "cards_saved" and scaled to the requested width. Each sheet is a grid of 13 rank columns by 4
 * rows, or 2 rows for style 3. cardHeight divides the sheet height by that row count and keeps the
 * result for one width until clear resets it. drawCard and drawRotatedCard both pick one grid cell
 * using that height, so they need the sheet for the current style to be loadable.
 */
package app.board;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.karmangames.spider.MainActivity;
import com.karmangames.spider.utils.GameCanvas;

public class CardImageCache extends BitmapCache {
    public boolean highlighted = false;

    /**
     * Width that cachedHeight was measured for; 0 means nothing is cached, so the next cardHeight
     * call measures again.
     */
    private int cachedWidth;
    private int cachedHeight;

    public CardImageCache(MainActivity activity) {
        super(activity);
    }

    private String cardImageKey(int height) {
        // The key uses the current GameSettings.cardsStyle, not a style passed by the caller, so
        // cardHeight always measures the sheet of the style in use.
        return "cards_" + GameSettings.cardsStyle + "_" + height;
    }

    @Override
    int cacheSize() {
        return 13;
    }

    @Override
    protected boolean canLoad(String str) {
        // Only these two prefixes are handled here; "DARK_" names are derived from other cached
        // sheets rather than read from storage.
        return str.startsWith("cards_") || str.startsWith("DARK_");
    }

    @Override
    public Bitmap loadBitmap(String bitmapName) {
        if (bitmapName.startsWith("DARK_")) {
            // darkened copy: the image drawn again under a translucent black filter
            Bitmap src = getBitmap(bitmapName.substring(5));
            Bitmap dark = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            GameCanvas canvas = new GameCanvas(new Canvas(dark));

            canvas.drawImage(src, 0, 0, 20);
            // SRC_IN keeps the filter colour only where the source pixels have alpha, so the shade
            // covers the card shapes and transparent areas stay transparent.
            canvas.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));
            canvas.drawImage(src, 0, 0, 20);
            // The paint belongs to the canvas and is reused, so the filter is removed before the
            // bitmap is returned.
            canvas.paint.setColorFilter(null);

            return dark;
        } else if (bitmapName.startsWith("cards_saved")) {
            // The width is the text after the last underscore, e.g. "cards_saved_120" gives 120; a
            // non-numeric tail makes parseInt throw NumberFormatException.
            int width = Integer.parseInt(bitmapName.substring(bitmapName.lastIndexOf('_') + 1));

            byte[] data = readData("cards_saved");

            if (data == null) {
                return null;
            } else {
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                // The target height comes from the regular sheet of the current style, so the
                // stored image is scaled to the same cell size as the built-in sheets.
                int height = cardHeight(width);

                if (width == b.getWidth() && height == b.getHeight()) {
                    return b;
                } else {
                    return Bitmap.createScaledBitmap(b, width, height, true);
                }
            }
        } else {
            return super.loadBitmap(bitmapName);
        }
    }

    @Override
    public synchronized void clear(boolean soft) {
        // Clearing drops the sheets that cachedHeight was measured from, so the width is reset and
        // the next cardHeight call measures again.
        cachedWidth = 0;

        super.clear(soft);
    }

    @Override
    public int getRowCount(String bitmapName) {
        // Matches the divisor in cardHeight: style 3 sheets have two rows, every other style has
        // four.
        return bitmapName.startsWith("cards_3") ? 2 : 4;
    }

    public int cardHeight(int width) {
        // A new width invalidates the cached height; e.g. a style 0 sheet 400 pixels tall at width
        // 80 gives a cell height of 100.
        if (width != cachedWidth) {
            cachedWidth = width;
            cachedHeight = 0;
        }

        if (cachedHeight <= 0) {
            cachedHeight = getBitmap(cardImageKey(width)).getHeight() / (GameSettings.cardsStyle == 3 ? 2 : 4);
        }

        return cachedHeight;
    }

    public int atLeastOne(int i) {
        // Keeps the cell width at 1 or more so rank offsets and scaling never work with zero or
        // negative widths.
        return Math.max(1, i);
    }

    public void drawRotatedCard(GameCanvas canvas, int code, int x, int y, int cardStyle, int imageWidth, int angle) {
        int rank = code % 13;

        // The angle is clamped to 90..180 and mapped onto 0..1; e.g. 135 gives 0.5, 60 gives 0 and
        // 200 gives 1.
        float scale = angle >= 90 ? angle : 90;
        scale = scale > 180 ? 180 : scale;
        scale = (scale - 90) / 90;

        int w = atLeastOne(imageWidth);
        int h = cardHeight(imageWidth);

        // Style 3 sheets hold only two rows: codes 26 and up are shifted into that sheet (code 30
        // becomes 4), and lower codes are drawn from the style 0 sheet.
        if (cardStyle == 3) {
            if (code >= 26) {
                code -= 26;
            } else {
                cardStyle = 0;
            }
        }

        // The x offset centres the narrowed card; e.g. w 80 at scale 0.5 shifts it right by 20.
        // The source cell is column rank and row code / 13.
        canvas.drawScaledRegion(getBitmap("cards_" + cardStyle + "_" + imageWidth), x + ((int) (w - w * scale)) / 2, y, scale, 1, rank * w, code / 13 * h, w, h);
    }

    public void drawCard(GameCanvas canvas, int code, int x, int y, int cardStyle, boolean bright, int sizeX) {
        // The caller's clip is saved here and restored at the end, because drawing one card needs
        // a clip of its own.
        final int oClipLeft = canvas.getClipX();
        final int oClipTop = canvas.getClipY();
        final int oClipWidth = canvas.getClipWidth();
        final int oClipHeight = canvas.getClipHeight();

        int rank = code % 13;
        int w = atLeastOne(sizeX);
        int h = cardHeight(sizeX);

        if (cardStyle == 3) {
            if (code >= 26) {
                code -= 26;
            } else {
                cardStyle = 0;
            }
        }

        String bitmapKey = "cards_" + cardStyle + "_" + sizeX;
        // Clipping to one cell and drawing the whole sheet shifted left and up shows only that
        // cell; e.g. code 15 with w 80 and h 100 is rank 2, row 1, so the sheet is drawn at x -
        // 160, y - 100.
        canvas.setClip(x, y, w, h);

        if (bright) {
            Bitmap src = getBitmap(bitmapKey);

            canvas.drawImage(src, x - rank * w, y - code / 13 * h, 20);

            if (!bright) {
                canvas.paint.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_IN));

                canvas.drawImage(getBitmap(bitmapKey), x - rank * w, y - code / 13 * h, 20);

                canvas.paint.setColorFilter(null);
            }
        } else {
            // Dimmed cards come from the "DARK_" copy, which loadBitmap builds once and the cache
            // then keeps.
            canvas.drawImage(getBitmap("DARK_" + bitmapKey), x - rank * w, y - code / 13 * h, 20);
        }

        // Restoring the saved clip keeps later drawing on this canvas from being cut to this card.
        canvas.setClip(oClipLeft, oClipTop, oClipWidth, oClipHeight);
    }
}
