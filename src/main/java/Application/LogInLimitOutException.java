package Application;

/**
 * Exception used for flow control in HTTPSClient class.
 * Thrown in case the entered credentials match an existing account,
 * but there were too many consecutive incorrect log in attempts for this account
 * and thus the account has been blocked.
 */
class LogInLimitOutException extends Exception {
}
