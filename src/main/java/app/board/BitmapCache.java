package app.board;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.karmangames.spider.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Images by name, "prefix_size": prefix.png from the assets, scaled so that it is size wide, or,
 * for a card sheet (wider than tall, 13 cards a row), so that each card is. The least recently
 * used image goes when more than cacheSize() are kept.
 */
public class BitmapCache {
    protected final MainActivity activity;
    private final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<>(16, 0.75f, true);

    public BitmapCache(MainActivity activity) {
        this.activity = activity;
    }

    int cacheSize() {
        return 16;
    }

    protected boolean canLoad(String name) {
        return true;
    }

    /** Rows of cards in a sheet. */
    public int getRowCount(String bitmapName) {
        return 1;
    }

    public synchronized Bitmap getBitmap(String name) {
        Bitmap bitmap = bitmaps.get(name);
        if (bitmap == null && canLoad(name)) {
            bitmap = loadBitmap(name);
            if (bitmap != null) {
                bitmaps.put(name, bitmap);
                Iterator<String> oldest = bitmaps.keySet().iterator();
                while (bitmaps.size() > cacheSize()) {
                    oldest.next();
                    oldest.remove();
                }
            }
        }
        return bitmap;
    }

    public Bitmap loadBitmap(String bitmapName) {
        int split = bitmapName.lastIndexOf('_');
        Bitmap source;
        try (InputStream in = activity.getAssets().open(bitmapName.substring(0, split) + ".png")) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        int size = Integer.parseInt(bitmapName.substring(split + 1));
        int columns = source.getWidth() > source.getHeight() ? 13 : 1;
        int rows = columns > 1 ? getRowCount(bitmapName) : 1;
        float scale = (float) size * columns / source.getWidth();
        // Whole rows, so that every card of a sheet is the same height.
        int height = Math.max(1, Math.round(source.getHeight() / rows * scale)) * rows;
        return Bitmap.createScaledBitmap(source, size * columns, height, true);
    }

    public synchronized void clear(boolean soft) {
        if (!soft) {
            for (Bitmap bitmap : bitmaps.values()) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }

    /** The bytes of a file in the app's own storage, or null when there is none. */
    protected byte[] readData(String name) {
        try (InputStream in = activity.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
