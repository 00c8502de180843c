package Application;

/**
 * Exception used for flow control, carrying a warning message.
 */
class Warning extends Exception {

    /**
     * Constructs a Warning with a given message.
     * @param m message  describing the nature of the exception.
     */
    public Warning(String m) {
        super(m);
    }
}
