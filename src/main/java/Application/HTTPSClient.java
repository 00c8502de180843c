package Application;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.CharBuffer;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.Timer;

import org.json.JSONObject;

/**
 * Implements a class to interact with company server.
 */
class HTTPSClient implements ActionListener {
	private String applicationVersion; /**< application version reported to the server. */
	private String applicationName; /**< application name reported to the server. */

	/**
	 * Allows to perform a background checks on card and terminal status and starting a new session if needed.
	 */
	private class TerminalWatchdog implements ActionListener {
		/**
		 * Performs a synchronous query to a card reader to check for card and status availability.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			if(operationInProgress) //Don't check for card status if operation is in progress
				return;
			// checkStatus is called before and after the probes. The first call reports changes
			// left by earlier failures, and the second reports the presence just confirmed.
			try {
				statusClient.checkStatus();
				CardTerminal terminal = CardReader.getTerminalByName(assignedTerminalName);
				isTerminalPresent = true;
				CardReader.lookForCard(terminal);
				isCardPresent = true;
				statusClient.checkStatus();
				// A new session starts only when the previous thread has ended and no session
				// state has been announced yet.
				if(!sessionErrorHandled && !currentSession.isAlive()) runSession();
				return;
			} catch (javax.smartcardio.CardException exception) {
				// A card I/O error is announced on every tick, unlike the two not-found cases
				// below.
				DebugUtils.log("CardException: " + exception);
				listener.changeState(CardApp.State.MissingCard);
				listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("cardExceptionMessage"));
				isCardPresent = false;
			}
			catch(TerminalNotFoundException exception) {
				if(!wasMissingTerminalLogged) {
					DebugUtils.log("No terminal found!");
					listener.changeState(CardApp.State.MissingTerminal);
					listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("terminalNotFoundExceptionMessage"));
					// The two logged flags reset each other, so alternating terminal and card
					// faults are each announced once per change.
					wasMissingCardLogged = false;
					wasMissingTerminalLogged = true;
					isTerminalPresent = false;
					isCardPresent = false;
				}
			}
			catch(CardNotFoundException exception) {
				if(!wasMissingCardLogged) {
					DebugUtils.log("Company card not found!");
					listener.changeState(CardApp.State.MissingCard);
					listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("cardNotFoundExceptionMessage"));
					wasMissingCardLogged = true;
					wasMissingTerminalLogged = false;
					isCardPresent = false;
				}
			}
			catch(CardTerminalDriverException exception) {
				DebugUtils.log("Card terminal driver failure!");
				listener.changeState(CardApp.State.MissingTerminal);
				listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("carTerminalDriverErrorMessage"));
				wasMissingCardLogged = wasMissingTerminalLogged = false;
				isTerminalPresent = false;
				isCardPresent = false;
			}
			// Reached only through the catch blocks: any failure re-arms the standby announcement,
			// while a clean tick leaves it as is.
			sessionErrorHandled = false;
		}
	}
	/**
	 * Refreshes application status on company server periodically.
	 * If the server rejects a status request, the registration is marked as invalid.
	 * Status refresher also reports to the server if card is inserted, terminal is connected and if the client is busy.
	 */
	private class StatusActualizationClient implements ActionListener {
		/**
		 * instance's associated id on server. Obtained only if application is registered on server, otherwise is 0.
		 */
		private int clientID = 0;
		
		private Timer clientTimer = null; /**< used for refreshing client status on server periodically. */
		private boolean isApiPresent; /**< true if selected API is present on server. */
		private boolean isAlreadyRegistered = false; /**< true if the session is registered on server. */
		private boolean wasRegisterErrorMessageSent = false; /**< denotes if the registration failure has been logged, to reduce duplicated notifications. */
		private boolean lastCardStatus = false; /**< holds a value needed for checking if card/terminal status has changed. */
		private boolean lastTerminalStatus = false; /**< holds a value needed for checking if card/terminal status has changed. */

		/**
		 * Instantiates the client and its sub-components.
		 */
		public StatusActualizationClient() {
			// The delay given here is also the first delay, so the first periodic refresh comes
			// one full period after start().
			clientTimer = new Timer(statusActualizationTimeout, this);
		}
		
		/**
		 * Supposed to be called by internal timer object. It refreshes the status on the server.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			// The timer stops itself once registration is lost or the API is absent; tryToRegister
			// restarts it through startRefreshing.
			if(isApiPresent && isAlreadyRegistered) {
				refreshStatus(false);
			}
			else clientTimer.stop();
		}
		
		/**
		 * Checks if the status has changed and then refreshes registry on the server in that case.
		 */
		public void checkStatus() {
			// Only a change in card or terminal presence triggers a report. Both last values start
			// false, so a first call with nothing present sends nothing.
			if(isCardPresent != lastCardStatus || isTerminalPresent != lastTerminalStatus) {
				lastCardStatus = isCardPresent;
				lastTerminalStatus = isTerminalPresent;
				refreshStatus();
			}	
		}
		/**
		 * Starts refresh timer if it is not already started.
		 * @see checkApiPresence().
		 */
		public void startRefreshing() {
			// Does nothing when the API was not found; the same applies to stopRefreshing.
			if(isApiPresent && !clientTimer.isRunning()) clientTimer.start();
		}
		
		/**
		 * Stops refresh timer if it is running.
		 * @see checkApiPresence().
		 */
		public void stopRefreshing() {
			if(isApiPresent && clientTimer.isRunning()) clientTimer.stop();
		}
		
		/**
		 * Checks for API presence on server. This should be done at first application start.
		 * @see isApiPresent
		 * @exception WebConnectionError if the client is unable to connect to the server (for example the server is unavailable or Internet connection is down).
		 * @exception JsResponseException if the server sends incorrect data.
		 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
		 */
		public void checkApiPresence() throws WebConnectionError, JsResponseException, ErroneousResponseException {
			DebugUtils.log("Checking status actualization API...");
			// A 404 on the client list means the API is absent. Other failures propagate and leave
			// isApiPresent unchanged.
			isApiPresent = (getRegisteredClientsRequest() != null);
			if(!isApiPresent) DebugUtils.log("Status actualization API not present!");
			else DebugUtils.log("Status actualization API present!");
		}
		
		/**
		 * Tries to register the application on the server's clients registry.
		 * @return false if another instance with inserted card is already registered, true otherwise.
		 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
		 * @exception JsResponseException if server send corrupted JSON data.
		 * @exception Warning if the application is not active.
		 * @exception WebConnectionError if client fails to establish connection with the server.
		 */
		public boolean tryToRegister() throws ErroneousResponseException, JsResponseException, Warning, WebConnectionError {
			// Does nothing and returns true when the API is absent or this instance is already
			// registered.
			if(isApiPresent && !isAlreadyRegistered) {
				JsonContainer jsobject = getRegisteredClientsRequest();
				// An empty registry is claimed at once, even without card or terminal.
				if(jsobject.getInt("totalCount") == 0) {
					statusRefreshRequest(true);
					isAlreadyRegistered = true;
				}
				else {
					JsonArray array = jsobject.getArray("items");
					// Any registered instance with a card blocks registration, whatever this
					// instance holds.
					for(JsonValue jv : array) {
						JsonObject js = Json.createReader(new StringReader(jv.toString())).readObject();
						if(js.getBoolean("card_inserted")) {
							DebugUtils.log("Couldn't register application - another instance with card is already registered!");
							return false;
						}
					}
					// Only an instance with card and terminal takes over: every listed entry is
					// deleted first, then this one registers. Otherwise nothing is registered and
					// isAlreadyRegistered stays false, yet true is still returned so the caller
					// proceeds.
					if(isCardPresent && isTerminalPresent) {
						for(JsonValue jv : array) {
							JsonObject js = Json.createReader(new StringReader(jv.toString())).readObject();
							DebugUtils.log("Unregistering app instance with id " + Integer.toString(js.getInt("id")));
							DebugUtils.log("Operetion ended succesfully with code " + Integer.toString(unregisterRequest(js.getInt("id"))));
						}
						statusRefreshRequest(true);
						isAlreadyRegistered = true;
					}
				}
				// Runs even when nothing was registered; actionPerformed then stops the timer on
				// its first tick.
				startRefreshing();
				DebugUtils.log("Application registration successful!");
				return true;
			}
			return true;
		}
		
		/**
		 * Unregisters the application.
		 */
		public void unregister() {
			// clientID is the id returned by the last status POST. A failure other than an HTTP
			// error response leaves isAlreadyRegistered true.
			if(isApiPresent && isAlreadyRegistered) {
				try {
					DebugUtils.log("Unregistering current app instance...");
					unregisterRequest(clientID);
					isAlreadyRegistered = false;
					DebugUtils.log("Unregistered current app instance.");
				}
				catch(Exception exception) {
					handleWebException(exception);
				}
			}
		}
		
