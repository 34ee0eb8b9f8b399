package app.board;

import com.karmangames.spider.utils.Backgrounds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's settings. The settings file holds the ones that change while playing.
 */
public class GameSettings {
    /** The newest settings file version. */
    public static final int VERSION = 21;

    public static class GameOptions {
        public int suits = 1;
    }

    public static final GameOptions newGameOptions = new GameOptions();
    /** Version of the settings file read last. */
    public static int version = VERSION;
    public static int cardsStyle = 0;
    public static int cardsBack = 0;
    public static int background = Backgrounds.ids[0];
    public static int animationSpeed = 60;
    public static boolean dimUnmovableCards = true;
    public static boolean showMoves = true;
    public static boolean showScore = true;
    public static boolean showTimer = true;
    public static boolean leftHanded = false;
    public static boolean showStatusBar = true;
    public static boolean showNavigationBar = true;
    public static boolean unrestricted = false;
    public static boolean dealWithEmptyColumns = false;
    public static boolean autoPlay = false;
    public static boolean noAds = false;
    /** Games started, the tutorial's included. */
    public static int gamesPlayed = 0;

    /** Reads the file's version and the settings that change while playing. */
    public static void read(DataInputStream in) throws IOException {
        version = in.readInt();
        newGameOptions.suits = in.readInt();
        autoPlay = in.readBoolean();
        gamesPlayed = in.readInt();
    }

    public static void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(newGameOptions.suits);
        out.writeBoolean(autoPlay);
        out.writeInt(gamesPlayed);
    }
}
