/*
 * Routes each request through one synchronized handler by method and path, so all the maps and
 * counters are shared state that is changed one request at a time. Apart from login, logout and
 * the version query, requests under the API path need a session cookie that a successful login
 * issued, or they get 403. An operation stays queued until a POST to its request sets another
 * status. While that status is authorization, the device dequeues packets in order and posts each
 * card answer with its sequence number. Once every packet has an answer, the operation's status
 * becomes transferring and no more packets are given.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the company server; not the real server. A small HTTP server on localhost that
 * answers, from its own state, the requests HTTPSClient sends: log in and out, the latest version,
 * the client status registry, the queue of operations and the APDU exchange of each operation.
 * It prints one line for each request it handles and each card answer it keeps.
 * Arguments: [--port P] [--latest VERSION] [--user NAME:PASSWORD]... [--operation CARD:DEVICE:HEX,HEX...]...
 * Port 0 (the default) takes a free port; the first line printed names it.
 */
public class CompanyServerStub implements HttpHandler {
	/**
	 * Exact answer to a login once a user has made 3 wrong tries in a row
	 */
	private static final String limitMessage = "Your limit of tries is achieved, try again later";
	private static final String apiPath = "/api/tachograph/v1/";
	private static final String clientStatusPath = apiPath + "client-status";
	private static final int triesLimit = 3;
	
	/**
	 * An operation given at start: its card, its device, the packets for the card and the answers kept
	 */
	private static class Operation {
		String card;
		String device;
		List<String> packets = new ArrayList<String>();
		List<String> answers = new ArrayList<String>();
		JsonObject data;
	}
	
	/**
	 * When false, client-status answers 404, as on a server without the status API
	 */
	public boolean statusApi = true;
	
	private final HttpServer server;
	private String latestVersion = "1.5.5";
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> wrongTries = new HashMap<String, Integer>();
	private final Set<String> sessions = new HashSet<String>();
	private final Map<Integer, JsonObject> clients = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Integer, Operation> operations = new LinkedHashMap<Integer, Operation>();
	private int lastClientId = 0;
	
