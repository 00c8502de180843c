/*
 * Runs a system-tray program that logs a user in to a remote service through an HTTPSClient and
 * shows the client's progress with tray icons, tooltips and balloon messages. main reads the
 * -version and -debug flags and takes a lock file in the user's home directory. This keeps a
 * second copy from starting unless the configuration allows several. It then builds CardApp, whose
 * constructor installs the tray icon and popup menu, loads the language strings, creates the
 * client and tries a login with the saved settings. The client reports back through sendMessage
 * and changeState. The menu items and the login window drive logout, login, resume and exit.
 * ConfigurationFileManager is opened briefly wherever settings are needed.
 * getChosenCarTerminalName lets a caller pick a card terminal that the shared
 * CrossInstanceDatabase does not list as busy.
 */
package Application;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import Application.config.DefaultConfiguration;

/**
 * Implements MessageListener so the client can push balloon messages and state changes here. run
 * is only the target of EventQueue.invokeLater in main and has an empty body, so all setup happens
 * in the constructor on the main thread.
 */
class CardApp implements MessageListener, Runnable {
	
	/**
	 * Login frame with name and password fields. Confirming runs the login sequence on the outer
	 * client. Closing it clears the outer LogInDataWindow field, so the login menu item builds a
	 * fresh window next time.
	 */
	private class LogInDataWindowClass extends JFrame implements ActionListener
	{
		private JButton confirmButton;
		private JCheckBox rememberCheckBox;
		private JCheckBox skipLogInCheckBox;
		private JTextField logInField;
		private JPasswordField passwordField;
		public LogInDataWindowClass (String systemName)
		{
			this(systemName, null);
		}

