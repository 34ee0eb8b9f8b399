/*
 * Launches MainActivity as a first start, checks the table it deals, then draws the window into
 * target/first-screen.png so it can be looked at.
 */
package com.karmangames.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.cards.CardPile;
import app.cards.TileBoard;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstLaunchDealsTheTable() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper for 500 ms runs the work the activity posted during start-up
        // before the board is read.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        TileBoard board = activity.game.getBoard();
        int onColumns = 0;
        // Indices 0 to 9 are the ten columns, each with only its top card face up.
        for (int i = 0; i <= 9; i++) {
            CardPile column = board.getPile(i);
            onColumns += column.getCount();
            assertEquals(column.getCount() - 1, column.getFaceDownCount());
        }
        // 54 cards on the columns and 50 at index 18 make 104 cards, two decks of 52.
        assertEquals(54, onColumns);
        assertEquals(50, board.getPile(18).getCount());
        // A first launch leaves the board replaying.
        assertTrue(board.replaying);

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The PNG is only written for inspection; nothing is asserted about it.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
