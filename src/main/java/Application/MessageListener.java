package Application;

/**
 * Interface implemented by GUIs used to handle events produced by HTTPSClient.
 */
public interface MessageListener {

    /**
     * Displays given message under its caption.
     *
     * @param caption message caption, e.g. an error or information title.
     * @param message message to display.
     */
    public void sendMessage(String caption, String message);

    /**
     * Shows the user a change of the application's state.
     *
     * @param state the new state, a CardApp.State value.
     */
    public void changeState(Object state);
}
