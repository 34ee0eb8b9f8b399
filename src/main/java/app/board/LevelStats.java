/*
 * Keeps running totals, bests and the winning streak for games of one suit count, and moves them
 * to and from a data stream. read and write handle the same fourteen values in the same order,
 * with the three times as longs and the rest as ints, so a field added to one must be added at the
 * same place in the other. The stats live in the settings file, so refresh stores them by saving
 * all settings.
 */
package app.board;

import com.karmangames.spider.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Statistics of the games of one suit count.
 */
public class LevelStats {
    public int gamesStarted, gamesWon;
    public int totalScore, bestScore, wonScore;
    public int totalMoves, fewestMoves, wonMoves;
    public long totalTime, bestTime, wonTime;
    public int totalFoundationCards;
    public int streak, bestStreak;

    /** Ends a game: a win lengthens the winning streak, a loss ends it. */
    public void commit(boolean win) {
        // Example: streak 3 with bestStreak 5, then a win gives streak 4 and bestStreak stays 5; a
        // loss gives streak 0 and leaves bestStreak alone.
        if (win) {
            streak++;
            bestStreak = Math.max(bestStreak, streak);
        } else {
            streak = 0;
        }
    }

    /** Stores the stats, with the settings they are saved in. */
    public static void refresh(MainActivity activity, LevelStats stats) {
        // MainActivity.saveSettings writes every LevelStats after the settings, so the stats
        // passed in are saved along with all the others.
        activity.saveSettings();
    }

    public void read(DataInputStream in) throws IOException {
        gamesStarted = in.readInt();
        gamesWon = in.readInt();
        totalScore = in.readInt();
        bestScore = in.readInt();
        wonScore = in.readInt();
        totalMoves = in.readInt();
        fewestMoves = in.readInt();
        wonMoves = in.readInt();
        totalTime = in.readLong();
        bestTime = in.readLong();
        wonTime = in.readLong();
        totalFoundationCards = in.readInt();
        streak = in.readInt();
        bestStreak = in.readInt();
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(gamesStarted);
        out.writeInt(gamesWon);
        out.writeInt(totalScore);
        out.writeInt(bestScore);
        out.writeInt(wonScore);
        out.writeInt(totalMoves);
        out.writeInt(fewestMoves);
        out.writeInt(wonMoves);
        out.writeLong(totalTime);
        out.writeLong(bestTime);
        out.writeLong(wonTime);
        out.writeInt(totalFoundationCards);
        out.writeInt(streak);
        out.writeInt(bestStreak);
    }
}
