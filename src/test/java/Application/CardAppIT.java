/*
 * Drives the packaged program end to end as child processes of bash stubs/start.sh. Each child
 * gets a temporary readers file through READERS_FILE and the X display through DISPLAY. Program
 * collects every line the script prints on a daemon thread, and the tests poll those lines with
 * waitFor while xdotool clicks and types into the program's windows and tray menu. startDesktop
 * sets up one display for the whole class, and stopProgram ends each test's program and its
 * descendants before the next test. Most tests write target/config.dat before starting the
 * program.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the packaged program the way a user starts it, through stubs/start.sh, against the server
 * and card reader stand-ins, and reads the server stand-in's output and the desktop's windows.
 */
class CardAppIT {
	/**
	 * Card contents put into the readers file; the expected answer to packet 3 is this same text
	 * followed by 9000.
	 */
	static final String companyCard = "00000000075BCD1500112233445566778899AABBCCDDEEFF00";
	/**
	 * Readers file text with a single reader holding companyCard.
	 */
	static final String oneReader = "Reader 0=" + companyCard + "\n";
	/**
	 * Relative to the working directory; windowsAndMenu reads it back to see what the program
	 * stored.
	 */
	static final Path config = Paths.get("target/config.dat");
	/**
	 * Set once by startDesktop, from the environment or from Xvfb, and passed to every child
	 * process.
	 */
	static String display;
	/**
	 * Processes started by startDesktop for stopDesktop to destroy; stays empty when DISPLAY was
	 * already set.
	 */
	static List<Process> desktop = new ArrayList<Process>();
	/**
	 * The program of the running test, ended by stopProgram; the second instance in windowsAndMenu
	 * is a local that is expected to exit on its own.
	 */
	Program program;
	
	/**
	 * The start script run as a child process; its output lines are collected.
	 */
	static class Program {
		final Process process;
		final List<String> lines = new ArrayList<String>();
		
		/**
		 * readerLines go into a new temp file before the script starts, so its first read already
		 * sees them; stderr is merged into stdout so one reader thread sees all output.
		 */
		Program(String readerLines, String... args) throws Exception {
			Path readers = Files.createTempFile("readers", ".txt");
			Files.writeString(readers, readerLines);
			List<String> command = new ArrayList<String>(List.of("bash", "stubs/start.sh"));
			command.addAll(List.of(args));
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
			builder.environment().put("DISPLAY", display);
			builder.environment().put("READERS_FILE", readers.toString());
			process = builder.start();
			// Drains output for the life of the child so it never stalls on a full pipe; end of
			// stream or any read error just ends the thread.
			Thread reader = new Thread(() -> {
				try(BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for(String line; (line = input.readLine()) != null;)
						synchronized(lines) {
							lines.add(line);
						}
				} catch(Exception exception) {
				}
			});
			// Daemon, so a thread still reading never keeps the test JVM alive.
			reader.setDaemon(true);
			reader.start();
		}
		
		/**
		 * Counts matching lines, not occurrences: a line holding text twice counts once.
		 */
		int count(String text) {
			synchronized(lines) {
				return (int) lines.stream().filter(line -> line.contains(text)).count();
			}
		}
		
		/**
		 * Polls up to 600 times at 100 ms, about 60 s, then asserts, listing every collected line
		 * on failure; for example waitFor("Logged in: user", 2) passes only after a second
		 * matching line appears.
		 */
		void waitFor(String text, int times) throws Exception {
			for(int i = 0; i < 600 && count(text) < times; i++)
				Thread.sleep(100);
			assertTrue(count(text) >= times, "'" + text + "' x" + times + " in:\n" + String.join("\n", lines));
		}
		
		void stop() throws Exception {
			// The descendants are listed before anything is destroyed, because the snapshot
			// reflects the process tree at the moment of the call; each process then gets up to 30
			// s to exit, and onExit().get throws TimeoutException otherwise.
			List<ProcessHandle> processes = new ArrayList<ProcessHandle>(process.descendants().toList());
			processes.add(process.toHandle());
			for(ProcessHandle handle : processes)
				handle.destroy();
			for(ProcessHandle handle : processes)
				handle.onExit().get(30, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Keeps an inherited DISPLAY; otherwise starts Xvfb and trayer and waits, with a --sync
	 * search, until a window named exactly panel exists for clickMenuItem to use.
	 */
	@BeforeAll
	static void startDesktop() throws Exception {
		display = System.getenv("DISPLAY");
		if(display != null)
			return;
		// With -displayfd 1, Xvfb prints its chosen display number on stdout; the first line is
		// read and prefixed with a colon, so 99 becomes :99.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp").start();
		desktop.add(xvfb);
		display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
		ProcessBuilder trayer = new ProcessBuilder("trayer", "--edge", "bottom", "--align", "right", "--widthtype", "request");
		trayer.environment().put("DISPLAY", display);
		desktop.add(trayer.start());
		xdotool("search", "--sync", "--name", "^panel$");
	}
	
	/**
	 * Destroys only what startDesktop started; nothing when DISPLAY was inherited.
	 */
	@AfterAll
	static void stopDesktop() {
		desktop.forEach(Process::destroy);
	}
	
	@AfterEach
	void stopProgram() throws Exception {
		// A test that never set program skips this, since JUnit gives each test a new instance
		// with program null.
		if(program != null)
			program.stop();
	}
	
	/**
	 * Wrapped in timeout 20 so a --sync search that never matches ends after 20 s. Returns trimmed
	 * stdout, empty when a search finds nothing; stdout is read fully before waitFor so the child
	 * cannot stall on its output.
	 */
	static String xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of("timeout", "20", "xdotool"));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().put("DISPLAY", display);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes()).trim();
		process.waitFor();
		return output;
	}
	
