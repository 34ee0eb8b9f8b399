// Stand-in for an ad network's banner view: a plain placeholder box where the banner would show.
package ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public void resume() {
        paused = false;
        invalidate();
    }

    public void pause() {
        paused = true;
    }

    /**
     * Only a grey box labelled Ad, darker when paused; real banner views show loaded ads.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(paused ? Color.DKGRAY : Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.7f, paint);
    }
}
