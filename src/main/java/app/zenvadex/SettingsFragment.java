package app.zenvadex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;
import com.karmangames.spider.utils.BaseFragment;

/**
 * Settings screen for the autosave helper. It builds its view once and reuses it afterwards. Two
 * spinners set whether autosave is on and which mode it uses. Three buttons call startSignIn,
 * signOut or startSaving. refreshVisibility shows or hides these controls from the current sign-in
 * state and the enabled flag, and the click and spinner handlers call it again after changes that
 * affect visibility.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener,
    AdapterView.OnItemSelectedListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cached view is detached from its old parent before it is returned, since a view can
        // have only one parent.
        if(rootView != null)
        {
            if(rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);

            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        fillSpinner(R.id.game_scorespin, X().getStringArray(R.array.option_scorespin_types));
        fillSpinner(R.id.game_morestock, X().getStringArray(R.array.option_morestock_types));
        rootView.findViewById(R.id.game_restartscores).setOnClickListener(this);
        rootView.findViewById(R.id.game_signin).setOnClickListener(this);
        rootView.findViewById(R.id.game_signout).setOnClickListener(this);
        // Without an attached activity, the spinners keep their default selection.
        MainActivity mainActivity = (MainActivity) v();
        if(mainActivity != null)
        {
            ((Spinner) rootView.findViewById(R.id.game_scorespin))
                .setSelection(mainActivity.autosave.enabled ? 0 : 1);
            ((Spinner) rootView.findViewById(R.id.game_morestock))
                .setSelection(mainActivity.autosave.mode);
        }
        refreshVisibility();
        return rootView;
    }

    /**
     * Needs rootView to exist, so call it only after onCreateView. The restartscores button is
     * shown only while sign-in is needed. The signin and signout buttons and the scorespin row are
     * shown only when signed in. The morestock row also needs autosave enabled.
     */
    public void refreshVisibility()
    {
        MainActivity mainActivity = (MainActivity) v();
        if(mainActivity == null) return;
        rootView.findViewById(R.id.game_restartscores).setVisibility(
            mainActivity.autosave.needsSignIn() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.game_signin).setVisibility(
            mainActivity.autosave.isSignedIn() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.game_signout).setVisibility(
            mainActivity.autosave.isSignedIn() ? View.VISIBLE : View.GONE);
        ((View) rootView.findViewById(R.id.game_scorespin).getParent())
            .setVisibility(mainActivity.autosave.isSignedIn() ? View.VISIBLE : View.GONE);
        ((View) rootView.findViewById(R.id.game_morestock).getParent())
            .setVisibility(mainActivity.autosave.isSignedIn() && mainActivity.autosave.enabled
                ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view)
    {
        MainActivity mainActivity = (MainActivity) v();
        if(mainActivity != null)
        {
            mainActivity.sounds.play(R.raw.sound_click);
            // Each button id is checked in a separate if, and at most one can match. restartscores
            // starts sign-in, game_signin signs out and refreshes after the sign-out task reports,
            // and game_signout starts saving.
            if(view.getId() == R.id.game_restartscores)
            {
                mainActivity.autosave.startSignIn();
            }
            if(view.getId() == R.id.game_signin)
            {
                mainActivity.autosave.signOut().c(task -> refreshVisibility());
            }
            if(view.getId() == R.id.game_signout)
            {
                mainActivity.autosave.startSaving();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        MainActivity mainActivity = (MainActivity) v();
        if(mainActivity != null)
        {
            if(parent.getId() == R.id.game_scorespin)
            {
                // Refreshes because the morestock row's visibility depends on enabled.
                mainActivity.autosave.enabled = position == 0;
                refreshVisibility();
            }
            // The mode is stored as the raw spinner position, with no refresh needed.
            if(parent.getId() == R.id.game_morestock)
                mainActivity.autosave.mode = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
