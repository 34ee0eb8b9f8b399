package app.cards;

public class SequencePile extends CardPile {
   public SequencePile(int i, int c, int players) {
      // Starts empty with no initial cards. Capacity is c, and the move history holds one slot per
      // player.
      super(i, 0, 0, c, players);
   }

   @Override
   public void distribute(CardPile[] c, int players) {
      // Only the move history index is rewound; the cards stay.
      this.moves.reset();
   }

   @Override
   public boolean isBuildable(int c) {
      return true;
   }

   @Override
   public int countAvailable(int c) {
      // One less than the count, so an empty pile reports -1.
      return this.getCount() - 1;
   }

   @Override
   public void removeCards(int c) {
   }

   @Override
   public Move createMove(TileBoard b, CardPile[] pl, int dr, boolean drag) {
      return null;
   }
}
