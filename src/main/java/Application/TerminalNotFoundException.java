package Application;

/**
 * Exception used for flow control in DesktopLauncher class.
 * Thrown in case there is no physical card reader terminal available.
 */
class TerminalNotFoundException extends Exception {

}
