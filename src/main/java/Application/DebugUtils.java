package Application;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class is used to print debugging information to the console
 * with a time stamp. Printing happens only in the debug version.
 */
class DebugUtils {

    private static final boolean consolePrint = CardApp.debugVersion;

    /**
     * Sends the message to be printed.
     * @param message message to be printed.
     */
    public static void log(String message) {
        if(consolePrint && message!=null) {
            String timeStamp = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
            System.out.print("\n[" + timeStamp + "]: " + message);
        }
    }

    /**
     * Requests output containing request data to be printed.
     * Output contains request type, HTTP method, URL and content.
     * @param content content of the HTTP request.
     * @param conn reference to the HttpURLConnection object of web communication.
     * @param requestType type of operation requested with the HTTP method.
     */
    public static void logRequest(String content, HttpURLConnection conn, String requestType) {
        if(consolePrint && content!=null && conn!=null && requestType!=null) {
            String timeStamp = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
            String message = "Sending " + requestType + " " + conn.getRequestMethod() + " request.\n" +
                             "            URL: " + conn.getURL();
            if(!content.equals("")) {
                message+=("\n            Content: "+content);
            }
            System.out.print("\n[" + timeStamp + "]: " + message);
        }
    }

    /**
     * Requests output containing request data to be printed.
     * Output contains request type, HTTP method, URL and content.
     * @param content content of the HTTP request.
     * @param conn reference to the HttpURLConnection object of web communication.
     * @param requestType type of operation requested with the HTTP method.
     */
    public static void logRequest(StringBuilder content, HttpURLConnection conn, String requestType) {
        if(consolePrint) {
            logRequest(content.toString(), conn, requestType);
        }
    }

    /**
     * Requests output containing response data to be printed.
     * Output contains request type, response status and content.
     * @param content content of the HTTP response.
     * @param conn reference to the HttpURLConnection object of web communication.
     * @param requestType type of operation requested with the HTTP method.
     */
    public static void logResponse(String content, HttpURLConnection conn, String requestType) {
        if(consolePrint && content!=null && conn!=null && requestType!=null) {
            try {
                String timeStamp = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
                String message = "Server's response for " + requestType + " request: " +
                                  conn.getResponseCode() + " " + conn.getResponseMessage();
                if(!content.equals("")) {
                    message+=("\n            Content: "+content);
                }
                System.out.print("\n[" + timeStamp + "]: "+ message);
            }
            catch(IOException exception) {
                log("Could not log response data for " + requestType + " request!");
            }

        }
    }
}
