package Application;

/**
 * Exception carrying an operation status along with its message.
 */
class OperationStatusException extends Exception {

    public final String status;

    public OperationStatusException(String m, String s) {
        super(m);
        status = s;
    }
}
