package Application.config;

/**
 * Class containing default application's system parameters to be used
 * by the launcher in the case any of the values cannot be assigned to
 * corresponding parameters read from kept configuration data file.
 */
public final class DefaultConfiguration {

    public static final String systemName = "TachoCardAuthorizer";
    public static final String hostName = "";
    public static final String portNumber = "";
    public static final String language = "PL";

}
