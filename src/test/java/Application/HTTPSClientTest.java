/*
 * Drives HTTPSClient against a CompanyServerStub in this JVM and the card reader stub, with a
 * fresh cardApp.db and one registered instance per test. The client reports through listener into
 * messages and states. These lists are filled from client threads and so are locked, and tests
 * poll them, or the server's operation state, with waitUntil. Most tests log in, check the status
 * API, start the client and then steer it. They post to the server with request, change the
 * readers file, or fire the client's private timers by reflection.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.CompanyServerStub;

/**
 * HTTPSClient against the company server and card reader stand-ins.
 */
class HTTPSClientTest {
	CompanyServerStub server;
	CrossInstanceDatabase database;
	HTTPSClient client;
	/**
	 * Card number handed to the server's operation; the tests that wait for standingByMessage set
	 * it to 1.
	 */
	String operationCard = "123456789";
	/**
	 * Each entry is caption + ": " + message, which is why count matches on the end of the entry.
	 */
	final List<String> messages = new ArrayList<String>();
	final List<Object> states = new ArrayList<Object>();
	
	final MessageListener listener = new MessageListener() {
		@Override
		public void sendMessage(String caption, String message) {
			synchronized(messages) {
				messages.add(caption + ": " + message);
			}
		}
		
		@Override
		public void changeState(Object state) {
			synchronized(states) {
				states.add(state);
			}
		}
	};
	
	@BeforeEach
	void setUp() throws Exception {
		// Texts are loaded by reflection so CardApp.getString works without starting the program;
		// the database file is deleted so instance numbering starts over.
		StandIns.loadTexts();
		StandIns.setReaders("Reader 0=" + StandIns.companyCard + "\n");
		new File(CardApp.getApplicationDirectoryPath() + "cardApp.db").delete();
		database = new CrossInstanceDatabase();
		database.registerAppInstance();
	}
	
	@AfterEach
	void tearDown() {
		// Client first, then server, then database; client and server stay null when a test never
		// made them or already stopped the server.
		if(client != null)
			client.stopWorking("test ended");
		if(server != null)
			server.stop();
		database.shutdown();
	}
	
	/**
	 * Starts the server stand-in with the user user:password and an operation of these packets
	 * for operationCard, and logs a client in.
	 */
	void logIn(String... packets) throws Exception {
		// The operation argument is CARD:device1:PACKET,PACKET,..., each packet a command APDU in
		// hex.
		server = new CompanyServerStub("--user", "user:password", "--operation", operationCard + ":device1:" + String.join(",", packets));
		client = newClient(server.getPort());
		client.logInRequest("user", "password".toCharArray());
	}
	
	HTTPSClient newClient(int port) {
		return new HTTPSClient("localhost", String.valueOf(port), 2000, false, true, listener, "1.5.5", "TachoCardAuthorizer", database, "PL");
	}
	
