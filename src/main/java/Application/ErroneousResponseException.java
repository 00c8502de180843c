package Application;

/**
 * Exception used for flow control in HTTPSClient class.
 * Thrown in case the server's response status code is not 200 OK.
 */
class ErroneousResponseException extends Exception {

    /**
     * Response's HTTP status code.
     */
    public final int statusCode;

    /**
     * Type of request that caused the exception.
     */
    public final String requestType;

    /**
     * Constructs a ErroneousResponseException with given status code and
     * type of request.
     * @param statusCode HTTP status code of the server's response.
     * @param requestType type of request that caused the exception (
     * e.g. content request/submission).
     */
    public ErroneousResponseException(int statusCode, String requestType) {
        super((statusCode==403) ? CardApp.getString("operationForbiddenExceptionMessage") : CardApp.getString("erroneousResponseExceptionMessage").replace("%s",String.valueOf(statusCode)));
        this.statusCode = statusCode;
        this.requestType = requestType;
    }
}
