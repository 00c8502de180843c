package Application;

/**
 * Interface implemented by GUIs used to handle events produced by OperationPanel.
 */
public interface MessageListener {

    /**
     * Displays given message. Type of the message influences its visualisation style.
     *
     * @param message message to display.
     * @param type message type - possible values:
     * "highlighted" - message has high importance for the user,
     * "positive" - message contains positive information for the user,
     * "attention" - message requires immediate user attention to avoid system failure,
     * "error" - message indicates that system has encountered an error,
     * "warning" - message is not a source of error, but mus be displayed to the user,
     * "neutral" - a less important message to be displayed to the user.
     */
    public void sendMessage(String message, String type);

    /**
     * Performs a user-specific task to correctly handle user state/data change.
     * Intended to make an operation slightly easier to perform for the user, e.g.
     * by userdata autocompletion.
     *
     * @param state change data specific to UI (usually the user credential set).
     */
    public void changeState(Object state);
}
