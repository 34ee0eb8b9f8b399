package app.cards;

import app.board.GameSettings;

public class GoalTile extends CardPile
{
  private int index2;
  
  public GoalTile(int pileIndex, int numCards, int resetSize, int pieceRows) {
    // numCards is passed as count, limit and capacity alike, so a fresh goal pile starts full.
    super(pileIndex, numCards, numCards, numCards, resetSize);
    setIndex2(pieceRows);
  }
  
  public void setIndex2(int index) {
    index2 = index;
  }
  
  public int getIndex2() {
    return index2;
  }
  
  @Override
  public int countAvailable(int availabilityMode) {
    return this.getCount();
  }

  @Override
  public Move createMove(TileBoard game, CardPile[] piles, int maxDepth, boolean flag) {
    // The goal never produces moves through pickMove; its move comes from distribute.
    return null;
  }

  @Override
  public boolean isBuildable(int maxDepth) {
    // Buildable only once every card has been dealt out.
    return this.getCount() == 0;
  }

  @Override
  public void removeCards(int diff) {
  }

  @Override
  public void distribute(CardPile[] piles, int maxDepth) {
    // Clears the previous candidates so each distribute offers at most one move.
    moves.reset();

    boolean isEmpty = true;
    
    // isEmpty stays true only when no SpiderColumn is empty, so the goal deals only onto a table
    // with every column occupied, unless unrestricted.
    for (CardPile pile : piles)
      if (pile instanceof SpiderColumn && pile.getCount() == 0) {
        isEmpty = false;
        break;
      }

    if ((GameSettings.unrestricted || isEmpty) && getCount() > 0) {
      int startIndex = getIndex2();

      Move computerMove = new Move();
      computerMove.set(startIndex, this.getIndex(), -1, this.getFaceDownCount(), this.getCount());
      moves.add(computerMove);
    }
  }
}
