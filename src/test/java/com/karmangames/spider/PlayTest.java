/*
 * Tests play on the table through TestApp's taps and drags, from either the tutorial's fixed deal
 * or a game that TestApp.startWith writes to the save file before launch. They then check piles
 * (0–9 columns, 10 on foundations, 18 the stock), score, stats, sounds on the shadow SoundPool,
 * toasts and dialogs. The drawn position of a card comes by reflection from the table's
 * cardPositions array, where a sprite's element 0 is the card id and elements 1 and 2 are its
 * top-left corner. Each test resets the static settings first.
 */
package com.karmangames.spider;

import static com.karmangames.spider.TestApp.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.WindowManager;

import app.board.GameSettings;
import app.cards.Move;
import app.cards.TileBoard;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Playing on the table, through MainActivity and touches on its GameView. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * An empty stock.
     */
    private static final int[] NONE = {};
    /**
     * By run()'s formula, id = rank + 13 × copy, so these are rank 0 of copies 1 to 7.
     */
    private static final int[] ACES = {13, 26, 39, 52, 65, 78, 91};

    @Before
    public void reset() {
        TestApp.resetSettings();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The SoundPool sits in a private field of activity.sounds, and its shadow records which raw
     * resources were played.
     */
    private static boolean played(TestApp app, int rawId) {
        return shadowOf((SoundPool) TestApp.field(app.activity.sounds, "pool")).wasResourcePlayed(rawId);
    }

    @Test
    public void tapPlaysTheColumnsBestMoveAndCountsTime() {
        TestApp app = TestApp.fixedDeal();
        TileBoard board = app.activity.game.getBoard();
        app.tapPile(7);
        assertTrue(app.table().hasAnimatingCards());
        // The card the move uncovered turns over.
        int uncovered = app.pile(7).getCards()[3];
        for (int[] sprite : (int[][]) TestApp.field(app.table(), "cardPositions")) {
            if (sprite[0] == uncovered) {
                assertTrue(sprite[3] > 0 && sprite[3] < 180);
            }
        }
        app.settle(2000);
        assertFalse(app.table().hasAnimatingCards());
        assertEquals(1, board.countColumnMoves());
        // 499 after this single move.
        assertEquals(499, board.getScore());
        assertEquals(4, app.pile(7).getCount());
        assertEquals(6, app.pile(4).getCount());
        assertTrue(played(app, R.raw.card_move));
        // The jack on column 5 has no move.
        app.tapPile(4);
        app.settle(1000);
        assertEquals(1, board.getMoveCount());
        // The settles since the restart (2000 and 1000 ms, plus 40 ms per touch event and the 2 s
        // that fixedDeal ends on) put the clock at 3 seconds or a few more.
        assertTrue(board.getTimeText().matches("0:0[3-9]"));
    }

    @Test
    public void dragMovesARunFromItsFirstFaceUpCardOrSendsItBack() throws Exception {
        // Column 1: a face-down king under a 9-8 run; column 2 empty; aces elsewhere.
        TestApp app = TestApp.startWith(1, new int[][]{{12, 8, 7}, {}, {0}, {13}, {26}, {39}, {52}, {65}, {78}, {91}},
                new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new int[0][], NONE);
        // The empty column's point lies halfway across between the bottom cards of columns 0 and
        // 2, at the height of column 0's bottom card.
        int[] nine = app.cardAt(0, 1), emptyColumn = {(app.cardAt(0, 0)[0] + app.cardAt(2, 0)[0]) / 2, app.cardAt(0, 0)[1]};
        app.drag(nine, emptyColumn);
        app.settle(1500);
        assertEquals(2, app.pile(1).getCount());
        assertEquals(1, app.pile(0).getCount());
        // The face-down king left alone in column 0 turns face up, so no face-down card remains.
        assertEquals(0, app.pile(0).getFaceDownCount());
        // Onto an ace it can't go: it stays where it was.
        app.drag(app.cardAt(1, 0), app.topCardAt(2));
        app.settle(1500);
        assertEquals(2, app.pile(1).getCount());
        assertEquals(1, app.pile(2).getCount());
    }

    @Test
    public void stockDealsOneCardOntoEachColumnUnlessAColumnIsEmpty() throws Exception {
        TestApp app = TestApp.fixedDeal();
        app.tapPile(18);
        app.settle(3000);
        // A deal takes ten cards from the stock of 50: column 0 goes from 6 to 7 cards and column
        // 9 from 5 to 6.
        assertEquals(40, app.pile(18).getCount());
        assertEquals(7, app.pile(0).getCount());
        assertEquals(6, app.pile(9).getCount());

        // Ends the first activity's lifecycle before a second app starts on a newly written save
        // file.
        app.controller.pause().stop().destroy();
        app = TestApp.startWith(1, new int[][]{{}, ACES, {0}}, new int[]{0, 6, 0}, new int[0][],
                new int[]{5, 18, 31, 44, 57, 70, 83, 96, 6, 19});
        // Column 0 is empty and the reset turned dealWithEmptyColumns off, so the tap deals
        // nothing. The stock keeps its 10 cards and only a toast appears.
        app.tapPile(18);
        app.settle(500);
        assertEquals(10, app.pile(18).getCount());
        assertEquals(app.activity.getString(0x7f100060), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void undoTakesBackAMoveAndADeal() {
        TestApp app = TestApp.fixedDeal();
        // The first six cards of column 2, bottom up, taken before any move so that the order can
        // be compared after both undos.
        int[] column = Arrays.copyOf(app.pile(2).getCards(), 6);
        app.tapPile(2);
        app.settle(1500);
        assertEquals(4, app.pile(2).getFaceDownCount());
        app.tapPile(18);
        app.settle(3000);
        // Button 3 is Undo. The first press takes back the deal, which returns 10 cards to the
        // stock and leaves column 2 at the 5 cards it had after the move.
        app.button(3);
        app.settle(2000);
        assertEquals(50, app.pile(18).getCount());
        assertEquals(5, app.pile(2).getCount());
        app.button(3);
        app.settle(2000);
        assertEquals(0, app.activity.game.getBoard().getMoveCount());
        assertEquals(6, app.pile(2).getCount());
        // The second undo takes back the move: the card goes back and the card it had uncovered is
        // face down again.
        assertEquals(5, app.pile(2).getFaceDownCount());
        assertArrayEquals(column, Arrays.copyOf(app.pile(2).getCards(), 6));
    }

    @Test
    public void hintShowsTheHintedCardsOnTheirTargetUntilATouch() {
        TestApp app = TestApp.fixedDeal();
        app.button(1);
        app.settle(200);
        // While a hint shows, the game's state is 2; the tap at the end returns it to 1.
        assertEquals(2, app.activity.game.state);
        Move hint = app.activity.game.getBoard().currentHint();
        assertNotNull(hint);
        // The top card of the hint's source pile.
        int card = app.pile(hint.getFromPile()).getCards()[app.pile(hint.getFromPile()).getCount() - 1];
        int[] target = app.topCardAt(hint.getToPile());
        app.settle(600);
        for (int[] sprite : (int[][]) TestApp.field(app.table(), "cardPositions")) {
            if (sprite[0] == card) {
                assertEquals(1, sprite[10]);
                // cardAt gives the card's centre, so the target's x minus half a card width is its
                // left edge, where the hinted card now sits.
                assertEquals(target[0] - app.table().getCardWidth() / 2, sprite[1]);
                assertTrue(sprite[2] > target[1] - app.table().getCardHeight() / 4);
            }
        }
        app.settle(1000);
        // After another second, the board's current hint is a different move or none.
        assertOtherMove(hint, app.activity.game.getBoard().currentHint());
        app.tap(5, 5);
        assertEquals(1, app.activity.game.state);
    }

    private static void assertOtherMove(Move a, Move b) {
        // Passes when b is null or differs from a in source pile, target pile or count.
        assertTrue(b == null || a.getFromPile() != b.getFromPile() || a.getToPile() != b.getToPile() || a.getCount() != b.getCount());
    }

    @Test
    public void aCompletedSuitGoesToTheFirstEmptyFoundation() throws Exception {
        // Ten stock cards keep these games from being end-games.
        int[] stock = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
        // Two suits, no auto-play: by a tap, and by a drop on the foundations.
        TestApp app = TestApp.startWith(2, new int[][]{run(12, 0, 0), {13}, {14}, run(12, 0, 2)}, new int[4], new int[0][], stock);
        app.tapPile(0);
        app.settle(2000);
        assertEquals(13, app.pile(10).getCount());
        assertEquals(600, app.activity.game.getBoard().getScore());
        assertTrue(played(app, R.raw.suit_complete));
        // The king of copy 2 dropped on pile 10's top card lands on pile 11, the next empty
        // foundation, and the score goes up by 100 to 700.
        app.drag(app.cardAt(3, 0), app.topCardAt(10));
        app.settle(2000);
        assertEquals(13, app.pile(11).getCount());
        assertEquals(700, app.activity.game.getBoard().getScore());
        app.controller.pause().stop().destroy();

        // One suit: the run an ace completes goes up by itself.
        app = TestApp.startWith(1, new int[][]{{26}, run(12, 1, 1), {13}}, new int[3], new int[0][], stock);
        app.tapPile(2);
        app.settle(3000);
        assertEquals(13, app.pile(10).getCount());
        assertEquals(599, app.activity.game.getBoard().getScore());
    }

    @Test
    public void noMoveLeftIsToldOnceTheCardsRest() throws Exception {
        // Every column holds single cards, except column 1, whose card 0 lies on a face-down 17.
        TestApp app = TestApp.startWith(1, new int[][]{{1}, {17, 0}, {13}, {6}, {8}, {10}, {12}, {19}, {21}, {23}},
                new int[]{0, 1, 0, 0, 0, 0, 0, 0, 0, 0}, new int[0][], NONE);
        // Nothing is shown while the cards are dealt in.
        assertNotEquals(app.activity.getString(0x7f10003c), ShadowToast.getTextOfLatestToast());
        app.tapPile(1);
        app.settle(2000);
        // Card 0 goes onto the 1 in column 0, and the 17 it uncovers leaves no further move.
        assertEquals(2, app.pile(0).getCount());
        assertEquals(app.activity.getString(0x7f10003c), ShadowToast.getTextOfLatestToast());
        // The message appears once, after the cards have stopped moving.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static int[][] fullFoundations(int count) {
        // Foundation i holds copy i's run from rank 12 down to 0.
        int[][] foundations = new int[count][];
        for (int i = 0; i < count; i++) {
            foundations[i] = run(12, 0, i);
        }
        return foundations;
    }

    @Test
    public void winningCommitsTheStatsAndOffersANewGame() throws Exception {
        // Seven full foundations, plus copy 7's complete run in column 0: the tap finishes the
        // game.
        TestApp app = TestApp.startWith(1, new int[][]{run(12, 0, 7)}, new int[1], fullFoundations(7), NONE);
        app.tapPile(0);
        app.settle(3000);
        assertTrue(app.activity.game.isGameOver());
        assertEquals(1, app.activity.oneSuitStats.gamesWon);
        assertEquals(1, app.activity.oneSuitStats.streak);
        assertEquals(600, app.activity.oneSuitStats.bestScore);
        AlertDialog dialog = latestDialog();
        String text = shadowOf(dialog).getMessage().toString();
        // The message starts with a fixed string and contains the score of 600 formatted into a
        // second string.
        assertTrue(text.startsWith(app.activity.getString(0x7f100028)));
        assertTrue(text.contains(String.format(app.activity.getString(0x7f100047), 600)));
        int played = GameSettings.gamesPlayed;
        // The positive button deals a new game: a full stock of 50 cards and one more game played.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(2000);
        assertEquals(50, app.pile(18).getCount());
        assertEquals(played + 1, GameSettings.gamesPlayed);
        assertFalse(app.activity.game.isGameOver());
    }

    @Test
    public void aWonGameLeftBeforeNewGameIsNotChargedAgain() throws Exception {
        TestApp app = TestApp.startWith(1, new int[][]{run(12, 0, 7)}, new int[1], fullFoundations(7), NONE);
        app.tapPile(0);
        app.settle(3000);
        app.controller.pause().stop().destroy();

        // A new start restores the won game. Choosing New's first item must leave the streak, win
        // count and total score as the win left them.
        TestApp again = TestApp.start();
        again.button(2);
        again.chooseItem(0);
        again.settle(2000);
        assertEquals(1, again.activity.oneSuitStats.streak);
        assertEquals(1, again.activity.oneSuitStats.gamesWon);
        assertEquals(600, again.activity.oneSuitStats.totalScore);
    }

    @Test
    public void aOneSuitEndGameAsksOnceAndTheGameOverClosesTheQuestion() throws Exception {
        // Column 1's run from rank 5 down to 0 of copy 6 goes onto column 0's king-to-7 of that
        // copy, and copy 7's run is already complete. The game then ends with the question asked
        // once.
        TestApp app = TestApp.startWith(1, new int[][]{run(12, 6, 6), run(5, 0, 6), run(12, 0, 7)}, new int[3], fullFoundations(6), NONE);
        app.tapPile(1);
        app.settle(5000);
        assertTrue(app.activity.game.isGameOver());
        int asked = 0;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Counts, among every dialog shown, the ones asking to autocomplete; each of them must
            // be closed by now.
            if (app.activity.getString(R.string.ask_autocomplete).equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
                asked++;
                assertFalse(dialog.isShowing());
            }
        }
        assertEquals(1, asked);
    }

    /** Two suits, stock empty, every column one run: the end-game. */
    private static TestApp endGame() throws Exception {
        return TestApp.startWith(2, new int[][]{run(12, 6, 6), run(5, 0, 6), run(12, 0, 7)}, new int[3], fullFoundations(6), NONE);
    }

    @Test
    public void endGameAsksToFinishAndYesPlaysToTheWin() throws Exception {
        TestApp app = endGame();
        app.tapPile(1);
        app.settle(2000);
        AlertDialog ask = latestDialog();
        assertEquals(app.activity.getString(R.string.ask_autocomplete), shadowOf(ask).getMessage().toString());
        // Yes turns autoPlay on, and the rest of the game plays itself to the win.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(5000);
        assertTrue(app.activity.game.isGameOver());
        assertTrue(GameSettings.autoPlay);
    }

    @Test
    public void endGameAnsweredNoIsNotAskedAgain() throws Exception {
        TestApp app = endGame();
        app.tapPile(1);
        app.settle(2000);
        AlertDialog ask = latestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After no, column 0's completed run leaves only by a tap and goes to pile 16, the seventh
        // foundation. Copy 7's run stays on the table, so the game is not over.
        app.tapPile(0);
        app.settle(2000);
        assertEquals(13, app.pile(16).getCount());
        // The same dialog object means no second question was shown.
        assertSame(ask, latestDialog());
        assertFalse(app.activity.game.isGameOver());
    }

    @Test
    public void newGameActionsDealAnotherSuitCountOrRestart() {
        TestApp app = TestApp.fixedDeal();
        int[] deal = Arrays.copyOf(app.pile(7).getCards(), 4);
        app.tapPile(7);
        app.settle(1500);
        app.button(2);
        // Item 4 restarts the same deal: no moves and a fresh clock, and column 7 deals out its
        // four cards as before.
        app.chooseItem(4);
        assertEquals(0, app.activity.game.getBoard().getMoveCount());
        assertTrue(app.activity.game.getBoard().getElapsed() < 500);
        app.settle(2000);
        assertArrayEquals(deal, Arrays.copyOf(app.pile(7).getCards(), 4));

        app.button(2);
        // Item 1 switches to two suits. The one-suit game that was left adds 500 to the one-suit
        // total score and counts no win.
        app.chooseItem(1);
        app.settle(2000);
        assertEquals(2, app.activity.game.getSuitCount());
        assertEquals(1, app.activity.twoSuitStats.gamesStarted);
        assertEquals(500, app.activity.oneSuitStats.totalScore);
        assertEquals(0, app.activity.oneSuitStats.gamesWon);
    }

    @Test
    public void leavingSavesTheGameAndANewStartContinuesIt() {
        TestApp app = TestApp.fixedDeal();
        app.tapPile(7);
        app.settle(2000);
        long elapsed = app.activity.game.getBoard().getElapsed();
        int[] column = Arrays.copyOf(app.pile(4).getCards(), 6);
        // Leaving writes the game to its file; the next start reads it back.
        app.controller.pause().stop().destroy();

        TestApp again = TestApp.start();
        TileBoard board = again.activity.game.getBoard();
        // A saved game does not replay the tutorial, and the game is not counted as started a
        // second time.
        assertFalse(board.replaying);
        assertEquals(1, board.getMoveCount());
        assertTrue(board.getElapsed() >= elapsed);
        assertArrayEquals(column, Arrays.copyOf(again.pile(4).getCards(), 6));
        assertEquals(1, again.activity.oneSuitStats.gamesStarted);
    }

    @Test
        public void cardsShowFacesBacksAndDimmedUnmovableOnes() throws Exception {
        // Ids 60 to 79, so that every card with an id of at least 60 is in the stock.
        int[] stock = new int[20];
        for (int i = 0; i < stock.length; i++) {
            stock[i] = 60 + i;
        }
        // Column 0 holds a face-down 12 with a 4 and an 8 face up on it, and dimming is on after
        // the reset. The 4, under an 8, is expected dimmed.
        TestApp app = TestApp.startWith(1, new int[][]{{12, 4, 8}, {13}}, new int[]{1, 0}, new int[0][], stock);
        app.settle(1000);
        Bitmap table = Bitmap.createBitmap(app.activity.gameView.getWidth(), app.activity.gameView.getHeight(), Bitmap.Config.ARGB_8888);
        app.activity.gameView.draw(new Canvas(table));
        int back = pixel(app, table, 0, 0), dimmed = pixel(app, table, 0, 1), face = pixel(app, table, 0, 2);
        // A back is mostly red, a face near white, and a dimmed face of middling green.
        assertTrue(Color.red(back) > 2 * Color.green(back));
        assertTrue(Color.green(face) > 0xE0);
        assertTrue(Color.green(dimmed) < 0xD0 && Color.green(dimmed) > 0x80);
        // The stock shows a card for every ten.
        int shown = 0;
        for (int[] sprite : (int[][]) TestApp.field(app.table(), "cardPositions")) {
            // Sprite element 12 is 0 for just 2 of the 20 stock cards here.
            shown += sprite[0] >= 60 && sprite[12] == 0 ? 1 : 0;
        }
        assertEquals(2, shown);
    }

    /** The colour near the top right corner of a card as drawn. */
    private static int pixel(TestApp app, Bitmap bitmap, int pile, int slot) {
        int[] c = app.cardAt(pile, slot);
        // cardAt's point lies a quarter height below the card's top and half a width in. This
        // point is therefore three quarters across and 3 px below the top edge.
        return bitmap.getPixel(c[0] + app.table().getCardWidth() / 4, c[1] - app.table().getCardHeight() / 4 + 3);
    }

    @Test
    public void aTouchKeepsTheScreenOnForAMinuteAndAfterAReturn() {
        TestApp app = TestApp.fixedDeal();
        app.tap(5, 5);
        assertTrue(keptOn(app));
        // 61 s without a touch clear the keep-screen-on flag.
        app.settle(61000);
        assertFalse(keptOn(app));
        app.tap(5, 5);
        assertTrue(keptOn(app));
        // Pausing clears the flag, and after the activity comes back, a touch sets it again.
        app.controller.pause();
        assertFalse(keptOn(app));
        app.controller.stop().restart().start().resume();
        app.tap(5, 5);
        assertTrue(keptOn(app));
    }

    private static boolean keptOn(TestApp app) {
        // Reads FLAG_KEEP_SCREEN_ON from the activity window's layout parameters.
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
