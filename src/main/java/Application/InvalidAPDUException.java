package Application;

/**
 * Exception used for flow control in CardReader class.
 * Thrown in case a transmitted APDU's status word components contain unexpected values.
 */
class InvalidAPDUException extends Exception {

}
