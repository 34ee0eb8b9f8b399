// Stand-in for androidx's FragmentManager, over the framework's one.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** The fragment added under the tag, or null. */
    public Fragment l0(String tag) {
        return (Fragment) manager.findFragmentByTag(tag);
    }
}
