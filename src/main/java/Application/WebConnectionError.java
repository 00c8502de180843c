package Application;

/**
 * Exception used for flow control in HTTPSClient class.
 * Thrown in case any of the web addresses are malformed.
 */
class WebConnectionError extends Exception {
}
