/*
 * Hosts the game view with a hidden banner over it, creates the helpers the other code reaches
 * through its public fields, and keeps the game and the settings in two private files. The
 * settings file holds GameSettings, then the four LevelStats from one suit to four, then the
 * autosave state. loadSettings and saveSettings walk that same order. onCreate restores both files
 * or deals the guided game. onPause stops the frame loop and saves both files.
 */
package com.karmangames.spider;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import ads.AdView;
import ads.InterstitialAd;

import analytics.Analytics;

import app.board.CardImageCache;
import app.board.CardTableView;
import app.board.GameSession;
import app.board.GameSettings;
import app.board.LevelStats;
import app.ui.GameView;
import app.zenvadex.AutosaveManager;

import board.GameState;

import com.karmangames.spider.utils.BackHandler;
import com.karmangames.spider.utils.SoundPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's activity: the table, the banner under it, the menu and dialogs over it. The game and
 * the settings (with the stats) are kept in files of the app's own storage.
 */
public class MainActivity extends FragmentActivity {
    static final String SETTINGS_FILE = "settings", GAME_FILE = "game";

    public final LevelStats oneSuitStats = new LevelStats(), twoSuitStats = new LevelStats(),
            threeSuitStats = new LevelStats(), fourSuitStats = new LevelStats();
    public final CardTableView table = new CardTableView();
    public final Analytics analytics = new Analytics();
    public final InterstitialAd interstitial = new InterstitialAd();
    public MenuFragment menu = new MenuFragment();
    public Messenger messenger;
    public SoundPlayer sounds;
    public CardImageCache cards;
    public GameSession game;
    public AutosaveManager autosave;
    public GameView gameView;
    public AdView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every helper is created before loadSettings and loadGame, because reading fills in
        // autosave and game.
        messenger = new Messenger(this);
        sounds = new SoundPlayer(this);
        cards = new CardImageCache(this);
        game = new GameSession(this);
        autosave = new AutosaveManager(this);
        gameView = new GameView(this);
        banner = new AdView(this);
        banner.setVisibility(View.GONE);

        FrameLayout root = new FrameLayout(this);
        root.addView(gameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(banner);
        setContentView(root);

        loadSettings();
        if (!loadGame()) {
            // First launch: the guided game
            game.getBoard().replaying = true;
            startNewGame(false);
        }
        // Set last, after the game is in place, so the table screen gets the activity before the
        // view is laid out.
        gameView.setScreen(table);
    }

    /** Deals a new game; an abandoned one counts as lost. */
    public void startNewGame(boolean abandonCurrent) {
        // Counted before dealing, so the first deal on a fresh install, the guided one, counts as
        // a game too.
        GameSettings.gamesPlayed++;
        game.newLevel(abandonCurrent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        table.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        table.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        table.onResume();
        // The frame loop starts after the table has resumed, so its first update sees a resumed
        // screen.
        gameView.start();
        if (autosave.isServicesAvailable()) {
            autosave.trySilentSignIn();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loop stops first, so no update changes the game while it is being saved.
        gameView.stop();
        table.onPause();
        saveGame();
        // The upload's new last id goes into the settings, so the next start knows its own save.
        autosave.requestUpload();
        saveSettings();
        autosave.syncNow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        table.onStop();
        autosave.autoSave();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        table.onFocusChanged(hasFocus);
    }

    /** The top fragment's back handler, else the table's. */
    @Override
    public void onBackPressed() {
        Fragment top = getFragmentManager().findFragmentById(android.R.id.content);
        if (!(top instanceof BackHandler && ((BackHandler) top).onBackPressed())) {
            // Nothing on top took the press, so the table sees it in its next update, after which
            // GameView clears the flag.
            table.backPressed = true;
        }
    }

    /** Logs an event with its parameters given as name, value pairs. */
    public void logEvent(String name, Object... params) {
        Bundle bundle = new Bundle();
        // Example: logEvent("win", "moves", 120, "mode", "two") logs moves as the long 120 and
        // mode as the string "two". A name without a value at the end is dropped, and a name that
        // is not a String throws ClassCastException.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] instanceof Number) {
                bundle.putLong((String) params[i], ((Number) params[i + 1]).longValue());
            } else {
                bundle.putString((String) params[i], String.valueOf(params[i + 1]));
            }
        }
        analytics.logEvent(name, bundle);
    }

    private LevelStats[] allStats() {
        // The order here is the order of the stats in the settings file, for both reading and
        // writing.
        return new LevelStats[]{oneSuitStats, twoSuitStats, threeSuitStats, fourSuitStats};
    }

    private void loadSettings() {
        // A missing file ends up in the catch, as FileNotFoundException is an IOException, so the
        // defaults stay. A file that ends early keeps the values read before the failure.
        try (DataInputStream in = new DataInputStream(openFileInput(SETTINGS_FILE))) {
            GameSettings.read(in);
            for (LevelStats stats : allStats()) {
                stats.read(in);
            }
            autosave.readState(in);
        } catch (IOException e) {
            Log.i("MainActivity", "no settings read: " + e);
        }
    }

    public void saveSettings() {
        try (DataOutputStream out = new DataOutputStream(openFileOutput(SETTINGS_FILE, MODE_PRIVATE))) {
            GameSettings.write(out);
            for (LevelStats stats : allStats()) {
                stats.write(out);
            }
            autosave.writeState(out);
        } catch (IOException e) {
            Log.w("MainActivity", "settings not saved", e);
        }
    }

    /** True when a game was continued. */
    private boolean loadGame() {
        // Any exception, not only I/O, means no game. The caller then deals the guided game.
        try (DataInputStream in = new DataInputStream(openFileInput(GAME_FILE))) {
            GameState.read(this, in);
            return !GameState.isEmpty(this);
        } catch (Exception e) {
            Log.i("MainActivity", "no game read: " + e);
            return false;
        }
    }

    private void saveGame() {
        // MODE_PRIVATE replaces the previous save rather than appending to it.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(GAME_FILE, MODE_PRIVATE))) {
            GameState.write(this, out);
        } catch (Exception e) {
            Log.w("MainActivity", "game not saved", e);
        }
    }
}
