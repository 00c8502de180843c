package Application;

/**
 * Exception used for flow control in HTTPSClient class.
 * Thrown in case the credentials used for log in do not match any existing credentials in the database.
 */
class LogInDataException extends Exception {
}