	public CompanyServerStub(String... args) throws IOException {
		int port = 0;
		for(int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			if(args[i].equals("--port")) port = Integer.parseInt(value);
			else if(args[i].equals("--latest")) latestVersion = value;
			else if(args[i].equals("--user")) passwords.put(value.substring(0, value.indexOf(':')), value.substring(value.indexOf(':') + 1));
			else if(args[i].equals("--operation")) addOperation(value.split(":"));
			else throw new IllegalArgumentException("Unknown argument " + args[i]);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		System.out.println("Company server stand-in listening on port " + getPort());
	}
	
	public static void main(String[] args) throws IOException {
		new CompanyServerStub(args);
	}
	
	public int getPort() {
		return server.getAddress().getPort();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	/**
	 * @return the stored object of operation id, as the server answers it
	 */
	public synchronized JsonObject getOperation(int id) {
		return operations.get(id).data;
	}
	
	/**
	 * @return the card answers kept for operation id
	 */
	public synchronized List<String> getAnswers(int id) {
		return operations.get(id).answers;
	}
	
	/**
	 * @return the client status entries registered now
	 */
	public synchronized Map<Integer, JsonObject> getClients() {
		return new LinkedHashMap<Integer, JsonObject>(clients);
	}
	
	private void addOperation(String[] parts) {
		Operation operation = new Operation();
		int id = operations.size() + 1;
		operation.card = parts[0];
		operation.device = parts[1];
		for(String packet : parts[2].split(","))
			operation.packets.add(packet);
		// progress stands last, as the server sends it
		operation.data = Json.createObjectBuilder().add("id", id).add("card_number", operation.card)
				.add("request", Json.createObjectBuilder().add("device", operation.device))
				.add("status", "queued").add("status_message", "").add("progress", 0).build();
		operations.put(id, operation);
	}
	
	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		String answer;
		
		try {
			if(method.equals("POST") && path.equals("/account/zaloguj/"))
				answer = logIn(exchange, body);
			else if(method.equals("GET") && path.equals("/account/wyloguj/")) {
				sessions.remove(getSession(exchange));
				answer = "{}";
			}
			else if(method.equals("GET") && path.equals(apiPath + "tachoappinfo"))
				answer = Json.createObjectBuilder().add("latest_app_version", latestVersion).build().toString();
			else if(!path.startsWith(apiPath))
				throw new StatusException(404);
			else if(!sessions.contains(getSession(exchange)))
				throw new StatusException(403);
			else if(path.startsWith(clientStatusPath))
				answer = clientStatus(method, path.substring(clientStatusPath.length()), body);
			else
				answer = operationRequest(method, path.substring(apiPath.length()), exchange.getRequestURI().getQuery(), body);
		}
		catch(StatusException exception) {
			code = exception.code;
			answer = "{\"detail\":\"" + code + "\"}";
		}
		System.out.println(method + " " + exchange.getRequestURI() + " -> " + code);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try(OutputStream stream = exchange.getResponseBody()) {
			stream.write(bytes);
		}
	}
	
	private String logIn(HttpExchange exchange, String body) {
		Map<String, String> form = new HashMap<String, String>();
		for(String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if(equals > 0) form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		String username = form.getOrDefault("username", "");
		String message;
		if(wrongTries.getOrDefault(username, 0) >= triesLimit)
			message = limitMessage;
		else if(form.getOrDefault("password", "").equals(passwords.get(username))) {
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			wrongTries.remove(username);
			exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
			message = "ok";
			System.out.println("Logged in: " + username);
		}
		else {
			wrongTries.put(username, wrongTries.getOrDefault(username, 0) + 1);
			message = "Incorrect user name or password";
		}
		return Json.createObjectBuilder().add("message", message).build().toString();
	}
	
	private String getSession(HttpExchange exchange) {
		for(String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
			for(String cookie : header.split(";"))
				if(cookie.trim().startsWith("sessionid="))
					return cookie.trim().substring("sessionid=".length());
		return null;
	}
	
	private String clientStatus(String method, String rest, String body) throws StatusException {
		if(!statusApi)
			throw new StatusException(404);
		if(rest.isEmpty() && method.equals("GET")) {
			JsonArrayBuilder items = Json.createArrayBuilder();
			for(JsonObject client : clients.values())
				items.add(client);
			return Json.createObjectBuilder().add("totalCount", clients.size()).add("items", items).build().toString();
		}
		int id;
		if(rest.isEmpty() && method.equals("POST"))
			id = ++lastClientId;
		else if(rest.matches("/[0-9]+") && clients.containsKey(Integer.parseInt(rest.substring(1))))
			id = Integer.parseInt(rest.substring(1));
		else
			throw new StatusException(404);
		
		if(method.equals("DELETE")) {
			clients.remove(id);
			return "{}";
		}
		if(!method.equals("POST"))
			throw new StatusException(405);
		JsonObjectBuilder client = Json.createObjectBuilder(Json.createReader(new StringReader(body)).readObject());
		clients.put(id, client.add("id", id).build());
		return clients.get(id).toString();
	}
	
	private String operationRequest(String method, String rest, String query, String body) throws StatusException {
		String[] parts = rest.split("/");
		if(parts[0].equals("queue") && method.equals("GET")) {
			String card = "";
			for(String pair : (query == null ? "" : query).split("&"))
				if(pair.startsWith("card_number="))
					card = pair.substring("card_number=".length());
			JsonArrayBuilder items = Json.createArrayBuilder();
			for(Operation operation : operations.values())
				if(operation.card.equals(card) && operation.data.getString("status").equals("queued"))
					items.add(operation.data);
			return Json.createObjectBuilder().add("items", items).build().toString();
		}
		if(parts[0].equals("requests") && parts.length == 2) {
			Operation operation = findById(parts[1]);
			if(method.equals("POST")) {
				JsonObject changed = Json.createReader(new StringReader(body)).readObject();
				JsonObjectBuilder data = Json.createObjectBuilder(operation.data);
				for(String key : new String[] {"status", "status_message", "progress"})
					if(changed.containsKey(key))
						data.add(key, changed.get(key));
				operation.data = data.build();
				System.out.println("Operation " + parts[1] + ": status " + operation.data.getString("status") + ", progress " + operation.data.get("progress"));
			}
			return operation.data.toString();
		}
		if(parts[0].equals("apdu") && parts.length == 3 && parts[2].equals("status") && method.equals("GET")) {
			Operation operation = findById(parts[1]);
			String status = operation.data.getString("status");
			int left = status.equals("authorization") ? operation.packets.size() - operation.answers.size() : 0;
			return Json.createObjectBuilder().add("apdu_count", left).add("request", Json.createObjectBuilder().add("status", status)).build().toString();
		}
		if(parts[0].equals("apdu") && parts.length >= 2 && method.equals("POST")) {
			Operation operation = null;
			for(Operation candidate : operations.values())
				if(candidate.device.equals(parts[1]) && candidate.data.getString("status").equals("authorization"))
					operation = candidate;
			if(operation == null || operation.answers.size() == operation.packets.size())
				throw new StatusException(404);
			int seqnum = operation.answers.size() + 1;
			if(parts.length == 3 && parts[2].equals("dequeue"))
				return Json.createObjectBuilder().add("packet", Json.createObjectBuilder().add("body", operation.packets.get(seqnum - 1)).add("seqnum", seqnum)).build().toString();
			if(parts.length == 3 && parts[2].equals("commit"))
				return "{\"status\":\"OK\"}";
			if(parts.length == 2) {
				JsonObject response = Json.createReader(new StringReader(body)).readObject();
				if(response.getInt("seqnum") != seqnum)
					return "{\"status\":\"WRONG_SEQNUM\"}";
				operation.answers.add(response.getString("packet"));
				System.out.println("Card answer for operation " + operation.data.getInt("id") + " packet " + seqnum + ": " + response.getString("packet"));
				if(operation.answers.size() == operation.packets.size()) {
					operation.data = Json.createObjectBuilder(operation.data).add("status", "transferring").build();
					System.out.println("Operation " + operation.data.getInt("id") + ": status transferring");
				}
				return "{\"status\":\"OK\"}";
			}
		}
		throw new StatusException(404);
	}
	
	private Operation findById(String id) throws StatusException {
		Operation operation = id.matches("[0-9]+") ? operations.get(Integer.parseInt(id)) : null;
		if(operation == null)
			throw new StatusException(404);
		return operation;
	}
	
	private static class StatusException extends Exception {
		final int code;
		
		StatusException(int code) {
			this.code = code;
		}
	}
}
