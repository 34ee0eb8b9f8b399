package app.messages;

/**
 * Receives the id of a message, such as the raw sound of a move.
 */
public interface MessageSink {
    void post(int id);
}