		public LogInDataWindowClass (String systemName, Point location)
		{
			pack();
			// The content is added after pack, so the fixed 420 by 130 size set here, not the
			// layout, decides the frame size. The tray placement code relies on these same
			// constants.
			setSize(logInWindowWidth,logInWindowHeight);
			setResizable(false);
			
			// In the localized title, %s becomes the system name and %v the version, with " d"
			// appended when started with -debug.
			setTitle(getString("logInWindowTitle").replace("%s", systemName).replace("%v", applicationVersion+(debugVersion ? " d":"")));
			getContentPane().setBackground(SystemColor.controlHighlight);
			
			if (location == null)
				setLocationRelativeTo(null);
			else
				setLocation(location);
			
			Image originalIcon = mainToolkit.createImage(getClass().getResource(resourcesPath+applicationIconFileName));
			
			ArrayList<Image> icons = new ArrayList<Image>();
			// Scaled copies 16, 32 and 64 pixels wide plus the original; a height of -1 keeps the
			// aspect ratio, and setIconImages lets the platform pick the closest size.
			icons.add(originalIcon.getScaledInstance(16, -1, Image.SCALE_SMOOTH));
			icons.add(originalIcon.getScaledInstance(32, -1, Image.SCALE_SMOOTH));
			icons.add(originalIcon.getScaledInstance(64, -1, Image.SCALE_SMOOTH));
			icons.add(originalIcon);
			
			setIconImages(icons);
			
			JPanel mainPanel = new JPanel();
			JPanel dataPanel = new JPanel();
			JPanel buttonPanel = new JPanel();
			JPanel checkButtonsPanel = new JPanel();
			
			JLabel logInLabel = new JLabel(getString("loginLabelText"));
			JLabel passwordLabel = new JLabel(getString("passwordLabelText"));
			logInField = new JTextField(10);
			passwordField = new JPasswordField(10);
			confirmButton = new JButton(getString("confirmButtonText"));
			confirmButton.addActionListener(this);
			rememberCheckBox = new JCheckBox(getString("rememberCheckboxText"));
			skipLogInCheckBox = new JCheckBox(getString("skipLoginCheckboxText"));
			// The skip checkbox always exists so actionPerformed can test it; when hidden it can
			// never be selected, so the normal login path runs.
			if (!showSkipLogInCheckbox)
				skipLogInCheckBox.setVisible(false);
			
			// This manager is used only to prefill the user name and is not closed here, so
			// nothing is written back from this window's constructor.
			ConfigurationFileManager config = new ConfigurationFileManager();
			
			dataPanel.setLayout(new GridLayout(2, 2, 10, 10));
			dataPanel.setBorder(new EmptyBorder(0 , 0, 5, 0));
			dataPanel.add(logInLabel);
			dataPanel.add(logInField);
			dataPanel.add(passwordLabel);
			dataPanel.add(passwordField);
			logInField.setText(config.getUserName());
			
			buttonPanel.setLayout(new GridLayout(1, 2));
			buttonPanel.add(confirmButton);
			buttonPanel.add(checkButtonsPanel);
			
			// Two rows when the skip checkbox is shown, otherwise one row so the remember checkbox
			// fills the cell alone.
			checkButtonsPanel.setLayout(new GridLayout(showSkipLogInCheckbox ? 2 : 1, 1, 1, 1));
			if (showSkipLogInCheckbox)
				checkButtonsPanel.add(skipLogInCheckBox);
			checkButtonsPanel.add(rememberCheckBox);
			
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setBorder(new EmptyBorder(10,10,10,10));
			mainPanel.add(dataPanel, BorderLayout.NORTH);
			mainPanel.add(buttonPanel, BorderLayout.CENTER);
			add(mainPanel);
			
			skipLogInCheckBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event)
					{
						// Selecting skip greys out both fields because the skip path in
						// actionPerformed ignores them.
						if (skipLogInCheckBox.isSelected())
						{
							logInField.setEnabled(false);
							passwordField.setEnabled(false);
						}
						else
						{
							logInField.setEnabled(true);
							passwordField.setEnabled(true);
						}
					}
			});
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					// Only the outer reference is cleared; the frame itself is hidden by the
					// default JFrame close behaviour.
					LogInDataWindow = null;
				}
			});
			
			// Every new window sets the NotConnected icon and prompts to log in; sendMessage drops
			// the prompt if it equals the last balloon still remembered.
			changeState(State.NotConnected);
			sendMessage(getString("informationTitle"), getString("logInSuggestionMessage"));
		}
		/**
		 * Skip restarts the client without credentials. Otherwise the order is stop the client,
		 * log in, check the status API, hide the window, then start the client. The name and the
		 * optionally remembered password are saved only after all of these succeed, and the
		 * password array is cleared after saving. On any caught exception the window stays visible
		 * for another try.
		 */
		public void actionPerformed(ActionEvent event)
		{
			try
			{
				if (skipLogInCheckBox.isSelected())
				{
					// The skip path also stops the client first, then starts it again without a
					// login request.
					client.stopWorking(userhasLoggedOutInfo);
					client.startWorking();
					setVisible(false);
				}
				else
				{
					char[] password = passwordField.getPassword();
					
					client.stopWorking(userhasLoggedOutInfo);
					client.logInRequest(logInField.getText(), password);
					client.checkStatusActualizationApiPresence();
					setVisible(false);
					client.startWorking();
				
					ConfigurationFileManager config = new ConfigurationFileManager();
					// Closing the manager right after setting the fields writes them to the file
					// immediately.
					config.setUserName(logInField.getText());
					
					if (rememberCheckBox.isSelected())
						config.setPassword(password);
					config.close();
					
					// setPassword has already received the array, so clearing the characters here
					// comes after the configuration has taken them.
					for (int i=0 ; i<password.length ; i++)
						password[i] = 0;
				}
			}
			catch (LogInLimitOutException exception)
			{
				sendMessage(getString("errorTitle"), getString("loginAttemptsLimitOutMessage"));
				// Forgetting the last balloon lets the same error appear again if the next attempt
				// fails the same way.
				resetMessage();
			}
			catch (LogInDataException excpetion)
			{
				DebugUtils.log("Incorrect login data!");
				sendMessage(getString("errorTitle"), getString("incorrectLoginDataMessage"));
				resetMessage();
			}
			catch (JsResponseException exception)
			{
				DebugUtils.log(exception.getMessage());
				sendMessage(getString("errorTitle"), getString("responseFormatExceptionMessage"));
				resetMessage();
			}
			catch (ErroneousResponseException exception)
			{
				DebugUtils.log("Incorrect response code for "+exception.requestType+" operation: "+exception.statusCode);
				sendMessage(getString("errorTitle"), exception.getMessage());
				resetMessage();
			}
			catch (WebConnectionError exception)
			{
				DebugUtils.log("Unable to establish web connection");
				// A connection failure also switches the tray icon to NotConnected, unlike the
				// other errors, which leave the icon as it was.
				changeState(State.NotConnected);
				sendMessage(getString("errorTitle"), getString("webConnectionErrorMessage"));
				resetMessage();
			}
		}
		/**
		 * Places the window at the computed point, restores it if it was minimized and raises it,
		 * then repeats the NotConnected state and login prompt.
		 */
		public void showAt (int newX, int newY)
		{
			setLocation(newX, newY);
			setVisible(true);
			this.setState(JFrame.NORMAL);
			this.toFront();
			changeState(State.NotConnected);
			sendMessage(getString("informationTitle"), getString("logInSuggestionMessage"));
		}
	}
	/**
	 * Menu item that logs the current user out and then shows the login window in the screen
	 * corner nearest the last tray click, clear of the taskbar.
	 */
	private class LogInItemClass extends MenuItem implements ActionListener
	{
		public LogInItemClass (String s)
		{
			super(s);
			addActionListener(this);
		}
		
		@Override
		public void actionPerformed (ActionEvent event)
		{
			// The session is ended before the window appears, whether or not the user then logs in
			// again.
			client.logOutRequest(userhasLoggedOutInfo);
			// The manager is opened only to read the system name; closing it at the end of the
			// block rewrites the file.
			try (ConfigurationFileManager config = new ConfigurationFileManager())
			{
				GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
				Rectangle screenBounds = gd.getDefaultConfiguration().getBounds();
				Insets insets = mainToolkit.getScreenInsets(gd.getDefaultConfiguration());
				
				// The client area is the screen minus the taskbar insets. toolbarBounds then holds
				// the inset totals: a 1920 by 1080 screen with a 40 pixel bottom bar gives width 0
				// and height 40.
				Rectangle clientAreaBounds = new Rectangle(screenBounds);
			    clientAreaBounds.x += insets.left;
			    clientAreaBounds.y += insets.top;
			    clientAreaBounds.width -= (insets.left + insets.right);
			    clientAreaBounds.height -= (insets.top + insets.bottom);

			    Area toolbarAreas = new Area(screenBounds);

			    // The window is reused while it exists and rebuilt only after it was closed.
			    if (LogInDataWindow == null)
			    	LogInDataWindow = new LogInDataWindowClass(config.getSystemName(), null);
				Rectangle toolbarBounds = new Rectangle(screenBounds.width - clientAreaBounds.width, screenBounds.height - clientAreaBounds.height);
				// Showing and hiding the frame once lets getInsets report its border sizes before
				// the final position is computed.
				LogInDataWindow.setVisible(true);
				Insets frame = LogInDataWindow.getInsets();
				LogInDataWindow.setVisible(false);
				// mainTrayIconPosition starts at (0, 0) and changes only on tray presses, so
				// before any press the window lands in the top-left corner.
				int newX, newY;
				
				// logInWindowWidth and logInWindowHeight, 420 and 130, are the sizes set in the window
				// constructor. With a lower-right tray click on the screen above, newX = 1500 -
				// frame.right and newY = 910 - frame.bottom.
				if (mainTrayIconPosition.x > screenBounds.width/2)
					newX = screenBounds.width-logInWindowWidth - toolbarBounds.width - frame.right;
				else
					newX = toolbarBounds.width + frame.left;
				
				// The same half-screen test as for x, but against the height, choosing between the
				// bottom and top edge.
				if (mainTrayIconPosition.y > screenBounds.height/2)
					newY = screenBounds.height-logInWindowHeight - toolbarBounds.height - frame.bottom;
				else
					newY = toolbarBounds.height + frame.top;
				
				LogInDataWindow.showAt(newX, newY);
			}
		}
	}
	/**
	 * Exit item. isShutDown is set first so the shutdown hook does not log out a second time and
	 * any open terminal chooser closes its dialog. System.exit then runs the hook, which removes
	 * the lock file.
	 */
	private class ExitItemClass extends MenuItem implements ActionListener
	{
		public ExitItemClass (String s)
		{
			super(s);
			addActionListener(this);
		}
		
		@Override
		public void actionPerformed (ActionEvent event)
		{
			isShutDown = true;
			if (client.isLoggedIn())
			{
				client.logOutRequest(appHasBeenShutdownInfo);
				DebugUtils.log("Logged out");
			}
			System.exit(0);
		}
	}
	/**
	 * Menu item showing an About dialog with the version and, when logged in, the system label and
	 * user name. An always-on-top parent frame keeps the dialog above other windows.
	 */
	private class AboutItemClass extends MenuItem implements ActionListener
	{
		int dialogVisible;
		Frame frame;
		public AboutItemClass (String s)
		{
			super(s);
			addActionListener(this);
			dialogVisible = 0;
		}
		
		@Override
		public void actionPerformed (ActionEvent event)
		{
			// Blocks a second About dialog while one is open. dialogVisible is 1 during the modal
			// call and then takes its return value: 0 for OK, -1 when closed otherwise.
			if (dialogVisible == 1)
				return;
			
			Object[] options = {"OK"};
			String info = getString("aboutMessage").replace("%v", applicationVersion);
			if (client.isLoggedIn())
				info += "\n" + getString("loggedAsInformation").replace("%s", systemLabel).replace("%u", client.getCurrentUsername());
			frame = new Frame();
			frame.setAlwaysOnTop(true);
			dialogVisible = 1;
			dialogVisible = JOptionPane.showOptionDialog(frame, info, getString("aboutTitle"), JOptionPane.OK_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
		}
	}
	/**
	 * Resume item: it acts only while the state is Sleeping, the same as a left press on the tray
	 * icon. It disables itself again, and changeState re-enables it on the next Sleeping state.
	 */
	private class ResumeItemClass extends MenuItem implements ActionListener
	{
		public ResumeItemClass (String s)
		{
			super(s);
			addActionListener(this);
		}
		
		@Override
		public void actionPerformed (ActionEvent event)
		{
			if (currentState == State.Sleeping)
			{
				client.startWorking();
				resumeItem.setEnabled(false);
			}
		}
	}
	/**
	 * Loads settings from the config file beside the application when constructed and writes all
	 * of them back on close, unless the file could not be read. Every try-with-resources block
	 * therefore saves the file, creating it with defaults when it is absent.
	 */
	private static class ConfigurationFileManager implements AutoCloseable{
		private int timeouts;
		private PasswordContainer password;
		private boolean debugMode;
		private boolean useSSL;
		private boolean enableSleepMode;
		private boolean enableMultiInstanceMode;
		/**
		 * False when the file is missing or empty; logIn then skips the saved credentials and
		 * opens the login window.
		 */
		private boolean configFilePresent;
		/**
		 * Set when the file exists but fails to load; close then skips saving so the file is not
		 * overwritten with defaults.
		 */
		private boolean configFileUnreadable;
		private String systemName, hostName, portNumber, languageVersion, username;
		private String path;
		
		/**
		 * Defaults are assigned first, and each one is kept for any key the file does not contain.
		 */
		public ConfigurationFileManager ()
		{
			path = getApplicationDirectoryPath();
			File file = new File(path+configFileName);
			Properties settings = new Properties();
			timeouts = 5000;
			systemName = DefaultConfiguration.systemName;
			hostName = portNumber = username = "";
			debugMode = false;
			enableSleepMode = true;
			useSSL = true;
			enableMultiInstanceMode = false;
			password = new PasswordContainer();
			languageVersion = DefaultConfiguration.language;
			
			// File.length returns 0 for a file that does not exist, so a missing file and an empty
			// file are handled alike.
			if (file.length() == 0)
			{
				configFilePresent = false;
				DebugUtils.log("Configuration file not found!");
			}
			else
			{
				DebugUtils.log("Using config file: " + path+configFileName);
				configFilePresent = true;
				try (InputStreamReader stream = new InputStreamReader(new FileInputStream(file), "UTF-8"))
				{
					settings.load(stream);
				}
				catch (IOException exception)
				{
					DebugUtils.log("A problem occured on loading configuration from file!");
					configFileUnreadable = true;
				}
				
				// If loading failed, settings is empty and every key falls back to its default. A
				// non-numeric timeout makes parseInt throw out of the constructor.
				timeouts = Integer.parseInt(settings.getProperty("connectionTimeout", "5000"));
				systemName = settings.getProperty("systemName", systemName);
				hostName = settings.getProperty("hostName", hostName);
				portNumber = settings.getProperty("portNumber", portNumber);
				// Only the text debugOn, in any letter case, enables debug mode; any other value
				// disables it.
				debugMode = settings.getProperty("debugMode", "debugOff").toLowerCase().equals("debugon");
				// Each boolean key is true only when it reads "true" ignoring case, so a typo
				// turns the option off.
				useSSL = settings.getProperty("useSSL", "true").toLowerCase().equals("true");
				enableSleepMode = settings.getProperty("enableSleepMode", "true").toLowerCase().equals("true");
				enableMultiInstanceMode = settings.getProperty("enableMultiInstanceMode", "false").toLowerCase().equals("true");
				// Upper-cased because the value becomes the suffix of the language resource name:
				// "en" gives resources/langEN.
				languageVersion = settings.getProperty("languageVersion", languageVersion).toUpperCase();
				username = settings.getProperty("username", "");
				// The file holds the password in encoded form; PasswordContainer converts between
				// that and the character array.
				password.setEncodedPassword(settings.getProperty("password", ""));
			}
		}
		public void close()
		{
			if (!configFileUnreadable)
				saveConfiguration();
		}
		public void setTimeout (int i) { timeouts = i;}
		public void setSystemName (String s) { systemName = s;}
		public void setHostName (String s) { hostName = s;}
		public void setPortNumber (String s) { portNumber = s; }
		public void setLanguageVersionFileName (String s) { languageVersion = s; }
		public void setUserName (String s) { username = s; }
		public void setPassword (char[] s) { password.setDecodedPassword(s); }
		public void setDebugMode (boolean s) { debugMode = s; }
		public void setSecureConnection (boolean s) { useSSL = s; }
		public void setSleepModeOption (boolean s) { enableSleepMode = s; }
		public void setMultiInstanceModeOption (boolean s) { enableMultiInstanceMode = s; }
		public void restoreDefaultLanguage () { languageVersion = DefaultConfiguration.language; }
		/**
		 * Rewrites the whole file from the current fields, so keys not listed here are dropped.
		 * debugMode is written as debugOn when enabled and as debugOff only in a -debug run;
		 * otherwise it is omitted, which reads back as off. Properties.store also writes a
		 * timestamp comment line.
		 */
		public void saveConfiguration ()
		{
			Properties settings = new Properties();
			settings.setProperty("connectionTimeout", String.valueOf(timeouts));
			settings.setProperty("systemName", systemName);
			settings.setProperty("hostName", hostName);
			settings.setProperty("portNumber", portNumber);
			settings.setProperty("useSSL", useSSL ? "true" : "false");
			settings.setProperty("enableSleepMode", enableSleepMode ? "true" : "false");
			settings.setProperty("enableMultiInstanceMode", enableMultiInstanceMode ? "true" : "false");
			settings.setProperty("languageVersion", languageVersion);
			settings.setProperty("username", username);
			settings.setProperty("password", password.getEncodedPassword());
			if (debugMode)
				settings.setProperty("debugMode", "debugOn");
			else if (debugVersion)
				settings.setProperty("debugMode", "debugOff");
			// A write failure is only logged; callers are not told.
			try (OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(path+configFileName), "UTF-8"))
			{
				settings.store(stream, null);
			}
			catch (IOException exception)
			{
				DebugUtils.log("Cannot save configuration file!");
			}
		}
		public boolean isConfigFilePresent () { return configFilePresent; }
		public int getTimetout () { return timeouts; }
		public String getSystemName () { return systemName; }
		public String getHostName () { return hostName; }
		public String getPortNumber () { return portNumber; }
		public String getUserName () { return username; }
		public String getLanguageVersionFileName () { return languageVersion; }
		public String getLanguage () { return languageVersion; }
		/**
		 * Returns a decoded character array that callers clear after use, as logIn and the login
		 * window do.
		 */
		public char[] getPassword () { return password.getDecodedPassword(); }
		public boolean getDebugMode () { return debugMode; }
		public boolean useSecureConnection () { return useSSL; }
		public boolean getSleepModeOption () { return enableSleepMode; }
		public boolean getMultiInstanceModeOption () { return enableMultiInstanceMode; }
		
	}
	
	//Constants:
	public final static boolean checkAppExpirationSwitch = true;
	public final static boolean enableMultipleTerminalsSwitch = true;
	public final static boolean enableMultipleAppInstancesSwitch = true;
	public final static boolean enableLocalDatabaseSwitch = true;
	public final static boolean enableSystemLanguageDetectionSwitch = false;

	private final static String applicationVersion = "1.5.5";
	private final static String applicationName = "TachoCardAuthorizer";
	private final static int logInWindowWidth = 420;
	private final static int logInWindowHeight = 130;
	/**
	 * Set by the -debug argument. It shows the skip-login checkbox, drops the company card
	 * requirement, adds " d" to the window title and makes saved files record debugOff.
	 */
	public static boolean debugVersion = false;
	
	private final static String resourcesPath = "resources/";
	private final static String langFileName = "lang";
	private final static String applicationIconFileName = "appicon.png";
	private final static String authenticatingIconFileName = "iconAuthenticating.png";
	private final static String missingCardIconFileName = "iconNoCard.png";
	private final static String missingTerminalIconFileName = "iconNoReader.png";
	private final static String notConnectedIconFileName = "iconNotConnected.png";
	private final static String standbyIconFileName = "iconStandby.png";
	private final static String sleepIconFileName = "iconSleep.png";
	
	private final static String configFileName = "config.dat";
	/**
	 * Appended to the user.home property, so the leading slash separates it from the home
	 * directory.
	 */
	private final static String singleInstanceFileName = "/cardApp.tmp";
	/**
	 * Set by the Exit item; read by the shutdown hook and by the terminal chooser's polling
	 * thread.
	 */
	private static boolean isShutDown = false;

    //Variables:
	private static PropertyResourceBundle textResources;

	private HTTPSClient client;
	private CrossInstanceDatabase instancesDb;
	private LogInDataWindowClass LogInDataWindow;
	private SystemTray mainTray;
	private TrayIcon mainTrayIcon;
	/**
	 * Screen point of the last tray icon press, used to place the login window in the nearest
	 * corner.
	 */
	private Point mainTrayIconPosition;
	private Toolkit mainToolkit;
	private PopupMenu mainPopupMenu;
	private LogInItemClass logInItem;
	private ExitItemClass exitItem;
	private AboutItemClass aboutItem;
	private ResumeItemClass resumeItem;
	private static FileLock singleInstanceFileLock;
	private static FileChannel singleInstanceFileChannel;
	
	private String systemLabel;
	/**
	 * The last balloon caption and text, kept so sendMessage can suppress an identical repeat;
	 * resetMessage clears them.
	 */
	private String ballonMessageCaption;
	private String ballonMessage;
	private State currentState;
	private boolean showSkipLogInCheckbox;
	
	
	/**
	 * Initialization has no icon; changeState ignores a request for it, so it is only the starting
	 * value.
	 */
	public enum State
	{
		Initialization,
		NotConnected,
		MissingTerminal,
		MissingCard,
		StandingBy,
		Authenticating,
		Sleeping
	}

	public static void main(String[] args)
	{
		if (args.length > 0)
        {
            // Only the first argument is examined; -version prints and returns before the lock
            // file or tray are touched.
            if (args[0].compareTo("-version") == 0)
            {
                System.out.println(applicationVersion);
                return;
            }
            if (args[0].compareTo("-debug") == 0)
            {
                debugVersion = true;
            }
        }
		DebugUtils.log("Application version: "+applicationVersion);

		// A second instance stops quietly, writing only the log line.
		if (!setSingleInstance())
		{
			DebugUtils.log("There is another instance of application already running");
			return;
		}

		// The whole application starts inside this constructor; the posted run does nothing.
		CardApp App = new CardApp();
		EventQueue.invokeLater(App);
	}
	public static String getApplicationVersion() { return applicationVersion;}
	/**
	 * Returns the directory holding the jar or class folder, ending with its separator:
	 * /opt/app/app.jar gives /opt/app/, and C:\app\app.jar gives C:\app\. If the code location
	 * cannot be resolved, the working directory is used with a separator appended.
	 */
	public static String getApplicationDirectoryPath ()
	{
		String path;
		try
		{
			path = Paths.get(CardApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			if (path.lastIndexOf("/") >= 0)
				path = path.substring(0, path.lastIndexOf("/")+1);
			else if (path.lastIndexOf("\\") >= 0)
				path = path.substring(0, path.lastIndexOf("\\")+1);
		}
		catch (Exception exception)
		{
			path = new File("").getAbsolutePath();
			if (path.lastIndexOf("/") >= 0)
				path = path + "/";
			else if (path.lastIndexOf("\\") >= 0)
				path = path + "\\";
		}
		return path;
	}
	/**
	 * No visible terminal returns null and exactly one returns its name with no dialog. For two or
	 * more, a modal chooser is shown, and a background thread refreshes its list until the dialog
	 * closes.
	 */
	public static String getChosenCarTerminalName (CrossInstanceDatabase instancesDb) throws CardException, CardTerminalDriverException, TerminalNotFoundException
	{
		List<String> accessibleReadersNames = getFilteredTerminalNames(instancesDb, false);
		
		if (accessibleReadersNames.isEmpty())
			return null;
		else if (accessibleReadersNames.size() == 1)
			return accessibleReadersNames.get(0);
		
		JComboBox readersList = new JComboBox(accessibleReadersNames.toArray());
		// Cleared after the dialog closes to end the polling loop.
		AtomicBoolean windowOn = new AtomicBoolean(true);
		JPanel panel = new JPanel()
			{
				@Override
				public Dimension getPreferredSize()
				{
					return new Dimension(450, 50);
				}
			};
		
		panel.add (new JLabel(getString("terminalListLabel")));
		panel.add (readersList);
		
		JDialog dial = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE).createDialog(getString("chooseTerminalWindowTitle"));
		
		// Every 150 ms the thread rebuilds the list with card marks, but only when it differs from
		// the combo contents, so the user's selection survives unchanged polls.
		Thread terminalsListUpdatedThread = new Thread()
		{
			public void run()
			{
				int i;
				while(windowOn.get())
				{
					try
					{
						List<String> accessibleReadersNames = getFilteredTerminalNames(instancesDb, true);
						List<String> oldItems = new ArrayList<String>();
						
						for (i = 0 ; i < readersList.getItemCount() ; i++)
							oldItems.add(readersList.getItemAt(i).toString());
						
						i = 0;
						// i reaches the list size only when both lists match entry by entry. With
						// old [A, B] and new [A, C], the loop breaks at i = 1, and 1 < 2 triggers
						// a rebuild.
						if (accessibleReadersNames.size() == oldItems.size())
							for ( ; i < oldItems.size() ; i++)
							{
								if (!accessibleReadersNames.get(i).equals(oldItems.get(i)))
									break;
							}
						
						if (i < accessibleReadersNames.size() || i < oldItems.size())
						{
							readersList.removeAllItems();
							
							for(String item : accessibleReadersNames)
								readersList.addItem(item);

							// A rebuild moves the selection back to the first entry. An empty new
							// list makes setSelectedIndex(0) throw, and the catch below empties
							// the combo.
							readersList.setSelectedIndex(0);
						}
						
						if (!isShutDown)
						{
							Thread.currentThread().sleep(150);
						}
						else
						{
							// On shutdown the thread hides the dialog itself, which releases the
							// blocked setVisible(true) call below.
							dial.setVisible(false);
							break;
						}
					}
					catch(Exception exception)
					{
						readersList.removeAllItems();
					}
				}
			}
		};
		terminalsListUpdatedThread.start();
		
		try
		{
			// The window close button is ignored, so the dialog ends only through its OK button or
			// the shutdown branch above.
			dial.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dial.setVisible(true);
			
			// The selection is read before the combo is cleared. windowOn is then cleared, and
			// join waits so the thread cannot refill the combo afterwards.
			Object chosenItem = readersList.getSelectedItem();
			readersList.removeAllItems();
			windowOn.set(false);
			
			try
			{
				terminalsListUpdatedThread.join();
			}
			catch (Exception e) {}
			
			// Combo entries may carry card marks, so the names are re-read without marks. The
			// returned value is the bare terminal name the chosen entry starts with, or null when
			// that terminal is no longer listed.
			accessibleReadersNames = getFilteredTerminalNames(instancesDb, false);
			
			String chosenName = null;
			// During shutdown no name is returned. A bare name matches an entry equal to it or
			// followed by " (", as in "Reader 0 (…)"; if several match, the last listed wins.
			if (chosenItem != null && !isShutDown)
				for (String name : accessibleReadersNames)
					if (chosenItem.equals(name) || chosenItem.toString().startsWith(name + " ("))
						chosenName = name;
			return chosenName;
		}
		finally
		{
			try
			{
				// Also waits for the thread when an exception leaves the try block early.
				if (terminalsListUpdatedThread.isAlive())
					terminalsListUpdatedThread.join();
			}
			catch(Exception e) {}
		}
	}
	/**
	 * Lists the terminals that the cross-instance database does not report as busy. With
	 * withCardMarks, an entry gets " (card id: serial)" for a company card, or " (no card)" when
	 * reading fails and no card is present. A failure to list terminals becomes
	 * TerminalNotFoundException.
	 */
	private static List<String> getFilteredTerminalNames (CrossInstanceDatabase instancesDb, boolean withCardMarks) throws CardException, CardTerminalDriverException, TerminalNotFoundException
	{
		List<CardTerminal> availableTerminals;
		
		try
		{
			availableTerminals = CardReader.getAvailableTerminals().list();
		}
		catch (CardException exception)
		{
			throw new TerminalNotFoundException();
		}
		
		List<String> accessibleReadersNames = new ArrayList<String>();
		List<String> busyTerminalsNames = instancesDb.getBusyCardReaders();
		// The global readers lock is held only while the terminals are compared and probed, and is
		// always released in the finally block.
		instancesDb.acquireReadersGlobalLock();
		try
		{
			for (CardTerminal terminal : availableTerminals)
			{
				boolean isBusy = false;
				String marks = "";
				
				for (String busy : busyTerminalsNames)
					if (busy.equals(terminal.getName()))
					{
						isBusy = true;
						break;
					}
				
				if (!isBusy)
				{
					if (withCardMarks)
					{
						try
						{
							// The serial number is read before the company card check, so a failed
							// read skips the check and goes to the no-card test.
							String cardNr = CardReader.getCardSerialNumber(terminal);
							if (CardReader.hasCompanyCard(terminal))
								marks += " (" + getString("cardIdText") + ": " + cardNr + ")";
						}
						catch (Exception exception)
						{
							if (!terminal.isCardPresent())
								marks = " (" + getString("noCardText") + ")";
						}
					}
					
					accessibleReadersNames.add(terminal.getName() + marks);
				}
			}
		}
		finally
		{
			instancesDb.freeReadersGlobalLock();
		}
		
		return accessibleReadersNames;
	}
	
    public static boolean isExpired ()
	{
		return false;
	}
    /**
     * Opening the configuration saves it on close, which creates the file with defaults on first
     * start even in multi-instance mode. tryLock returns null when another process holds the lock.
     * OverlappingFileLockException means this JVM already holds it. The channel and lock stay in
     * static fields for the life of the process.
     */
    private static boolean setSingleInstance ()
    {
    	try (ConfigurationFileManager config = new ConfigurationFileManager())
		{
		File file = new File(System.getProperty("user.home") + singleInstanceFileName);
		
		if (config.getMultiInstanceModeOption())
			return true;
		
		file.createNewFile();
		// RandomAccessFile in "rw" mode creates the file if needed, so createNewFile above only
		// matters when the file is missing.
		singleInstanceFileChannel = (new RandomAccessFile(file, "rw")).getChannel();
		singleInstanceFileLock = singleInstanceFileChannel.tryLock();

		if (singleInstanceFileLock == null)
			return false;
		
		DebugUtils.log("Lock succeeded! Lock file at directory " + file.getPath());
		return true;
		}
		catch (java.io.IOException exception)
		{
			DebugUtils.log("IOException accured at setSingleInstance() call: " + exception);
			return false;
		}
		catch (java.nio.channels.OverlappingFileLockException exception)
		{
			return false;
		}
    }
    /**
     * Releases the lock, closes its channel, then deletes the file; any failure is only logged so
     * the shutdown hook can finish.
     */
    private static void removeLockFile()
    {
    	try
		{
		if (singleInstanceFileLock != null)
			singleInstanceFileLock.release();
		if (singleInstanceFileChannel != null)
			singleInstanceFileChannel.close();
		File file = new File(System.getProperty("user.home") + singleInstanceFileName);
		if (file.exists())
			file.delete();
		}
    	catch (Exception exception)
    	{
    		DebugUtils.log("Exception occured on removing file lock: "+exception);
    	}
    }
