package com.karmangames.spider.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

/**
 * Wraps a Canvas with a settable clip and anchored drawing. Anchors: LEFT 4, RIGHT 8, TOP 16,
 * BOTTOM 32, HCENTER 1, VCENTER 2 (20 is top-left).
 */
public class GameCanvas {
    public final Canvas canvas;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect clip;

    public GameCanvas(Canvas canvas) {
        this.canvas = canvas;
        clip = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.save();
    }

    public static int anchorX(int x, int width, int anchor) {
        return (anchor & 1) != 0 ? x - width / 2 : (anchor & 8) != 0 ? x - width : x;
    }

    public static int anchorY(int y, int height, int anchor) {
        return (anchor & 2) != 0 ? y - height / 2 : (anchor & 32) != 0 ? y - height : y;
    }

    public void drawImage(Bitmap bitmap, int x, int y, int anchor) {
        canvas.drawBitmap(bitmap, anchorX(x, bitmap.getWidth(), anchor), anchorY(y, bitmap.getHeight(), anchor), paint);
    }

    /** Draws the source region scaled, its top-left corner at x, y. */
    public void drawScaledRegion(Bitmap bitmap, int x, int y, float scaleX, float scaleY, int srcX, int srcY, int srcWidth, int srcHeight) {
        Rect src = new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
        Rect dst = new Rect(x, y, x + Math.round(srcWidth * scaleX), y + Math.round(srcHeight * scaleY));
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    public int getClipX() {
        return clip.left;
    }

    public int getClipY() {
        return clip.top;
    }

    public int getClipWidth() {
        return clip.width();
    }

    public int getClipHeight() {
        return clip.height();
    }

    /** Replaces the clip (it does not intersect it with the old one). */
    public void setClip(int x, int y, int width, int height) {
        clip.set(x, y, x + width, y + height);
        canvas.restore();
        canvas.save();
        canvas.clipRect(clip);
    }

    /** Sets an opaque RGB colour. */
    public void setColor(int rgb) {
        paint.setColor(0xFF000000 | rgb);
    }

    /** Draws the nine-patch around the content rectangle, its padding outside it. */
    public void drawNinePatch(NinePatchDrawable patch, int x, int y, int width, int height) {
        Rect padding = new Rect();
        patch.getPadding(padding);
        patch.setBounds(x - padding.left, y - padding.top, x + width + padding.right, y + height + padding.bottom);
        patch.draw(canvas);
    }
}
