package app.screens;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import app.board.BitmapCache;
import app.board.GameSettings;

import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;
import com.karmangames.spider.utils.GameCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A screen hosted by GameView: its metrics, touch state, drawing helpers and lifecycle.
 */
public class BaseScreen {
    public static int screenWidth, screenHeight;
    public static int areaLeft, areaRight, areaTop, areaBottom;
    public static int smallFontSize, textFontSize;
    /** The reference screen size the scaled values are designed for. */
    public static final int defaultWidth = 320, defaultHeight = 480;

    private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MainActivity activity;
    public boolean needsRedraw;
    public boolean touchDown, touchMoved, touchUp, backPressed;
    public int touchX, touchY;
    protected int spacing;

    private BitmapCache images;
    private NinePatchDrawable box;
    private String overlayText, drawnOverlay;

    /** Sets the metrics for a screen of the given size. */
    public void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        areaLeft = 0;
        areaTop = 0;
        areaRight = width;
        areaBottom = height;
        smallFontSize = Math.max(9, scaled(11, defaultWidth));
        textFontSize = Math.max(11, scaled(14, defaultWidth));
        spacing = scaled(4, defaultWidth);
    }

    /** v scaled from a screen whose shorter side is base to this one. */
    public static int scaled(int v, int base) {
        return v * Math.min(screenWidth, screenHeight) / base;
    }

    /** The rows with row inserted at index; null rows count as none. */
    public static int[][] insertAt(int[][] rows, int index, int[] row) {
        if (rows == null) {
            return new int[][]{row};
        }
        int[][] result = new int[rows.length + 1][];
        System.arraycopy(rows, 0, result, 0, index);
        result[index] = row;
        System.arraycopy(rows, index, result, index + 1, rows.length - index);
        return result;
    }

    public static String[] appendString(String[] strings, String s) {
        String[] result = Arrays.copyOf(strings, strings.length + 1);
        result[strings.length] = s;
        return result;
    }

    /** Draws the text in the canvas's colour, placed by the anchor. */
    public static void drawText(GameCanvas canvas, String text, float x, float y, int anchor, int size) {
        Paint paint = canvas.paint;
        paint.setTextSize(size);
        paint.setTextAlign((anchor & 1) != 0 ? Paint.Align.CENTER : (anchor & 8) != 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = (anchor & 2) != 0 ? y - (fm.ascent + fm.descent) / 2 : (anchor & 32) != 0 ? y - fm.descent : y - fm.ascent;
        canvas.canvas.drawText(text, x, baseline, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    /** Height of the button row. */
    public int getMargin() {
        return getIconSize() + spacing;
    }

    public int getIconSize() {
        return Math.max(16, Math.min(screenWidth, screenHeight) / 8);
    }

    public int getLineHeight(int size) {
        textPaint.setTextSize(size);
        return (int) Math.ceil(textPaint.getFontSpacing());
    }

    public int measureText(String text, int size) {
        textPaint.setTextSize(size);
        return (int) Math.ceil(textPaint.measureText(text));
    }

    /** Breaks the text into lines no wider than width, at spaces and line breaks. */
    public String[] wrapText(String text, int width, int size) {
        ArrayList<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && measureText(longer, size) > width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
        }
        return lines.toArray(new String[0]);
    }

    /** True when the touch lies inside the icon square at x, y. */
    public boolean inRect(int x, int y) {
        return touchX >= x && touchX < x + getIconSize() && touchY >= y && touchY < y + getIconSize();
    }

    public boolean isAdShown() {
        return activity.banner.isShown();
    }

    /** Width scale of a card back turned by rotation degrees (0 flat, 90 edge-on). */
    public float getScaleFor(int rotation) {
        return (90 - rotation) / 90f;
    }

    public void drawBackground(GameCanvas canvas) {
        canvas.canvas.drawColor(0xFF000000 | GameSettings.background);
    }

    public void drawButton(GameCanvas canvas, String name, int x, int y) {
        drawBitmap(canvas, name + "_" + getIconSize(), x, y, 20);
    }

    /** Draws a named image: a card image from the card cache, any other from the screen's own. */
    public void drawBitmap(GameCanvas canvas, String name, int x, int y, int anchor) {
        Bitmap bitmap = getImage(name);
        if (bitmap != null) {
            canvas.drawImage(bitmap, x, y, anchor);
        }
    }

    public void drawRotatedBitmap(GameCanvas canvas, String name, int x, int y, int rotation, int anchor) {
        Bitmap bitmap = getImage(name);
        if (bitmap != null) {
            int w = bitmap.getWidth();
            float scale = getScaleFor(rotation);
            canvas.drawScaledRegion(bitmap, GameCanvas.anchorX(x, w, anchor) + (int) (w - w * scale) / 2,
                    GameCanvas.anchorY(y, bitmap.getHeight(), anchor), scale, 1, 0, 0, w, bitmap.getHeight());
        }
    }

    private Bitmap getImage(String name) {
        Bitmap bitmap = activity.cards.getBitmap(name);
        if (bitmap == null) {
            if (images == null) {
                images = new BitmapCache(activity);
            }
            bitmap = images.getBitmap(name);
        }
        return bitmap;
    }

    /** Dims the whole table, so that what is drawn next stands out. */
    public void drawHighlight(GameCanvas canvas) {
        canvas.canvas.drawColor(0x80000000);
    }

    /** Draws the text box around the content rectangle. */
    public void drawBox(GameCanvas canvas, int x, int y, int width, int height) {
        if (box == null) {
            box = (NinePatchDrawable) loadDrawable(R.drawable.box_background);
        }
        canvas.drawNinePatch(box, x, y, width, height);
    }

    public Drawable loadDrawable(int id) {
        return activity.getResources().getDrawable(id, null);
    }

    /** Shows a text box over the screen, or none with null. */
    public void setOverlay(String text) {
        overlayText = text;
    }

    /** Asks for a redraw when the overlay changed since it was last drawn. */
    public void tickOverlays() {
        if (overlayText == null ? drawnOverlay != null : !overlayText.equals(drawnOverlay)) {
            needsRedraw = true;
        }
    }

    public void drawOverlays(GameCanvas canvas) {
        drawnOverlay = overlayText;
        if (overlayText != null) {
            int width = measureText(overlayText, textFontSize);
            int height = getLineHeight(textFontSize);
            int x = (areaLeft + areaRight - width) / 2;
            int y = (areaTop + areaBottom - height) / 2;
            drawBox(canvas, x, y, width, height);
            canvas.setColor(0);
            drawText(canvas, overlayText, x + width / 2, y + height / 2, 3, textFontSize);
        }
    }

    /** Called once the screen has its size. */
    public void onInit() {
    }

    /** Called when the screen's size changed. */
    public void onResize() {
    }

    public void onDraw(GameCanvas canvas) {
    }

    /** Advances the screen by delta milliseconds. */
    public void update(int delta) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onFocusChanged(boolean hasFocus) {
    }
}
