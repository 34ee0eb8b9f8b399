package app.ui;

/**
 * What the game asks of the activity; MainActivity's messenger carries each one out.
 */
public enum UiAction {
    SHOW_TOAST,
    DIALOG_TEXT,
    DIALOG_GAME_OVER,
    DIALOG_ASK_AUTOCOMPLETE,
    DIALOG_GAME_ACTIONS,
    MENU,
    SET_FLAG_KEEP_SCREEN_ON,
    REMOVE_FLAG_KEEP_SCREEN_ON,
    DISPLAY_AD,
    HIDE_AD,
    REMOVE_DIALOGS,
    CONNECTING,
    REMOVE_CONNECTING
}
