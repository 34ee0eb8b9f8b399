package app.ui;

import com.karmangames.spider.MainActivity;

/**
 * Game logic that belongs to the activity and shows through its GameView.
 */
public class BaseGameScreen {
    protected final MainActivity activity;

    public BaseGameScreen(MainActivity activity) {
        this.activity = activity;
    }

    public GameView getGameView() {
        return activity.gameView;
    }

    public void refresh() {
        if (getGameView() != null) {
            getGameView().refresh();
        }
    }

    public String getString(int id) {
        return activity.getString(id);
    }
}
