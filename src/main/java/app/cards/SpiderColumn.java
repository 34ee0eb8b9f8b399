package app.cards;

public class SpiderColumn extends CardPile {
    public SpiderColumn(int index, int count, int faceDownCount, int capacity, int numberOfMoves) {
        super(index, count, faceDownCount, capacity, numberOfMoves);
    }

    /**
     * Counts runs among the face-up cards from the top card down, then adds one run per face-down
     * card. A null pile gives 0.
     */
    public static int countRuns(CardPile pile, int suits) {
        int runs = 0;
        if (pile != null) {
            int count = pile.getCount();
            int faceDown = pile.getFaceDownCount();
            int[] cards = pile.getCards();
            int last = -1;
            for (int ix = count - 1; ix >= faceDown; ix--) {
                int card = Solitaire.normalizeCard(cards[ix], suits);
                // A new run starts wherever a card cannot stack on the card above it.
                if (!canStack(card, last)) {
                    runs++;
                }
                last = card;
            }
            // Each face-down card counts as a run of its own.
            runs += pile.getFaceDownCount();
        }
        return runs;
    }

    public void revealTop() {
        // Acts only when every card is face down; count 5 with 5 face down turns up the top card.
        if (getCount() > 0 && getFaceDownCount() >= getCount()) {
            setFaceDownCount(getCount() - 1);
        }
    }

    /**
     * Unlike countRuns, this starts at 1 and adds nothing for face-down cards.
     */
    public int countRunsFrom(int suits) {
        int count = getCount();
        int faceDown = getFaceDownCount();
        int[] cards = getCards();
        int runs = 1;
        int last = -1;
        for (int ix = count - 1; ix >= faceDown; ix--) {
            int card = Solitaire.normalizeCard(cards[ix], suits);
            if (!canStack(card, last)) {
                runs++;
            }
            last = card;
        }
        return runs;
    }

    /**
     * Sets the limit to the length of the unbroken stackable run on top. It stops at the first
     * break or at the face-down cards.
     */
    @Override
    public void updateLimit(int suits) {
        int count = getCount();
        int faceDown = getFaceDownCount();
        int[] cards = getCards();
        setLimit(0);
        int last = -1;
        for (int ix = count - 1; ix >= faceDown; ix--) {
            int card = Solitaire.normalizeCard(cards[ix], suits);
            if (!canStack(card, last)) {
                break;
            }
            setLimit(getLimit() + 1);
            last = card;
        }
    }

    @Override
    public void findMoves(CardPile[] piles, int suits) {
        // Clears earlier moves so the history holds only this pile's candidates.
        moves.reset();
        int count = getCount();
        int faceDown = getFaceDownCount();
        if (count > 0) {
            // There are cards to move
            int[] cards = getCards();
            boolean fullSuit = false;
            // A move to a foundation needs at least 13 face-up cards, and the top 13 must all stack.
            if (count - faceDown >= 13) {
                fullSuit = true;
                int last = -1;
                for (int ix = count - 1; ix >= count - 13; ix--) {
                    int card = Solitaire.normalizeCard(cards[ix], suits);
                    if (!canStack(card, last)) {
                        fullSuit = false;
                        break;
                    }
                    last = card;
                }
            }
            for (CardPile target : piles) {
                if (target.getIndex() != getIndex()) {
                    if (fullSuit && (target instanceof SequencePile) && target.getCount() == 0) {
                        Move move = new Move();
                        move.set(13, getIndex(), target.getIndex(), getFaceDownCount(), getCount());
                        moves.add(move);
                    } else if (target instanceof SpiderColumn) {
                        int last = -1;
                        // Adds one move for each prefix of the top run whose lowest card is a rank
                        // successor of the target's top card. With count 10 and ix 7, the move
                        // carries 3 cards.
                        for (int ix = count - 1; ix >= faceDown; ix--) {
                            int card = Solitaire.normalizeCard(cards[ix], suits);
                            if (!canStack(card, last)) {
                                break;
                            }
                            if (isRankSuccessor(card, Solitaire.normalizeCard(target.getTopCard(), suits), false)) {
                                Move move = new Move();
                                move.set(count - ix, getIndex(), target.getIndex(), getFaceDownCount(), getCount());
                                moves.add(move);
                            }
                            last = card;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the lowest card in the top stackable run, never going below the
     * face-down cards. An empty pile gives -1.
     */
    @Override
    public int countAvailable(int suits) {
        int count = getCount();
        int[] cards = getCards();
        int ix = count - 1;
        while (ix > getFaceDownCount() && canStack(Solitaire.normalizeCard(cards[ix - 1], suits), Solitaire.normalizeCard(cards[ix], suits))) {
            ix--;
        }
        return ix;
    }

    /**
     * A move to a foundation always wins. Otherwise endGame picks board.bestMove, and an empty
     * history gives null.
     */
    @Override
    public Move createMove(TileBoard board, CardPile[] piles, int suits, boolean endGame) {
        MoveHistory moves = getMoves();
        if (moves != null && moves.getNextIndex() > 0) {
            int count = moves.getNextIndex();
            for (int ix = 0; ix < count; ix++) {
                Move move = moves.getMove(ix);
                if (TileBoard.isFoundation(move.getToPile())) {
                    return move;
                }
            }
            if (endGame) {
                return board.bestMove(moves, null);
            }
            return null;
        }
        return null;
    }

    /**
     * Only a pile with no face-down cards can be buildable, and then every card must
     * stack on the next. Fewer than 2 cards always pass.
     */
    @Override
    public boolean isBuildable(int suits) {
        boolean buildable;
        if (getFaceDownCount() == 0) {
            buildable = true;
            int count = getCount();
            if (count < 2) {
                return true;
            }
            int[] cards = getCards();
            buildable = true;
            int last = -1;
            for (int ix = count - 1; ix >= 0; ix--) {
                int card = Solitaire.normalizeCard(cards[ix], suits);
                if (canStack(card, last)) {
                    last = card;
                } else {
                    return false;
                }
            }
        } else {
            buildable = false;
        }
        return buildable;
    }
}
