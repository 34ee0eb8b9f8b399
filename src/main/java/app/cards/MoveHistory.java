/*
 * Records moves into a fixed array of Move objects made up front. add copies each move into the
 * next slot, so the caller can reuse its own Move, and reset only rewinds the index.
 */
package app.cards;

public class MoveHistory {
    private final Move [] moves;
    private int nextIndex;


    public MoveHistory(int aCount) {
        moves = new Move[aCount];
        for(int i = 0; i < aCount; i++){
            moves[i] = new Move();
        }
    }

    public void add(Move m) {
        if (m != null) {
            moves[nextIndex].copyFrom(m);
            nextIndex++;
        }
    }

    public void reset() {
        setNextIndex(0);
    }

    public Move getMove(int i) {
        Move m = null;
        // Bounds are the array length, not nextIndex, so slots past the last add still return
        // their old values.
        if (i >= 0 && i < moves.length) {
            m = moves[i];
        }
        return m;
    }

    public void setNextIndex(int next) {
        nextIndex = next;
    }

    public int getNextIndex() {
        return nextIndex;
    }
}