//constructor
	private CardApp ()
	{
		// Registered first so every later System.exit still runs it. It logs out only when the
		// Exit item has not already done so, then removes the lock file and shuts down the
		// instance database.
		Runtime.getRuntime().addShutdownHook(new Thread(){
	        public void run(){
	            if (!isShutDown && client != null && client.isLoggedIn())
				{
					client.logOutRequest(appHasBeenShutdownInfo);
					DebugUtils.log("Logged out");
				}
	            removeLockFile();
	    		
	    		if (instancesDb != null)
	    			instancesDb.shutdown();
	        }
	    });
		
		isShutDown = false;
		if (!SystemTray.isSupported())
		{
    		JOptionPane.showMessageDialog(null, "System tray not supported", "Error", JOptionPane.ERROR_MESSAGE);
    		System.exit(0);
		}
    	
    	new DateUtility();
    	currentState = State.Initialization;
    	mainToolkit = Toolkit.getDefaultToolkit();
    	mainTray = SystemTray.getSystemTray();
    	
    	try
    	{
        	// The width of a throwaway TrayIcon gives the tray's icon size; the image is scaled to
        	// it with its aspect ratio kept.
        	Image trayIconImage = mainToolkit.createImage(getClass().getResource(resourcesPath+notConnectedIconFileName));
        	int trayIconWidth = new TrayIcon(trayIconImage).getSize().width;
    		mainTrayIconPosition = new Point();
        	mainTrayIcon = new TrayIcon(trayIconImage.getScaledInstance(trayIconWidth, -1, Image.SCALE_SMOOTH));
        	mainTrayIcon.addMouseListener(new MouseAdapter()
        		{
        			public void mousePressed(MouseEvent event)
        			{
        				// A left press while sleeping resumes the client. Any other press only
        				// records its screen position for placing the login window.
        				if (currentState == State.Sleeping && event.getButton() == MouseEvent.BUTTON1)
        				{
        					client.startWorking();
        					resumeItem.setEnabled(false);
        				}
        				else
        					mainTrayIconPosition = event.getLocationOnScreen();
        			}
        		});
        	mainTray.add(mainTrayIcon);
    	}
    	catch (Exception exception)
    	{
    		JOptionPane.showMessageDialog(null, "Fatal error", "Error", JOptionPane.ERROR_MESSAGE);
    		System.exit(0);
    	}
    	
	    // This manager stays open for the whole startup; closing it at the end saves the file,
	    // including a language restored to the default below.
	    try (ConfigurationFileManager config = new ConfigurationFileManager())
	    {
	    	try
	    	{
		    	// getResourceAsStream returns null for an unknown language suffix, and
		    	// InputStreamReader then throws NullPointerException. The handler falls back to
		    	// the default language file.
		    	textResources = new PropertyResourceBundle(new InputStreamReader(getClass().getResourceAsStream(resourcesPath+langFileName+config.getLanguageVersionFileName()), "UTF-8"));
	    	}
	    	catch (NullPointerException exception)
	    	{
	    		config.restoreDefaultLanguage();
	    		textResources = new PropertyResourceBundle(new InputStreamReader(getClass().getResourceAsStream(resourcesPath+langFileName+config.getLanguageVersionFileName()), "UTF-8"));
	    	}
	    	
			mainPopupMenu = new PopupMenu();
			exitItem = new ExitItemClass(getString("exitLabel"));
			logInItem = new LogInItemClass(getString("loginLabel"));
			aboutItem = new AboutItemClass(getString("aboutLabel"));
			resumeItem = new ResumeItemClass(getString("resumeLabel"));

			mainPopupMenu.add(logInItem);
			mainPopupMenu.add(aboutItem);
			mainPopupMenu.add(resumeItem);
			mainPopupMenu.add(exitItem);
			
			resumeItem.setEnabled(false);
			mainTrayIcon.setPopupMenu(mainPopupMenu);
			
			instancesDb = new CrossInstanceDatabase();
			int appInstanceNr = instancesDb.registerAppInstance();
			// In multi-instance mode the label carries the registered instance number, for example
			// Name[2], so tray messages from several copies can be told apart.
			systemLabel = config.getSystemName() + (config.getMultiInstanceModeOption() ? "[" + appInstanceNr + "]" : "");
			showSkipLogInCheckbox = config.getDebugMode() || debugVersion;
			
			// The company card requirement is dropped in debug mode, whether set in the file or by
			// -debug.
			CardReader.requireCompanyCard = !config.getDebugMode() && !debugVersion;
			
			client = new HTTPSClient(config.getHostName(), config.getPortNumber(), config.getTimetout(), config.useSecureConnection(), config.getSleepModeOption(), this, applicationVersion, applicationName, instancesDb, config.getLanguage());
			try
			{
				// When the server reports another version, a balloon announces it and startup
				// waits three seconds before logging in. A failed version check never stops
				// startup.
				String latestAppVersion = client.getLatestAppVersionRequest();
				if (!applicationVersion.equals(latestAppVersion))
				{
					sendMessage(getString("newAppVersionMessageTitle"), getString("newAppVersionMessage").replace("%v", latestAppVersion));
					Thread.sleep(3000);
				}
			}
			catch (WebConnectionError exception)
			{
				DebugUtils.log("Unable to establish web connection");
				changeState(State.NotConnected);
				sendMessage(getString("errorTitle"), getString("webConnectionErrorMessage"));
			}
			catch (ErroneousResponseException exception)
			{
				// A 404 status is logged as an unsupported request rather than an error code.
				if (exception.statusCode == 404)
					DebugUtils.log("The "+exception.requestType+" request is not supported!");
				else
					DebugUtils.log("Incorrect response code for "+exception.requestType+" operation: "+exception.statusCode);
			}
			catch (Exception exception)
			{
				DebugUtils.log("An exception occured on getting latest app version:\n"+exception.getMessage());
			}
			logIn(config);
	    }
		catch (Exception exception)
		{
			DebugUtils.log("An exception occured: "+exception);
			exception.printStackTrace();
			System.exit(0);
		}
	}
