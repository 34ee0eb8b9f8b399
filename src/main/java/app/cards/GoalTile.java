package app.cards;

import app.board.GameSettings;

public class GoalTile extends CardPile
{
  private int dealCount;
  
  public GoalTile(int pileIndex, int numCards, int numberOfMoves, int dealCount) {
    // numCards is passed as count, limit and capacity alike, so a fresh goal pile starts full.
    super(pileIndex, numCards, numCards, numCards, numberOfMoves);
    setDealCount(dealCount);
  }
  
  public void setDealCount(int count) {
    dealCount = count;
  }
  
  public int getDealCount() {
    return dealCount;
  }
  
  @Override
  public int countAvailable(int suits) {
    return this.getCount();
  }

  @Override
  public Move createMove(TileBoard board, CardPile[] piles, int suits, boolean endGame) {
    // The goal never produces moves through pickMove; its move comes from findMoves.
    return null;
  }

  @Override
  public boolean isBuildable(int suits) {
    // Buildable only once every card has been dealt out.
    return this.getCount() == 0;
  }

  @Override
  public void updateLimit(int suits) {
  }

  @Override
  public void findMoves(CardPile[] piles, int suits) {
    // Clears the previous candidates so each findMoves offers at most one move.
    moves.reset();

    boolean noEmptyColumn = true;
    
    // noEmptyColumn stays true only when no SpiderColumn is empty, so the goal deals only onto a
    // table with every column occupied, unless unrestricted.
    for (CardPile pile : piles)
      if (pile instanceof SpiderColumn && pile.getCount() == 0) {
        noEmptyColumn = false;
        break;
      }

    if ((GameSettings.unrestricted || noEmptyColumn) && getCount() > 0) {
      Move deal = new Move();
      deal.set(getDealCount(), this.getIndex(), -1, this.getFaceDownCount(), this.getCount());
      moves.add(deal);
    }
  }
}
