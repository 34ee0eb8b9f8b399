package app.cards;

import java.util.Random;

/**
 * ShufflePile is a specialized CardPile for a deck to be shuffled.
 */
public class ShufflePile extends CardPile {
    private final Random generator;

    public ShufflePile(int aCardCount) {
        // Index -1 with no move history. The initial count equals the card count, so resetCount
        // makes the whole deck dealable.
        super(-1, aCardCount, aCardCount, aCardCount, 0);
        generator = new Random();
    }

    /** Load cards into this deck */
    public void loadCards(int[] theCards) {
        setCards(theCards);
        resetCount();
    }

    /** Perform Fisher-Yates shuffle on the deck */
    public void shuffle() {
        int[] theCards = getCards();

        // First reset to ordered deck
        for(int i = 0; i < theCards.length; i++){
            // Overwrites whatever loadCards stored with 0..length-1, so the result depends only on
            // the generator.
            theCards[i] = i;
        }

        // Then shuffle
        int theTop = theCards.length;
        while (theTop > 0) {
            // Picks from [0, theTop) before decrementing, so a card may swap with itself. nextInt
            // always gets a positive bound, and an empty deck skips the loop.
            int theBottom = generator.nextInt(theTop);
            theTop -= 1;
            int theTemp = theCards[theTop];
            theCards[theTop] = theCards[theBottom];
            theCards[theBottom] = theTemp;
        }

        // Reset count for dealing
        resetCount();
    }

    /** ShufflePile has no run to limit moves to */
    @Override
    public void updateLimit(int suits) {
        // Shuffle deck is not modified by moves.
    }

    /** ShufflePile offers no moves */
    @Override
    public void findMoves(CardPile[] piles, int suits) {
        // Nothing to move.
    }

    /** Every card in the deck counts as available */
    @Override
    public int countAvailable(int suits) {
        // The suits argument is ignored; every card still in the deck counts.
        return getCount();
    }

    /** ShufflePile cannot create moves */
    @Override
    public Move createMove(TileBoard board, CardPile[] piles, int suits, boolean endGame) {
        return null;
    }

    @Override
    public boolean fillFrom(CardPile deck, boolean reset) {
        // Always accepts without pulling cards, unlike the base class filling logic.
        return true;
    }

    @Override
    public boolean isBuildable(int suits) {
        return false;
    }
}
