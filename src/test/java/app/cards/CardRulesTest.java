/*
 * Checks the card rules of TileBoard and its piles without an activity: which cards stack, how
 * suits fold for games of fewer suits, undo of a move and of a deal, scoring, saving and loading,
 * time text and the tutorial's steps. Most tests start from fixedDeal and drive the board through
 * play, which finds a column's moves and applies the best one. They compare whole layouts through
 * state.
 */
package app.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the table rests on: stacking, suits, moves and undo, scoring, saves, time, tutorial steps. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    /** The tutorial's fixed deal, played by hand from its first move. */
    private static TileBoard fixedDeal() {
        TileBoard board = new TileBoard();
        // With replaying set while it deals, the board lays out the tutorial's fixed cards;
        // clearing it afterwards lets the test make its own moves.
        board.replaying = true;
        board.deal();
        board.replaying = false;
        return board;
    }

    /** Plays a column's best move, as a tap does. */
    private static void play(TileBoard board, int pileIndex) {
        CardPile pile = board.getPile(pileIndex);
        // findMoves has to run before getMoves, which returns what it found; bestMove then picks
        // one, and applyMove plays it at the board's level.
        pile.findMoves(board.getPiles(), board.getLevel());
        board.applyMove(board.bestMove(pile.getMoves(), pile), true, null, board.getLevel(), null);
    }

    private static String state(TileBoard board) {
        StringBuilder s = new StringBuilder();
        for (CardPile pile : board.getPiles()) {
            // Each pile prints its cards up to its count, followed by its face-down count, so two
            // boards print alike only if every pile matches.
            s.append(Arrays.toString(Arrays.copyOf(pile.getCards(), pile.getCount()))).append(pile.getFaceDownCount()).append(' ');
        }
        return s.toString();
    }

    @Test
    public void cardsStackDownInRankAndRunsStopAtABreak() {
        // A 2 takes an ace of its suit, not another suit's, and nothing takes a king's place above.
        assertTrue(CardPile.canStack(1, 0));
        assertFalse(CardPile.canStack(0, 1));
        assertFalse(CardPile.canStack(14, 0));
        assertTrue(CardPile.canStack(5, -1));
        assertFalse(CardPile.canStack(-1, 5));
        assertFalse(CardPile.isRankSuccessor(12, 0, false));
        assertTrue(CardPile.isRankSuccessor(13, 27, false));

        TileBoard board = fixedDeal();
        SpiderColumn column = (SpiderColumn) board.getPile(0);
        // Column 1 holds 10,3,0,6,6|1 by rank: one face-up card, so a run of one.
        assertEquals(1, column.getLimit());
        assertEquals(5, column.countAvailable(1));
        assertFalse(column.isBuildable(1));
    }

    @Test
    public void suitsAreFoldedForOneToFourSuitGames() {
        // Each expected value equals the card number modulo 13 times the suit count: for example,
        // 71 modulo 26 is 19 with two suits, and 97 modulo 52 is 45 with four.
        assertEquals(6, Solitaire.normalizeCard(58, 1));
        assertEquals(19, Solitaire.normalizeCard(71, 2));
        assertEquals(6, Solitaire.normalizeCard(45, 3));
        assertEquals(19, Solitaire.normalizeCard(97, 3));
        assertEquals(38, Solitaire.normalizeCard(38, 3));
        assertEquals(45, Solitaire.normalizeCard(97, 4));
    }

    @Test
    public void undoIsTheMirrorOfAMoveAndOfADeal() {
        TileBoard board = fixedDeal();
        String dealt = state(board);
        play(board, 2);
        // Playing column 3 turns a card over, leaving four face down.
        assertEquals(4, board.getPile(2).getFaceDownCount());
        play(board, 18);
        // Index 18 holds the undealt cards: dealing one card to each of the ten columns takes it
        // from 50 cards to 40.
        assertEquals(40, board.getPile(18).getCount());
        // The two undos take back the deal and then the move, in that order, returning to the
        // dealt layout and a move count of 0.
        board.undoMove(1);
        board.undoMove(1);
        assertEquals(dealt, state(board));
        assertEquals(0, board.getMoveCount());
    }

    @Test
    public void scoreStartsAt500AndCountsMovesDealsAndSuits() {
        TileBoard board = fixedDeal();
        assertEquals(500, board.getScore());
        play(board, 7);
        play(board, 18);
        // One move and one deal together lower the score from 500 to 499.
        assertEquals(499, board.getScore());
        Move suit = new Move();
        suit.set(13, 0, 10, 0, 13);
        assertEquals(100, board.scoreMove(suit));
    }

    /** Puts cards on a pile from the bottom up, the first down of them face down. */
    private static void put(TileBoard board, int pileIndex, int down, int... cards) {
        ShufflePile source = new ShufflePile(cards.length);
        // The cards are loaded into a ShufflePile and moved onto the pile together; the face-down
        // count is set afterwards.
        source.loadCards(cards);
        board.getPile(pileIndex).moveCards(source, cards.length, false);
        board.getPile(pileIndex).setFaceDownCount(down);
    }

    @Test
    public void hintsOrderTwoMovesOfEqualScoreTheSameWayRoundEitherWay() {
        // Two suits, stock empty: the 4 of column 1 onto the other suit's 5 and the 8 of column 3
        // into the empty column 4 each move one card and score alike.
        TileBoard board = new TileBoard();
        board.setLevel(2);
        put(board, 0, 1, 0, 18, 4);
        put(board, 1, 0, 44);
        put(board, 2, 1, 0, 11, 21);
        put(board, 4, 0, 30);
        put(board, 5, 0, 23);
        // Level 2 is the two-suit game; refreshPiles runs once every pile has been filled.
        board.refreshPiles(2);
        Move ontoFive = new Move(), intoEmpty = new Move();
        ontoFive.set(1, 0, 1, 1, 3);
        intoEmpty.set(1, 2, 3, 1, 3);
        assertEquals(board.score(ontoFive, -1), board.score(intoEmpty, -1));
        // The two calls must give opposite signs; if swapping the arguments did not flip the
        // result, the order of the hints would depend on which move was found first.
        assertEquals(-Integer.signum(board.compareMoves(ontoFive, intoEmpty, -1)), Integer.signum(board.compareMoves(intoEmpty, ontoFive, -1)));
    }

    @Test
    public void aSavedBoardLoadsBackAsItWas() throws Exception {
        TileBoard board = fixedDeal();
        play(board, 7);
        play(board, 3);
        play(board, 18);
        // 65000 ms is 65 s, which loads back as "1:05".
        board.addElapsed(65000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        board.save(new DataOutputStream(bytes));

        TileBoard loaded = new TileBoard();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(state(board), state(loaded));
        assertEquals(3, loaded.getMoveCount());
        assertEquals("1:05", loaded.getTimeText());
        // Undoing on both boards still gives the same layout, so the save carries the undo history
        // too.
        loaded.undoMove(1);
        board.undoMove(1);
        assertEquals(state(board), state(loaded));
    }

    @Test
    public void timeIsShownAsMinutesAndSeconds() {
        // 999 ms is under a second and shows as 0:00; 3661000 ms is 3661 s, which stays at 61
        // minutes instead of wrapping into hours.
        assertEquals("0:00", Solitaire.formatTime(999));
        assertEquals("2:05", Solitaire.formatTime(125000));
        assertEquals("61:01", Solitaire.formatTime(3661000));
    }

    @Test
    public void tutorialStepsPlayTheirColumnsThenUndoBack() {
        TileBoard board = new TileBoard();
        board.replaying = true;
        board.deal();
        // Step 1 plays columns 8, 4, 3, 3; past its end it asks for its four moves to be undone.
        int[] columns = new int[4];
        for (int i = 0; i < 4; i++) {
            // getStepRemain gives the column the current step wants played next, counting from
            // zero, so column 8 reads as 7.
            columns[i] = board.getStepRemain();
            play(board, columns[i]);
        }
        assertArrayEquals(new int[]{7, 3, 2, 2}, columns);
        board.stepInc();
        assertEquals(0, board.getStepRemain());
        board.stepDec();
        // A negative value counts the moves still to be undone: -4 for the step's four moves.
        assertEquals(-4, board.getStepRemain());
        assertEquals(0x7f100058, board.getNextStepValue());
        board.stepDec();
        assertEquals(0, board.stepIndex);
        // After five steps forward, replaying has been switched off.
        for (int step = 0; step < 5; step++) {
            board.stepInc();
        }
        assertFalse(board.replaying);
        assertEquals(19, board.stepTotal);
    }
}