//Procedures:
	@Override
	public void run()
	{
		
	}
	@Override
	public void sendMessage(String caption, String message)
	{
		// An identical caption and message pair is dropped until resetMessage forgets the last
		// balloon.
		if (ballonMessageCaption != null && ballonMessage != null && ballonMessageCaption != null && ballonMessageCaption.equals(caption) && ballonMessage != null && ballonMessage.equals(message))
			return;
		setBallonMessage(caption, message);
		displayBallonMessage();
	}
	@Override
	public void changeState(Object state)
	{
		// A repeated state changes nothing, so a state reported again redraws no icon.
		if (currentState == (State)state)
			return;
		String newIconFileName;
		
		// Initialization takes the default branch and returns without storing the state. Sleeping
		// also enables the resume item.
		switch((State)state)
		{
			case Authenticating: newIconFileName = authenticatingIconFileName; break;
			case MissingCard: newIconFileName = missingCardIconFileName; break;
			case MissingTerminal: newIconFileName = missingTerminalIconFileName; break;
			case NotConnected: newIconFileName = notConnectedIconFileName; break;
			case StandingBy: newIconFileName = standbyIconFileName; break;
			case Sleeping: newIconFileName = sleepIconFileName; resumeItem.setEnabled(true); break;
			default: return;
		}

		Image trayIconImage = mainToolkit.createImage(getClass().getResource(resourcesPath+newIconFileName));
		int trayIconWidth = new TrayIcon(trayIconImage).getSize().width;
		TrayIcon trayIcon = new TrayIcon(trayIconImage.getScaledInstance(trayIconWidth, -1, Image.SCALE_SMOOTH));
		// The new icon is scaled the same way as in the constructor, and currentState is updated
		// only after the image is set.
		mainTrayIcon.setImage(trayIcon.getImage());
		currentState = (State)state;
	}
