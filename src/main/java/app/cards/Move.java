/*
 * Holds one move as five ints: the card count, the source and target pile indexes, and two source
 * values named depth and count. Moves are reused rather than rebuilt, so copyFrom and set
 * overwrite every field. readFrom and writeTo use one field order for the saved stream.
 */
package app.cards;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Move stores state of a single move on the board.
 */
public class Move {
    private int count;
    private int fromPile;
    private int toPile;
    private int srcDepth;
    private int srcCount;

    public Move() {
    }

    /**
     * Passing null leaves every field at zero, because copyFrom ignores null.
     */
    public Move(Move m) {
        copyFrom(m);
    }

    /**
     * A null source leaves this move unchanged.
     */
    public void copyFrom(Move m) {
        if (m != null) {
            setCount(m.getCount());
            setFromPile(m.getFromPile());
            setToPile(m.getToPile());
            setSrcDepth(m.getSrcDepth());
            setSrcCount(m.getSrcCount());
        }
    }

    public int getFromPile() {
        return fromPile;
    }

    public int getCount() {
        return count;
    }

    public int getSrcCount() {
        return srcCount;
    }

    public int getSrcDepth() {
        return srcDepth;
    }

    public int getToPile() {
        return toPile;
    }

    /**
     * Reads the five fields in the order writeTo writes them, so changing either order breaks
     * loading of saved moves.
     */
    public void readFrom(DataInputStream in) throws IOException {
        count = in.readInt();
        fromPile = in.readInt();
        toPile = in.readInt();
        srcDepth = in.readInt();
        srcCount = in.readInt();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(count);
        out.writeInt(fromPile);
        out.writeInt(toPile);
        out.writeInt(srcDepth);
        out.writeInt(srcCount);
    }

    public void set(int count, int fromPile, int toPile, int srcDepth, int srcCount) {
        setCount(count);
        setFromPile(fromPile);
        setToPile(toPile);
        setSrcDepth(srcDepth);
        setSrcCount(srcCount);
    }

    public void setFromPile(int fromPile) {
        this.fromPile = fromPile;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSrcCount(int srcCount) {
        this.srcCount = srcCount;
    }

    public void setSrcDepth(int srcDepth) {
        this.srcDepth = srcDepth;
    }

    public void setToPile(int toPile) {
        this.toPile = toPile;
    }

}
