// Stand-in for androidx's DialogFragment: a fragment shown over the game that can dismiss itself.
package androidx.fragment.app;

public class DialogFragment extends Fragment {
    private boolean cancelable = true;

    public final void b2(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public final boolean isCancelable() {
        return cancelable;
    }

    /** Dismisses the fragment: it is removed from its manager. */
    public void g2() {
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
