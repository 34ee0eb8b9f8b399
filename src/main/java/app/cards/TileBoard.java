/*
 * Runs a spider-style board of 19 piles: ten SpiderColumn piles at indexes 0 to 9, eight
 * SequencePile foundations at 10 to 17 and a GoalTile at 18 holding the rest of the deck. deal
 * fills every pile from a ShufflePile. generateMoves asks each pile for candidates, drops
 * redundant ones and sorts them with compareMoves, which ranks moves by score and by estimate's
 * count of needed empty columns. pickMove and bestMove choose a single move from the same scores,
 * while canFinish and noMovesLeft judge the end of the game. save and load keep one stream order,
 * and level (1 to 4) is passed to normalizeCard and the pile methods throughout.
 */
package app.cards;

import app.board.GameSession;
import app.board.GameSettings;
import com.karmangames.spider.R;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class TileBoard extends Solitaire
{
  /**
   * Source of cards for every pile during deal; its state is also written and read by save and
   * load.
   */
  private ShufflePile deck;
  /**
   * Kept in 1..4 by setLevel and passed as the suit count to every pile and to normalizeCard.
   */
  private int level;
  /**
   * 4^14 = 268435456, the base value of score; score returns maxCost + 1 for an invalid move, and
   * isRedundant treats scores up to maxCost as low.
   */
  public final int maxCost = (int) Math.pow(4, 14);

  /**
   * deckSize must be set before setup, which sizes the deck and the columns from it;
   * setLevel(level) runs while level still holds 0, so it is clamped to 1.
   */
  public TileBoard() {
    deckSize = 104;
    setLevel(level);
    setup();
  }

  /**
   * The double result is narrowed to int; 4^15 still fits, while 4^16 and above saturate at
   * Integer.MAX_VALUE.
   */
  private static int pow4(int pow) {
    return (int) Math.pow(4, pow);
  }

  /**
   * The three index tests match the layout built in setup: columns 0..9, foundations 10..17, goal
   * 18.
   */
  public static boolean isFoundation(int index) {
    return index >= 10 && index <= 17;
  }

  public static boolean isGoal(int index) {
    return index == 18;
  }
  
  public static boolean isColumn(int index) {
  return index >= 0 && index <= 9;
  }  
  
  /**
   * Rebuilds the deck and all 19 piles; columns 0 to 3 are built with 6 cards and 4 to 9 with 5,
   * for 54 cards in all.
   */
  private void setup() {
    deck = new ShufflePile(deckSize);
    piles = new CardPile[19];
    
    for (int i = 0; i <= 9; i++) {
      int numCards = (i > 3) ? 5 : 6;
      piles[i] = new SpiderColumn(i, numCards, numCards - 1, deckSize, 130);
    }

    for (int i = 10; i <= 17; i++) {
      piles[i] = new SequencePile(i, 13, 0);
    }

    // Level is forced to 1 here, so a new board always starts with one suit.
    setLevel(1);
    // Cards left over after dealing the ten columns
    int goalSize = deckSize - 4 * 6 - 6 * 5;
    // With deckSize 104 the goal gets 104 - 24 - 30 = 50 cards; the final 10 becomes its deal
    // count, which GoalTile.findMoves puts into the deal Move it offers.
    piles[18] = new GoalTile(18, goalSize, 1, 10);
    setElapsed(0);
    setUndoTaken(false);

  }

  /**
   * Returns -1 unless every other column is untouched: no face-down cards and count equal to
   * limit. The source may have at most 1 face-down card.
   */
  private int minimumMoves(CardPile source) {
    // check validity
    int limit = 0;
     
    // When source is null, as when estimate(null) is called, no column equals it, so only the
    // untouched test runs and limit stays 0.
    for (CardPile pile : piles)
      if (pile instanceof SpiderColumn) {
        if (pile != source) {
          if (pile.getFaceDownCount() > 0)
            return -1;
              
          if (pile.getCount() != pile.getLimit())
            return -1;
        } else {
          // A source holding two or more face-down cards makes the estimate unusable.
          if (source.getFaceDownCount() > 1)
            return -1;
                   
          // limit becomes the number of runs SpiderColumn.countRuns finds in the source at the
          // current level.
          limit = SpiderColumn.countRuns(pile, level);
        }
      }
       
    // Totals the cards lying in the ten columns.
    int numCards = 0;
    for (CardPile pile : piles)
      if (pile instanceof SpiderColumn)
        numCards += pile.getCount();
         
    // With 23 or more cards on the table, every normalized card value in a column is marked; if
    // any block of 13 values (one per suit at this level) is fully marked, -1 is returned.
    // Example: at level 1 the array has 13 slots, and once all 13 are seen the result is -1.
    if (numCards >= 23) {
      int maxCards = level * 13;
      boolean[] cardCovered = new boolean[maxCards];
           
      for (CardPile pile : piles) {
        if (pile instanceof SpiderColumn) {
          for (int i = 0; i < pile.getCount(); i++)
            cardCovered[normalizeCard(pile.getCards()[i], level)] = true;
        }
      }
           
      for (int i = 0; i < level; i++) {
        int first = i * 13;
        int end = (i + 1) * 13;
        int j;
        for (j = first; j < end && (cardCovered[j] == true); j++)
          { }
             
        if (j >= end)
          return -1;
      }
    }
       
    // The max keeps the result at zero or above.
    return Math.max(limit, 0);
  }

  /**
   * True when the ten columns and the goal are all empty, whatever the foundations hold.
   */
  public boolean allPlaced() {
    for (CardPile pile : piles)
      if (!isFoundation(pile.getIndex()) && pile.getCount() > 0)
        return false;

    return true;
  }

  /**
   * Used by pickMove as its end-game flag; only an empty goal can give true.
   */
  public boolean canFinish() {
    if (piles[18].getCount() == 0) {
      int totalCards = 0;
      boolean areAllColumnsBuildable = true;

      for (int i = 0; i <= 9; i++) {
        totalCards += piles[i].getCount();
        if (!piles[i].isBuildable(getLevel()))
          areAllColumnsBuildable = false;
      }

      // Either at most 13 cards are left in the columns, or every column reports isBuildable at
      // the current level.
      return totalCards <= 13 ||  areAllColumnsBuildable;
    }
	      
    return false;
  }
  
  /**
   * minimum comes from estimate(source) and feeds every compareMoves call below; an empty hint
   * list gives null.
   */
  public Move bestMove(MoveHistory hints, CardPile source) {
    int numHints = hints.getNextIndex();
    int minimum = estimate(source);
    Move result = null;

    for (int i = 0; i < numHints; i++) {
      Move current = hints.getMove(i);
      // The first hint that targets a foundation wins at once, ahead of any ranking.
      if (isFoundation(current.getToPile())) {
        result = current;
        break;
      }
      
      // Only a strictly better comparison replaces result, so among equal moves the earlier hint
      // is kept.
      if (result == null || compareMoves(current, result, minimum) < 0)
        result = current;
    }
    
    return result;
  }

  /**
   * A negative pileIndex asks every pile; otherwise only the pile with that index is asked.
   */
  public Move pickMove(boolean checkRedundant, int pileIndex)
  {
    // Called before endGame is computed and before any pile builds a move.
    notifyPilesMoved(getLevel());
    boolean endGame = canFinish();
    Move foundMove = null;
    
    for (CardPile pile : piles) {
      if (pileIndex >= 0 && pile.getIndex() != pileIndex)
        continue;
      
      // GoalTile.createMove returns null, so the goal is always skipped here.
      Move newMove = pile.createMove(this, piles, level, endGame);
      if (newMove == null)
        continue;
      
      // With checkRedundant set, a move that isUndoOf reports as undoing the previous move is
      // passed over.
      if (checkRedundant && isUndoOf(newMove))
        continue;
      
      // Foundation moves, and in the end game any move out of a column still holding face-down
      // cards, are returned without scoring.
      if (isFoundation(newMove.getToPile()) || (endGame && pile.getFaceDownCount() > 0))
        return newMove;
      
      // Scored with minimum -1, so the empty-column bonus in score is never added; a tie keeps the
      // earlier pile's move.
      if (foundMove == null || score(foundMove, -1) < score(newMove, -1)) {
        foundMove = newMove;
      }
    }
    
    return foundMove;
  }

  /**
   * Always false, so deal's retry loop ends after its first pass.
   */
  public boolean isDone() {
    return false;
  }
  
  public boolean noMovesLeft() {
    // Cards still in the goal mean a deal is left, so the game is not stuck.
    if (piles[18].getCount() > 0)
      return false;
    
    // Each column is examined from its top card down; any sign of a playable move returns false at
    // once.
    for (int outer = 0; outer <= 9; outer++) {
      int outerIndex = piles[outer].getCount() - 1;
      // A column ending in 13 face-up cards that stack down from a rank-0 top card leaves a move.
      if (outerIndex >= piles[outer].getFaceDownCount() + 12) { // at least 13 face-up cards
        if (GameSession.rankOf(piles[outer].getTopCard()) == 0) {
          int i;
          for (i = 1; i < 13; i++)
            if (!CardPile.canStack(normalizeCard(piles[outer].getCards()[piles[outer].getCount() - i - 1], level), normalizeCard(piles[outer].getCards()[piles[outer].getCount() - i], level)))
              break;
              
          if (i >= 13)
            return false;
        }
      }
        
      boolean tryAgain = true;
      // Walks down the face-up part of the column while the card above still stacks; a face-down
      // or missing card leaves a move.
      while (tryAgain) {
        tryAgain = false;
        // An empty column, or one whose walk runs past its last card, gives false.
        if (outerIndex < 0)
          return false;
          
        if (outerIndex < piles[outer].getFaceDownCount())
          return false;
        
        // Check if card is part of incomplete group
        int currentCard = normalizeCard(piles[outer].getCards()[outerIndex], level);
        // When the card beneath can stack under the current one, the walk continues one card lower
        // after the inner checks.
        if (outerIndex - 1 >= piles[outer].getFaceDownCount()) {
          if (CardPile.canStack(normalizeCard(piles[outer].getCards()[outerIndex - 1], level), currentCard))
            tryAgain = true;
        }

        for (int inner = 0; inner <= 9; inner++) {
          if (outer == inner)
            continue;
            
          // Is card stranded by a top card?
          if (CardPile.isRankSuccessor(currentCard, piles[inner].getTopCard(), false)) {
            // When the card beneath in the same column matches the same successor test, the walk
            // goes on instead of reporting a move.
            if (outerIndex > piles[outer].getFaceDownCount() && CardPile.isRankSuccessor(currentCard, normalizeCard(piles[outer].getCards()[outerIndex - 1], level), false))
              tryAgain = true;
            else
              return false;
          }
            
          // Walk down a wrapped run on the inner column
          int innerIndex = piles[inner].getCount() - 1;
          // From level 2 up, the inner column's top is walked down while its cards stay at or
          // below currentCard and keep the successor chain, so innerIndex lands on the lowest such
          // card.
          if (level > 1) {
            while (innerIndex > piles[inner].getFaceDownCount() &&
                   normalizeCard(piles[inner].getCards()[innerIndex], level) <= currentCard &&
                   CardPile.isRankSuccessor(normalizeCard(piles[inner].getCards()[innerIndex], level), normalizeCard(piles[inner].getCards()[innerIndex - 1], level), false)) {
              innerIndex--;
            }
          }

          // Can possible stack with current card
          if (innerIndex < piles[inner].getFaceDownCount() || !CardPile.canStack(normalizeCard(piles[inner].getCards()[innerIndex], level), currentCard))
            continue;
          
          // How many cards can stack in this chain?
          int stackSize;
          // stackSize counts how many cards from innerIndex downward in the inner column form a
          // stackable chain, at least 1.
          for (stackSize = 1; ; stackSize++) {
            if (innerIndex - stackSize < piles[inner].getFaceDownCount())
              break;
            
            if (!CardPile.canStack(normalizeCard(piles[inner].getCards()[innerIndex - stackSize], level), normalizeCard(piles[inner].getCards()[innerIndex + 1 - stackSize], level)))
              break;
          }
            
          int indexCounter = 0;
          // indexCounter counts how many cards beneath currentCard in the outer column keep
          // stacking, up to stackSize.
          for (indexCounter = 0; indexCounter < stackSize; indexCounter++) {
            if (outerIndex - indexCounter - 1 < piles[outer].getFaceDownCount())
              break;
              
            if (!CardPile.canStack(normalizeCard(piles[outer].getCards()[outerIndex - indexCounter - 1], level), normalizeCard(piles[outer].getCards()[outerIndex - indexCounter], level)))
              break;
          }
        
          // Reached only when the outer chain beneath currentCard is shorter than the inner chain.
          if (indexCounter < stackSize) {
            int mainCounter = 0;
            // mainCounter counts the stackable cards above innerIndex in the inner column.
            for (mainCounter = 0; innerIndex + mainCounter + 1 < piles[inner].getCount(); mainCounter++) {
              if (!CardPile.canStack(normalizeCard(piles[inner].getCards()[innerIndex + mainCounter], level), normalizeCard(piles[inner].getCards()[innerIndex + mainCounter + 1], level)))
                break;
            }
            
            // Checks that the outer column has at least mainCounter cards above currentCard
            // stacking in the same way.
            for (indexCounter = 1; indexCounter <= mainCounter; indexCounter++) {
              if (outerIndex + indexCounter >= piles[outer].getCount())
                break;
                
              if (!CardPile.canStack(normalizeCard(piles[outer].getCards()[outerIndex + indexCounter - 1], level), normalizeCard(piles[outer].getCards()[outerIndex + indexCounter], level)))
                break;
            }
            
            if (indexCounter > mainCounter) {
              // Scans the inner column from its top toward innerIndex; each card must stack on the
              // one below it or, failing that, follow some other column's top card.
              int scanIndex = piles[inner].getCount() - 1;
              boolean spaceFound = true;
              while (scanIndex > innerIndex && spaceFound) {
                spaceFound = scanIndex - 1 > innerIndex && CardPile.canStack(normalizeCard(piles[inner].getCards()[scanIndex - 1], level), normalizeCard(piles[inner].getCards()[scanIndex], level));
                for (int pickFree = 0; pickFree <= 9; pickFree++) {
                  if (inner == pickFree || spaceFound)
                    continue;
                    
                  spaceFound = CardPile.isRankSuccessor(normalizeCard(piles[inner].getCards()[scanIndex], level), normalizeCard(piles[pickFree].getTopCard(), level), false);
                }

                if (spaceFound)
                  scanIndex--;
              }
              
              // Every card between innerIndex and the top needs a run partner or a free successor
              // elsewhere; if the scan reaches innerIndex, a move is left.
              if (scanIndex <= innerIndex)
                return false;
            }
          }
        }

        // Moves the walk one card lower in the outer column.
        outerIndex--;
      }
    }
    
    // Reached only when no column gave a reason to return false.
    return true;
  }
  
  /* Negative when m1 should come before m2 in the hint list */
  public int compareMoves(Move m1, Move m2, int minimum) {
    // Negated so that the higher score sorts first.
    int diff = score(m1, minimum) - score(m2, minimum);
    
    if (diff != 0)
      return -diff;
    
    // On equal score, the move carrying more cards sorts first.
    diff = m1.getCount() - m2.getCount();
    if (diff != 0)
      return -diff;

    // a and b belong to m1 only; m2's piles are read inline below.
    CardPile a = piles[m1.getFromPile()];
    CardPile b = piles[m1.getToPile()];

    int c1 = normalizeCard(a.getCardFromTop(m1.getCount()), level);
    // setable reverses the later tie-breaks: when the destination is empty or strictly follows,
    // fewer face-down cards and runs and taller destinations come first. A setable move comes
    // before one that is not, so the order is the same whichever move is compared first.
    boolean setable = (b.getCount() == 0) || (CardPile.isRankSuccessor(c1, normalizeCard(b.getTopCard(), level), true));
    CardPile b2 = piles[m2.getToPile()];
    int c2 = normalizeCard(piles[m2.getFromPile()].getCardFromTop(m2.getCount()), level);
    if (setable != ((b2.getCount() == 0) || (CardPile.isRankSuccessor(c2, normalizeCard(b2.getTopCard(), level), true))))
      return setable ? -1 : 1;
    // Sums face-down cards in each destination plus, for columns, countRunsFrom at the current
    // level, giving m1's total minus m2's.
    diff = piles[m1.getToPile()].getFaceDownCount() - piles[m2.getToPile()].getFaceDownCount();
    
    if (piles[m1.getToPile()] instanceof SpiderColumn)
      diff += ((SpiderColumn) piles[m1.getToPile()]).countRunsFrom(level);
    
    if (piles[m2.getToPile()] instanceof SpiderColumn)
      diff -= ((SpiderColumn) piles[m2.getToPile()]).countRunsFrom(level);

    if (diff != 0)
    {
      if (setable)
        return diff;
      else
        return -diff;
    }

    // Destination heights break the next tie, again in the direction setable selects.
    diff = piles[m1.getToPile()].getCount() - piles[m2.getToPile()].getCount();
    if (diff != 0)
    {
      if (setable)
        return -diff;
      else
        return diff;
    }

    // Last tie-break: the move travelling fewer pile indexes sorts first, and zero means the moves
    // stay tied.
    return Math.abs(m1.getFromPile() - m1.getToPile()) - Math.abs(m2.getFromPile() - m2.getToPile());
  }

  public boolean isRedundant(Move m) {
    int destPile = m.getToPile();
    // A score of at most maxCost onto an occupied destination is dropped; with unrestricted play
    // the destination may also be empty. changesNothing moves score 1 and so fall here.
    if (score(m, -1) <= maxCost && (piles[destPile].getCount() > 0 || GameSettings.unrestricted))
      return true;
    
    int srcPile = m.getFromPile();
    // Moves between two foundations are always dropped.
    if (isFoundation(srcPile) && isFoundation(destPile))
      return true;
    
    // Moving a whole column into an empty column only relocates it, so it is dropped.
    if (isColumn(srcPile) && isColumn(destPile) && piles[destPile].getCount() == 0 && piles[srcPile].getCount() == m.getCount()) {
      return true;
    }
    
    if (isColumn(srcPile) && isColumn(destPile)) {
      if (piles[destPile].getCount() == 0) {
        // Among empty columns, only the one closest to the source survives, with ties going to the
        // lower index. Example: source 5 with columns 3 and 7 empty gives distance 2 for each, so
        // a move to 7 is dropped and one to 3 is kept.
        for (int i = 0; i <= 9; i++) {
          if (i == destPile || piles[i].getCount() != 0)
            continue;
          
          if (Math.abs(i - srcPile) < Math.abs(destPile - srcPile) || (Math.abs(i - srcPile) == Math.abs(destPile - srcPile) && i < destPile))
            return true;
          }
        }
        
        // Only move entire column
        if (piles[destPile].getCount() == 0 && piles[srcPile].getFaceDownCount() + m.getCount() < piles[srcPile].getCount() && m.getCount() != piles[srcPile].getLimit()) {
          // Moving limit-1 cards into an empty column is kept only if every column before the
          // destination is still undealt-into: no face-down cards and count equal to limit.
          if (!GameSettings.unrestricted && m.getCount() == piles[srcPile].getLimit() - 1) {
            // Any column before the destination with face-down cards or with a count other than
            // its limit makes the move redundant.
            for (int i = 0; i < destPile; i++) {
              if (piles[i].getFaceDownCount() != 0)
                return true;
                
              if (piles[i].getCount() != piles[i].getLimit())
                return true;
            }
          } else
            return true;
        }
        
        // From level 2 up, a move onto an occupied column where the moved run's bottom card fails
        // the in-suit successor test is dropped if some occupied column's top passes that test for
        // the same card.
        if (level > 1 && piles[destPile].getCount() > 0 && !CardPile.isRankSuccessor(normalizeCard(piles[srcPile].getCards()[piles[srcPile].getCount() - m.getCount()], level), normalizeCard(piles[destPile].getTopCard(), level), true)) {
          for (int i = 0; i <= 9; i++) {
            if (piles[i].getCount() > 0 && CardPile.isRankSuccessor(normalizeCard(piles[srcPile].getCards()[piles[srcPile].getCount() - m.getCount()], level), normalizeCard(piles[i].getTopCard(), level), true))
              return true;
          }
        }
      }
      
      // A move passing every test above is kept as a hint.
      return false;
  }
  
  public void deal() {
    boolean cardsPlaced;

    // Up to 100 deals are tried, though isDone returning false ends the loop after the first.
    for (int i = 0; i < 100; i++) {
      // A replay always uses level 1, the fixed tutorial step tables and a fixed card order
      // instead of a shuffle.
      if (replaying) {
        setLevel(1);
        stepEnds = new int[] { 4, 8, 16, 18, 19 };
        stepValues = new int[] { R.string.tutorial_step_1, R.string.tutorial_step_2, R.string.tutorial_step_3, R.string.tutorial_step_4, R.string.tutorial_step_5 };
        stepCounts = new int[] { 7, 3, 2, 2, 0, 1, 2, 4, 3, 3, 3, 2, 4, 7, 6, 3, 3, 6, 18 };
        deck.loadCards(new int[] { 24, 34, 69, 23, 8, 26, 30, 94, 98, 19, 42, 45, 39, 70, 88, 75, 5, 12, 61, 43,
            58, 54, 1, 28, 87, 74, 64, 11, 9, 38, 35, 100, 46, 62, 4, 65, 47, 44, 52, 10, 57, 56, 99, 14, 53, 27, 25,
            95, 101, 21, 81, 82, 77, 41, 2, 85, 103, 51, 102, 68, 20, 66, 50, 36, 16, 37, 97, 72, 76, 80, 13, 32, 7, 3,
            63, 96, 90, 92, 15, 84, 60, 71, 73, 40, 0, 59, 18, 33, 86, 83, 93, 48, 6, 89, 78, 29, 22, 91, 67, 49, 17,
            55, 31, 79 });
      } else
        deck.shuffle();

      // Every pile calls fillFrom each round until all report success; isFirst is true only in the
      // first round.
      cardsPlaced = false;
      boolean isFirst = true;
      while (!cardsPlaced) {
        cardsPlaced = true;
        for (CardPile pile : piles) {
          if (!pile.fillFrom(deck, isFirst))
            cardsPlaced = false;
        }
        
        isFirst = false;
      }
      
      if (!isDone())
        break;
    }
    
    // A fresh deal clears the moves taken, resets elapsed time and refreshes the piles at the
    // current level.
    getMoveTaken().clear();
    setElapsed(0);
    refreshPiles(getLevel());
  }

  public void generateMoves() {
    // Previous hints are discarded and the hint position reset before rebuilding.
    hintSequence.clear();
    hintIndex = 0;
    
    for (int i = 0; i < piles.length; i++) {
      piles[i].findMoves(piles, level);
      MoveHistory current = piles[i].getMoves();
      int moveNumber = current.getNextIndex();
      // hasEmpty lets each pile offer at most one move into an empty foundation.
      boolean hasEmpty = false;
      for (int j = 0; j < moveNumber; j++) {
        Move m = current.getMove(j);
        
        int destPile = m.getToPile();
        if (isFoundation(destPile) && piles[destPile].getCount() == 0) {
          if (hasEmpty)
            continue;
          else
            hasEmpty = true;
        }
        
        if (!isRedundant(m))
          hintSequence.add(m);
      }
    }
    
    // estimate(null) skips the source checks in minimumMoves, so one value serves every comparison
    // in the sort.
    int minimum = estimate(null);

    Collections.sort(hintSequence, (m1, m2) -> {
      return compareMoves(m1, m2, minimum);
    });
  }

  /**
   * Written order: level, pile count, each pile's state, deck, move count, moves, elapsed time,
   * undo flag; load reads back in the same order.
   */
  public void save(DataOutputStream output) throws IOException {
    output.writeInt(getLevel());
    int tableSize = piles.length;
    output.writeInt(tableSize);
    
    for (int i = 0; i < tableSize; i++)
      piles[i].writeState(output);
    
    deck.writeState(output);
    
    ArrayList<Move> m = getMoveTaken();
    int moveSize = m.size();
    output.writeInt(moveSize);
    if (moveSize > 0) {
      for (int i = 0; i < moveSize; i++)
        m.get(i).writeTo(output);
    }
    
    output.writeLong(getElapsed());
    output.writeBoolean(isUndone());
  }

  public void load(DataInputStream input) throws Exception {
    setLevel(input.readInt());
    int tableSize = input.readInt();

    // Pile states are read only for a count between 1 and 99; otherwise none are read and the
    // stream goes on to the deck.
    if (tableSize > 0 && tableSize < 100) {
      for (int i = 0; i < tableSize; i++)
        piles[i].readState(input);
    }

    deck.readState(input);
    int moveSize = input.readInt();
    getMoveTaken().clear();
    
    if (moveSize > 0) {
      for (int i = 0; i < moveSize; i++) {
        Move m = new Move();
        m.readFrom(input);
        getMoveTaken().add(m);
      }
    }

    setElapsed(input.readLong());
    setUndoTaken(input.readBoolean());
    // Piles are refreshed at the loaded level after all state is restored.
    refreshPiles(getLevel());
  }
  
  public int estimate(CardPile source)
  {
    // Returns -1 in unrestricted play or once the goal is empty.
    if (GameSettings.unrestricted || piles[18].getCount() <= 0)
      return -1;

    int minimumMoves = minimumMoves(source);
    
    // Zero from minimumMoves is returned as is; score then subtracts 4 per moved card from an
    // empty-column move.
    if (minimumMoves == 0)
      return 0;
    
    // A positive count is kept only if enough columns are empty. Example: minimumMoves 2 with 3
    // empty columns gives 2, with 1 empty column gives -1.
    if (minimumMoves > 0) {
      int freeSpots = 0;
      
      for (CardPile pile : piles) {
        if (pile.getCount() == 0 && isColumn(pile.getIndex()))
          freeSpots++;
      }
      
      if (minimumMoves <= freeSpots)
        return minimumMoves;
    }

    return -1;
  }

  public int score(Move m, int minimum) {
    int maxValue = maxCost + 1;
    
    // A null move or one with a negative pile index scores maxCost + 1 = 268435457.
    if (m == null || m.getFromPile() < 0 || m.getToPile() < 0)
      return maxValue;
    
    if (changesNothing(m))
      return 1;
    
    // Cards after drop point
    int height = m.getCount();

    CardPile a = piles[m.getFromPile()];
    CardPile b = piles[m.getToPile()];
    // Base score 2, returned when the move would only mirror the source column onto the
    // destination.
    int score = 2;
    
    int faceDownA = a.getFaceDownCount();
    int faceDownB = b.getFaceDownCount();
    
    // Both piles are columns with equal face-down counts, and the source keeps exactly the
    // destination's card count after the move; if the face-up cards then match value for value,
    // the move changes nothing useful.
    if (faceDownA == faceDownB && a.getCount() - height == b.getCount() && isColumn(a.getIndex()) && isColumn(b.getIndex())) {
      boolean equal = true;
      int countBefore = b.getCount();
      int[] tilesA = a.getCards();
      int[] tilesB = b.getCards();
      
      if (tilesA != null && tilesB != null) {
        for (int i = a.getFaceDownCount(); i < countBefore; i++) {
          if (normalizeCard(tilesA[i], level) != normalizeCard(tilesB[i], level)) {
            equal = false;
            break;
          }
        }

        if (equal)
          return score;
      }
    }

    // topA is the bottom card of the moved run, height cards from the top of the source.
    int topA = normalizeCard(a.getCardFromTop(height), level);
    int maxScore = maxCost;
    // True when a face-up card lies under the moved run; topSide is that card.
    if (a.getFaceDownCount() + height < a.getCount()) {
      int topSide = normalizeCard(a.getCardFromTop(height + 1), level);
      // When isRankSuccessor with the in-suit flag holds between topA and topSide, the score drops
      // by 4^limit of the source.
      if (CardPile.isRankSuccessor(topA, topSide, true))
        score = maxScore - pow4(a.getLimit());
      else {
        score = maxScore;
        // Otherwise the penalty is 4^limit + 1 when the plain successor test holds, else 4^height.
        // Example: height 2 gives 268435456 - 16 = 268435440.
        score -= (CardPile.isRankSuccessor(topA, topSide, false) ? pow4(a.getLimit()) + 1 : pow4(height));
        
        // cascadeValue keeps the largest bonus found over all other occupied columns and is added
        // once at the end.
        int cascadeValue = 0;
        for (int i = 0; i <= 9; i++) {
          if (i == a.getIndex() || i == b.getIndex() || piles[i].getCount() <= 0)
            continue;

          int topTile = normalizeCard(piles[i].getTopCard(), level);
          if (CardPile.sameSuit(topSide, topTile)) {
            // key counts the in-suit chain running down from topSide in the source column,
            // starting at 1.
            int key = 1;

            while (a.getFaceDownCount() + height + key < a.getCount()) {
              if (!CardPile.isRankSuccessor(
                  normalizeCard(a.getCardFromTop(height + key), level),
                  normalizeCard(a.getCardFromTop(height + key + 1), level),
                  true))
                break;

              key++;
            }

            // Example: topTile 3, topSide 5, limit 2, key 1: 3 + 2 >= 5, so the bonus is (4^(1 + 5
            // - 3) - 4^2) / 2 = (64 - 16) / 2 = 24.
            if (topTile < topSide && topTile + piles[i].getLimit() >= topSide)
              cascadeValue = Math.max(cascadeValue, (pow4(key + topSide - topTile) - pow4(piles[i].getLimit())) / 2);
            else if (topTile > topSide && topTile <= topSide + key)
              cascadeValue = Math.max(cascadeValue, (pow4(topTile - topSide + piles[i].getLimit()) - pow4(key)) / 2);
          } else if (level > 1) {
            // From level 2 up, a column of another suit whose card at its limit depth precedes
            // topSide, and sits at the face-down edge or breaks the chain below it, adds a bonus
            // of 1.
            if (CardPile.isRankSuccessor(
                normalizeCard(piles[i].getCardFromTop(piles[i].getLimit()), level),
                topSide,
                false)) {
              if (piles[i].getFaceDownCount() + piles[i].getLimit() == piles[i].getCount() ||
                  !CardPile.isRankSuccessor(
                      normalizeCard(piles[i].getCardFromTop(piles[i].getLimit()), level),
                      normalizeCard(piles[i].getCardFromTop(piles[i].getLimit() + 1), level),
                      false))
                cascadeValue = Math.max(cascadeValue, 1);
            }
          }
        }

        // When the source is a single suit across the drop point and the destination is a column,
        // the move's own cascade is valued.
        if (CardPile.sameSuit(topSide, topA) && isColumn(b.getIndex())) {
          int key = 1;
          while (a.getFaceDownCount() + height + key < a.getCount()) {
            if (!CardPile.isRankSuccessor(
                normalizeCard(a.getCardFromTop(height + key), level),
                normalizeCard(a.getCardFromTop(height + key + 1), level),
                true))
              break;

            key++;
          }

          // dropLimit grows by the destination's limit when topA passes the in-suit successor test
          // against the destination's top card.
          int dropLimit = height;
          if (b.getCount() > 0 && CardPile.isRankSuccessor(
              topA,
              normalizeCard(b.getTopCard(), level),
              true)) {
            dropLimit += b.getLimit();
          }

          int topTile = normalizeCard(a.getTopCard(), level);
          if (topTile < topSide && topSide <= topTile + dropLimit)
            cascadeValue = Math.max(cascadeValue, (pow4(topSide - topTile + key) - pow4(dropLimit)) / 2);
          else if (topSide < topTile && topTile <= topSide + key)
            cascadeValue = Math.max(cascadeValue, (pow4(topTile - topSide + dropLimit) - pow4(key)) / 2);
        }

        // From level 2 up, onto an occupied pile, the source is walked down from just below the
        // run while each card passes the successor test against the card above it.
        if (level > 1 && b.getCount() > 0) {
          boolean checkStack = true;
          int key = a.getCount() - height - 1;

          if (key < 0 || key < a.getFaceDownCount())
            checkStack = false;

          while (checkStack && key >= 0 && key >= a.getFaceDownCount() && CardPile.isRankSuccessor(
              normalizeCard(a.getCards()[key + 1], level),
              normalizeCard(a.getCards()[key], level),
              false)) {

            if (key > 0 && key > a.getFaceDownCount() && CardPile.canStack(
                normalizeCard(a.getCards()[key - 1], level),
                normalizeCard(a.getCards()[key], level)))
              checkStack = true;
            else
              checkStack = false;

            if (!checkStack) {
              int i;
              for (i = 0; i <= 9; i++) {
                if (i == a.getIndex() || i == b.getIndex() || piles[i].getCount() <= 0)
                  continue;

                if (CardPile.isRankSuccessor(normalizeCard(a.getCards()[key], level),
                    normalizeCard(piles[i].getTopCard(), level),
                    false))
                  break;
              }

              if (i <= 9)
                checkStack = true;
              else
                checkStack = false;
            }

            if (checkStack)
              key--;
          }

          // One point is added when the walk ends at the face-down edge, the bottom of the column,
          // or a break in the successor chain.
          if (key < 0 || key < a.getFaceDownCount() || !CardPile.isRankSuccessor(
              normalizeCard(a.getCards()[key + 1], level),
              normalizeCard(a.getCards()[key], level),
              false))
            cascadeValue++;

        }

        score += cascadeValue;
      }
    } else {
      // Nothing face-up lies under the run. Example: height 3, no face-down cards gives
      // 4^14 - (64 - 2) = 268435394.
      score = maxScore;
      score -= pow4(height) - (a.getFaceDownCount() != 0 ? 1 : 2);
    }

    // An occupied destination adds 4^(limit + height) for an in-suit successor or 4^height + 1 for
    // a plain one.
    if (b.getCount() > 0) {
      int topB = normalizeCard(b.getTopCard(), level);

      if (CardPile.isRankSuccessor(topA, topB, true)) {
        score += pow4(b.getLimit() + height);
      } else if (CardPile.isRankSuccessor(topA, topB, false)) {
        score += pow4(height) + 1;
      }
    } else {
      // An empty destination adds 4^height, plus maxCost for a foundation; for an empty column
      // with minimum of 0 or more it adds maxCost minus 4 per card when minimum is 0, plus 4 per
      // card otherwise.
      score += pow4(height);

      if (isFoundation(b.getIndex()))
        score += maxCost;
      else if (b.getCount() == 0 && minimum >= 0) {
        score += maxCost + (minimum == 0 ? (height * -4) : (height * 4));
      }
    }
    
    return score;
  }

  /**
   * Any value outside 1..4 becomes 1. Example: 0 or 5 both give level 1.
   */
  public void setLevel(int inLevel)
  {
    level = inLevel;
    if (level >= 1 && level <= 4)
      return;
    
    level = 1;
  }

  public int getLevel()
  {
    return level;
  }
}
