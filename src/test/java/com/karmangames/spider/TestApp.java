package com.karmangames.spider;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.board.CardTableView;
import app.board.GameSettings;
import app.cards.CardPile;
import app.cards.ShufflePile;
import app.cards.TileBoard;

import java.io.DataOutputStream;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app and plays it with touches where the table draws its cards and buttons. */
final class TestApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private TestApp(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        settle(500);
    }

    /** The app as a first launch (or as a restart, where the files are left) starts it. */
    static TestApp start() {
        return new TestApp(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Settings of the process back to their defaults, as a new process has them. */
    static void resetSettings() {
        GameSettings.autoPlay = false;
        GameSettings.newGameOptions.suits = 1;
        GameSettings.gamesPlayed = 0;
        GameSettings.dealWithEmptyColumns = false;
        GameSettings.dimUnmovableCards = true;
    }

    /** The tutorial's fixed deal at its first move, played by hand: the tutorial OKed, then Restart. */
    static TestApp fixedDeal() {
        TestApp app = start();
        for (int step = 0; step < 5; step++) {
            app.tap(app.call("getOkButtonX") + 2, app.call("getOkButtonY") + 2);
            app.settle(1500);
        }
        app.button(2);
        app.chooseItem(4);
        app.settle(2000);
        return app;
    }

    /**
     * Starts the app on a saved game: column i holds the card ids of columns[i] from the bottom up,
     * the first down[i] face down; foundations from pile 10 on; the stock face down.
     */
    static TestApp startWith(int suits, int[][] columns, int[] down, int[][] foundations, int[] stock) throws Exception {
        TileBoard board = new TileBoard();
        board.setLevel(suits);
        for (int i = 0; i < columns.length; i++) {
            put(board.getPile(i), columns[i]);
            board.getPile(i).setFaceDownCount(down[i]);
        }
        for (int i = 0; i < foundations.length; i++) {
            put(board.getPile(10 + i), foundations[i]);
        }
        put(board.getPile(18), stock);
        board.getPile(18).setFaceDownCount(stock.length);
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(MainActivity.GAME_FILE, 0))) {
            out.writeByte(1);
            board.save(out);
        }
        return start();
    }

    /** The ids of a run of one suit from rank high down to rank low, of copy k of that suit. */
    static int[] run(int high, int low, int k) {
        int[] cards = new int[high - low + 1];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = high - i + 13 * k;
        }
        return cards;
    }

    private static void put(CardPile pile, int[] cards) {
        ShufflePile source = new ShufflePile(cards.length);
        source.loadCards(cards.clone());
        pile.moveCards(source, cards.length, false);
    }

    void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    CardTableView table() {
        return activity.table;
    }

    CardPile pile(int index) {
        return activity.game.getBoard().getPile(index);
    }

    /** Where the card at slot of the pile is drawn now: its centre. */
    int[] cardAt(int pileIndex, int slot) {
        int card = pile(pileIndex).getCards()[slot];
        for (int[] sprite : (int[][]) field(table(), "cardPositions")) {
            if (sprite[0] == card) {
                return new int[]{sprite[1] + table().getCardWidth() / 2, sprite[2] + table().getCardHeight() / 4};
            }
        }
        throw new AssertionError("card " + card + " is not drawn");
    }

    int[] topCardAt(int pileIndex) {
        return cardAt(pileIndex, pile(pileIndex).getCount() - 1);
    }

    void tapPile(int pileIndex) {
        int[] p = topCardAt(pileIndex);
        tap(p[0], p[1]);
    }

    /** Taps button 0 (Menu), 1 (Hint), 2 (New) or 3 (Undo). */
    void button(int index) {
        tap(call("getButtonX", index) + 2, call("getButtonY", index) + 2);
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void drag(int[] from, int[] to) {
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4);
        }
        touch(MotionEvent.ACTION_UP, to[0], to[1]);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        settle(40);
    }

    /** Picks an item of the list dialog shown last. */
    void chooseItem(int which) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(which);
        settle(100);
    }

    int call(String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            Method method = CardTableView.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return (Integer) method.invoke(table(), values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
