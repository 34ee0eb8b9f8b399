/*
 * Drives cloud saving end to end through TestApp instances of MainActivity: sign-in, the sync
 * spinners, uploads on pause, backups on stop, conflicts between devices and the saved-games
 * picker. Helpers reach the snapshot store through the same client the app uses, so a test can
 * read what the app uploaded or commit as another device would. answer plays a host screen by
 * pausing the app, delivering the result and resuming it. A save is read as a 12-byte header of
 * three ints followed by the bytes GameState.write produces, which tail and cards cut apart for
 * comparison.
 */
package com.karmangames.spider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import app.screens.BaseScreen;
import app.zenvadex.AutosaveManager;
import app.zenvadex.ConflictChoiceDialog;
import app.zenvadex.ConflictResolveDialog;

import board.GameState;

import com.google.android.gms.auth.api.signin.a_2;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Cloud saves through MainActivity and the Play services stand-ins. The host's screens
 * (sign-in, saved-games picker) are played by answering the launched intent; two activities are
 * two devices of one player.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Counts across all tests so that each test signs in under a player name no earlier test in
     * the run has used.
     */
    private static int players;
    private String player;

    @Before
    public void reset() {
        TestApp.resetSettings();
        player = "player" + ++players;
    }

    private static ShadowActivity.IntentForResult asked(TestApp app, String action) {
        // The next activity the app started for a result; its action must match, and if there is
        // none the test fails here.
        ShadowActivity.IntentForResult asked = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        return asked;
    }

    /** The host's screen covers the app, then answers. */
    private static void answer(TestApp app, ShadowActivity.IntentForResult asked, int code, Intent data) {
        // Pausing first matches the real order, where the app is covered before the result
        // arrives; the 500 ms settle lets the work the result starts finish.
        app.controller.pause();
        shadowOf(app.activity).receiveResult(asked.intent, code, data);
        app.controller.resume();
        app.settle(500);
    }

    private void signIn(TestApp app) {
        ShadowActivity.IntentForResult asked = asked(app, "com.google.android.gms.auth.GOOGLE_SIGN_IN");
        // A copy of the request with the player in its account extra, as a successful sign-in
        // returns it.
        answer(app, asked, Activity.RESULT_OK, new Intent(asked.intent).putExtra("account", player));
    }

    private static SnapshotsClient cloud(TestApp app) {
        return Games.getSnapshotsClient(app.activity, a_2.c(app.activity));
    }

    private static Snapshot open(TestApp app, String name) {
        return cloud(app).i(name, false, -1).n().getData();
    }

    private static byte[] bytes(TestApp app, String name) throws Exception {
        // The whole contents of the named snapshot as it now stands in the store.
        return open(app, name).getSnapshotContents().readFully();
    }

    /** Another device commits bytes to the snapshot, opened before as given. */
    private static void commit(TestApp app, Snapshot opened, byte[] bytes) {
        opened.getSnapshotContents().writeBytes(bytes);
        // The snapshot was opened earlier, so a commit after another one lands on an old version;
        // the description names the slot and marks the writer as the other device.
        cloud(app).c(opened, new SnapshotMetadataChange.Builder().setDescription(opened.getMetadata().getUniqueName() + "\nother").build());
    }

    private static void put(TestApp app, String name, byte[] bytes) {
        // A save written under a name from outside the app, opened and committed straight away.
        commit(app, cloud(app).i(name, true, -1).n().getData(), bytes);
    }

    private static List<String> names(TestApp app) {
        List<String> names = new ArrayList<>();
        for (SnapshotMetadata m : cloud(app).b(true).n().a()) {
            names.add(m.getUniqueName());
        }
        return names;
    }

    private static int intAt(byte[] bytes, int index) {
        // ByteBuffer reads big-endian, and the index counts whole ints: index 1 is bytes 4 to 7.
        return ByteBuffer.wrap(bytes).getInt(4 * index);
    }

    private static byte[] game(TestApp app) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GameState.write(app.activity, new DataOutputStream(out));
        return out.toByteArray();
    }

    private static byte[] tail(byte[] save) {
        // The first 12 bytes are the three header ints, so only the game is left.
        return java.util.Arrays.copyOfRange(save, 12, save.length);
    }

    /** A saved game less its time (a long and the undone flag at its end), which goes on running. */
    private static byte[] cards(byte[] game) {
        // A long of 8 bytes plus a flag of 1 byte make the 9 bytes cut off, so two saves of one
        // layout compare equal while their clocks differ.
        return java.util.Arrays.copyOf(game, game.length - 9);
    }

    private static View cloudView(TestApp app, int id) {
        Fragment menu = app.activity.getFragmentManager().findFragmentByTag("Settings");
        // The cloud controls sit in a child fragment of the settings menu; both are found by their
        // tags.
        return menu.getChildFragmentManager().findFragmentByTag("Cloud Settings").getView().findViewById(id);
    }

    private static boolean shown(TestApp app, int id) {
        View view = cloudView(app, id);
        // For a spinner the parent view is checked, since that is the view the tests expect to be
        // shown or hidden.
        return (view instanceof Spinner ? (View) view.getParent() : view).getVisibility() == View.VISIBLE;
    }

    private static Fragment top(TestApp app) {
        // The fragment now over android.R.id.content, or null when there is none.
        return app.activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(TestApp app, int id) {
        top(app).getView().findViewById(id).performClick();
        // The 200 ms settle lets the click's effects run before the test looks again.
        app.settle(200);
    }

    private static String latestDialogText() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void signInAndOutFromTheMenu() {
        TestApp app = TestApp.start();
        // A first start asks; cancelled, automatic sign-in is off and only Sign in shows.
        answer(app, asked(app, "com.google.android.gms.auth.GOOGLE_SIGN_IN"), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        app.activity.onBackPressed();
        app.settle(200);
        // R.id.game_restartscores is the button that starts sign-in here; the other four controls
        // show only while signed in.
        assertTrue(shown(app, R.id.game_restartscores));
        assertFalse(shown(app, R.id.game_signin) || shown(app, R.id.game_signout) || shown(app, R.id.game_scorespin) || shown(app, R.id.game_morestock));

        cloudView(app, R.id.game_restartscores).performClick();
        signIn(app);
        assertTrue(app.activity.autosave.isSignedIn());
        assertFalse(shown(app, R.id.game_restartscores));
        assertTrue(shown(app, R.id.game_signin) && shown(app, R.id.game_signout) && shown(app, R.id.game_scorespin) && shown(app, R.id.game_morestock));

        // R.id.game_signin signs out at once, with no host screen.
        cloudView(app, R.id.game_signin).performClick();
        assertFalse(app.activity.autosave.isSignedIn());
        assertTrue(shown(app, R.id.game_restartscores));
        assertFalse(shown(app, R.id.game_signout));

        cloudView(app, R.id.game_restartscores).performClick();
        ShadowActivity.IntentForResult asked = asked(app, "com.google.android.gms.auth.GOOGLE_SIGN_IN");
        // An OK result with no account extra counts as a failed sign-in and shows the failure
        // toast.
        answer(app, asked, Activity.RESULT_OK, new Intent());
        assertEquals(app.activity.getString(R.string.msg_googleplay_signin_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.autosave.isSignedIn());
    }

    @Test
    public void aDeviceSignedInBeforeSignsInSilentlyAndLoadsNotItsOwnSave() {
        TestApp app = TestApp.start();
        signIn(app);
        // The first instance is shut down fully before a second one starts, as when the app is
        // launched again.
        app.controller.pause().stop().destroy();
        TestApp again = TestApp.start();
        // No request is made at launch: the second start signs in without a screen, and since the
        // save in the store is this device's own, no conflict dialog opens.
        assertNull(shadowOf(again.activity).getNextStartedActivityForResult());
        assertTrue(again.activity.autosave.isSignedIn());
        assertNull(top(again));
    }

    @Test
    public void syncSpinnersSetTheModeAndAreKept() {
        TestApp app = TestApp.start();
        signIn(app);
        app.activity.onBackPressed();
        app.settle(200);
        ((Spinner) cloudView(app, R.id.game_scorespin)).setSelection(1);
        app.settle(200);
        assertFalse(app.activity.autosave.enabled);
        assertFalse(shown(app, R.id.game_morestock));
        ((Spinner) cloudView(app, R.id.game_scorespin)).setSelection(0);
        app.settle(200);
        assertTrue(shown(app, R.id.game_morestock));
        ((Spinner) cloudView(app, R.id.game_morestock)).setSelection(2);
        app.settle(200);
        assertEquals(2, app.activity.autosave.mode);
        app.controller.pause().stop().destroy();

        TestApp again = TestApp.start();
        assertTrue(again.activity.autosave.enabled);
        assertEquals(2, again.activity.autosave.mode);
    }

    @Test
    public void leavingAndNewLevelsUploadAndStoppingBacksUp() throws Exception {
        TestApp app = TestApp.fixedDeal();
        signIn(app);
        app.controller.pause();
        // Pausing uploads to Autosave_1; its first header int is 0, and the rest is exactly the
        // game.
        byte[] save = bytes(app, "Autosave_1");
        assertEquals(0, intAt(save, 0));
        assertArrayEquals(game(app), tail(save));
        SnapshotMetadata cover = open(app, "Autosave_1").getMetadata();
        assertEquals("Autosave_1\n" + GameState.getDescription(app.activity), cover.getDescription());
        // The snapshot's played time carries the board's elapsed time.
        assertEquals(app.activity.game.getBoard().getElapsed(), cover.getPlayedTime());
        assertNotNull(cover.getCoverImageUri());

        // Stopping writes a backup to Autosave_3, the first free rotating slot, and a toast
        // reports it.
        app.controller.stop();
        assertTrue(names(app).contains("Autosave_3"));
        assertEquals(app.activity.getString(R.string.save_autosave, "Autosave_3"), ShadowToast.getTextOfLatestToast());

        app.controller.restart().resume();
        app.settle(500);
        // After the new level, the upload keeps the second header int, changes the third, and
        // holds 2 in the int read from the game's byte 1 rather than from a four-byte index.
        app.button(2);
        app.chooseItem(1);
        byte[] newLevel = bytes(app, "Autosave_1");
        assertEquals(intAt(save, 1), intAt(newLevel, 1));
        assertNotEquals(intAt(save, 2), intAt(newLevel, 2));
        assertEquals(2, ByteBuffer.wrap(tail(newLevel)).getInt(1));
    }

    @Test
    public void atSignInAnotherDevicesSaveAndANewerIdOfTheSameSessionAreOffered() throws Exception {
        TestApp a = TestApp.fixedDeal();
        signIn(a);
        a.controller.pause();
        a.controller.resume();
        a.settle(500);
        // Its own last upload loads nothing.
        assertNull(top(a));

        // Deleting both local files makes b start fresh, like another device of the same player.
        RuntimeEnvironment.getApplication().deleteFile(MainActivity.SETTINGS_FILE);
        RuntimeEnvironment.getApplication().deleteFile(MainActivity.GAME_FILE);
        TestApp b = TestApp.start();
        // b is offered a's upload; the first button loads it and backs b's own game up to
        // Autosave_3.
        assertTrue(top(b) instanceof ConflictResolveDialog);
        click(b, R.id.id_btn_first);
        assertTrue(names(b).contains("Autosave_3"));
        assertArrayEquals(cards(game(a)), cards(game(b)));

        // b goes on; a plays on and uploads; b, back, is offered a's newer save.
        b.controller.pause();
        // The tap and the 1500 ms settle let a's move finish before its pause uploads it.
        a.tapPile(7);
        a.settle(1500);
        a.controller.pause();
        b.controller.resume();
        b.settle(500);
        assertTrue(top(b) instanceof ConflictResolveDialog);
        // The second button keeps b's game, while a's offered save is kept as Autosave_2 with the
        // same game bytes.
        click(b, R.id.id_btn_second);
        assertArrayEquals(tail(bytes(a, "Autosave_1")), tail(bytes(b, "Autosave_2")));
        assertFalse(java.util.Arrays.equals(cards(game(a)), cards(game(b))));

        // Set to always load, b loads a's next save; a, back, had been offered b's and kept its own.
        b.activity.autosave.mode = 1;
        // With mode 1, b loads newer saves without asking, and a toast reports it.
        b.controller.pause();
        a.controller.resume();
        a.settle(500);
        // a is shown b's save and keeps its own through the second button, then plays on.
        click(a, R.id.id_btn_second);
        a.tapPile(2);
        a.settle(1500);
        a.controller.pause();
        b.controller.resume();
        b.settle(500);
        assertEquals(b.activity.getString(R.string.load_successful), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(cards(game(a)), cards(game(b)));
    }

    @Test
    public void aSaveOfANewerFormatIsLeftAlone() throws Exception {
        TestApp app = TestApp.start();
        // An account built directly from the player name puts this save in place before the app
        // signs in.
        SnapshotsClient cloud = Games.getSnapshotsClient(app.activity, new com.google.android.gms.auth.api.signin.GoogleSignInAccount(player, new java.util.HashSet<>()));
        Snapshot newer = cloud.i("Autosave_1", true, -1).n().getData();
        // The first header int is 1, above the 0 this app writes, and one more byte follows.
        newer.getSnapshotContents().writeBytes(new byte[]{0, 0, 0, 1, 7});
        cloud.c(newer, new SnapshotMetadataChange.Builder().build());
        signIn(app);
        app.controller.pause();
        // The app neither overwrites nor loads that save: Autosave_1 stays unchanged, and the
        // app's own game goes to Autosave_2.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 7}, bytes(app, "Autosave_1"));
        assertArrayEquals(game(app), tail(bytes(app, "Autosave_2")));
    }

    @Test
    public void savedGamesPickerCreatesLoadsAndRefusesSavesKeepingTheGame() throws Exception {
        TestApp app = TestApp.start();
        signIn(app);
        app.controller.pause();
        // The second header int is kept to show later that loading a picked save changes it.
        int session = intAt(bytes(app, "Autosave_1"), 1);
        app.controller.resume();
        app.activity.onBackPressed();
        app.settle(200);

        // R.id.game_signout opens the saved-games picker, and the connecting overlay stays up
        // until the picker answers.
        cloudView(app, R.id.game_signout).performClick();
        assertEquals(app.activity.getString(R.string.connecting), overlay(app));
        answer(app, asked(app, "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT"), Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
        assertNull(overlay(app));
        assertTrue(names(app).contains("Save_1"));

        // A header alone whose first int is 1 is turned away as too new.
        put(app, "Save_2", new byte[]{0, 0, 0, 1});
        pick(app, "Save_2");
        assertEquals(app.activity.getString(R.string.backup_too_new), latestDialogText());
        // A good header, then a game cut after its first bytes.
        put(app, "Save_3", java.util.Arrays.copyOf(bytes(app, "Save_1"), 16));
        pick(app, "Save_3");
        assertEquals(app.activity.getString(R.string.load_error), latestDialogText());
        int held = 0;
        for (app.cards.CardPile pile : app.activity.game.getBoard().getPiles()) {
            held += pile.getCount();
        }
        // The failed load leaves the game in place: all 104 cards are still on the board.
        assertEquals(104, held);

        pick(app, "Save_1");
        assertArrayEquals(cards(tail(bytes(app, "Save_1"))), cards(game(app)));
        // After a picked save loads, the board still reports the table as its listener, and the
        // session int in Autosave_1 has changed.
        assertSame(app.table(), app.activity.game.getBoard().getListener());
        assertNotEquals(session, intAt(bytes(app, "Autosave_1"), 1));
    }

    private static void pick(TestApp app, String name) {
        // startSaving opens the picker, which is then answered with the named snapshot's metadata,
        // as choosing that save would.
        app.activity.autosave.startSaving();
        answer(app, asked(app, "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT"), Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", open(app, name).getMetadata()));
    }

    private static Object overlay(TestApp app) throws Exception {
        Field field = BaseScreen.class.getDeclaredField("overlayText");
        // overlayText is private, so it is read from the table screen by reflection.
        field.setAccessible(true);
        return field.get(app.table());
    }

    /** Devices that opened Autosave_1 at its present version commit, one after another: conflicts. */
    private static void conflicts(TestApp app, byte[]... saves) {
        Snapshot[] opened = new Snapshot[saves.length];
        // All the snapshots are opened first and only then committed, so every commit after the
        // first lands on an old version.
        for (int i = 0; i < saves.length; i++) {
            opened[i] = open(app, "Autosave_1");
        }
        for (int i = 0; i < saves.length; i++) {
            commit(app, opened[i], saves[i]);
        }
    }

    private static boolean conflictPending(TestApp app) {
        // True while Autosave_1 still has an unresolved conflict.
        return cloud(app).i("Autosave_1", false, -1).n().isConflict();
    }

    private static int cancelVisibility(TestApp app) {
        return top(app).getView().findViewById(R.id.id_btn_cancel).getVisibility();
    }

    /** The app signed in, its own save uploaded, and paused while other devices commit. */
    private TestApp pausedWithOwnSave() {
        TestApp app = TestApp.start();
        signIn(app);
        app.controller.pause();
        return app;
    }

    @Test
    public void aConflictOnLoadIsChosenWithABackupOrFailsWhenClosed() throws Exception {
        TestApp app = pausedWithOwnSave();
        byte[] mine = bytes(app, "Autosave_1"), other = mine.clone();
        // Byte 8 is the first byte of the third header int, so the two saves differ only there.
        other[8]++;
        conflicts(app, mine, other);
        app.controller.resume();
        app.settle(500);
        assertTrue(top(app) instanceof ConflictChoiceDialog);
        // The first showing of the choice has no cancel button.
        assertEquals(View.GONE, cancelVisibility(app));
        click(app, R.id.id_btn_first);
        // The first button keeps this device's save in Autosave_1 and backs the other one up to
        // Autosave_2.
        assertArrayEquals(mine, bytes(app, "Autosave_1"));
        assertArrayEquals(other, bytes(app, "Autosave_2"));
        assertNull(top(app));

        app.controller.pause();
        conflicts(app, mine, other);
        app.controller.resume();
        app.settle(500);
        // Removing the dialog without a choice leaves the conflict unresolved and nothing on
        // screen.
        app.activity.getFragmentManager().beginTransaction().remove(top(app)).commitNow();
        app.settle(200);
        assertTrue(conflictPending(app));
        assertNull(top(app));
    }

    @Test
    public void cancelComesFromTheFifthShowingAndAnUploadKeepsTheNewer() throws Exception {
        TestApp app = pausedWithOwnSave();
        byte[] mine = bytes(app, "Autosave_1");
        // Devices commit in turn: each choice meets the next conflict.
        Snapshot[] late = {open(app, "Autosave_1"), open(app, "Autosave_1"), open(app, "Autosave_1"), open(app, "Autosave_1")};
        conflicts(app, mine, mine);
        app.controller.resume();
        app.settle(500);
        for (Snapshot device : late) {
            assertEquals(View.GONE, cancelVisibility(app));
            // One more old version committed before each choice means the choice meets a new
            // conflict and the dialog shows again; with the first showing, that is four showings
            // without cancel.
            commit(app, device, mine);
            click(app, R.id.id_btn_first);
        }
        // The fifth showing offers cancel, and cancelling clears the conflict and closes the
        // dialog.
        assertEquals(View.VISIBLE, cancelVisibility(app));
        click(app, R.id.id_btn_cancel);
        assertFalse(conflictPending(app));
        assertNull(top(app));

        // An upload meeting a conflict keeps the newer side by itself, then writes.
        byte[] other = mine.clone();
        other[8]++;
        conflicts(app, other, other);
        // The pause uploads through the conflict without any dialog, and Autosave_1 ends up
        // holding this game.
        app.controller.pause();
        assertFalse(conflictPending(app));
        assertArrayEquals(cards(game(app)), cards(tail(bytes(app, "Autosave_1"))));
        assertNull(top(app));
    }

    @Test
    public void aBackupGoesToTheLowestEmptyRotatingSlotElseTheOldest() throws Exception {
        TestApp app = TestApp.start();
        signIn(app);
        // The backup slots run from Autosave_3 to Autosave_5, and the lowest slot with no stamp is
        // taken.
        String[][] cases = {{}, {"3"}, {"3", "4"}};
        String[] expected = {"Autosave_3", "Autosave_4", "Autosave_5"};
        for (int i = 0; i < cases.length; i++) {
            HashMap<String, Long> stamps = new HashMap<>();
            for (String slot : cases[i]) {
                stamps.put("Autosave_" + slot, 100L);
            }
            assertEquals(expected[i], backup(app, stamps));
        }
        HashMap<String, Long> stamps = new HashMap<>();
        stamps.put("Autosave_3", 300L);
        stamps.put("Autosave_4", 100L);
        stamps.put("Autosave_5", 200L);
        // With all three slots used, the one with the oldest stamp is replaced (Autosave_4 at
        // 100); when all three tie at 300, Autosave_3, the lowest, is chosen.
        assertEquals("Autosave_4", backup(app, stamps));
        stamps.put("Autosave_4", 300L);
        stamps.put("Autosave_5", 300L);
        assertEquals("Autosave_3", backup(app, stamps));
    }

    /** Which slot a backup went to, given the slots' last-modified stamps. */
    private static String backup(TestApp app, HashMap<String, Long> stamps) {
        // Only the stamps change between calls; the same bytes, description and time are passed
        // each time.
        return ((SnapshotMetadata) AutosaveManager.saveToFreeSlot(app.activity.autosave, new byte[]{1}, null, "d", 0, stamps).n()).getUniqueName();
    }
}