//Functions:
	public static String getString (String stringName) { return textResources.getString(stringName); }
//Functional:
	private void setBallonMessage(String caption, String message) {
		// The tooltip always shows the system label and the latest message.
		ballonMessageCaption = caption;
		ballonMessage = message;
		mainTrayIcon.setToolTip(systemLabel + ": " + message);
	}
	private void displayBallonMessage () {
		// The balloon title joins the system label and caption with " - ", using no severity icon.
		mainTrayIcon.displayMessage(systemLabel + " - " + ballonMessageCaption, ballonMessage, TrayIcon.MessageType.NONE);
	}
	public void resetMessage () {
		ballonMessageCaption = null;
		ballonMessage = null;
	}
	/**
	 * Tries to log in with the saved name and password. A missing file, an empty name or a
	 * one-character password goes through the IOException handler straight to the login window.
	 * Only bad login data, the login attempt limit or unusable saved data open the window; other
	 * errors just show a balloon.
	 */
	private void logIn(ConfigurationFileManager config) {
		try {
			char[] password = config.getPassword();
			if (!config.isConfigFilePresent() || config.getUserName().equals("") || password.length == 1)
		    {
		        throw new java.io.IOException();
		    }

			// Same order as in the login window: stop the client, log in, check the status API,
			// then start the client.
			client.stopWorking(userhasLoggedOutInfo);
			client.logInRequest(config.getUserName(), password);
			client.checkStatusActualizationApiPresence();
			client.startWorking();
			
			// The decoded password is cleared only after a successful login sequence.
			for (int i=0 ; i<password.length ; i++)
				password[i] = 0;
		}
		catch (LogInLimitOutException exception) {
			DebugUtils.log("Login attempts limit hit!");
			sendMessage(getString("errorTitle"), getString("loginAttemptsLimitOutMessage"));
			resetMessage();
			LogInDataWindow = new LogInDataWindowClass(config.getSystemName());
			LogInDataWindow.setVisible(true);
		}
		catch (LogInDataException excpetion) {
			DebugUtils.log("Incorrect login data!");
			sendMessage(getString("errorTitle"), getString("incorrectLoginDataMessage"));
			resetMessage();
			LogInDataWindow = new LogInDataWindowClass(config.getSystemName());
			LogInDataWindow.setVisible(true);
		}
		catch (JsResponseException exception)
		{
			DebugUtils.log(exception.getMessage());
			sendMessage(getString("errorTitle"), getString("responseFormatExceptionMessage"));
			resetMessage();
		}
		catch (ErroneousResponseException exception)
		{
			DebugUtils.log("Incorrect response code for "+exception.requestType+" operation: "+exception.statusCode);
			sendMessage(getString("errorTitle"), exception.getMessage());
			resetMessage();
		}
		catch (WebConnectionError exception)
		{
			DebugUtils.log("Unable to establish web connection");
			changeState(State.NotConnected);
			sendMessage(getString("errorTitle"), getString("webConnectionErrorMessage"));
			resetMessage();
		}
		catch (java.io.IOException exception) {
			DebugUtils.log("Can't use user login data from configuration file");
			LogInDataWindow = new LogInDataWindowClass(config.getSystemName());
			LogInDataWindow.setVisible(true);
		}
	}
	
	/**
	 * Passed to stopWorking and logOutRequest to say why the session ended: a user logout or a
	 * shutdown during authorization.
	 */
	private static String userhasLoggedOutInfo = "User has logged out.";
	private static String appHasBeenShutdownInfo = "TachoCardAuthorizer has been shut down during authorization.";
}