	/**
	 * Ids of visible windows whose name matches the regex name; an empty string means none.
	 */
	static String visibleWindow(String name) throws Exception {
		return xdotool("search", "--onlyvisible", "--name", name);
	}
	
	/**
	 * Keeps polling while isEmpty() == visible, that is while the wrong state holds, for up to 100
	 * × 100 ms, then asserts the wanted state.
	 */
	static void waitForWindow(String name, boolean visible) throws Exception {
		for(int i = 0; i < 100 && visibleWindow(name).isEmpty() == visible; i++)
			Thread.sleep(100);
		assertEquals(visible, !visibleWindow(name).isEmpty(), name);
	}
	
	/**
	 * x and y are relative to the window; the 300 ms pause gives the program time to react before
	 * the next xdotool step.
	 */
	static void click(String window, int x, int y) throws Exception {
		xdotool("mousemove", "--window", window, String.valueOf(x), String.valueOf(y), "click", "1");
		Thread.sleep(300);
	}
	
	/**
	 * Opens the tray icon's popup menu with a right click and clicks its item number item.
	 */
	static void clickMenuItem(int item) throws Exception {
		String panel = xdotool("search", "--name", "^panel$");
		// Raised first so the right click at 13,13 lands on the panel and not on a window above
		// it.
		xdotool("windowraise", panel);
		xdotool("mousemove", "--window", panel, "13", "13", "click", "3");
		// Blocks until the popup is visible, bounded by xdotool's 20 s timeout.
		xdotool("search", "--sync", "--onlyvisible", "--name", "XPopupMenuPeer");
		String popup = visibleWindow("XPopupMenuPeer");
		// The popup height is split into four equal slots and the click goes to the middle of slot
		// item: height*(2*item+1)/8; a 96-pixel popup gives y 12 for item 0, 36 for item 1 and 84
		// for item 3.
		int height = Integer.parseInt(xdotool("getwindowgeometry", "--shell", popup).replaceAll("(?s).*HEIGHT=(\\d+).*", "$1"));
		click(popup, 20, height * (2 * item + 1) / 8);
	}
	
	static void writeConfig(String text) throws Exception {
		// target is created first so a clean checkout has somewhere to write; any earlier content
		// is replaced.
		Files.createDirectories(config.getParent());
		Files.writeString(config, text);
	}
	
	static String encodedPassword() {
		// Built with PasswordContainer so the tests can store it in config.dat as the saved
		// password.
		return new PasswordContainer("password".toCharArray()).getEncodedPassword();
	}
	
	/**
	 * Each waitFor checks only that its line appeared, not the order in which lines came; packet
	 * 3's answer must be the card contents followed by 9000.
	 */
	@Test
	void authorizesTheQueuedOperation() throws Exception {
		writeConfig("username=user\npassword=" + encodedPassword() + "\n");
		program = new Program(oneReader);
		program.waitFor("Operation 1: status transferring", 1);
		program.waitFor("Logged in: user", 1);
		program.waitFor("POST /api/tachograph/v1/client-status -> 200", 1);
		program.waitFor("Operation 1: status authorization, progress 0", 1);
		for(int packet = 1; packet <= 3; packet++)
			program.waitFor("Card answer for operation 1 packet " + packet + ": ", 1);
		program.waitFor("Card answer for operation 1 packet 3: " + companyCard + "9000", 1);
		program.waitFor("Operation 1: status authorization, progress 10", 1);
	}
	
