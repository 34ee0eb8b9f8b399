/*
 * Turns each UiAction the game sends into work on the activity: toasts, alert dialogs, the menu
 * fragment, the keep-screen-on flag, the banner's place and the table's connecting overlay. Alert
 * dialogs go through show, which records them so that REMOVE_DIALOGS can dismiss them all
 * together. The menu and other fragments are added over android.R.id.content, and removeDialogs
 * closes the ones that are cancelable. Showing the banner sets the game view's bottom margin to
 * the banner height, and hiding it sets the margin back to zero.
 */
package com.karmangames.spider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.board.GameSettings;
import app.ui.UiAction;

import com.karmangames.spider.utils.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries out what the game asks of the activity: toasts, dialogs, the menu, window flags, the
 * banner and the connecting overlay.
 */
public class Messenger {
    private final MainActivity activity;
    /**
     * Every alert shown through show is kept here until removeDialogs(true) dismisses them and
     * empties the list, including alerts already closed by their own buttons.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    /** The autocomplete question, open at most once; the game-over closes it. */
    private Dialog question;

    Messenger(MainActivity activity) {
        this.activity = activity;
    }

    public void send(UiAction action) {
        send(action, null);
    }

    /** The value is a string id or a String for texts, the board width for DISPLAY_AD. */
    public void send(UiAction action, Object value) {
        switch (action) {
            case SHOW_TOAST:
                Toast.makeText(activity, text(value), Toast.LENGTH_SHORT).show();
                break;
            case DIALOG_TEXT:
                show(builder().setMessage(text(value)).setPositiveButton(R.string.ok, null));
                break;
            case DIALOG_GAME_OVER:
                // An open autocomplete question is closed first so it cannot stay over the stats
                // dialog.
                if (question != null) {
                    question.dismiss();
                }
                // It cannot be cancelled, so the only way out is New game, which calls
                // startNewGame(false).
                show(builder().setMessage(activity.game.buildStatsText()).setCancelable(false)
                        .setPositiveButton(R.string.new_game, (d, which) -> activity.startNewGame(false)));
                break;
            case DIALOG_ASK_AUTOCOMPLETE:
                // A question still on screen means the player has not answered yet, so a second
                // ask is dropped rather than stacking a copy; once it is closed, a new one may be
                // built.
                if (question != null && question.isShowing()) {
                    break;
                }
                question = show(builder().setMessage(R.string.ask_autocomplete).setCancelable(false)
                        .setPositiveButton(R.string.yes, (d, which) -> {
                            // Yes turns on automatic play and sets the autocomplete stage to 1; No
                            // sets it to 2.
                            GameSettings.autoPlay = true;
                            activity.game.setAutocompleteStage(1);
                        })
                        .setNegativeButton(R.string.no, (d, which) -> activity.game.setAutocompleteStage(2)));
                break;
            case DIALOG_GAME_ACTIONS:
                String[] items = {activity.getString(R.string.one_suit), activity.getString(R.string.two_suits),
                        activity.getString(R.string.three_suits), activity.getString(R.string.four_suits),
                        activity.getString(R.string.restart)};
                show(builder().setTitle(R.string.new_game).setItems(items, (d, which) -> {
                    // The first four items map to a suit count of which + 1, so item 2 starts a
                    // three-suit game; item 4 restarts the current deal instead.
                    if (which < 4) {
                        GameSettings.newGameOptions.suits = which + 1;
                        activity.startNewGame(true);
                    } else {
                        activity.game.restart();
                    }
                }));
                break;
            case MENU:
                // Cancelable fragments are cleared first so the menu does not open over another
                // one, while the alert dialogs stay.
                removeDialogs(false);
                activity.menu = new MenuFragment();
                activity.getFragmentManager().beginTransaction()
                        .add(android.R.id.content, activity.menu, MenuFragment.TAG).commitAllowingStateLoss();
                break;
            case SET_FLAG_KEEP_SCREEN_ON:
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case REMOVE_FLAG_KEEP_SCREEN_ON:
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case DISPLAY_AD:
                // The value has to be an Integer width here; null or any other type fails at this
                // cast.
                int width = (Integer) value;
                int height = activity.gameView.getAdSize(width).getHeightInPixels(activity);
                // The first entry of the table's anchor for this width and height becomes the
                // banner's gravity.
                placeBanner(new FrameLayout.LayoutParams(width, height, activity.table.getAnchor(width, height)[0]), View.VISIBLE);
                break;
            case HIDE_AD:
                // The banner keeps its current layout, and GONE makes placeBanner set the game
                // view's bottom margin back to zero.
                placeBanner((FrameLayout.LayoutParams) activity.banner.getLayoutParams(), View.GONE);
                break;
            case REMOVE_DIALOGS:
                removeDialogs(true);
                break;
            case CONNECTING:
                activity.table.setOverlay(activity.getString(R.string.connecting));
                break;
            case REMOVE_CONNECTING:
                activity.table.setOverlay(null);
                break;
        }
    }

    /** Adds the fragment over the game. */
    public void showDialog(BaseFragment fragment) {
        // The fragment is added without a tag, unlike the menu, so removeDialogs reaches it by
        // walking the fragments rather than by name.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    private String text(Object value) {
        // An Integer is read as a string resource id; anything else is printed as it is, so null
        // shows as the text "null".
        return value instanceof Integer ? activity.getString((Integer) value) : String.valueOf(value);
    }

    private AlertDialog.Builder builder() {
        return new AlertDialog.Builder(activity);
    }

    private Dialog show(AlertDialog.Builder builder) {
        // The builder both creates and shows the dialog, which is then recorded for removeDialogs.
        Dialog dialog = builder.show();
        dialogs.add(dialog);
        return dialog;
    }

    /** Places the banner; the game view ends where it starts. */
    private void placeBanner(FrameLayout.LayoutParams bannerParams, int visibility) {
        activity.banner.setLayoutParams(bannerParams);
        activity.banner.setVisibility(visibility);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.gameView.getLayoutParams();
        // Example: a banner 150 px high gives the game view a 150 px bottom margin, so the two do
        // not overlap; with the banner hidden, the margin is 0.
        params.bottomMargin = visibility == View.VISIBLE ? bannerParams.height : 0;
        activity.gameView.setLayoutParams(params);
        // Asked for while the views are laid out, the new layout has to come after that pass.
        activity.banner.post(activity.banner::requestLayout);
    }

    /**
     * Closes the fragments over the game that may be cancelled (the menu, the policy) and, with
     * alerts, the alert dialogs.
     */
    private void removeDialogs(boolean alerts) {
        if (alerts) {
            for (Dialog dialog : dialogs) {
                // Each dialog is dismissed before the list is cleared, so none is left on screen
                // without a reference.
                dialog.dismiss();
            }
            dialogs.clear();
        }
        // One transaction removes every cancelable BaseFragment at once, and it is committed even
        // when nothing matched.
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).isCancelable()) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }
}
