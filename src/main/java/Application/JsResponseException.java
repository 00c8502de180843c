package Application;

/**
 * Exception used for flow control in HTTPSClient class.
 * Thrown in case the server's response text is formatted in an unexpected way,
 * causing incorrect interpretation of response contents.
 */
class JsResponseException extends Exception {

    /**
     * Constructs a JsResponseException with a given message.
     * @param m message  describing the nature of the exception.
     */
    public JsResponseException(String m) {
        super(m);
    }

    /**
     * Constructs a JsResponseException with a given JSON response and operation's name.
     * @param jsobject JSON response which caused the exception.
     * @param operationType operation during which the error occurred.
     * (e.g. getting operation's content, performing operation's actual tasks, etc.).
     */
    public JsResponseException(JsonContainer jsobject, String operationType) {
        super((jsobject!=null && jsobject.getJsonObject()!=null) ?
                "Error of JSON parsing during " + operationType + "; possibly unexcepted JSON response format.\n" +
                        "            JSON response: " + jsobject.getJsonObject().toString() :
                "Incorrect response for " + operationType + " request (not a JSON response)");
    }

}
