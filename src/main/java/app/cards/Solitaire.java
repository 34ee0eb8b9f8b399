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
    private ArrayList<Move> moveTaken;
    private long elapsed; // time in ms
    private boolean undoTaken;
    private CardTableView listener;
    int hintIndex;
    ArrayList<Move> hintSequence;

    public Solitaire() {
        setMoveTaken(new ArrayList<>());
        hintSequence = new ArrayList<>();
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
     * True for a null move, and for a move that takes a whole pile to an empty one of the same
     * kind: source and target both foundations or both columns, the target empty, and the source
     * holding just the cards moved.
     */
    public boolean changesNothing(Move aMove) {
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

    protected void refreshPiles(int suits) {
        for(CardPile aPile : piles) {
            aPile.updateLimit(suits);
        }
    }

    public void notifyPilesMoved(int suits) {
        for (CardPile pile : piles) {
            pile.findMoves(piles, suits);
        }
    }

    public Move currentHint() {
        return
                hintSequence != null &&
                        hintSequence.size() > 0 &&
                        hintIndex < hintSequence.size() ?
                        hintSequence.get(hintIndex) :
                        null;
    }

    /**
     * A GoalTile source deals cards only when exactly ten are moving; any other count leaves the
     * piles unchanged but is still recorded below.
     */
    public void applyMove(Move aMove, boolean bRecord, MessageSink sink, int nSuits, GameSession session) {

        CardPile aFrom = getPile(aMove.getFromPile());
        int nCardsMoving = aMove.getCount();

        if (aFrom instanceof GoalTile) {
            // one card from each of the ten table piles
            if (nCardsMoving == 10) {

                while (nCardsMoving > 0) {

                    // Takes one card from each of table piles 0 through 9 in order; undoMove
                    // returns them in reverse order, 9 down to 0.
                    for (int iTable = 0; iTable <= 9; iTable++) {
                        getPile(iTable).moveCards(aFrom, 1, false);
                        nCardsMoving--;
                        if (nCardsMoving <= 0)
                            break;
                    }

                }

            }

        } else if (TileBoard.isGoal(aFrom.getIndex()) && nCardsMoving > 1) {
                // A multi-card move from a goal pile is made one card at a time.
                while (nCardsMoving > 0) {
                    getPile(aMove.getToPile()).moveCards(aFrom, 1, false);
                    nCardsMoving--;
                }

        } else {
            getPile(aMove.getToPile()).moveCards(aFrom, aMove.getCount(), false);
        }

        // History, the message and hint updates, and the refresh happen only when bRecord is set.
        // A new Move built from aMove is stored, not aMove itself.
        if(moveTaken != null && bRecord) {
            Move copy = new Move(aMove);
            moveTaken.add(copy);
            setUndoTaken(false);
            if(sink != null) {
                boolean bToFoundation = TileBoard.isFoundation(aMove.getToPile());
                // A move onto a foundation posts a different message id (its sound) than any other
                // move.
                sink.post(bToFoundation ? R.raw.suit_complete : R.raw.card_move);
            }
            if(session != null)
                session.updateHintState(copy);
            refreshPiles(nSuits);
        }

    }

    public int countColumnMoves() {
        int nColumn = 0;
        if(moveTaken != null) {
            for(Move aMove : moveTaken) {
                if(TileBoard.isColumn(aMove.getFromPile()) && TileBoard.isColumn(aMove.getToPile()))
                    nColumn++;
            }
        }
        return
                nColumn;
    }

    public int countFoundationCards() {
        int nFoundation = 0;
        for(CardPile c : piles) {
            if(c instanceof SequencePile) {
                nFoundation += c.getCount();
            }
        }
        return nFoundation;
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
        CardPile pile = null;
        if (index >= 0)
        for (int i = 0; i < piles.length; i++)    // iterate loop
            if (piles[i].getIndex() == index) {         // if id matches
                pile = piles[i];          // return this pile
                break;
            }
        return pile;            // and return found pile (or null if none)
    }

    public CardPile[] getPiles() {
        return piles;
    }

    public ArrayList<Move> getMoveTaken() {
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
            for(Move aMove : moveTaken)
                nScore += scoreMove(aMove);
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
        Move aSibling = moveTaken.get(moveTaken.size() - 1);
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
    public void undoMove(int nSuits) {

        if(moveTaken != null && moveTaken.size() > 0) {

            Move lastTaken = moveTaken.get(moveTaken.size() - 1);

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
            refreshPiles(nSuits);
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

    public void setMoveTaken(ArrayList<Move> aStack) {
        moveTaken = aStack;
    }

    public void setElapsed(long aValue) { elapsed = aValue; }

    public void setUndoTaken(boolean bValue) {
        undoTaken = bValue;
    }

}
