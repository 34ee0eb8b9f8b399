package app.cards;

public class SequencePile extends CardPile {
   public SequencePile(int index, int capacity, int numberOfMoves) {
      // Starts empty with no initial cards. It holds up to capacity cards, and its move history
      // numberOfMoves slots.
      super(index, 0, 0, capacity, numberOfMoves);
   }

   @Override
   public void findMoves(CardPile[] piles, int suits) {
      // Only the move history index is rewound; the cards stay.
      this.moves.reset();
   }

   @Override
   public boolean isBuildable(int suits) {
      return true;
   }

   @Override
   public int countAvailable(int suits) {
      // One less than the count, so an empty pile reports -1.
      return this.getCount() - 1;
   }

   @Override
   public void updateLimit(int suits) {
   }

   @Override
   public Move createMove(TileBoard board, CardPile[] piles, int suits, boolean endGame) {
      return null;
   }
}
