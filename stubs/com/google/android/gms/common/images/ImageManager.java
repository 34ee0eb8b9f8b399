// Stand-in for Google Play services' ImageManager: loads an image file uri into a drawable.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class ImageManager {
    public interface a_2 {
        void a(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager a(Context context) {
        return new ImageManager(context);
    }

    public void b(a_2 listener, Uri uri) {
        // Decodes only local file paths, synchronously on the calling thread; the real manager
        // loads asynchronously.
        Bitmap bitmap = uri == null || uri.getPath() == null ? null : BitmapFactory.decodeFile(uri.getPath());
        Drawable drawable = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        listener.a(uri, drawable, true);
    }
}
