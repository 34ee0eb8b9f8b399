/*
 * Models one pile of cards as an int array in which each card's quotient by 13 is its suit, its
 * remainder by 13 is its rank, and a negative value means no card. Piles exchange cards through
 * moveCards, which copies the source's top cards with takeCards and then shrinks the source with
 * discardCards. Subclasses supply move search, availability and limits. Each pile owns a
 * fixed-size MoveHistory, and writeState and readState must keep the same field order.
 */
package app.cards;

import app.screens.BaseScreen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class CardPile {
	private int index;
	private int count;
	private int faceDownCount;
	/**
	 * Kept apart from the array length: the constructor sizes cards by theLimit, while this field
	 * changes only through setLimit.
	 */
	private int limit;
	private int initialCount;
	private int initialFaceDown;
	private int[] cards;
	/**
	 * Slot count of the move history; writeState stores it in the slot that readState reads as the
	 * history size.
	 */
	private final int numberOfMoves;
	protected MoveHistory moves;

	public CardPile(int thePileIndex, int theInitialCount,
			int theInitialFaceDown, int theLimit, int theNumberOfMoves) {
		initialCount = theInitialCount;
		initialFaceDown = theInitialFaceDown;
		index = thePileIndex;
		numberOfMoves = theNumberOfMoves;
		cards = new int[theLimit];
		moves = new MoveHistory(theNumberOfMoves);
	}

	public static boolean canStack(int incoming, int top) {
		if (incoming < 0) {
			return false;
		}
		if (top < 0) {
			return true;
		}
		// top is passed as the first argument, so the incoming card must rank one above top in the
		// same suit; with top 13 (rank 0, suit 1) and incoming 14 (rank 1, suit 1), 0 + 1 == 1 and
		// the suits match, so it stacks.
		return isRankSuccessor(top, incoming, true);
	}

	public static boolean isRankSuccessor(int incoming, int below, boolean requireSameSuit) {
		if (incoming < 0) {
			return false;
		}
		if (below < 0) {
			return true;
		}
		if (requireSameSuit) {
			return ((incoming % 13) + 1 == below % 13) && sameSuit(incoming, below);
		}
		return (incoming % 13) + 1 == below % 13;
	}

	public static boolean sameSuit(int a, int b) {
		return a / 13 == b / 13;
	}

	public abstract boolean isBuildable(int suits);

	public void takeCards(CardPile aFromPile, int aCount, boolean useLifo) {
		if (aCount > 0){
			int[] fromCards = aFromPile.getCards();
			int fromCount = aFromPile.getCount();
			// When the source holds fewer than aCount cards, nothing is copied.
			if (fromCount >= aCount){
				if (useLifo){
					// Each taken card is shifted in at index 0, which reverses the run at the
					// bottom: taking A then B onto an empty pile gives [B, A], so A becomes the
					// top card.
					for (int i=fromCount-aCount; i<fromCount; i++){
						for (int j=count;j>0;j--){
							cards[j]=cards[j-1];
						}
						cards[0]=fromCards[i];
						count++;
					}
				} else {
					// Appends in source order, so the source's top card stays on top here.
					for (int i=fromCount-aCount; i<fromCount; i++){
						cards[count] = fromCards[i];
						count++;
					}
				}
			}
		}
	}

	/**
	 * Returns the live array, which takeCards reads in place; only the first count entries belong
	 * to the pile.
	 */
	public int[] getCards() {
		return cards;
	}

	/**
	 * index counts from 1 at the top: with 5 cards, index 1 gives cards[4] and index 6 gives -1.
	 */
	public int getCardFromTop(int index) {
		if (getCount() > index - 1) {
			return cards[getCount() - index];
		} else {
			return -1;
		}
	}

	public abstract void updateLimit(int suits);

	public abstract void findMoves(CardPile[] piles, int suits);

	public abstract int countAvailable(int suits);

	public abstract Move createMove(TileBoard board, CardPile[] piles, int suits, boolean endGame);

	public int getCount() {
		return this.count;
	}

	public int getFaceDownCount() {
		return this.faceDownCount;
	}

	public int getLimit() {
		return limit;
	}

	public int getIndex() {
		return index;
	}

	public int getTopCard() {
		if (getCount() > 0) {
			return cards[getCount() - 1];
		} else {
			return -1;
		}
	}

	public MoveHistory getMoves() {
		return this.moves;
	}

	public void readState(DataInputStream in) throws Exception {
		index = in.readInt();
		count = in.readInt();
		faceDownCount = in.readInt();
		initialCount = in.readInt();
		initialFaceDown = in.readInt();
		final int size = in.readInt();
		// Read order must mirror writeState: index, count, faceDownCount, initialCount,
		// initialFaceDown, size, cards.
		cards = BaseScreen.readIntArray(in);
		// The history is rebuilt empty with the stored slot count; recorded moves are not read
		// back.
		moves = new MoveHistory(size);
	}

	public void moveCards(CardPile aFromPile, int aCount, boolean useLifo) {
		takeCards(aFromPile, aCount, useLifo);
		aFromPile.discardCards(aCount);
        // If the source pile is a SpiderColumn, reveal the top card.
        if ( aFromPile instanceof SpiderColumn )
            ((SpiderColumn)aFromPile).revealTop();
	}

	public boolean fillFrom(CardPile deck, boolean reset) {
		if (reset) {
			// On reset, the pile empties and faceDownCount returns to initialFaceDown before
			// filling resumes.
			count = 0;
			faceDownCount = initialFaceDown;
		}
		// Deals one card per call and returns false until count reaches initialCount; with
		// initialCount 3 on an empty pile, calls one to three each move a card and the fourth
		// returns true.
		if (initialCount > 0 && (count < initialCount)) {
			moveCards(deck, 1, true);
			return false;
		}
		return true;
	}

	public void discardCards(int c) {
		// Clamps at zero, so discarding more than the pile holds leaves it empty.
		count -= c;
		if (count < 0) {
			count = 0;
		}
	}

	public void writeState(DataOutputStream out) throws IOException {
		out.writeInt(getIndex());
		out.writeInt(getCount());
		out.writeInt(getFaceDownCount());
		out.writeInt(initialCount);
		out.writeInt(initialFaceDown);
		// Written in the slot that readState reads as the history size; limit is not saved.
		out.writeInt(numberOfMoves);
		BaseScreen.writeIntArray(out, cards);
	}

	protected void setCards(int[] theCards) {
		cards = theCards;
	}

	protected void resetCount() {
		count = initialCount;
	}

	public void setFaceDownCount(int theFaceDownCount) {
		faceDownCount = theFaceDownCount;
	}

	public void setLimit(int aLimit) {
		limit = aLimit;
	}
}
