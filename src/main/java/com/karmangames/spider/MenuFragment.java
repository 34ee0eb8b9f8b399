/*
 * The menu shown over the game. It inflates its layout, sends the Continue and privacy buttons to
 * onClick, and embeds a SettingsFragment as a child under CLOUD_TAG. refresh later finds that
 * child under the same tag. Back presses are always consumed here, so MainActivity never passes
 * them to the table while the menu is on top.
 */
package com.karmangames.spider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.board.PolicyFragment;
import app.zenvadex.SettingsFragment;

import com.karmangames.spider.utils.BackHandler;
import com.karmangames.spider.utils.BaseFragment;

/**
 * The menu over the game: Continue, the privacy policy and the cloud settings.
 */
public class MenuFragment extends BaseFragment implements BackHandler, View.OnClickListener {
    static final String TAG = "Settings";
    private static final String CLOUD_TAG = "Cloud Settings";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.menu_fragment, container, false);
        rootView.findViewById(R.id.menu_continue).setOnClickListener(this);
        rootView.findViewById(R.id.menu_privacy).setOnClickListener(this);
        // The child is added only when none is found under CLOUD_TAG, so building the view again
        // does not stack a second one.
        if (B().l0(CLOUD_TAG) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.menu_cloud, new SettingsFragment(), CLOUD_TAG).commit();
        }
        return rootView;
    }

    /** Shows the cloud settings as they stand now. */
    public void refresh(boolean signInChanged) {
        // Only an added fragment with a created child view is refreshed. Before that, the call
        // does nothing.
        Fragment cloud = isAdded() ? B().l0(CLOUD_TAG) : null;
        if (cloud != null && cloud.getView() != null) {
            ((SettingsFragment) cloud).refreshVisibility();
        }
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) v();
        // The click sound plays for both buttons, and both then run g2(). Only the privacy button
        // also opens the policy dialog.
        activity.sounds.play(R.raw.sound_click);
        g2();
        if (view.getId() == R.id.menu_privacy) {
            activity.messenger.showDialog(new PolicyFragment());
        }
    }

    @Override
    public boolean onBackPressed() {
        g2();
        // Returning true tells MainActivity that the press was handled, so table.backPressed stays
        // unset.
        return true;
    }
}
