package app.cards;

import app.messages.MessageSink;
import app.board.CardTableView;
import app.board.GameSession;
import com.karmangames.spider.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public abstract class Solitaire {

    protected int[] stepCounts;
    protected int[] stepEnds;
    protected int[] stepValues;
    public boolean replaying = false;
    public int stepIndex = 0;
    public int stepTotal = 0;
    protected CardPile[] piles;
    public int deckSize;
    private ArrayList moveTaken;
    private long elapsed; // time in ms
    private boolean undoTaken;
    private CardTableView listener;
    int hintIndex;
    ArrayList<Move> hintSequence;

    public Solitaire() {
        setMoveTaken(new ArrayList());
        hintSequence = new ArrayList();
        deckSize = 52;
    }

    public int getNextStepValue() {
        return stepValues[stepIndex];
    }

    /**
     * Before the current step's end, this reads stepCounts at the move count. Past it, this
     * returns the previous step's end minus the move count.
     */
    public int getStepRemain() {
        int stepRemain = 0;

        if(getMoveCount() < stepEnds[stepIndex]) {
            stepRemain = stepCounts[getMoveCount()];
        } else {
            int lastStepEnd = stepIndex > 0 ? stepEnds[stepIndex - 1] : 0;
            stepRemain = lastStepEnd - getMoveCount();
        }

        return stepRemain;

    }

    /**
     * Stepping past the last step ends replay and resets the index. stepEnds must not be empty.
     */
    public void stepInc() {
        stepIndex++;

        if(stepIndex >= stepEnds.length) {
            replaying = false;
            stepIndex = 0;
            stepTotal = stepEnds[stepEnds.length - 1];
        }
    }

    public void stepDec() {
        if(stepIndex > 0)
        stepIndex--;
    }

    /**
     * A null move counts as legal. Otherwise source and target must both be foundations or both be
     * columns, the target must be empty, and the source must hold just the cards moved.
     */
    public boolean isLegalMove(Move aMove) {
        if(aMove == null)
            return true;

        if(!((TileBoard.isFoundation(aMove.getFromPile()) && TileBoard.isFoundation(aMove.getToPile())) ||
                (TileBoard.isColumn(aMove.getFromPile()) && TileBoard.isColumn(aMove.getToPile()))))
            return false;

        CardPile myFrom = piles[aMove.getFromPile()];
        CardPile myTo = piles[aMove.getToPile()];

        if(myTo.getCount() > 0 || myFrom.getCount() != aMove.getCount())
            return false;

        return true;
    }

    /**
     * 125000 ms gives 125 s, shown as "2:05". The fallback gives the same text if the formatter
     * throws.
     */
    public static String formatTime(long mElapsedMillis) {
        long elapsedSeconds = mElapsedMillis / 1000;
        try {
            NumberFormat numberFormat =
                    NumberFormat.getIntegerInstance();
            numberFormat.setMinimumIntegerDigits(2);
            return String.format("%d:%s",
                    elapsedSeconds / 60, numberFormat.format(elapsedSeconds % 60));
        } catch (Throwable t) {
            return String.format("%d:%02d",
                    elapsedSeconds / 60, elapsedSeconds % 60);
        }
    }

    // Maps a card id onto the card range used for the given number of suits.
    public static int normalizeCard(int card, int suits) {
        if (suits == 4) {
            return card % 52;
        }
        // With three suits, a card past 38 maps down. Card 45 gives 45 - 39 = 6, while card 97
        // gives 97 % 52 = 45, then 45 - 26 = 19.
        if (suits == 3) {
            int normalized = card % 52;
            if (normalized > 38) {
                if (card > 51) {
                    normalized -= 26;
                    return normalized;
                }
                normalized -= 39;
            }
            return normalized;
        }
        if (suits == 2) {
            return card % 26;
        }
        return card % 13;
    }

    public void addElapsed(long ms) {elapsed += ms;}

    protected void refreshPiles(int deckSize) {
        for(CardPile aPile : piles) {
            aPile.removeCards(deckSize);
        }
    }

    public void notifyPilesMoved(int deckSize) {
        for (CardPile pile : piles) {
            pile.distribute(piles, deckSize);
        }
    }

    public Move currentHint() {
        return
                hintSequence != null &&
                        hintSequence.size() > 0 &&
                        hintIndex < hintSequence.size() ?
                        (Move)hintSequence.get(hintIndex) :
                        null;
    }

    /**
     * A GoalTile source deals cards only when exactly ten are moving; any other count leaves the
     * piles unchanged but is still recorded below.
     */
    public void applyMove(Move aMove, boolean bUndoAll, MessageSink sink, int nCards, GameSession session) {

        CardPile cardPile = getPile(aMove.getFromPile());
        int nCardsMoving = aMove.getCount();

        if (cardPile instanceof GoalTile) {
            // one card from each of the ten table piles
            if (nCardsMoving == 10) {

                while (nCardsMoving > 0) {

                    // Takes one card from each of table piles 0 through 9 in order; undoMove
                    // returns them in reverse order, 9 down to 0.
                    for (int iTable = 0; iTable <= 9; iTable++) {
                        getPile(iTable).moveCards(cardPile, 1, false);
                        nCardsMoving--;
                        if (nCardsMoving <= 0)
                            break;
                    }

                }

            }

        } else if (TileBoard.isGoal(cardPile.getIndex()) && nCardsMoving > 1) {
                // A multi-card move from a goal pile is made one card at a time.
                while (nCardsMoving > 0) {
                    getPile(aMove.getToPile()).moveCards(cardPile, 1, false);
                    nCardsMoving--;
                }

        } else {
            getPile(aMove.getToPile()).moveCards(cardPile, aMove.getCount(), false);
        }

        // History, the message and hint updates, and the refresh happen only when bUndoAll is set.
        // A new Move built from aMove is stored, not aMove itself.
        if(moveTaken != null && bUndoAll) {
            Move copy = new Move(aMove);
            moveTaken.add(copy);
            setUndoTaken(false);
            if(sink != null) {
                int nCount = aMove.getToPile();
                boolean bFromStock = TileBoard.isFoundation(nCount);
                // A move onto a foundation posts a different message id (its sound) than any other
                // move.
                sink.post(bFromStock ? R.raw.suit_complete : R.raw.card_move);
            }
            if(session != null)
                session.updateHintState(copy);
            refreshPiles(nCards);
        }

    }

    public int countFoundationMoves() {
        int nFoundation = 0;
        if(moveTaken != null) {
            for(Object o : moveTaken) {
                Move aMove = (Move) o;
                if(TileBoard.isColumn(aMove.getFromPile()) && TileBoard.isColumn(aMove.getToPile()))
                    nFoundation++;
            }
        }
        return
                nFoundation;
    }

    public int countStockCards() {
        int nStock = 0;
        for(Object o : piles) {
            CardPile c = (CardPile) o;
            if(c instanceof SequencePile) {
                nStock += c.getCount();
            }
        }
        return nStock;
    }

    public int getBaseScore() { return 500; }

    public int getMoveCount() {
        return moveTaken != null ? moveTaken.size() : 0;
    }

    /**
     * Matches on each pile's own index, not its array position. A negative or unmatched index
     * returns null.
     */
    public CardPile getPile(int index) {
        CardPile vc = null;
        if (index >= 0)
        for (int i = 0; i < piles.length; i++)    // iterate loop
            if (piles[i].getIndex() == index) {         // if id matches
                vc = piles[i];          // return this view
                break;
            }
        return vc;            // and return found view (or null if none)
    }

    public CardPile[] getPiles() {
        return piles;
    }

    public ArrayList getMoveTaken() {
        return moveTaken;
    }

    /**
     * With no history the score is 0, not the base. One stock move plus two column moves gives 500
     * + 100 - 1 - 1 = 598.
     */
    public int getScore() {
        int nScore = 0;
        if(moveTaken != null) {
            nScore = getBaseScore();
            for(Object o : moveTaken)
                nScore += scoreMove((Move) o);
        }
        return nScore;
    }

    public int scoreMove(Move aMove) {

        int nScore = 0;

        if(aMove != null) {

            if(TileBoard.isFoundation(aMove.getToPile())) {
                nScore = 100;
            } else if(TileBoard.isGoal(aMove.getFromPile())) {
                nScore = 0;
            } else
                nScore = -1;
        }

        return nScore;
    }

    public String getTimeText() {
        return formatTime(elapsed);
    }

    public long getElapsed() {return elapsed;}

    /**
     * True only when aMove swaps the source and target of the last recorded move and moves the
     * same count.
     */
    public boolean isUndoOf(Move aMove) {

        if(aMove == null || moveTaken == null || moveTaken.size() <= 0)
            return false;
        Move aSibling = (Move) moveTaken.get(moveTaken.size() - 1);
        if(aSibling.getFromPile() != aMove.getToPile() ||
                aSibling.getToPile() != aMove.getFromPile() ||
                aSibling.getCount() != aMove.getCount())
            return false;
        return true;
    }

    public boolean isUndone() {
        return undoTaken;
    }

    /**
     * Does nothing when the history is empty. Otherwise it moves cards from the recorded target
     * back to the recorded source, then restores the source's face-down count from the move's
     * source depth.
     */
    public void undoMove(int nCards) {

        if(moveTaken != null && moveTaken.size() > 0) {

            Move lastTaken = (Move) moveTaken.get(moveTaken.size() - 1);

            moveTaken.remove(moveTaken.size() - 1);

            CardPile aTo = getPile(lastTaken.getToPile());
            CardPile aFrom = getPile(lastTaken.getFromPile());

            if (aFrom instanceof GoalTile) {
                // give one card back to each of the ten table piles
                if (lastTaken.getCount() == 10) {

                    int nCardsMoving = 10;

                    while (nCardsMoving > 0) {

                        for (int iTable = 9; iTable >= 0; iTable--) {
                            aFrom.moveCards(getPile(iTable), 1, false);
                            nCardsMoving--;
                            if (nCardsMoving <= 0)
                                break;

                        }

                    }

                }

            } else {
                    aFrom.moveCards(aTo, lastTaken.getCount(), false);
            }

            aFrom.setFaceDownCount(lastTaken.getSrcDepth());

            setUndoTaken(true);
            refreshPiles(nCards);
        }
    }

    /**
     * The view is asked to relayout before the index advances. The index stops at the list size,
     * after which currentHint returns null.
     */
    public boolean nextHint() {

        if(hintSequence != null &&
                hintSequence.size() > 0 &&
                hintIndex < hintSequence.size()) {

            if(getListener() != null)
                getListener().requestRelayout();

            if(++hintIndex < hintSequence.size()) {
                return true;
            }
        }
        return false;

    }

    public void setListener(CardTableView aView) {
        listener = aView;
    }

    public CardTableView getListener() {
        return listener;
    }

    public void setMoveTaken(ArrayList aStack) {
        moveTaken = aStack;
    }

    public void setElapsed(long aValue) { elapsed = aValue; }

    public void setUndoTaken(boolean bValue) {
        undoTaken = bValue;
    }

}
