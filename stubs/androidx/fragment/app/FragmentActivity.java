// Stand-in for androidx's FragmentActivity with activity-result launchers, over android.app.Activity.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FragmentActivity extends Activity {
    private final List<e.b_2> resultCallbacks = new ArrayList<>();

    public FragmentManager w() {
        return new FragmentManager(getFragmentManager());
    }

    /** The launcher starts an activity for its result; the result goes to the callback. */
    public final e.c_2<Intent> registerForActivityResult(f.c_2 contract, e.b_2 callback) {
        final int requestCode = resultCallbacks.size();
        resultCallbacks.add(callback);
        return intent -> startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && requestCode < resultCallbacks.size()) {
            resultCallbacks.get(requestCode).a(new e.a_2(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
