/*
 * Base splice command whose M, q0 and x0 members hand this object to y_2 helpers. It reports no
 * special parcel contents and prints its class name.
 */
package scte35.command;

import d0.q_2;
import d0.w_2;
import d0.x_2;
import d0.y_2;

public abstract class ScteSpliceCommand implements x_2.b_2 {
    @Override
    public q_2 M() {
        return y_2.b(this);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void q0(w_2.b_2 byteBuffer) {
        y_2.c(this, byteBuffer);
    }

    @Override
    public String toString() {
        return "SCTE-35 splice command: type=" + getClass().getSimpleName();
    }

    @Override
    public byte[] x0() {
        return y_2.a(this);
    }
}