	/**
	 * Polls up to 300 times at 100 ms, about 30 s, then asserts the condition once more.
	 */
	static void waitUntil(BooleanSupplier condition) throws Exception {
		for(int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
	
	long count(String key) {
		synchronized(messages) {
			// Matches on the resource text for key, so messages count whatever their caption.
			return messages.stream().filter(message -> message.endsWith(CardApp.getString(key))).count();
		}
	}
	
	boolean sent(String key) {
		return count(key) > 0;
	}
	
	String status() {
		// Operation 1 is the only operation logIn gives the server.
		return server.getOperation(1).getString("status");
	}
	
	/**
	 * Sends a request to the server stand-in with the client's session cookie.
	 */
	int request(String method, String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http", "localhost", server.getPort(), path).openConnection();
		connection.setRequestMethod(method);
		// Output is enabled only when there is a body; getResponseCode sends the request and waits
		// for the reply.
		if(body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}
	
	@Test
	void logInErrors() throws Exception {
		logIn("0000A4020C020002");
		// Three wrong passwords each throw LogInDataException; the fourth try is refused with
		// LogInLimitOutException even though the password is right, and a closed port then gives
		// WebConnectionError.
		assertThrows(LogInDataException.class, () -> client.logInRequest("user", "wrong".toCharArray()));
		assertThrows(LogInDataException.class, () -> client.logInRequest("user", "wrong".toCharArray()));
		assertThrows(LogInDataException.class, () -> client.logInRequest("user", "wrong".toCharArray()));
		assertThrows(LogInLimitOutException.class, () -> client.logInRequest("user", "password".toCharArray()));
		int closedPort = server.getPort();
		server.stop();
		server = null;
		assertThrows(WebConnectionError.class, () -> newClient(closedPort).logInRequest("user", "password".toCharArray()));
	}
	
	@Test
	void latestVersionIsAskedWithoutLogin() throws Exception {
		server = new CompanyServerStub("--latest", "1.6.0");
		client = newClient(server.getPort());
		assertEquals("1.6.0", client.getLatestAppVersionRequest());
	}
	
	@Test
	void operationRunsWithoutStatusApi() throws Exception {
		logIn("0100A4040C06FF544143484F", "0000A4020C020002", "0000B0000019");
		// Sets a status message with Polish letters before the client runs; it must come back
		// unchanged at the end.
		assertEquals(200, request("POST", "/api/tachograph/v1/requests/1", "{\"status_message\":\"Zażółć\"}"));
		server.statusApi = false;
		client.checkStatusActualizationApiPresence();
		client.startWorking();
		waitUntil(() -> status().equals("transferring"));
		// As the stub answers them: the tacho select and the identification select give 9000, and
		// the read gives the card contents plus 9000; the client must then have unregistered.
		assertEquals(List.of("9000", "9000", StandIns.companyCard + "9000"), server.getAnswers(1));
		waitUntil(() -> sent("operationCompleteMessage"));
		assertEquals(0, server.getClients().size());
		// Echoed back in the client's posts; the tests' JVM runs with a default charset other than UTF-8.
		assertEquals("Zażółć", server.getOperation(1).getString("status_message"));
	}
	
	@Test
	void registrationRefusedWhileAnotherInstanceHasCard() throws Exception {
		logIn("0000A4020C020002");
		client.checkStatusActualizationApiPresence();
		// The posted client status reports a card inserted; startWorking must then report
		// registerFailureMessage, with operation 1 still queued and one client on the server.
		assertEquals(200, request("POST", "/api/tachograph/v1/client-status", "{\"card_inserted\":true}"));
		client.startWorking();
		waitUntil(() -> sent("registerFailureMessage"));
		assertEquals("queued", status());
		assertEquals(1, server.getClients().size());
	}
	
	@Test
	void cancelledOperationStopsTheSession() throws Exception {
		logIn("0000A4020C020002", "0000A4020C020002", "0000A4020C020002", "0000A4020C020002");
		client.checkStatusActualizationApiPresence();
		client.startWorking();
		// Cancelling after progress reaches 5 lands mid-operation: only one of the four packets
		// may have been answered.
		waitUntil(() -> server.getOperation(1).getInt("progress") == 5);
		assertEquals(200, request("POST", "/api/tachograph/v1/requests/1", "{\"status\":\"cancelled\"}"));
		waitUntil(() -> sent("operationCancelledExceptionMessage"));
		waitUntil(() -> !client.inProgress());
		assertEquals(1, server.getAnswers(1).size());
		assertTrue(messages.contains(CardApp.getString("errorTitle") + ": " + CardApp.getString("operationCancelledExceptionMessage")));
	}
	
	@Test
	void operationTimeoutEndsTheSessionWithError() throws Exception {
		logIn("0000A4020C020002", "0000A4020C020002", "0000A4020C020002", "0000A4020C020002", "0000A4020C020002", "0000A4020C020002");
		client.checkStatusActualizationApiPresence();
		client.startWorking();
		waitUntil(() -> server.getAnswers(1).size() == 1);
		Field timer = HTTPSClient.class.getDeclaredField("operationTimeoutTimer");
		timer.setAccessible(true);
		// The private timer is passed as the event source, as when it fires; the operation must
		// end in error before all six packets are answered.
		client.actionPerformed(new ActionEvent(timer.get(client), ActionEvent.ACTION_PERFORMED, null));
		assertEquals("error", status());
		assertTrue(server.getAnswers(1).size() < 6);
	}
	
	@Test
	void invalidApduCancelsWithError() throws Exception {
		// The second packet is a two-byte command, which must be rejected as an invalid APDU, so
		// only the first is answered and the operation ends in error.
		logIn("0000A4020C020002", "0000");
		client.checkStatusActualizationApiPresence();
		client.startWorking();
		waitUntil(() -> status().equals("error"));
		assertTrue(sent("invalidApduExceptionMessage"));
		assertEquals(List.of("9000"), server.getAnswers(1));
	}
	
	@Test
	void forbiddenRequestLogsInAgain() throws Exception {
		logIn("0000A4020C020002", "0000A4020C020002", "0000A4020C020002");
		client.checkStatusActualizationApiPresence();
		client.startWorking();
		waitUntil(() -> server.getAnswers(1).size() == 1);
		// A logout request to the server mid-operation; the client must report
		// operationForbiddenExceptionMessage and still bring the operation to transferring.
		assertEquals(200, request("GET", "/account/wyloguj/", null));
		waitUntil(() -> status().equals("transferring"));
		assertTrue(sent("operationForbiddenExceptionMessage"));
	}
	
	@Test
	void watchdogAnnouncesCardRemovalAndReturn() throws Exception {
		operationCard = "1";
		logIn("0000A4020C020002");
		client.checkStatusActualizationApiPresence();
		client.startWorking();
		waitUntil(() -> count("standingByMessage") == 1);
		Field field = HTTPSClient.class.getDeclaredField("terminalWatchdogTimer");
		field.setAccessible(true);
		Timer watchdog = (Timer) field.get(client);
		assertTrue(watchdog.isRunning());
		// Empties the reader and runs the watchdog's listener directly instead of waiting for the
		// timer, expecting a missing-card message and the MissingCard state; once the card is
		// back, a second standingByMessage must follow.
		StandIns.setReaders("Reader 0=\n");
		watchdog.getActionListeners()[0].actionPerformed(null);
		assertTrue(sent("cardNotFoundExceptionMessage"));
		assertEquals(CardApp.State.MissingCard, states.get(states.size() - 1));
		StandIns.setReaders("Reader 0=" + StandIns.companyCard + "\n");
		watchdog.getActionListeners()[0].actionPerformed(null);
		waitUntil(() -> count("standingByMessage") == 2);
	}
	
	@Test
	void sleepsAfterAnHourWithoutOperations() throws Exception {
		operationCard = "1";
		logIn("0000A4020C020002");
		client.checkStatusActualizationApiPresence();
		client.startWorking();
		waitUntil(() -> server.getClients().size() == 1 && sent("standingByMessage"));
		Thread.sleep(500);
		Field inactivity = HTTPSClient.class.getDeclaredField("inactivityTime");
		inactivity.setAccessible(true);
		// Puts inactivity 50,000 ms short of an hour, 3,550,000 ms; the session timer tick fired
		// next must make the client fall asleep, enter Sleeping and leave the server's client
		// list.
		inactivity.set(client, 3600000 - 50000);
		Field timer = HTTPSClient.class.getDeclaredField("sessionTimer");
		timer.setAccessible(true);
		client.actionPerformed(new ActionEvent(timer.get(client), ActionEvent.ACTION_PERFORMED, null));
		assertTrue(sent("fallingAsleepMessage"));
		assertEquals(CardApp.State.Sleeping, states.get(states.size() - 1));
		assertEquals(0, server.getClients().size());
	}
}
