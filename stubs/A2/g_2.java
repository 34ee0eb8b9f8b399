// Stand-in for Google Play services' GoogleApiAvailability: services are always available here.
package A2;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class g_2 {
    private static final g_2 INSTANCE = new g_2();

    private g_2() {
    }

    public static g_2 m() {
        return INSTANCE;
    }

    public int g(Context context) {
        // Always returns 0 (success) for any context, whereas the real check inspects the device.
        return 0;
    }

    public boolean j(int code) {
        return code == 1 || code == 2 || code == 3 || code == 9 || code == 18;
    }

    public Task<Void> n(Activity activity) {
        return Tasks.forResult(null);
    }
}