		/**
		 * Refreshes the client status on the server.
		 * Checks first if registration is complete and registers application if it is not.
		 */
		public void refreshStatus() {
			try {
				// While unregistered, only a registration attempt is made; its POST already
				// carries the current status.
				if(!isAlreadyRegistered) {
					tryToRegister();
					return;
				}
				if(!isApiPresent) return;
			}
			catch(Exception exception) {
				handleWebException(exception);
				return;
			}
			
			// Stopping and starting restarts the 45000 ms period, so the next periodic refresh
			// comes a full period after this one.
			clientTimer.stop();
			refreshStatus(false);
			clientTimer.start();
		}
		
		/**
		 * Creates a thread in which the status request will be sent asynchronously, which allows to avoid UI hanging.
		 * If the request fails due to HTTP response code other than success, marks the registration as invalid.
		 * @param wait if set to true, waits for the request to finish.
		 * @see refreshStatus().
		 */
		private void refreshStatus(boolean wait) {
			// Runs on its own thread so callers on the Swing event thread, such as timer
			// callbacks, do not wait for the network.
			Thread refresher = new Thread() {
				public void run() {
					try {
						statusRefreshRequest(false);
					}
					catch(Exception exception) {
						handleWebException(exception);
					}
				}		
			};
			refresher.start();
			if(wait) try {
				refresher.join();
			} catch (Exception e) {}
		}
		
		/**
		 * Invalidates current registration on erroneous response, logs any other exception.
		 * @param e exception to handle.
		 */
		private void handleWebException(Exception e) {
			try {
				// Rethrown only to dispatch on the type. An HTTP error response invalidates the
				// registration so the next refreshStatus registers again.
				throw e;
			}
			catch(ErroneousResponseException exception) {
				DebugUtils.log("Client received an exception: " + exception.getMessage());
				DebugUtils.log("Registered session will be invalidated!");
				isAlreadyRegistered = false;
			}
			catch(Exception exception) {
				DebugUtils.log("Client received an exception: " + exception.getMessage());
			}
		}
		
		/**
		 * Sends GET request to company server to get current application's registration status.
		 * @return JSON data containing all registered clients; if value "totalCount" is set to 0, then no clients are registered.
		 * Returns null with no exception thrown if the associated API is absent on the server.
		 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
		 * @exception JsResponseException if server send corrupted JSON data.
		 * @exception WebConnectionError if client fails to establish connection with the server.
		 */
		private JsonContainer getRegisteredClientsRequest() throws ErroneousResponseException, JsResponseException, WebConnectionError {
			JsonContainer jsobject = null;
			try {			
				// statusActualizationURL is an absolute path; servicePath is not prefixed here or
				// in the other status requests.
				URL requestURL = new URL(protocolUsed, hostName, portNumber, statusActualizationURL);
				HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
				prepareConnection(connection);
				connection.setRequestMethod("GET");
				
				DebugUtils.logRequest("", connection, "getting registered clients");
				// Callers read null as an absent API, not as an error.
				if(connection.getResponseCode() == 404) return null;
				jsobject = retrieveJsonResponse(connection, "getting registered clients");
				connection.disconnect();
				return jsobject;
			}
			catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
				throw new JsResponseException(jsobject, "getting registered clients");
			}
			catch(java.io.IOException exception) {
				throw new WebConnectionError();
			}
		}
		
		/**
		 * Unregisters the client with specified id on the server.
		 * @param id client identification number.
		 * @return int corresponding an HTTP status code.
		 * @exception ErroneousResponseException if server returns incorrect HTTP status code (success should be considered as code >= 200 && < 300).
		 * @exception WebConnectionError if client fails to establish connection with the server.
		 */
		private int unregisterRequest(int id) throws WebConnectionError, ErroneousResponseException {
			try {
				// Example: id 17 gives "/api/tachograph/v1/client-status/17".
				URL requestURL = new URL(protocolUsed, hostName, portNumber, statusActualizationURL + "/" + Integer.toString(id));
				HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
				prepareConnection(connection);
				connection.setRequestMethod("DELETE");
				DebugUtils.logRequest("", connection, "unregistering client with id " + Integer.toString(id));
				if(connection.getResponseCode() >= 300) throw new ErroneousResponseException(connection.getResponseCode(), "unregistering client with id " + Integer.toString(id));
				connection.disconnect();
				return connection.getResponseCode();		
			}
			catch(java.io.IOException exception) {
				throw new WebConnectionError();
			}
		}
		
