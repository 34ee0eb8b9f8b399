/*
 * Static helpers that let the save code treat MainActivity's GameSession as one saved game. read
 * and write pass the stream straight to the session's load and save. isEmpty takes state 0 to mean
 * no game, which makes MainActivity deal a new one after loading. The description, played time and
 * thumbnail are what is shown beside a save.
 */
package board;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.board.GameSession;

import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The game as a save: its bytes, and the description, time and picture shown with it.
 */
public class GameState {
    private static final int THUMBNAIL_WIDTH = 160;

    public static void read(MainActivity activity, DataInputStream in) throws Exception {
        activity.game.load(in);
    }

    public static void write(MainActivity activity, DataOutputStream out) throws Exception {
        activity.game.save(out);
    }

    public static boolean isEmpty(MainActivity activity) {
        return activity.game.state == 0;
    }

    public static String getDescription(MainActivity activity) {
        GameSession game = activity.game;
        return activity.getString(R.string.game_description, game.getSuitCount(),
                game.getBoard().countColumnMoves(), game.getBoard().getTimeText());
    }

    public static long getPlayedTime(MainActivity activity) {
        return activity.game.getBoard().getElapsed();
    }

    /** The table drawn small, or null while it has no size. */
    public static Bitmap getThumbnail(MainActivity activity) {
        int width = activity.gameView.getWidth(), height = activity.gameView.getHeight();
        if (width == 0 || height == 0) {
            return null;
        }
        // Example: a 640 by 960 view gives scale 0.25 and a 160 by 240 bitmap. The canvas gets the
        // same scale, so the whole view's drawing fits.
        float scale = (float) THUMBNAIL_WIDTH / width;
        Bitmap thumbnail = Bitmap.createBitmap(THUMBNAIL_WIDTH, Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        canvas.scale(scale, scale);
        activity.gameView.draw(canvas);
        return thumbnail;
    }
}
