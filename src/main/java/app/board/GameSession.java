/*
 * Runs one game of spider solitaire on a TileBoard. It deals new levels, turns taps and drags into
 * board moves, drives timed steps from tick, replays tutorial steps, and records statistics and
 * analytics when a game ends. The int state drives tick: 1 plays and replays moves, 2 steps
 * through hints, 3 ends the game, 4 is a short idle that returns to 1, and 0 counts as not playing
 * and saves no board. delayTicks is a shared countdown: while it is positive tick only subtracts
 * elapsed time, so every method that sets it postpones the next automatic step. Board-changing
 * methods are synchronized on the session, so tick and user input do not interleave.
 */
package app.board;

import com.karmangames.spider.MainActivity;
import com.karmangames.spider.R;
import com.karmangames.spider.utils.Backgrounds;

import app.cards.CardPile;
import app.cards.GoalTile;
import app.cards.Move;
import app.cards.MoveHistory;
import app.cards.Solitaire;
import app.cards.SpiderColumn;
import app.cards.TileBoard;
import app.screens.BaseScreen;
import app.ui.BaseGameScreen;
import app.ui.GameView;
import app.ui.UiAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameSession extends BaseGameScreen {
    public int state;
    /**
     * Makes finishLevel run once per game, so a game is never counted twice in the statistics.
     */
    protected boolean finished;
    public LevelStats levelStats;
    /**
     * Best values copied from the stats before finishLevel updates them, so buildStatsText
     * compares this game with the previous records.
     */
    private int bestScore;
    private long bestTime;
    private int fewestMoves;
    private int bestStreak;
    private TileBoard board;
    private boolean paused;
    /**
     * Set after a move is applied; the next tick past the delay clears it and looks for a
     * follow-up move.
     */
    private boolean animating;
    /**
     * Set once every card is placed; it blocks input, and the next tick past its delay ends the
     * game.
     */
    private boolean suspended;
    private int autocompleteStage;
    private boolean hintEnabled;
    private boolean hintVisible;
    /**
     * Wall-clock time of the previous tick, used to add playing time to the board.
     */
    private long lastTick;
    /**
     * Countdown in the same units as tick's elapsed argument; any positive value holds back every
     * state branch of tick.
     */
    public int delayTicks;

    public GameSession(MainActivity activity) {
        super(activity);

        setBoard(new TileBoard());
    }

    /** True when an empty column blocks dealing and the settings forbid dealing onto it. */
    private boolean isDealBlocked() {
        boolean noEmptyColumn = true;

        for (CardPile pile : getBoard().getPiles()) {
            if (pile instanceof SpiderColumn && pile.getCount() == 0) {
                noEmptyColumn = false;
                break;
            }
        }

        return !GameSettings.dealWithEmptyColumns && !noEmptyColumn;
    }

    private boolean canAutoMove() {
        // Moves are applied automatically when autoPlay is on, or always in a one-suit game.
        return (GameSettings.autoPlay || getSuitCount() == 1);
    }

    private boolean isAnimating() {
        return animating;
    }

    public void setAutocompleteStage(int autocompleteStage) {
        this.autocompleteStage = autocompleteStage;

        // Stage 1 restarts the animating cycle with the 500 delay, so tick starts looking for
        // moves.
        if (autocompleteStage == 1) {
            setAnimating(true, true, false);
        }
    }

    public void setPaused(boolean enabled) {
        final TileBoard b = getBoard();

        // Resuming a replay in state 1 waits 300 when a column is still due and moves exist, and
        // 1000 otherwise.
        if (b.replaying && paused && !enabled && state == 1) {
            delayTicks = b.getStepRemain() >= 0 && b.getMoveCount() > 0 ? 300 : 1000;
        }

        // Resuming the hint sequence waits 1000 before the next hint is shown.
        if (state == 2 && paused && !enabled) {
            delayTicks = 1000;
        }

        if (!enabled) {
            setHintVisible(false);
        }

        // The toast appears only on leaving pause in state 1, on a board with no moves left that is
        // not undone.
        if (paused && !enabled && state == 1 && b.noMovesLeft() && !b.isUndone()) {
            this.activity.messenger.send(UiAction.SHOW_TOAST, R.string.no_more_moves);
        }

        // paused is assigned last so the checks above see the old value; they act only on a change
        // from paused to unpaused.
        this.paused = enabled;
    }

    public void setAnimating(boolean animating, boolean autoMove, boolean chained) {
        if (autoMove) {
            // A chained automatic move waits 100 and a first one waits 500; without autoMove there
            // is no delay.
            delayTicks = chained ? 100 : 500;
        } else {
            delayTicks = 0;
        }

        this.animating = animating;
    }

    public void setHintEnabled(boolean enabled) {
        this.hintEnabled = enabled;
    }

    public void setHintVisible(boolean visible) {
        this.hintVisible = visible;
    }

    public void setFewestMoves(int fewestMoves) {
        this.fewestMoves = fewestMoves;
    }

    public void setBestScore(int bestScore) {
        this.bestScore = bestScore;
    }

    public void setBestStreak(int bestStreak) {
        this.bestStreak = bestStreak;
    }

    public void setBestTime(long bestTime) {
        this.bestTime = bestTime;
    }

    public void setBoard(TileBoard board) {
        this.board = board;
    }

    public void setState(int state) {
        final int oldState = this.state;

        this.state = state;
        // Entering state 3 counts the game as won (finishLevel does nothing if it was already
        // counted) and opens the game-over dialog.
        if (state == 3) {
            finishLevel(true);

            this.activity.messenger.send(UiAction.DIALOG_GAME_OVER);
        } else if (oldState != 2 && state == 2) {
            getBoard().generateMoves();
            delayTicks = 1000;
        }
    }

    public boolean canAutocomplete() {
        // Requires autoPlay off, the question not yet answered, state 1 and a board that canFinish.
        return !GameSettings.autoPlay && getAutocompleteStage() == 0 && canHint();
    }

    protected synchronized void prepareLevel() {
        getBoard().deal();

        refresh();
    }

    public void enterIdle() {
        // Delay 1 makes the next tick leave idle: tick moves state 4 to 1 with a 50 delay.
        setState(4);
        delayTicks = 1;
    }

    public synchronized void newLevel(boolean abandonCurrent) {
        if (abandonCurrent) {
            // The game being abandoned is recorded as a loss first; the finished guard keeps a
            // game that is already counted from being counted again.
            finishLevel(false);
        }

        // The suit count is set before currentStats, so the stats chosen belong to the new level.
        getBoard().setLevel(GameSettings.newGameOptions.suits);

        levelStats = currentStats();

        LevelStats.refresh(this.activity, levelStats);

        ++levelStats.gamesStarted;

        finished = false;
        getBoard().setUndoTaken(false);
        setAnimating(false, false, false);

        prepareLevel();

        if (getGameView() != null) {
            getGameView().levelStarted = true;
        }

        setAutocompleteStage(0);
        this.activity.logEvent("level_start",
                "level", levelStats.gamesStarted);

        if (getBoard().replaying) {
            this.activity.logEvent("tutorial_begin");
        }

        // Hints start enabled only when the freshly dealt board has no moves.
        setHintEnabled(getBoard().getMoveCount() == 0);
        setHintVisible(false);
        enterIdle();
        this.activity.autosave.requestUpload();
        this.activity.autosave.syncNow();
        this.activity.autosave.requestUpload();
    }

    public synchronized void playFromColumn(int column) {
        // Input is ignored while the game waits to end after all cards are placed.
        if (suspended) return;

        //detect card or card pile
        final CardPile pile = getBoard().getPile(column);

        if (pile == null) {
            return;
        } else if (pile instanceof GoalTile && pile.getCount() > 0) {
            if (isDealBlocked()) {
                if (activity != null) {
                    activity.messenger.send(UiAction.SHOW_TOAST, R.string.cannot_deal_empty);
                }
                return;
            }
        }

        final int level = getSuitCount();
        // findMoves fills the pile's MoveHistory; getNextIndex is then the number of moves found.
        pile.findMoves(getBoard().getPiles(), level);

        final MoveHistory history = pile.getMoves();
        final int moveCount = history.getNextIndex();

        // A single move is applied as found and several are narrowed by bestMove; a move that
        // changesNothing is skipped, so no animation starts for it.
        if (moveCount > 0) {
            if (moveCount == 1) {
                final Move move = history.getMove(0);

                if (!getBoard().changesNothing(move)) {
                    getBoard().applyMove(move, true, this.activity.sounds, level, this);
                    setAnimating(true, true, false);
                }
            } else {
                final Move move = getBoard().bestMove(history, pile);

                if (!getBoard().changesNothing(move)) {
                    getBoard().applyMove(move, true, this.activity.sounds, level, this);
                    setAnimating(true, true, false);
                }
            }
        }
    }

    public synchronized boolean tick(int elapsed) {
        // Time is added only outside states 3 and 4, and only for gaps between 1 and 999 ms; e.g.
        // ticks 16 ms apart add 16, while a 5000 ms gap adds nothing.
        if (state != 3 && state != 4) {
            final long now = System.currentTimeMillis();
            long delta = now - lastTick;

            if (delta > 0 && delta < 1000) getBoard().addElapsed(delta);
        }

        // lastTick is updated on every call, including in states 3 and 4, so the time spent there
        // is not added later.
        lastTick = System.currentTimeMillis();

        if (delayTicks > 0) {
            // The delay counts down by elapsed; e.g. 500 with elapsed 16 lasts 32 ticks.
            delayTicks -= elapsed;
            return false;
        } else if (state == 1) {
            if (suspended) {
                suspended = false;
                setState(3);
            } else if (getBoard().replaying) {
                if (paused) {
                    return false;
                }

                //play next card in move
                final int column = getBoard().getStepRemain();

                if (column >= 0) {
                    playFromColumn(column);
                } else {
                    delayTicks = 1000;

                    for (int i = 0; i < -column; ++i) {
                        getBoard().undoMove(getSuitCount());
                    }

                    getGameView().needsRedraw = true;
                }

                return false;
            } else if (isAnimating() && !getBoard().isUndone()) {
                setAnimating(false, false, false);

                //find a move if available
                Move move = getBoard().pickMove(true, -1);

                if (move != null) {
                    if (canAutoMove()) {
                        getBoard().applyMove(move, true, this.activity.sounds, getSuitCount(), this);
                        // chained = true gives the short 100 delay, so a chain of automatic moves
                        // runs quickly.
                        setAnimating(true, true, true);
                    }
                } else if (getBoard().allPlaced()) {
                    // With no move left and every card placed, the game is suspended so a tick
                    // after the 200 delay switches to state 3.
                    suspended = true;
                    delayTicks = 200;
                }

                // Checked after each automatic step, so the question can come up as soon as
                // canAutocomplete holds.
                if (this.canAutocomplete() && activity != null) {
                    this.activity.messenger.send(UiAction.DIALOG_ASK_AUTOCOMPLETE);
                }
            }
        } else if (state == 2) {
            if (paused) {
                return false;
            }

            // While nextHint has another hint, it is shown 1000 later; when none remain, play
            // returns to state 1.
            if (getBoard().nextHint()) {
                delayTicks = 1000;
            } else {
                setState(1);
            }
        } else if (state == 4) {
            setState(1);
            delayTicks = 50;
        }

        return false;
    }

    public synchronized void playTutorialStep() {
        final Solitaire b = getBoard();

        if (!b.replaying) {
            return;
        }

        int column = b.getStepRemain();

        // Plays every column due in the current step at once, then advances the replay by one
        // step.
        while (column >= 0) {
            playFromColumn(column);

            column = b.getStepRemain();
        }

        delayTicks = 1000;
        b.stepInc();

        // When stepInc ends the replay, the delay is dropped and the tutorial is logged as
        // complete.
        if (!b.replaying) {
            delayTicks = 0;
            this.activity.logEvent("tutorial_complete");
        }

        getGameView().needsRedraw = true;
    }

    public synchronized void undoTutorialStep() {
        final Solitaire b = getBoard();

        if (!b.replaying) {
            return;
        }

        // Steps back one replay step. A negative getStepRemain then means moves to undo.
        b.stepDec();

        int column = b.getStepRemain();

        if (column < 0) {
            delayTicks = 1000;

            for (int i = 0; i < -column; ++i) {
                getBoard().undoMove(getSuitCount());
            }

            getGameView().needsRedraw = true;
        }
    }

    public boolean isGameOver() {
        return state == 3;
    }

    protected void finishLevel(boolean asWin) {
        if (finished) {
            return;
        }

        finished = true;

        // Stats are picked again by the board's suit count, so a level change after newLevel still
        // updates the right record set.
        final LevelStats s = levelStats = currentStats();
        if (asWin) {
            ++s.gamesWon;
        }

        final int score = getBoard().getScore();
        s.totalScore += score;
        // The old records are copied into the session fields before they are updated below;
        // buildStatsText compares against these copies.
        setBestScore(s.bestScore);
        setBestTime(s.bestTime);
        setFewestMoves(s.fewestMoves);
        setBestStreak(s.bestStreak);

        final long time = getBoard().getElapsed();
        final int moves = getBoard().countColumnMoves();
        s.totalMoves += moves;
        s.totalTime += time;
        s.totalFoundationCards += getBoard().countFoundationCards();

        if (asWin) {
            s.bestScore = Math.max(s.bestScore, score);
            // Zero or negative means no record yet, so the first win sets bestTime and fewestMoves
            // directly instead of through Math.min.
            if (s.bestTime <= 0) {
                s.bestTime = time;
            } else {
                s.bestTime = Math.min(s.bestTime, time);
            }
            if (s.fewestMoves <= 0) {
                s.fewestMoves = moves;
            } else {
                s.fewestMoves = Math.min(s.fewestMoves, moves);
            }
            s.wonMoves += moves;
            s.wonScore += score;
            s.wonTime += time;
        }

        levelStats.commit(asWin);

        // Keeps gamesStarted at least as large as gamesWon.
        if (levelStats.gamesStarted < levelStats.gamesWon) {
            levelStats.gamesStarted = levelStats.gamesWon;
        }

        if (getGameView() != null) {
            activity.analytics.setUserProperty("screen_orientation", getGameView().isPortrait() ? "vertical" : "horizontal");
        }

        final int h = Math.min(BaseScreen.screenWidth, BaseScreen.screenHeight);
        // Rounds the shorter screen side to the nearest multiple of 120; e.g. 1080 stays 1080 and
        // 700 becomes 720.
        int minSide = (h + 60) / 120 * 120;

        activity.analytics.setUserProperty("screen_min_side", String.valueOf(minSide));

        int[] thresholds = {
                3,
                10,
                30,
                100
        };
        int i;

        // Stops at the first threshold above the total games started across all suit counts; e.g.
        // 12 games stops at 30 and reports 10, 150 runs past the end and reports 100, and 2
        // reports nothing.
        for (i = 0; i < thresholds.length; ++i) {
            if (thresholds[i] > activity.oneSuitStats.gamesStarted + activity.twoSuitStats.gamesStarted
                    + activity.threeSuitStats.gamesStarted + activity.fourSuitStats.gamesStarted) {
                break;
            }
        }

        if (i > 0) {
            activity.analytics.setUserProperty("games_started", String.valueOf(thresholds[i - 1]));
        }

        activity.analytics.setUserProperty("number_of_suits", String.valueOf(board.getLevel()));
        activity.analytics.setUserProperty("deal_with_empty_columns", GameSettings.dealWithEmptyColumns ? "allowed" : "forbidden");
        activity.analytics.setUserProperty("cards_style", String.valueOf(GameSettings.cardsStyle));
        // Searches Backgrounds.ids from the end for the current background; i is -1 when no entry
        // matches.
        for (i = Backgrounds.ids.length - 1; i >= 0 && Backgrounds.ids[i] != GameSettings.background; --i) ;

        activity.analytics.setUserProperty("background", GameSettings.background < 0 ? "photo" : String.valueOf(i));
        activity.analytics.setUserProperty("cards_back", GameSettings.cardsBack != 12 ? String.valueOf(GameSettings.cardsBack) : "photo");
        activity.analytics.setUserProperty("status_bar", GameSettings.showStatusBar ? "show" : "hide");
        activity.analytics.setUserProperty("navigation_bar", GameSettings.showNavigationBar ? "show" : "hide");
        activity.analytics.setUserProperty("dim_unmovable_cards", GameSettings.dimUnmovableCards ? "on" : "off");
        activity.analytics.setUserProperty("show_score", GameSettings.showScore ? "on" : "off");
        activity.analytics.setUserProperty("show_moves", GameSettings.showMoves ? "on" : "off");
        activity.analytics.setUserProperty("show_timer", GameSettings.showTimer ? "on" : "off");

        // Elapsed time is in milliseconds, as added from currentTimeMillis in tick, so time / 1000
        // reports whole seconds.
        activity.logEvent("level_end",
                "won", asWin ? "yes" : "no",
                "level", levelStats.gamesStarted,
                "moves", getBoard().getMoveCount(),
                "score", score,
                "time", time / 1000);
    }

    public synchronized void moveCards(int srcTile, int slot, int dstTile) {
        // Drags are ignored without a destination (negative dstTile) or while the game waits to
        // end.
        if (!(dstTile < 0 || suspended)) {
            final CardPile srcPile = getBoard().getPile(srcTile);

            if (srcPile != null) {
                // For a SpiderColumn, the lowest start index allowed is count minus
                // getFaceDownCount(). Other piles use 0.
                int srcMin = srcPile instanceof SpiderColumn ? (srcPile.getCount() - srcPile.getFaceDownCount()) : 0;
                // m is the number of cards from slot to the top; e.g. 10 cards with slot 7 gives
                // 3. With 4 face down, srcMin is 6, so onto a non-empty pile or a foundation m
                // becomes 6.
                int m = srcPile.getCount() - slot;

                if ((getBoard().getPile(dstTile).getCount() != 0) || TileBoard.isFoundation(dstTile)) {
                    m = Math.max(m, srcMin);
                }

                srcPile.findMoves(getBoard().getPiles(), getSuitCount());

                final MoveHistory history = srcPile.getMoves();
                final int moveCount = history.getNextIndex();

                final int level = getSuitCount();

                if (moveCount > 0) {
                    int i;

                    for (i = 0; i < moveCount; ++i) {
                        final Move move = history.getMove(i);

                        // The first pass wants an exact count match with m. The second
                        // accepts any value up to m. Only the first match is applied.
                        if (move.getFromPile() == srcTile && move.getToPile() == dstTile && move.getCount() == m) {
                            getBoard().applyMove(move, true, this.activity.sounds, level, this);
                            setAnimating(true, true, false);
                            return;
                        }
                    }

                    for (i = 0; i < moveCount; ++i) {
                        final Move move = history.getMove(i);

                        if (move.getFromPile() == srcTile && move.getToPile() == dstTile && move.getCount() <= m) {
                            getBoard().applyMove(move, true, this.activity.sounds, level, this);
                            setAnimating(true, true, false);
                            return;
                        }
                    }
                }
            }
        }
    }

    public synchronized boolean canHint() {
        return state == 1 && getBoard().canFinish();
    }

    public String buildStatsText() {
        StringBuffer sb = new StringBuffer();
        int moves = getBoard().countColumnMoves();

        sb.append(this.activity.getString(R.string.game_over_title));
        sb.append("\n\n");
        sb.append(String.format(getString(R.string.stats_moves), moves));

        // A best value of zero or less means no record yet, so any result counts as new; the best
        // values are the pre-game copies from finishLevel.
        if (getFewestMoves() <= 0 || moves < getFewestMoves()) {
            sb.append(" ");
            sb.append(getString(R.string.new_record));
        }

        sb.append("\n");

        int score = getBoard().getScore();
        boolean scoreBeated = score > getBestScore();

        long playerTime = getBoard().getElapsed();
        boolean timeBeated = getBestTime() <= 0 || playerTime < getBestTime();

        sb.append(String.format(getString(R.string.stats_score), score));

        if (scoreBeated) {
            sb.append(" ");
            sb.append(getString(R.string.new_record));
        }

        sb.append("\n");
        // The time is already formatted text, so the "%1$d" token is replaced directly;
        // String.format would throw on a String for %d.
        sb.append(GameView.replaceToken(getString(R.string.stats_time), "%1$d", Solitaire.formatTime(playerTime)));

        if (timeBeated) {
            sb.append(" ");
            sb.append(getString(R.string.new_record));
        }

        if (levelStats != null) {
            sb.append("\n");
            sb.append(String.format(getString(R.string.stats_streak), levelStats.streak));

            if (levelStats.streak > getBestStreak()) {
                sb.append(" ");
                sb.append(getString(R.string.new_record));
            }
        }

        sb.append("\n\n").append(this.activity.getString(R.string.stats_closing));
        sb.append("\n\n");
        return sb.toString();
    }

    public int getAutocompleteStage() {
        return autocompleteStage;
    }

    public LevelStats currentStats() {
        final int level = getBoard().getLevel();

        // Suit counts 4, 3 and 2 have their own stats; any other value, including 1, uses the
        // one-suit stats.
        if (level == 4) {
            return activity.fourSuitStats;
        } else if (level == 3) {
            return activity.threeSuitStats;
        } else return level == 2 ? activity.twoSuitStats : activity.oneSuitStats;
    }

    public int getSuitCount() {
        return getBoard().getLevel();
    }

    public int getFewestMoves() {
        return fewestMoves;
    }

    public int getBestScore() {
        return bestScore;
    }

    public int getBestStreak() {
        return bestStreak;
    }

    public long getBestTime() {
        return bestTime;
    }

    public TileBoard getBoard() {
        return board;
    }

    public boolean isPlaying() {
        return state != 0 && state != 3;
    }

    public boolean isHintEnabled() {
        return hintEnabled;
    }

    public boolean isHintVisible() {
        return hintVisible;
    }

    public synchronized void load(DataInputStream dis)
            throws Exception {
        // The first byte is the state written by save; 0 means no board follows.
        final int loaded = dis.readByte();

        if (loaded != 0) {
            // A fresh board is used so nothing from the previous game remains. It is put in, with
            // the table as its listener, only once it has loaded, so a save that fails to read
            // leaves the current game as it was.
            final TileBoard b = new TileBoard();
            b.load(dis);
            b.setListener(getBoard().getListener());
            setBoard(b);
            levelStats = currentStats();
        }
        state = loaded;
        // A game loaded in state 3 has been counted already.
        finished = state == 3;
    }

    public synchronized void undo() {
        if (suspended) return;
        getBoard().undoMove(getSuitCount());
    }

    public void updateHintState(Move move) {
        setHintVisible(false);

        // The hint is shown only for a move that starts from a goal pile.
        if (move != null && TileBoard.isGoal(move.getFromPile())) {
            setHintVisible(true);
        }
    }

    public synchronized void restart() {
        levelStats = currentStats();

        LevelStats.refresh(this.activity, levelStats);

        finished = false;

        // Undoes once per recorded move; each call goes through undo, which does nothing while
        // suspended.
        final int numMoves = getBoard().getMoveCount();

        for (int i = 0; i < numMoves; ++i) {
            undo();
        }

        setAnimating(false, false, false);
        getBoard().setUndoTaken(false);
        getBoard().setElapsed(0);
        setAutocompleteStage(0);
        // State is set directly, not through setState, so no hints are built and no finish is
        // recorded.
        state = 1;
    }

    public synchronized void save(DataOutputStream dos) throws IOException {
        // The state byte is written first and the board only for a non-zero state, matching what
        // load reads.
        dos.writeByte(state);

        if (state != 0) {
            getBoard().save(dos);
        }
    }

    public static int rankOf(int index) {
        // Gives the rank column 0..12 used in the card sheets; e.g. index 27 gives 1.
        return index % 13;
    }
}
