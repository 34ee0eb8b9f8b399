// Stand-in for androidx's Fragment, over the framework's android.app.Fragment (AndroidX is not served here).
package androidx.fragment.app;

import android.app.Activity;
import android.content.res.Resources;

public class Fragment extends android.app.Fragment {
    /** The activity this fragment is attached to. */
    public final Activity v() {
        return getActivity();
    }

    public final Resources X() {
        return getResources();
    }

    public final String d0(int resId) {
        return getString(resId);
    }

    /** The manager of this fragment's child fragments. */
    public final FragmentManager B() {
        return new FragmentManager(getChildFragmentManager());
    }

    /** Called when the fragment is destroyed. */
    public void G0() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        G0();
    }
}