	@Test
	void windowsAndMenu() throws Exception {
		// The unknown languageVersion XX is expected to be rewritten to PL once the login window
		// shows.
		writeConfig("username=user\nlanguageVersion=XX\n");
		program = new Program(oneReader);
		waitForWindow("Logowanie", true);
		assertTrue(Files.readString(config).contains("languageVersion=PL"));
		
		String login = visibleWindow("Logowanie");
		// Clicks at 300,47 and types a wrong password, then clicks at 100,90; the server sees the
		// login post and answers 200, but no Logged in line may follow.
		click(login, 300, 47);
		xdotool("type", "wrong");
		click(login, 100, 90);
		program.waitFor("POST /account/zaloguj/ -> 200", 1);
		// The pause gives a wrongly accepted login time to show before checking that the window
		// stays and nothing was logged in.
		Thread.sleep(1000);
		waitForWindow("Logowanie", true);
		assertEquals(0, program.count("Logged in"));
		
		click(login, 300, 47);
		// ctrl+a then BackSpace clears the text typed before.
		xdotool("key", "ctrl+a", "BackSpace");
		xdotool("type", "password");
		// Clicked before submitting; the config check below then expects the password to be
		// stored.
		click(login, 240, 90);
		click(login, 100, 90);
		program.waitFor("Logged in: user", 1);
		waitForWindow("Logowanie", false);
		// The test expects each = of the encoded password written escaped as \=.
		assertTrue(Files.readString(config).contains("password=" + encodedPassword().replace("=", "\\=")));
		
		// Opens the about window from menu item 1 and closes it with Escape twice, so reopening
		// after closing is checked; the click at 10,10 focuses it so Escape reaches it.
		for(int time = 0; time < 2; time++) {
			clickMenuItem(1);
			waitForWindow("O programie", true);
			click(visibleWindow("O programie"), 10, 10);
			xdotool("key", "Escape");
			waitForWindow("O programie", false);
		}
		
		// A second instance on the same config must exit within 60 s while the first one keeps
		// running.
		Program second = new Program(oneReader);
		assertTrue(second.process.waitFor(60, TimeUnit.SECONDS));
		assertTrue(program.process.isAlive());
		
		// Menu item 0 logs out, the server seeing GET /account/wyloguj/, and brings back the login
		// window; logging in again gives a second Logged in line.
		clickMenuItem(0);
		program.waitFor("GET /account/wyloguj/ -> 200", 1);
		waitForWindow("Logowanie", true);
		login = visibleWindow("Logowanie");
		click(login, 300, 47);
		xdotool("key", "ctrl+a", "BackSpace");
		xdotool("type", "password");
		click(login, 100, 90);
		program.waitFor("Logged in: user", 2);
		
		// Menu item 3 must make the program exit within 30 s, log out a second time and leave no
		// cardApp.tmp in the home directory.
		clickMenuItem(3);
		assertTrue(program.process.waitFor(30, TimeUnit.SECONDS));
		program.waitFor("GET /account/wyloguj/ -> 200", 2);
		assertFalse(new File(System.getProperty("user.home"), "cardApp.tmp").exists());
	}
	
	@Test
	void printsTheVersion() throws Exception {
		// With -version the process must end by itself, having printed 1.5.5.
		program = new Program(oneReader, "-version");
		assertTrue(program.process.waitFor(60, TimeUnit.SECONDS));
		program.waitFor("1.5.5", 1);
	}
	
	@Test
	void chosenReaderIsUsed() throws Exception {
		writeConfig("username=user\npassword=" + encodedPassword() + "\n");
		// Reader A is empty and Reader B holds the company card; with two readers listed, the
		// reader choice dialog is expected.
		program = new Program("Reader A=\nReader B=" + companyCard + "\n");
		waitForWindow("Wybór czytnika kart", true);
		String dialog = visibleWindow("Wybór czytnika kart");
		// The list is refilled with card marks just after the dialog shows; the clicks wait for that.
		Thread.sleep(1000);
		// Clicks at x 235 and y 26, 65 and 81; the dialog must then close and operation 1 reach
		// transferring.
		click(dialog, 235, 26);
		click(dialog, 235, 65);
		click(dialog, 235, 81);
		waitForWindow("Wybór czytnika kart", false);
		program.waitFor("Operation 1: status transferring", 1);
	}
	
	@Test
	void debugRunLogsAndAcceptsAnyCard() throws Exception {
		writeConfig("username=user\npassword=" + encodedPassword() + "\n");
		// The only reader holds a non-company card, yet with -debug the server must still get a
		// status naming card_number=MISSING_DEBUG_MODE.
		program = new Program("Reader 0=other\n", "-debug");
		program.waitFor("card_number=MISSING_DEBUG_MODE -> 200", 1);
		// The version line must appear exactly once, and at least one line must start with a
		// [hh:mm:ss]: timestamp.
		assertTrue(program.count("]: Application version: 1.5.5") == 1 && program.lines.stream().anyMatch(line -> line.matches("\\[\\d\\d:\\d\\d:\\d\\d\\]: .*")));
	}
}
