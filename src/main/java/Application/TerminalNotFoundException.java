package Application;

/**
 * Exception used for flow control in CardReader class.
 * Thrown in case there is no physical card reader terminal available.
 */
class TerminalNotFoundException extends Exception {

}
