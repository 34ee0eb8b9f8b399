/*
 * Drives MainActivity under Robolectric through TestApp's touches and clock advances, and finds
 * fragments by tag or by the content container to check the menu, the privacy policy screen and
 * the first-launch tutorial. Before each test, the static GameSettings fields go back to their
 * defaults. A test starts from either a first launch, where the tutorial replays, or the
 * tutorial's fixed deal after a restart.
 */
package com.karmangames.spider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import app.board.PolicyFragment;
import app.cards.Move;
import app.cards.TileBoard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu, the privacy policy and the first-launch tutorial, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MenuTutorialTest {
    @Before
    public void reset() {
        // GameSettings fields are static and outlive one test's activity, so without this a
        // setting changed by one test would leak into the next.
        TestApp.resetSettings();
    }

    /**
     * Gives null when no fragment with that tag is added, which is how the tests tell that a
     * screen has closed.
     */
    private static Fragment fragment(TestApp app, String tag) {
        return app.activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The latest fragment added to the activity's content container, that is, the screen shown on
     * top.
     */
    private static Fragment top(TestApp app) {
        return app.activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void back(TestApp app) {
        // The 100 ms let the fragment transactions posted by the back press run before anything is
        // asserted.
        app.activity.onBackPressed();
        app.settle(100);
    }

    @Test
    public void menuOpensFromItsButtonAndTheBackKeyAndCloses() {
        TestApp app = TestApp.fixedDeal();
        app.button(0);
        app.settle(100);
        Fragment menu = fragment(app, "Settings");
        assertNotNull(menu);
        // The menu hosts a nested fragment of its own under this tag.
        assertNotNull(menu.getChildFragmentManager().findFragmentByTag("Cloud Settings"));
        menu.getView().findViewById(R.id.menu_continue).performClick();
        app.settle(100);
        assertNull(fragment(app, "Settings"));

        // The back key toggles the menu: the first press opens it on the table, and the second
        // closes it.
        back(app);
        assertNotNull(fragment(app, "Settings"));
        back(app);
        assertNull(fragment(app, "Settings"));
    }

    @Test
    public void policyShowsItsTextAndLinkAndBackReturnsToTheMenu() {
        TestApp app = TestApp.fixedDeal();
        app.button(0);
        app.settle(100);
        fragment(app, "Settings").getView().findViewById(R.id.menu_privacy).performClick();
        app.settle(100);
        assertTrue(top(app) instanceof PolicyFragment);
        TextView text = findText(top(app).getView());
        // Only the start of the policy text is compared. The shown text goes on past it: the next
        // checks find the privacy_policy label, ": " and the one link's URL in it.
        assertTrue(text.getText().toString().startsWith(app.activity.getString(R.string.policy_text).substring(0, 30)));
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertTrue(text.getText().toString().contains(app.activity.getString(R.string.privacy_policy) + ": " + links[0].getURL()));

        back(app);
        assertNotNull(fragment(app, "Settings"));
        assertFalse(top(app) instanceof PolicyFragment);
    }

    private static TextView findText(android.view.View view) {
        // Goes down the view tree by always taking the last child of each group and takes the leaf
        // it reaches to be the policy's text.
        while (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            view = group.getChildAt(group.getChildCount() - 1);
        }
        return (TextView) view;
    }

    @Test
    public void tutorialPlaysItsStepsAndOkBackArrowAndBackKeyLeadThroughIt() {
        TestApp app = TestApp.start();
        TileBoard board = app.activity.game.getBoard();
        // A first launch replays the tutorial, so after 1.5 s of clock the board has already
        // played moves.
        assertTrue(board.replaying);
        app.settle(1500);
        assertTrue(board.getMoveCount() > 0);
        assertEquals(0x7f100058, board.getNextStepValue());

        // A tap near the left edge, halfway down, is not on the OK button and only shows the toast
        // telling how to go back.
        app.tap(5, app.activity.gameView.getHeight() / 2);
        assertEquals(app.activity.getString(R.string.message_touch_to_go_back), ShadowToast.getTextOfLatestToast());
        ok(app);
        assertEquals(1, board.stepIndex);
        assertEquals(4, board.getMoveCount());
        assertEquals(0x7f100059, board.getNextStepValue());
        // The back arrow goes one step back: step 1's moves are taken back.
        app.tap(app.call("getBottomOffset") + 2, app.call("getUsableHeight") + 2);
        app.settle(300);
        assertEquals(0, board.stepIndex);
        assertEquals(0, board.getMoveCount());

        // The back key opens the menu even during the tutorial, and a second press closes it
        // without ending the tutorial.
        back(app);
        assertNotNull(fragment(app, "Settings"));
        back(app);
        // Five OKs, each followed by 1.5 s for its moves, finish the tutorial. After that the
        // board is no longer replaying, 19 moves stand and the stock holds 40 cards.
        for (int step = 0; step < 5; step++) {
            ok(app);
            app.settle(1500);
        }
        assertFalse(board.replaying);
        assertEquals(19, board.getMoveCount());
        assertEquals(40, app.pile(18).getCount());
        // A stock tap after the tutorial counts as one more move, which turns 19 into 20.
        app.tapPile(8);
        app.settle(1500);
        assertEquals(20, board.getMoveCount());
    }

    private static void ok(TestApp app) {
        // The OK button's corner is read from CardTableView by reflection; the extra 2 px put the
        // touch inside the button.
        app.tap(app.call("getOkButtonX") + 2, app.call("getOkButtonY") + 2);
    }

    @Test
    public void firstGameShowsTheDragAndEmptyColumnHints() {
        TestApp app = TestApp.start();
        for (int step = 0; step < 5; step++) {
            ok(app);
            app.settle(1500);
        }
        // Six moves by drag, as the board's hints give them; the third and the sixth show a hint.
        TileBoard board = app.activity.game.getBoard();
        String[] shown = new String[6];
        // Each drag starts at the first card of the hinted run, at slot count minus hint count,
        // and ends on the target's top card. A dialog still showing after 2 s is recorded and
        // dismissed so that it can't block the next drag.
        for (int i = 0; i < 6; i++) {
            board.generateMoves();
            Move hint = board.currentHint();
            int from = hint.getFromPile(), count = board.getPile(from).getCount();
            app.drag(app.cardAt(from, count - hint.getCount()), app.topCardAt(hint.getToPile()));
            app.settle(2000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                shown[i] = shadowOf(dialog).getMessage().toString();
                dialog.dismiss();
            }
        }
        // 19 tutorial moves plus the 6 drags give 25.
        assertEquals(25, board.getMoveCount());
        assertArrayEquals(new String[]{null, null, app.activity.getString(R.string.hint_drag_from_pile), null, null,
                app.activity.getString(R.string.hint_empty_pile)}, shown);
    }
}
