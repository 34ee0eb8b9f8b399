package app.cards;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Move stores state of a single move on the board.
 */
public class Move {
    /**
     * Five ints that readFrom and writeTo handle in the same fixed order.
     */
    private int fromPile;
    private int toPile;
    private int count;
    private int srcDepth;
    private int dstDepth;

    public Move() {
    }

    public Move(Move m) {
        // A null source leaves every field at zero.
        copyFrom(m);
    }

    public void copyFrom(Move m) {
        // A null source is a no-op, and the existing values are kept.
        if (m != null) {
            setFromPile(m.getFromPile());
            setToPile(m.getToPile());
            setCount(m.getCount());
            setSrcDepth(m.getSrcDepth());
            setDstDepth(m.getDstDepth());
        }
    }

    public int getToPile() {
        return toPile;
    }

    public int getFromPile() {
        return fromPile;
    }

    public int getDstDepth() {
        return dstDepth;
    }

    public int getSrcDepth() {
        return srcDepth;
    }

    public int getCount() {
        return count;
    }

    /**
     * Reads 20 bytes as five big-endian ints, in the order writeTo emits them.
     */
    public void readFrom(DataInputStream in) throws IOException {
        fromPile = in.readInt();
        toPile = in.readInt();
        count = in.readInt();
        srcDepth = in.readInt();
        dstDepth = in.readInt();
    }

    /**
     * Field order here is the stream format, so keep it in step with readFrom.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(fromPile);
        out.writeInt(toPile);
        out.writeInt(count);
        out.writeInt(srcDepth);
        out.writeInt(dstDepth);
    }

    public void set(int fromPile, int toPile, int count, int srcDepth, int dstDepth) {
        setFromPile(fromPile);
        setToPile(toPile);
        setCount(count);
        setSrcDepth(srcDepth);
        setDstDepth(dstDepth);
    }

    public void setToPile(int toPile) {
        this.toPile = toPile;
    }

    public void setFromPile(int fromPile) {
        this.fromPile = fromPile;
    }

    public void setDstDepth(int dstDepth) {
        this.dstDepth = dstDepth;
    }

    public void setSrcDepth(int srcDepth) {
        this.srcDepth = srcDepth;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
