// Stand-in for androidx's ActivityResult: the result code and data of a finished activity.
package e;

import android.content.Intent;

public final class a_2 {
    private final int resultCode;
    private final Intent data;

    public a_2(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int d() {
        return resultCode;
    }

    public Intent c() {
        return data;
    }
}