		/**
		 * Sends a POST request to server with application status containing:<br>
		 * - card availability (as boolean);<br>
		 * - terminal availability (as boolean);<br>
		 * - client busy status;<br>
		 * This operation is used either for initial registration or refreshing current status. In the last case it replaces previous status.
		 * @param register true if the client shall be registered; false to actualize already registered instance's status; if set to false, clientID must be equal to currently registered instance's id.
		 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
		 * @exception JsResponseException if server send corrupted JSON data.
		 * @exception WebConnectionError if client fails to establish connection with the server.
		 * @exception Warning if application tries to refresh or register instance when the session is not active (i.e. has not been started or is shutting down).
		 * @return reference to created JSON container if everything went fine.
		 */
		private JsonContainer statusRefreshRequest(boolean register) throws ErroneousResponseException, JsResponseException, WebConnectionError, Warning {
			JsonContainer jsobject = null;
			String requestLogMessage = register ? "registering client on server" : "refreshing app status on server";
			
			// Checked before any network use. This is why startWorking raises isActive around
			// tryToRegister for expired apps.
			if(!isActive) throw new Warning("Can't register session - the application is shutting down!");
			try {
				// Registration posts to the collection, while a refresh posts to the entry for
				// clientID, which must already hold this instance's id.
				URL requestURL = new URL(protocolUsed, hostName, portNumber, statusActualizationURL + (register ? "" : "/" + Integer.toString(clientID)));
				// Values are inserted as-is between quotes, without JSON escaping.
				// cardSerialNumber is "" until a card has been read.
				String requestJson = "{\"card_inserted\": " + (isCardPresent ? "true" : "false") + ", " +
									  "\"reader_connected\": " + (isTerminalPresent ? "true" : "false") + ", " +
									  "\"busy\": " + (operationInProgress ? "true" : "false") + ", " +
									  "\"card_number\": \"" + cardSerialNumber + "\", " +
									  "\"name\": \"" + applicationName + "\", " +
									  "\"version\": \"" + applicationVersion + "\"" +
									  "}";
				HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				prepareConnection(connection);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
				DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
				writer.write(requestJson.getBytes("UTF-8"));
				writer.flush();
				DebugUtils.logRequest(requestJson, connection, requestLogMessage);
				jsobject = retrieveJsonResponse(connection, requestLogMessage);
				// Every successful response, refresh included, replaces clientID.
				clientID = jsobject.getInt("id");
				return jsobject;
			}
			catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
				throw new JsResponseException(jsobject, requestLogMessage);
			}
			catch(java.io.IOException exception) {
				throw new WebConnectionError();
			}
		}
	}

	private final String logInURL = "/account/zaloguj/"; /**< relative URL of company server that stands for logging in. */
	private final String logOutURL = "/account/wyloguj/"; /**< relative URL of company server that stands for logging off. */
	private final String apiURL = "/api/tachograph/v1/"; /**< relative URL of company server's API. */
	private final String getLatestAppVersionURL = "tachoappinfo"; /**< appended to apiURL; states last available application version. */
	/**
	 * Ends with "card_number=", so cardSerialNumber is appended directly; limit=1 returns at most
	 * one task.
	 */
	private final String getQueuedTaskURL = "queue?limit=1&status=queued&online=true&card_number="; /**< appended to apiURL; gets first queued task for a currently inserted company card. */
	private final String requestsURL = "requests/"; /**< appended to apiURL; used to fetch or change operation status data. */
	private final String apduURL = "apdu/"; /**< appended to apiURL; used to fetch and commit APDU requests and send card responses. */
	/**
	 * Example: requestID 42 gives servicePath + "/api/tachograph/v1/apdu/42/status".
	 */
	private final String statusURL = "/status"; /**< added after "id/" in apduURL beginning; used to check currently processed operation status. */
	/**
	 * dequeueAPDURL and commitURL follow apduURL + gpsID, not the request id.
	 */
	private final String dequeueAPDURL = "/dequeue"; /**< used to dequeue each APDU packet. */
	private final String commitURL = "/commit"; /**< used to commit dequeued APDU packets to server. */
	private final String statusActualizationURL = "/api/tachograph/v1/client-status"; /**< relative URL of company server that stands for sending client status [registering (post new), refreshing status (post add id) or unregistering (delete add id)] */
	
	private final int statusRequestDelay = 2000; /**< milliseconds standing for time interval between each query about operation status. */
	private final int defaultSessionInterval = 50000; /**< milliseconds standing for default session timer interval. */
	private final int operationInterval = 5000; /**< milliseconds standing for pause after an operation has ended. */
	/**
	 * Pause after each card or terminal failure before the next attempt.
	 */
	private final int timeForUserAction = 500; /**< milliseconds standing for time interval that user is offered to insert company card. */
	/**
	 * 3600000 ms is one hour of idle sessionTimer ticks.
	 */
	private final int timeUntilSleep = 3600000; /**< milliseconds standing for time interval of inactivity after which the application enters sleep mode. */
	/**
	 * Also the pause after a cancel request and after most server-side errors.
	 */
	private final int shortNotice = 2500; /**< milliseconds standing for time interval that user is notified with notification that disappears without any user action. */
	private final int statusActualizationTimeout = 45000; /**< milliseconds standing for time interval between each act of status refresh */
	/**
	 * Restarted after each posted card response; if it fires, the session is interrupted and the
	 * operation marked "error".
	 */
	private final int operationTimeout = 190000; /**< milliseconds standing for total operation time indicated for operation abortion. */
	
	private String hostName; /**< company host name (without "http://" & "https://"), given by user. */
	private String servicePath; /**< server application path. */
	private String currentUserLogin; /**< store current user's credential for re-login. */
	private int connectionTimeout; /**< given connection timeout in milliseconds. */
	private PasswordContainer currentUserPassword; /**< store current user's credential for re-login. */
	private String protocolUsed; /**< contains "https" or "http" depending on user choice for secure or unsecure connection. */
	private int portNumber; /**< takes port integer value if user entered correct one, or -1 in other case. */
	/**
	 * Taken from the queued task's request.device and used as the path segment of the APDU
	 * dequeue, commit and response URLs.
	 */
	private String gpsID; /**< informs about GPS id (may stand for device id / tachoapp id etc.). */
	/**
	 * Set from the queued task's "id"; names the operation in requests/ and apdu/<id>/status URLs.
	 */
	private int requestID; /**< provides an id of request associated with operation. */
	/**
	 * Sent back with the card response so it is matched to the dequeued packet.
	 */
	private int currentSeqnum; /**< contains last sequence number for dequeued APDU packet. */
	private String requestAPDU; /**< contains last (and currently processed) APDU packet's body. */
	/**
	 * volatile because it is written on one thread and read by the session loop and refresher
	 * threads.
	 */
	private volatile boolean isActive; /**< denotes if client is initialized and ready to go */
	private volatile boolean operationInProgress; /**< informs if the operation session is in progress. */
	private boolean isCardPresent; /**< true if company card is already inserted into the terminal. */
	private boolean isTerminalPresent; /**< true if card terminal is already connected and ready. */
	private boolean isLoggedIn; /**< true if user successfully logged in to server. */
	/**
	 * Set while a registration conflict has been reported, so the message is shown once until
	 * registration succeeds again.
	 */
	private boolean wasClientRegistrationFailureLogged;
	private boolean wasMissingTerminalLogged;  /**< set to true when information about missing terminal is logged to prevent log messages overflow. */
	private boolean wasMissingCardLogged; /**< set to true when information about missing company card is logged to prevent log messages overflow. */
	private boolean sessionErrorHandled; /**< true when the current session state has already been reported to the user. */
	private boolean connectionErrorHandled; /**< false when connection exception has appeared for a session. */
	private boolean cancelCurrentOperation; /**< if true, current operation will be cancelled before next tachograph command is sent. */
	private boolean stackedAPDU; /**< true if client has dequeued and commited the last APDU but not yet sent the card response. */
	private boolean canSleep; /**< true if user allowed the application to enter sleep mode after long inactivity. */
	private boolean wasCardChecked; /**< true if card info (e.g. serial number) is known or has been checked and verified. */
	private String language; /**< language sent to the server in Accept-Language header. */
	
	private int currentSessionInterval; /**< currently applied interval for session timer, in milliseconds. */
	/**
	 * Grows by currentSessionInterval per idle sessionTimer tick, and is reset when standby is
	 * announced and when the interval returns to the default.
	 */
	private int inactivityTime; /**< milliseconds of session timer ticks in which no operation has been seen. */
	private String assignedTerminalName; /**< holds the name of card terminal that was found and succesfully opened for current session. */
	private String cardSerialNumber; /**< stores company card serial number. */
	private Thread currentSession; /**< instance of current session. */
	private CardTerminal sessionTerminal; /**< reference to actually used card terminal. */
	private StatusActualizationClient statusClient; /**< this object is responsible for registering application instance on company server and refreshing status periodically etc. */
	private Timer sessionTimer; /**< timer that prevents application from spam company server with non-operational requests. */
	private Timer terminalWatchdogTimer; /**< timer for watching for terminal and card. */
	private Timer operationTimeoutTimer; /**< timer for watching for time taken by operation. */
	private MessageListener listener; /**< listener that handles message callbacks. */
	private CrossInstanceDatabase instancesDb; /**< internal application database that provides information between multiple instances of application running in the same time */

	
	/**
	 * Instantiates an HTTPSClient object.<br>
	 */
	
	public HTTPSClient(String url, String port, int connectionTimeout, boolean useSSL, boolean allowSleepMode, MessageListener listener, 
			String applicationVersion, String applicationName, CrossInstanceDatabase instancesDb, String language) {
		// Splits at the first slash only. Example: "srv/app/api" gives hostName "srv" and
		// servicePath "/app/api", and "srv" alone gives servicePath "". servicePath prefixes every
		// URL except statusActualizationURL.
		String urlParts[] = url.split("/", 2);
		this.applicationVersion = applicationVersion;
		this.applicationName = applicationName;
		this.connectionTimeout = connectionTimeout;
		this.listener = listener;
		this.instancesDb = instancesDb;
		this.language = language;
		assignedTerminalName = null;
		cardSerialNumber = "";
		wasClientRegistrationFailureLogged = false;
		wasMissingCardLogged = false;
		wasMissingTerminalLogged = false;
		stackedAPDU = false;
		sessionErrorHandled = false;
		operationInProgress = false;
		isLoggedIn = false;
		isActive = false;
		canSleep = allowSleepMode;
		// Starts true so the first standby message is not suppressed.
		connectionErrorHandled = true;
		hostName = urlParts[0]; /* get the string from beginning to first slash occurance. */
		servicePath = (urlParts.length > 1) ? "/" + urlParts[1] : ""; /* get the rest of string if exists, or set as empty otherwise. */
		currentSessionInterval = defaultSessionInterval;
		inactivityTime = 0;
		requestID = 0;
		protocolUsed = useSSL ? "https" : "http";
		currentUserLogin = "";
		currentUserPassword = new PasswordContainer();
		statusClient = new StatusActualizationClient();
		try {
			// A port of -1 makes java.net.URL use the protocol's default port in every URL built
			// by this class.
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException exception) {
			portNumber = -1; /* Entered port may be incorrect, but this error will be handled later. */
		}
		// Installs a JVM-wide cookie store, replacing any earlier default handler. Cookies set by
		// the login response are then sent with later requests from any connection in this
		// process.
		java.net.CookieHandler.setDefault(new java.net.CookieManager());

		/* Creating timers */
		sessionTimer = new Timer(defaultSessionInterval, this);
		terminalWatchdogTimer = new Timer(defaultSessionInterval, new TerminalWatchdog());
		operationTimeoutTimer = new Timer(operationTimeout, this);
	}
	
	/* MAIN PUBLIC NET INTERFACE METHODS. */
	
	/**
	 * Starts to interact with server.
	 * It performs following actions:<br>
	 * - for expired trial, activates status actualization interface and shows warning message.<br>
	 * - sets properties to default values.<br>
	 * - tries to start a session in a native thread in asynchronous mode.
	 * @see HTTPSClient.stopWorking() method.
	 */
	public void startWorking() {
		// Expired apps never start a session. isActive is raised only for the registration
		// attempt, since statusRefreshRequest throws Warning while inactive. tryToRegister does
		// nothing unless checkStatusActualizationApiPresence has already found the API.
		if(CardApp.isExpired()) {
			try {
				isActive = true;
				statusClient.tryToRegister(); /* We will not check API presence for expired apps. */ 
				listener.sendMessage(CardApp.getString("informationTitle"), CardApp.getString("applicationExpiredWarningMessage"));
				isActive = false;
			}
			catch(Exception exception) {
				DebugUtils.log(exception.getMessage());
				isActive = false;
			}
			return;
		}
		isActive = true;
		// Reset so each notification shows again after a restart and checkStatus compares against
		// an absent card and terminal.
		wasClientRegistrationFailureLogged = false;
		wasMissingTerminalLogged = false;
		wasMissingCardLogged = false;
		sessionErrorHandled = false;
		isCardPresent = false;
		isTerminalPresent = false;
		sessionTimer.start();
		terminalWatchdogTimer.start();
		runSession();
	}
	
	/**
	 * Stops all timers, unregisters from the server and sends a cancellation request if any operation is in progress.
	 * @see HTTPSClient.startWorking() method.
	 */
	public void stopWorking(String reason) {
		// isActive is cleared first, so statusRefreshRequest refuses with Warning and the session
		// loop exits at its next isActive check. unregister runs last, and unregisterRequest does
		// not check isActive.
		isActive = false;
		sessionTimer.stop();
		terminalWatchdogTimer.stop();
		statusClient.stopRefreshing();
		if(currentSession != null && currentSession.isAlive()) {
			// Any running operation is cancelled with status "cancelled", not "error", before
			// unregistering.
			interruptSession(reason, false);
		}
		statusClient.unregister();
	}
	
	/**
	 * This method allows to handle custom-scheduled events.<br>
	 * It handles:<br>
	 * - restarting current session if its thread has ended.<br>
	 * - checking if inactivity time has exceeded maximal limit; if yes and if user enabled sleep mode, instance stops working (sets
	 *   property isActive to false) and unregisters from the server.<br>
	 * - interrupting current session and cancelling the operation if it takes too long.
	 */
	public void actionPerformed(ActionEvent event) {
		// Shared by sessionTimer and operationTimeoutTimer, which both use this object as
		// listener, so the source decides the action.
		Timer source = (Timer) event.getSource();
		
		if(source == sessionTimer) {
			// Idle time only accumulates after standby has been announced and while no operation
			// runs. Example: 72 ticks of 50000 ms reach timeUntilSleep of 3600000 ms.
			if(!operationInProgress && sessionErrorHandled) {
				inactivityTime += currentSessionInterval;
				if(inactivityTime >= timeUntilSleep && canSleep) {
					DebugUtils.log("No operation has been seen for " + Integer.toString(timeUntilSleep / 1000) + " seconds - sleep mode on");
					// restartTimer false stops both timers, zeroes inactivityTime and sets
					// isActive to false, so the check below starts no new session.
					setNewSessionInterval(defaultSessionInterval, false);
					listener.changeState(CardApp.State.Sleeping);
					listener.sendMessage(CardApp.getString("informationTitle"), CardApp.getString("fallingAsleepMessage"));
					statusClient.unregister();
				}
			}
			try {
				if(isActive && !currentSession.isAlive()) runSession();
			}
			catch(Exception exception) {
				/* Ignored. */
			}	
		}
		else if(source == operationTimeoutTimer) {
			// Stopped first because a Swing Timer repeats; the next operation starts it again.
			operationTimeoutTimer.stop();
			// causedByError true makes the server status "error" with this text as status_message.
			interruptSession("Communication with tachograph has been lost. Please ensure if device is online and retry.", true);
		}
	}
	
	/**
	 * Interrupts current session and cancels authorized operation if there is one in progress.
	 * Any exception that occurs is ignored.
	 * Optionally informs server about possible communication problem with device.
	 * @param reason reason for interrupting the session.
	 * @param causedByError true if the interruption is considered as critical, i.e. handled as internal application active operation failure.
	 */
	private void interruptSession(String reason, boolean causedByError) {
		try {
			// Read before interrupting because the session thread's finally block clears
			// operationInProgress, so reading it after join would never trigger the cancel
			// request.
			boolean cancel = operationInProgress;
			currentSession.interrupt();
			// join blocks the caller until the session thread leaves its current request or pause.
			// This keeps the cancel request from interleaving with requests from the session loop.
			currentSession.join();
			if(cancel) {
				cancelOperationRequest(causedByError, reason);
				Thread.currentThread().sleep(shortNotice);
			}
		}
		catch(Exception exception) {
			/* Ignored. */
		}
	}
	
	/* SESSION MANAGEMENT METHODS */
	
	/**
	 * Creates a new session thread and starts it if the client is active.
	 */
	private void runSession() {
		// A new Thread object is made per session because a finished Thread cannot be restarted;
		// the timers test currentSession.isAlive() to decide whether to call this again.
		currentSession = new Thread() {
			public void run() {
				try {
					DebugUtils.log("Session start");
					startSession();
				}
				catch(InterruptedException exception) {
					DebugUtils.log("Received halt signal - exiting session loop");
					return;
				}
				catch(IOException | NullPointerException exception) {
					DebugUtils.log("Session has been interrupted by exception:" + exception);
					listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("connectionErrorMessage"));
					return;
				}
				finally {
					// finally runs on every exit, including the returns above and uncaught
					// exceptions. The busy flag is read before clearing so the server hears of the
					// change only when an operation was running.
					boolean updateStatus = operationInProgress;
					if(operationTimeoutTimer.isRunning()) operationTimeoutTimer.stop();
					DebugUtils.log("Session end");
					operationInProgress = false;
					if(updateStatus) statusClient.refreshStatus();
				}
			}
		};
		
		// When inactive, currentSession holds an unstarted thread whose isAlive() is false, so the
		// tick checks still see no running session.
		if(isActive) currentSession.start();
	}
	
	/**
	 *  This method manages session operations, like obtaining and sending operation data or receiving and responding to APDU commands.<br>
	 *  This performs in loop until the operation is completed, cancelled or the client is deactivated.<br>
	 *  It first checks if the terminal is plugged in, and then searches for a company card inside.<br>
	 *  It then fetches a queued task and starts operation authorization.<br>
	 *  @exception IOException if connecting to server has failed.
	 *  @exception InterruptedException due to failure when putting the session to sleep
	*/
	private void startSession() throws IOException, NullPointerException, InterruptedException {
		if(!isActive) return; /* Handle startSession() call from runSession() in case of asynchronous session shutdown. */
		// Each session starts without a terminal reference, so prepareTerminalAndCard below always
		// opens the terminal again and sets wasCardChecked.
		sessionTerminal = null;
		wasCardChecked = false;
		try {
			// Without card and terminal, tryToRegister only registers when the server lists no
			// clients. An existing entry is left for an instance with a card.
			if(!isTerminalPresent || !isCardPresent) statusClient.tryToRegister();
			// Reports presence flags changed by the previous session's error handlers.
			statusClient.checkStatus();	
			// Throws when there is no terminal or card; the session then ends through
			// handleSessionException and the session timer starts a new one.
			prepareTerminalAndCard();
			
			// With card and terminal now present, this second attempt may take over when no
			// registered instance has a card.
			if(!statusClient.tryToRegister()) {
				/* If this method returns false, then the application won't be able to start session. */
				if(!wasClientRegistrationFailureLogged) {
					wasClientRegistrationFailureLogged = true;
					listener.changeState(CardApp.State.StandingBy);
					listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("registerFailureMessage"));
				}
				DebugUtils.log("There is another app instance with access to card card registered on server!");
				return;
			}
			else if(wasClientRegistrationFailureLogged) {sessionErrorHandled = false; /* The condition for re-registering has changed, therefore reset sessionErrorHandled flag. */}
			wasClientRegistrationFailureLogged = false;
			
			statusClient.checkStatus();
			// Standby is announced once per standby period. After a WebConnectionError,
			// connectionErrorHandled is false, so the first pass that gets through skips the
			// message and only re-arms it below. The message then appears on the following
			// session.
			if(connectionErrorHandled && !sessionErrorHandled) {
				listener.changeState(CardApp.State.StandingBy);
				listener.sendMessage(CardApp.getString("informationTitle"), CardApp.getString("standingByMessage"));
				inactivityTime = 0;
				sessionErrorHandled = true;
				wasClientRegistrationFailureLogged = wasMissingCardLogged = wasMissingTerminalLogged = false;
			}
			connectionErrorHandled = true;
			
			// With no queued task the session ends, and the session timer starts the next poll
			// after currentSessionInterval, 50000 ms by default.
			if(!getQueuedTaskRequest()) return;
			DebugUtils.log("Queue task request succeeded");
			
			if(!getOperationDataRequest()) return;
			DebugUtils.log("Operation data request succeeded");
		} catch (Warning warning) {
			DebugUtils.log(warning.toString());
			return;
		} catch (Exception exception) {
			handleSessionException(exception);
			return;
		}
		
		// From here on the session counts as an operation: the watchdog skips its checks, idle
		// time stops growing, and status reports carry busy=true.
		cancelCurrentOperation = false;
		operationInProgress = true;
		sessionErrorHandled = false;
		operationTimeoutTimer.start();
		
		// Reports only if registration is already valid. Otherwise it attempts registration, whose
		// POST also carries busy=true.
		statusClient.refreshStatus();
		do {
			try {
				// Set by the InvalidAPDUException handler; the operation is marked "error" and the
				// session ends after operationInterval. If the cancel request throws, the next
				// pass tries it again.
				if(cancelCurrentOperation) {
					cancelOperationRequest(true, "Received incorrect APDU packet!");
					Thread.currentThread().sleep(operationInterval);
					return;
				}
				
				/* Reacquire terminal and card if they were lost during operation. */
				if(sessionTerminal == null) {
					prepareTerminalAndCard();
					statusClient.checkStatus();
				}
				// A CardException while polling presence is treated as a lost terminal, which also
				// clears assignedTerminalName so a terminal is chosen again.
				try {if(!sessionTerminal.isCardPresent()) throw new CardNotFoundException();}
				catch(javax.smartcardio.CardException exception) {
					throw new TerminalNotFoundException();
				}
				
				if(!wasCardChecked) {
					if(!CardReader.hasCompanyCard(sessionTerminal)) throw new CardNotFoundException();
					wasCardChecked = true;
				}
				
				/* Display information about operation begun or continued after connection or terminal/card problems. */
				if(connectionErrorHandled && !sessionErrorHandled) {
					listener.changeState(CardApp.State.Authenticating);
					listener.sendMessage(CardApp.getString("informationTitle"), CardApp.getString("operationBegunMessage"));
					sessionErrorHandled = true;
				}
				connectionErrorHandled = true;
				
				// While another instance holds a card-bearing registration, the loop restarts at
				// once without querying the operation.
				if(!statusClient.tryToRegister()) continue;				
				int packetStatus = getOperationStatusRequest();
				/* The operation has been completed (with failure or success). */
				if(packetStatus < 0) break;
				/* No APDU packets are ready. */
				if(packetStatus == 0) {
					Thread.sleep(statusRequestDelay);
					continue;
				}
				
				// stackedAPDU stays true from dequeue until the server accepts the card response.
				// If commit or send fails, the next pass skips dequeue and commit and resends the
				// response for the same packet and seqnum instead of fetching a new one.
				if(!stackedAPDU) {
					dequeueRequest();
					// The operation timeout is paused while this packet is committed and answered.
					// It is restarted with its full 190000 ms once the response is posted, so it
					// measures time spent outside the dequeue-to-response exchange.
					operationTimeoutTimer.stop();
					DebugUtils.log("Dequeue request succeeded\n"
								+ "            APDU packet is: " + requestAPDU + "\n"
								+ "            Packet seqnum is: " + Integer.toString(currentSeqnum));
						
					commitRequest();
					DebugUtils.log("Commit request succeeded");
				}
					
				sendCardResponseRequest(sessionTerminal);
				operationTimeoutTimer.start();
				DebugUtils.log("Card response request succeeded");
				
				updateOperationProgressRequest();
				Thread.sleep(statusRequestDelay);
			}
			catch(InvalidAPDUException exception) {
				// The bad packet is dropped rather than resent, and the cancel happens at the top
				// of the next pass.
				stackedAPDU = false;
				sessionErrorHandled = false;
				cancelCurrentOperation = true;
				DebugUtils.log("Invalid APDU sent to card; APDU content: " + requestAPDU);
				listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("invalidApduExceptionMessage"));
			}
			catch(Exception exception) {
				// Only OperationStatusException ends the session here, and an interrupt ends the
				// session thread. Every other failure is handled and the loop retries.
				if(handleSessionException(exception)) return;
			}
			if(!isActive) return; /* Stop if the client has been deactivated. */
		} while(true);
		
		DebugUtils.log("Session successfully completed");
		listener.changeState(CardApp.State.StandingBy);
		listener.sendMessage(CardApp.getString("informationTitle"), CardApp.getString("operationCompleteMessage"));
		// The pause keeps the completion message visible before the timer restarts;
		// setNewSessionInterval also zeroes inactivityTime.
		Thread.sleep(operationInterval);
		setNewSessionInterval(defaultSessionInterval);
		// Cleared so the next session announces standby again.
		sessionErrorHandled = false;
	}
	
	private void prepareTerminalAndCard() throws CardException, CardNotFoundException, CardTerminalDriverException, InvalidAPDUException, TerminalNotFoundException {
		// A terminal is chosen only when none is assigned. The previous reader lock is released
		// first so other instances can claim it.
		if(assignedTerminalName == null) {
			instancesDb.unlockCardReader(); /* Release the previously locked card reader. */
			assignedTerminalName = CardApp.getChosenCarTerminalName(instancesDb);
			// Spins without pause until the lock is taken, holding the session thread meanwhile.
			if(assignedTerminalName != null) while(!instancesDb.lockCardReader(assignedTerminalName)); /* Wait until the card reader lock is acquired. */		
		}
		sessionTerminal = CardReader.getTerminalByName(assignedTerminalName); /* If fail to find a matching terminal, throws TerminalNotFoundException. */
		isTerminalPresent = true;
		
		// The serial is read once per card, and the failure handlers clear it so a replaced card
		// is read again. The global lock is released even if the read throws.
		if(cardSerialNumber.isEmpty()) {
			try {
				instancesDb.acquireReadersGlobalLock();
				cardSerialNumber = CardReader.getCardSerialNumber(sessionTerminal);
			}
			finally {
				instancesDb.freeReadersGlobalLock();
			}
		}
		// isCardPresent and wasCardChecked are set only after lookForCard returns normally.
		CardReader.lookForCard(sessionTerminal);
		isCardPresent = true;
		wasCardChecked = true;
	}
	
	/**
	 * Exception handling block for session loop.<br>
	 * @return false if the session should be continued, true if the session must be halted.
	 */
	private boolean handleSessionException(Exception exc) throws InterruptedException {
		try {
			// Rethrown only to dispatch on the type, and true is returned only for
			// OperationStatusException. An InterruptedException from one of the pauses below
			// leaves this method and ends the session thread.
			throw exc;
		}
		catch (CardException exception) {
			DebugUtils.log("CardException: " + exception);
			listener.changeState(CardApp.State.MissingCard);
			listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("cardExceptionMessage"));
			// A card I/O error drops all card and terminal state, including the terminal choice,
			// so the next pass picks a terminal and lock again.
			cardSerialNumber = "";
			sessionTerminal = null;
			assignedTerminalName = null;
			sessionErrorHandled = false;
			wasCardChecked = isTerminalPresent = isCardPresent = false;
			Thread.sleep(timeForUserAction);
		}
		catch(TerminalNotFoundException exception) {
			if(!wasMissingTerminalLogged) {
				DebugUtils.log("No terminal found!");
				listener.changeState(CardApp.State.MissingTerminal);
				listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("terminalNotFoundExceptionMessage"));
				wasMissingCardLogged = false;
				sessionErrorHandled = false;
				wasMissingTerminalLogged = true;
			}
			// State is cleared on every occurrence; only the message is limited to once.
			cardSerialNumber = "";
			sessionTerminal = null;
			assignedTerminalName = null;
			wasCardChecked = isTerminalPresent = isCardPresent = false;
			Thread.sleep(timeForUserAction);
		}
		catch(CardNotFoundException exception) {
			if(!wasMissingCardLogged) {
				DebugUtils.log("Company card not found!");
				listener.changeState(CardApp.State.MissingCard);
				listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("cardNotFoundExceptionMessage"));
				wasMissingTerminalLogged = false;
				sessionErrorHandled = false;
				wasMissingCardLogged = true;
			}
			// The terminal choice is kept; only card state is cleared.
			wasCardChecked = isCardPresent = false;
			cardSerialNumber = "";
			sessionTerminal = null;
			Thread.sleep(timeForUserAction);
		}
		catch(CardTerminalDriverException exception) {
			DebugUtils.log("Card terminal driver failure!");
			listener.changeState(CardApp.State.MissingTerminal);
			listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("carTerminalDriverErrorMessage"));
			// sessionTerminal and assignedTerminalName are kept here.
			wasMissingTerminalLogged = false;
			wasMissingCardLogged = false;
			sessionErrorHandled = false;
			wasCardChecked = isTerminalPresent = isCardPresent = false;
			cardSerialNumber = "";
			Thread.sleep(timeForUserAction);
		}
		catch(ErroneousResponseException exception) {
			DebugUtils.log("Incorrect response code for " + exception.requestType + " operation: " + exception.statusCode);
			listener.sendMessage(CardApp.getString("errorTitle"), exception.getMessage());
			sessionErrorHandled = false;
			Thread.sleep(shortNotice);
			/* Re-logging in if access has been forbidden. */
			if(exception.statusCode == 403) {
				// On 403 the stored credentials are sent again, and the decoded copy is zeroed
				// whether or not login succeeds. The session continues either way.
				char password[] = currentUserPassword.getDecodedPassword();
				DebugUtils.log("Trying to re-log in...");
				try {
					logInRequest(currentUserLogin, password);
					for(int i = 0; i < password.length; i++) password[i] = 0;
				} catch(Exception e) {
					DebugUtils.log("Unable to re-log in!");
					for(int i = 0; i < password.length; i++) password[i] = 0;
				}
			}
		}
		catch(JsResponseException exception) {
			DebugUtils.log(exception.getMessage());
			listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("responseFormatExceptionMessage"));
			sessionErrorHandled = false;
			Thread.sleep(shortNotice);
		}
		catch(InterruptedException exception) {
			// An interrupt from interruptSession ends the session thread.
			throw exception;
		}
		catch(OperationStatusException exception) {
			// A cancelled or failed operation is the only case that ends the session loop.
			listener.changeState(CardApp.State.StandingBy);
			listener.sendMessage(CardApp.getString("errorTitle"), exception.getMessage());
			DebugUtils.log("Operation ended with status \"" + exception.status + "\"");
			sessionErrorHandled = false;
			Thread.sleep(operationInterval);
			setNewSessionInterval(defaultSessionInterval);
			return true;
		}
		catch(WebConnectionError exception) {
			DebugUtils.log("Unable to establish connection!");
			listener.changeState(CardApp.State.NotConnected);
			listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("webConnectionErrorMessage"));
			Thread.sleep(shortNotice);
			setNewSessionInterval(defaultSessionInterval);
			// connectionErrorHandled false makes the next pass skip its standby or operation-begun
			// message once.
			sessionErrorHandled = connectionErrorHandled = false;
		}
		catch(Warning warning) {
			// Warnings are only logged, with no pause.
			DebugUtils.log(warning.getMessage());
		}
		catch(Exception exception) {
			java.io.StringWriter sw = new java.io.StringWriter();
			java.io.PrintWriter pw = new java.io.PrintWriter(sw);
			exception.printStackTrace(pw);
			DebugUtils.log("Unknown exception:\n" + exception + "\nStack trace:\n" + sw.toString());
			listener.sendMessage(CardApp.getString("errorTitle"), CardApp.getString("unknownExceptionMessage") + exception.getMessage());
			sessionErrorHandled = false;
			Thread.sleep(shortNotice);
		}
		return false;
	}
	
	/* MAIN HTTP INTERFACE METHODS  */
	
	/**
	 * Sends specified credentials and encoded password using POST operation.
	 * If correct credentials are given, sets isLoggedIn as true and stores the login data in HTTPSClient object in case we need to re-login.
	 * In other case throws exception.
	 * @param username login.
	 * @param password user's password.
	 * @exception WebConnectionError if client fails to establish connection with the server.
	 * @exception LogInDataException if credentials given by user are incorrect.
	 * @exception JsResponseException if server send corrupted JSON data.
	 * @exception LogInLimitOutException if amount of log in attempts has been exceeded.
	 */
	public void logInRequest(String username, char[] password) throws WebConnectionError, LogInDataException, JsResponseException, LogInLimitOutException, ErroneousResponseException {		
		JsonContainer jsobject = null;
		try {
			// Both values are percent-encoded for the form body; the password stays in char arrays
			// so it can be wiped.
			String encodedUsername = new String(encodeSpecialCharacters(username.toCharArray()));
			char encodedPassword[] = encodeSpecialCharacters(password);
			StringBuilder urlParameters = new StringBuilder("username=" + encodedUsername + "&password=");
			urlParameters.append(encodedPassword);
			
			/* Converting request parameters to UTF-8 byte array. */
			java.nio.ByteBuffer bytes = java.nio.charset.Charset.forName("UTF-8").encode(CharBuffer.wrap(urlParameters));
			// Content-Length below counts the UTF-8 bytes of this array, not characters.
			byte[] requestContent = new byte[bytes.remaining()];
			bytes.get(requestContent);

			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + logInURL);
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			prepareConnection(connection);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer.toString(requestContent.length));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			connection.setRequestProperty("X-Bypass-Language-Change", "1");
			// The log line masks the password.
			DebugUtils.logRequest("username=" + encodedUsername + "&password=********", connection, "log in");
			
			/* Sending outcoming to server. */
			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.write(requestContent);
			
			/* Clearing sensitive data. */
			bytes.clear();
			bytes.put(new byte[bytes.capacity()]);
			for(int i = 0; i < encodedPassword.length; i++) encodedPassword[i] = 0;
			for(int i = 0; i < requestContent.length; i++) requestContent[i] = 0;
			for(int i = 0; i < urlParameters.length(); i++) urlParameters.setCharAt(i, '0');
			
			writer.flush();
			jsobject = retrieveJsonResponse(connection, "log in");
			
			// Success is "ok" in any letter case. The exact limit text raises
			// LogInLimitOutException, and any other text LogInDataException. An HTTP error code
			// throws ErroneousResponseException before this point.
			if(!jsobject.getString("message").toLowerCase().equals("ok")) {
				if(jsobject.getString("message").equals("Your limit of tries is achieved, try again later")) throw new LogInLimitOutException();
				else throw new LogInDataException();
			}
			else {
				DebugUtils.log("Successfully logged in");
				isLoggedIn = true;
			}
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jsobject, "logging in");
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}
		
		/* Writing login data to object if the credentials have changed. */
		if(!currentUserLogin.equals(username) || !java.util.Arrays.equals(currentUserPassword.getDecodedPassword(), password)) {
			// Reached only after a successful login. The stored login and password are replaced
			// when either differs from the stored one.
			currentUserLogin = username;
			currentUserPassword.setDecodedPassword(password);
		}
	}
	
	/**
	 * Stops working and terminates the session on server using GET operation.
	 * Any exception that occurs during the request is ignored.
	 * @param reason reason passed to stopWorking().
	 */
	public void logOutRequest(String reason) {
		// Stops the client even when not logged in.
		stopWorking(reason);		
		if(!isLoggedIn) return;
		
		try {
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + logOutURL);
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			prepareConnection(connection);
			connection.setRequestMethod("GET");
			// Forces the GET to be sent; the response body is not read.
			connection.getResponseCode();
			DebugUtils.logRequest("", connection, "log out");
			DebugUtils.log("Successfully logged out");
		}
		catch(Exception exception) {
			/* Ignored. */
		}		
		// Cleared even if the request failed.
		isLoggedIn = false;
	}
	
	/**
	 * Sends a query via GET to server to get the latest application version name.
	 * @exception WebConnectionError if client fails to establish connection with the server.
	 * @exception JsResponseException if server send corrupted JSON data.
	 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
	 * @return latest application version name.
	 */
	public String getLatestAppVersionRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException {
		JsonContainer jsobject = null;
		try {
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + getLatestAppVersionURL + "?current_version=" + CardApp.getApplicationVersion());
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			prepareConnection(connection);
			connection.setRequestMethod("GET");
			
			DebugUtils.logRequest("", connection, "getting latest application version");
			jsobject = retrieveJsonResponse(connection, "getting latest application version");
			
			return jsobject.getString("latest_app_version");
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jsobject, "getting latest application version");
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}
	}
	
	/**
	 * Gets first available queued task from server using GET operation. Product of this method is private requestID property
	 * that stands for order ID on server, needed by next HTTPSClient methods.
	 * Can throw exception if problem occurs.
	 * Is implicitely called by startSession() method and therefore handles all exceptions in startSession() block.
	 * @exception WebConnectionError if client fails to establish connection with the server.
	 * @exception JsResponseException if server send corrupted JSON data.
	 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
	 * @return true if an enqueued task has been found in response's items array.
	 */
	private boolean getQueuedTaskRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException {
		JsonContainer jsobject = null;
		try {
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + getQueuedTaskURL + cardSerialNumber);
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			prepareConnection(connection);
			connection.setRequestMethod("GET");
			
			DebugUtils.logRequest("", connection, "fetching queued task");
			jsobject = retrieveJsonResponse(connection, "fetching queued task");
			// Only items[0] is used, since the query asks for one item.
			JsonArray items = jsobject.getArray("items");
			
			if(items.isEmpty()) return false;
			JsonObject queuedTask = items.getJsonObject(0);
			JsonObject queuedTaskRequest = queuedTask.getJsonObject("request");
			// gpsID and requestID set here drive all later operation requests.
			gpsID = queuedTaskRequest.getString("device");
			requestID = queuedTask.getInt("id");
			return true;
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jsobject, "fetching queued task");
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}
	}
	
	/**
	 * This method fetches operation data and marks operation as ready to start by changing it's status to "authorization".<br>
	 * Can throw exception if problem occurs.<br>
	 * Is implicitely called by startSession() method and therefore handles all exceptions in startSession() block.<br>
	 * @return returning true means no exception occured and proceed
	 * @throws WebConnectionError
	 * @throws JsResponseException
	 * @throws ErroneousResponseException
	 * @throws OperationStatusException
	 * @throws Warning if the operation is not in "queued" status or its status was not changed.
	 */
	private boolean getOperationDataRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException, OperationStatusException, Warning {
		JsonContainer jsobject = null;
		try {
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + requestsURL + Integer.toString(requestID));
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			prepareConnection(connection);
			connection.setRequestMethod("GET");
			
			DebugUtils.logRequest("", connection, "getting operation data");
			jsobject = retrieveJsonResponse(connection, "getting operation data");
			
			// The response text is reused as the POST body with the status switched.
			// String.replace changes every occurrence of "queued" in that text, not only the
			// status value.
			String jsString = jsobject.toString();
			if(jsobject.getString("status").equals("cancelled")) throw new OperationStatusException(CardApp.getString("operationCancelledExceptionMessage"), jsobject.getString("status"));
			if(jsobject.getString("status").equals("error")) throw new OperationStatusException(CardApp.getString("operationAuthorizationErrorMessage"), jsobject.getString("status"));
			if(!jsobject.getString("status").equals("queued")) throw new Warning("Can't begin operation authorization due to its incorrect status " + "(expected: \"queued\", was: \"" + jsobject.getString("status") + "\")!");
			/* security reasons: operation won't be unlocked if it is not in state "queued". */
			
			String newJsString = jsString.replace("queued", "authorization");
			connection.disconnect();
			
			connection = (HttpURLConnection) requestURL.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			prepareConnection(connection);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer.toString(newJsString.length()));
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.write(newJsString.getBytes("UTF-8"));
			writer.flush();
			
			DebugUtils.logRequest(newJsString, connection, "starting operation authorization");
			jsobject = retrieveJsonResponse(connection, "starting operation authorization");
			// The server must echo "authorization"; otherwise a Warning is raised.
			if(!jsobject.getString("status").equals("authorization")) throw new Warning("Operation data request failed; \"status\" in response is: "
				+ jsobject.getString("status") + ", should be: authorization");
			return true;
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jsobject, "manipulating operation data");
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}
	}
	
	/**
	 * Updates operation progress. Performed only after sending card response request.
	 * The operation progress is increased by 5 for each card response done.
	 * If the progress is already 100 or "progress" property is not found in operation data, no update request is sent.
	 * This method can never throw any exception.
	 */
	private void updateOperationProgressRequest() {
		/* Don't care if operation progress operation has successed or any error occurs. */
		JsonContainer jsobject = null;
		try {
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + requestsURL + Integer.toString(requestID));
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			prepareConnection(connection);
			connection.setRequestMethod("GET");
			
			DebugUtils.logRequest("", connection, "getting operation data for updating progress");
			jsobject = retrieveJsonResponse(connection, "getting operation data for updating progress");
			
			/* Cut substring with "progress" member. */
			String jsString = jsobject.toString();
			// The progress member is edited in the response text. Example: if the text holds
			// "progress":35 followed by a comma, that span becomes "progress":40.
			int index1 = jsString.indexOf("\"progress\"");
			// If progress is the last member there is no following comma, and the span ends at
			// the closing brace.
			int index2 = jsString.indexOf(",", index1);
			if(index2 < 0) index2 = jsString.indexOf("}", index1);

			if(index1 < 0) {
				DebugUtils.log("Progress actualization is not supported.");
				return;
			}
			// currentProgress comes from the parsed object, not the text span.
			int currentProgress = jsobject.getJsonObject().getJsonNumber("progress").intValue();
			
			String oldProgress = jsString.substring(index1, index2);
			String newJsString = jsString.replace(oldProgress, "\"progress\":" + Integer.toString(currentProgress + 5));
			connection.disconnect();
			
			// Only exactly 100 skips the POST.
			if(currentProgress == 100) return;
			connection = (HttpURLConnection) requestURL.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			prepareConnection(connection);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer.toString(newJsString.length()));
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.write(newJsString.getBytes("UTF-8"));
			writer.flush();
			DebugUtils.logRequest(newJsString, connection, "updating progress");
			
			jsobject = retrieveJsonResponse(connection, "updating progress");
		}
		catch (Exception exception) {
			DebugUtils.log("A problem occured during updating progress:\n" + exception.getMessage());
		}
	}
	
	/**
	 * Retrieves latest operation status and returns number of available APDU packets.<br>
	 * If operation is in "transfering", "transferring" or "ready" status then it returns -1.<br>
	 * @throws WebConnectionError
	 * @throws JsResponseException
	 * @throws ErroneousResponseException
	 * @throws OperationStatusException if operation is cancelled or has failed.
	 * @return number of available APDU packets, or -1 if the operation has ended.
	 */
	private int getOperationStatusRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException, OperationStatusException {
		JsonContainer jsobject = null;
		try {
			int apduCount = 0;
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + apduURL + Integer.toString(requestID) + statusURL);
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			prepareConnection(connection);
			connection.setRequestMethod("GET");
			
			DebugUtils.logRequest("", connection, "getting operation status");	
			jsobject = retrieveJsonResponse(connection, "getting operation status");		
			connection.disconnect();
			apduCount = jsobject.getInt("apdu_count");
			
			JsonContainer request = jsobject.getJsonObject("request");
			// Both spellings of "transferring", and "ready", count as completion and return -1.
			if(request.getString("status").equals("transfering") || request.getString("status").equals("transferring") || request.getString("status").equals("ready")) {
				DebugUtils.log("Operation ended with status \"" + request.getString("status") + "\"");
				return -1;
			}
			else if(request.getString("status").equals("cancelled")) throw new OperationStatusException(CardApp.getString("operationCancelledExceptionMessage"), request.getString("status"));
			else if(request.getString("status").equals("error")) throw new OperationStatusException(CardApp.getString("operationAuthorizationErrorMessage"), request.getString("status"));
			
			DebugUtils.log("Checking operation status - APDU packets available: " + Integer.toString(apduCount));
			return apduCount;
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jsobject, "getting operation status");
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}
	}
	
	/** 
	 * Using POST operation, dequeues current APDU packet for the device.
	 * Fetching current APDU packet is necessary to obtain passable APDU for card.
	 * @exception WebConnectionError if client fails to establish connection with the server.
	 * @exception JsResponseException if server send corrupted JSON data.
	 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
	 */
	private void dequeueRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException {
		JsonContainer jsobject = null;
		try {
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + apduURL + gpsID + dequeueAPDURL);
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			prepareConnection(connection);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			// POST with an empty body: the stream is opened and flushed without writing.
			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.flush();
			
			DebugUtils.logRequest("", connection, "dequeuing APDU packet");
			jsobject = retrieveJsonResponse(connection, "dequeuing APDU packet");
			JsonContainer packet = jsobject.getJsonObject("packet");
			requestAPDU = packet.getString("body");
			currentSeqnum = packet.getInt("seqnum");
			// Set as soon as the packet is stored, so a failure in commit or the card response
			// does not dequeue another packet.
			stackedAPDU = true;
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jsobject, "dequeuing APDU packet");
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}
	}
	
	/**
	 * Using POST operation, commits dequeued APDU packet for the device and checks if everything went fine.
	 * @exception WebConnectionError if client fails to establish connection with the server.
	 * @exception JsResponseException if server send corrupted JSON data or status other than OK.
	 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
	 */
	private void commitRequest() throws WebConnectionError, JsResponseException, ErroneousResponseException {	
		JsonContainer jsobject = null;
		try {
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + apduURL + gpsID + commitURL);
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			prepareConnection(connection);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.flush();
			
			DebugUtils.logRequest("", connection, "commiting APDU packet");
			jsobject = retrieveJsonResponse(connection, "commiting APDU packet");

			// Status must be exactly "OK".
			if(!jsobject.getString("status").equals("OK")) throw new JsResponseException("Commit request failed; \"status\" in response should be: OK; is: " + jsobject.getString("status"));
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jsobject, "commiting APDU packet");
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}
	}
	
	/**
	 * Sends company card response to APDU obtained from server.
	 * If the first byte of the APDU is 1, it resets the card first.
	 * @exception WebConnectionError
	 * @exception JsResponseException
	 * @exception CardNotFoundException
	 * @exception TerminalNotFoundException
	 * @exception InvalidAPDUException
	 * @exception CardException
	 * @exception ErroneousResponseException
	 * @exception Warning
	 * @param terminal card terminal used for current session.
	*/
	private void sendCardResponseRequest(CardTerminal terminal) throws WebConnectionError, JsResponseException, CardNotFoundException, TerminalNotFoundException, InvalidAPDUException, CardException, ErroneousResponseException, Warning {
		JsonContainer jsobject = null;
		try {
			// Requires whole bytes: one prefix byte plus at least one APDU byte, i.e. at least 4
			// hex characters and an even length.
			if(requestAPDU == null || requestAPDU.length() < 4 || requestAPDU.length() % 2 != 0) 
				throw new InvalidAPDUException();
			// The first byte is a prefix and is never sent to the card; value 1 resets the card
			// first. Example: "01AABB" resets the card and transmits "AABB".
			if(CardReader.HexStringToBytes(requestAPDU)[0] == 1) CardReader.resetCard(terminal);
			String responseAPDU = CardReader.transceiveAPDU(terminal, requestAPDU.substring(2, requestAPDU.length()));
			String responseJson = "{\"packet\":\"" + responseAPDU + "\", \"seqnum\":" + Integer.toString(currentSeqnum) + "}";
			DebugUtils.log("Card response is: " + responseAPDU);
			
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + apduURL + gpsID);
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			prepareConnection(connection);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.write(responseJson.getBytes("UTF-8"));
			writer.flush();
			
			DebugUtils.logRequest(responseJson, connection, "company card's response");
			jsobject = retrieveJsonResponse(connection, "sending company card's response");
			
			// On a non-OK status stackedAPDU stays true and the same response is sent again on the
			// next pass.
			if(!jsobject.getString("status").equals("OK")) throw new Warning("Card response request failed; \"status\" in response should be: OK; is: " + jsobject.getString("status"));			
			this.stackedAPDU = false;
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jsobject, "sending company card's response");
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}	
	}
	
	/**
	 * This method cancells current order on server by changing it's status to "cancelled" or "error".<br>
	 * @param causedByError true if the operation was cancelled due to technical problem, false if by user.<br>
	 * This will affect the status that will be sent to the server.
	 * @exception WebConnectionError the server is unaccessible or another connection error has occurred.
	 * @exception ErroneousResponseException if server returns incorrect HTTP status code.
	 * @exception JsResponseException server has sent command that contains invalid or corrupted data.
	 * @exception Warning operation has been already cancelled or new status was not succesfully set.
	 */
	public void cancelOperationRequest(boolean causedByError, String reason) throws WebConnectionError, ErroneousResponseException, JsResponseException, Warning {
		JsonContainer jscontainer = null;
		JSONObject jsobject;
		try {
			// causedByError chooses "error", otherwise "cancelled"; reason goes to status_message.
			String statusExcepted = causedByError ? "error" : "cancelled";
			URL requestURL = new URL(protocolUsed, hostName, portNumber, servicePath + apiURL + requestsURL + Integer.toString(requestID));
			HttpURLConnection connection = (HttpURLConnection) requestURL.openConnection();
			prepareConnection(connection);
			connection.setRequestMethod("GET");
			
			DebugUtils.log("Cancelling operation authorization...");
			DebugUtils.logRequest("", connection, "getting cancelled operation data");
			jscontainer = retrieveJsonResponse(connection, "getting cancelled operation data");
			
			/* Convert to a mutable JSON object to change the status. */
			JsonObject oldjsobject = jscontainer.getJsonObject();
			jsobject = new JSONObject(oldjsobject.toString());
			connection.disconnect();
			
			// An operation already cancelled or in error is not changed again.
			if(jsobject.getString("status").equals("cancelled") || jsobject.getString("status").equals("error")) throw new Warning("Can't cancell operation - it is already cancelled!");
			jsobject.put("status", statusExcepted);
			jsobject.put("status_message", reason);
			String newJsString = jsobject.toString();
			connection = (HttpURLConnection) requestURL.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			prepareConnection(connection);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length", Integer.toString(newJsString.length()));
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.write(newJsString.getBytes("UTF-8"));
			writer.flush();
			DebugUtils.logRequest(newJsString, connection, "cancelling operation" + (causedByError ? " caused by error occurrence" : ""));
			jscontainer = retrieveJsonResponse(connection, "cancelling operation" + (causedByError ? " caused by error occurrence" : ""));
			
			/* Reparse the response to check the new status. */
			oldjsobject = jscontainer.getJsonObject();
			jsobject = new JSONObject(oldjsobject.toString());
			
			if(!jsobject.getString("status").equals(statusExcepted)) throw new Warning("Operation cancel request failed; \"status\" in response is: "
					+ jsobject.getString("status") + ", should be: " + statusExcepted);
			DebugUtils.log("Operation authorization cancelled!");
			listener.sendMessage(CardApp.getString("informationTitle"), CardApp.getString("operationCancelledExceptionMessage"));
			// Re-arms the standby announcement for the next session.
			sessionErrorHandled = false;
		}
		catch(javax.json.stream.JsonParsingException | NullPointerException exception) {
			throw new JsResponseException(jscontainer, "cancelling operation" + (causedByError ? " caused by error occurrence" : ""));
		}
		catch(java.io.IOException exception) {
			throw new WebConnectionError();
		}	
	}
	
	
	/* GETTERS AND OTHER CONVENIENT METHODS. */
	
	/**
	 * Informs if an operation is currently in progress.
	 * @return true if an operation is in progress.
	 */
	public boolean inProgress() {
		return operationInProgress;
	}
	
	/**
	 * Informs if user is currently logged in.
	 * @return true if user is logged in.
	 */
	public boolean isLoggedIn() {
		return isLoggedIn;
	}
	
	/**
	 * Returns user's current login.
	 * @return user's current login data.
	 */
	public String getCurrentUsername() {
		return currentUserLogin;
	}
	
	/**
	 * Sets necessary default properties of connection for sending normal requests.
	 * @param connection current http(s)connection.
	 */
	private void prepareConnection(HttpURLConnection connection) {
		// connectionTimeout bounds both connecting and each read.
		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(connectionTimeout);
		connection.setRequestProperty("Host", hostName);
		connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
		connection.setRequestProperty("Connection", "keep-alive");
		connection.setRequestProperty("Accept-Language", this.language);
	}
	
	/**
	 * Stops current timer, sets new timer interval and sets it to sessionTimer object, and runs this timer (by default).
	 * Stopping timer is needed to prevent from getting new action request when the timer runs in background and is going to deliver a request and sending a new one incidentally.
	 * @param newInterval new interval in milliseconds.
	 */
	private void setNewSessionInterval(int newInterval) {
		setNewSessionInterval(newInterval, true);
	}
	
	/**
	 * Stops current timer, sets new timer interval and sets it to sessionTimer object and runs this timer (optional).
	 * Stopping timer is needed to prevent from getting new action request when the timer runs in background and is going to deliver a request and sending a new one incidentally.
	 * @param newInterval new interval in milliseconds.
	 * @param restartTimer whether to run timer automatically (true) or never (false); if false, the client is deactivated.
	 */
	private void setNewSessionInterval(int newInterval, boolean restartTimer) {
		sessionTimer.stop();
		// The watchdog timer is stopped as well and is not restarted here.
		terminalWatchdogTimer.stop();
		currentSessionInterval = newInterval;
		// Returning to the default interval resets idle time; restartTimer false also deactivates
		// the client.
		if(newInterval == defaultSessionInterval) {
			inactivityTime = 0;
		}
		sessionTimer.setDelay(newInterval);
		if(restartTimer) {
			sessionTimer.start();
		}
		else isActive = false;
	}
	
	/**
	 * Reads incoming stream from given connection associated request.<br>
	 * Logs (on DEBUG mode) code and message that the server sent.<br>
	 * If response code corresponds to success (>=200 && <300) then returns JSON container generated from response stream's contents.
	 * @param connection request's associated connection.
	 * @param requestType request source (for debugging log purposes).
	 * @return JSON container with the response contents.
	 * @throws ErroneousResponseException if response code is 300 or higher.
	 * @throws IOException 
	 */
	private JsonContainer retrieveJsonResponse(HttpURLConnection connection, String requestType) throws ErroneousResponseException, IOException {
		String lastResponse = null;
		StringBuilder buffer = new StringBuilder();
		InputStream stream;
		// Non-2xx bodies come from the error stream, which may be null when there is no body.
		if(connection.getResponseCode() / 100 == 2) stream = connection.getInputStream();
		else stream = connection.getErrorStream();
		
		if(stream != null) {
			// Decoded as UTF-8, and lines are joined with "\n" without a trailing one.
			BufferedReader input = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;
			if((line = input.readLine()) != null) buffer.append(line);
			while((line = input.readLine()) != null) {
				buffer.append("\n");
				buffer.append(line);
			}
			lastResponse = buffer.toString();
			DebugUtils.logResponse(lastResponse, connection, requestType);
		}
		// The body is logged before an HTTP error is thrown, so error details reach the log.
		if(connection.getResponseCode() >= 300) throw new ErroneousResponseException(connection.getResponseCode(), requestType);
		return new JsonContainer(Json.createReader(new StringReader(lastResponse)).readObject());
	}

	/**
	 * Replaces specified characters with %XX according with <a href="http://www.w3schools.com/tags/ref_urlencode.asp">HTML URL Encoding Reference</a><br>
	 * As parameter gets char array and returns encoded char array
	 * @param string
	 * @return
	 */
	private char[] encodeSpecialCharacters(char[] string) {
		// '%' is encoded first so the '%' signs added by later replacements are not encoded again,
		// and '+' comes before space for the same reason. Example: "a b%&" becomes "a+b%25%26".
		String[][] specialCharacters = {	{"%", "%25"}, {"/", "%2F"}, {"&", "%26"}, {"?", "%3F"}, {"@", "%40"}, 
											{"#", "%23"}, {":", "%3A"},	{"$", "%24"}, {"+", "%2B"},	{"=", "%3D"}, 
											{";", "%3B"}, {" ", "+"}};
		StringBuilder builder = new StringBuilder();
		builder.append(string);
		
		for(String[] s : specialCharacters) {
			for(int i = 0; i < builder.length(); i++) {
				if (builder.charAt(i) == s[0].charAt(0)) builder.replace(i, i + 1, s[1]);
			}
		}
		char result[] = new char[builder.length()];
		for(int i = 0; i < builder.length(); i++) {
			result[i] = builder.charAt(i);
			builder.setCharAt(i, '0');
		}
		return result;
	}
	/**
	 * Checks for presence of status actualization API.<br>
	 * This should be done exactly once every time the application starts.
	 * @exception WebConnectionError
	 * @exception JsResponseException
	 * @exception ErroneousResponseException
	 * @see statusClient.checkApiPresence().
	 */
	public void checkStatusActualizationApiPresence() throws WebConnectionError, JsResponseException, ErroneousResponseException {
		// Until this runs, isApiPresent is false and every status-client call does nothing.
		statusClient.checkApiPresence();
	}
}
