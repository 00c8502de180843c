package Application;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Static helper for javax.smartcardio terminals. All of its state is static, and terminal searches
 * and card lookups run one at a time under mutex.
 */
class CardReader {
	/**
	 * Whether a company card is required; when false (debug mode) any card is accepted
	 */
	public static boolean requireCompanyCard = true;
	
	/**
	 * APDU used for checking whether the card is a company card
	 */
	private static final String cardCheckingAPDU = "00A4040C06FF544143484F";
	
	/**
	 * APDU used for selecting card's public ID
	 */
	private static final String selectCardPublicIdAPDU = "00A4020C020002";
	
	/**
	 * APDU used for reading card's public ID
	 */
	private static final String readCardPublicIdAPDU = "00B0000019";
	
	/**
	 * Card APDU response meaning request was executed ok
	 */
	private static final String resultOkAPDU = "9000";
	
	/**
	 * Time (ms) to wait when checking whether terminal-finding operation is complete; if set too high app may experience unresponsiveness, but if set too low high CPU usage may occur
	 */
	private static final int operationWaitTime = 50;
	
	/**
	 * Chances given to operation completion tests before returning an error
	 */
	private static final int operationWaitCounter = 60;
	
	/**
	 * Mutex for locking terminal search operations
	 */
	private static final Object mutex = new Object();
	
	/**
	 * Boolean set to true when terminal search operation is complete
	 */
	private static volatile boolean operationComplete = true;
	
	/**
	 * Where terminals are stored temporarily when search operation is complete; accessed only by getAvailableTerminals() method
	 */
	private static volatile CardTerminals terminalsAvailable = null;
	
	/**
	 * Where card terminal with card is stored when been found; accessed only by lookForCard() method
	 */
	private static volatile CardTerminal terminalWithCard = null;
	
	/**
	 * Where exception during the operation of looking for card is stored
	 */
	private static volatile CardException cardException = null;
	
	/**
	 * Resets power for card in specified terminal
	 * @param terminal Terminal with card to restart
	 * @throws IOException 
	 */
	public static void resetCard(CardTerminal terminal) throws CardException, IOException {
		//reset card
		terminal.connect("*").disconnect(false);
		// disconnect(true) asks for the card to be reset. The first connect/disconnect(false) ends
		// a session and leaves the card as it is.
		terminal.connect("*").disconnect(true);
	}
	
	/**
	 * Waits CardReader.operationWaitTime between attempts to complete an operation
	 * Used internally
	 */
	private static void waitInterval() {
		try {
			// An interrupt only ends this wait early. The callers' loop counters still limit how
			// many waits happen.
			Thread.currentThread().sleep(operationWaitTime);
		} catch(InterruptedException ex) {
			//Interrupted, do nothing (maybe log this?)
		}
	}
	
	/**
	 * Ends a thread by interrupting it if needed, then calling join()
	 * @param thread The thread to be ended
	 */
	private static void endThread(Thread thread) {
		//end thread incase card reader didn't respond
		if(thread.isAlive())
			thread.interrupt();
		
		try {
			// Waits at most operationWaitTime, so a thread that ignores the interrupt is left
			// behind and the caller can report the driver failure.
			thread.join(operationWaitTime);
		} catch(InterruptedException ex) {
		}
	}
	
	/**
	 * Returns true if terminal contains a company card
	 * @param terminal	Terminal object to check for card
	 * @return	true if a company card is inserted
	 * @throws CardException Can be thrown when communicating with the card throws an exception on sendAPDU() call
	 */
	public static boolean hasCompanyCard(CardTerminal terminal) throws CardException {
		// Any reply other than "9000" means the card is not a company card. When
		// requireCompanyCard is false, every present card is accepted.
		try {
			//check if card present
			if(!terminal.isCardPresent())
				return false;
			
			//card present
			String rAPDU = transceiveAPDU(terminal, cardCheckingAPDU);
			
			//check result APDU
			return rAPDU.equals(resultOkAPDU) || !requireCompanyCard;
		} catch(CardException e) {
			
			
			//if card removed card terminal gets confused, so reset it
			prayToMachineSpirit();
			// Rethrown after the reset so the caller still sees the failure.
			throw e;
		} catch(InvalidAPDUException e) {
			DebugUtils.log("Error: invalid card checking APDU!");
		}
		
		// Reached only when cardCheckingAPDU itself cannot be built into a command.
		return false;
	}
	
	/**
	 * Gets all available card terminals in the operating system asynchronously, with timeout
	 * @return The list of available card terminals
	 * @throws CardTerminalDriverException	The card terminal drivers are not correctly intalled; most likely the user needs to re-install the terminal drivers
	 * @throws TerminalNotFoundException Means that no terminals have been found in windows
	 */
	public static CardTerminals getAvailableTerminals() throws CardTerminalDriverException, TerminalNotFoundException {
		
		//create async terminal factory
		Thread retrieveTerminalsList = new Thread() {
			@Override
			public void run() {
				//retrieve terminals
				TerminalFactory factory = TerminalFactory.getDefault();
				try {
					terminalsAvailable = factory.terminals();
				} catch(Exception ex) {
					//if list doesn't retrieve from windows, card reader gets confused, so reset it
					prayToMachineSpirit();
				} finally {
					// Set in finally so the caller can tell a failed search (finished, no list)
					// from one that never returned.
					operationComplete = true;
				}
			}
		};

		//only one terminal search operation at a time
		synchronized(mutex) {
			// Results are cleared before start() so the loop cannot pick up a previous search's
			// list.
			operationComplete = false;
			terminalsAvailable = null;
			retrieveTerminalsList.start();
		
			//wait for operation completion
			for(int i = operationWaitCounter; i > 0; i--) {
				// 60 checks with 50 ms between them gives roughly 3 s before giving up.
				if(terminalsAvailable != null) {
					
					endThread(retrieveTerminalsList);
					return terminalsAvailable;
				}
				// Once the thread has finished without a list, no more sleeps happen, so the
				// remaining checks pass at once and TerminalNotFoundException follows.
				if(!operationComplete)
					waitInterval();
			}
	
			//end thread incase card reader didn't respond
			endThread(retrieveTerminalsList);
		
			//check what error occurred to be reported
			if(operationComplete)
				throw new TerminalNotFoundException();
			else
				throw new CardTerminalDriverException();
		}
	}
	
	/**
	 * Gets a card terminal by name
	 * @param name	The name of the card terminal to get
	 * @return	The card terminal named with name
	 * @throws CardNotFoundException	The card was not found in the available card readers
	 * @throws TerminalNotFoundException	The specified card reader name was not found
	 * @throws CardTerminalDriverException	The card terminal drivers are not correctly intalled; most likely the user needs to re-install the terminal drivers
	 * @throws TerminalNotFoundException Means that no terminals have been found in windows
	 */
	public static CardTerminal getTerminalByName(String name) throws CardNotFoundException, CardTerminalDriverException, TerminalNotFoundException {
		
		// A null name is reported the same way as an unknown terminal.
		if(name == null)
			throw new TerminalNotFoundException();
		
		//try to get terminal
		CardTerminals terminals = getAvailableTerminals();
		// getTerminal() returns null when no terminal has this name.
		CardTerminal terminal = terminals.getTerminal(name);
		
		if(terminal == null)
			throw new TerminalNotFoundException();
		
		return terminal;
	}
	
	/**
	 * Checks whether a card reader holds a company card, with timeout
	 * @param terminal	terminal to search card in
	 * @throws CardNotFoundException	The card was not found in the specified card reader
	 * @throws CardTerminalDriverException	The card terminal drivers are not correctly intalled; most likely the user needs to re-install the terminal drivers
	 * @throws CardException Communicating with the card threw an exception
	 */
	public static void lookForCard(CardTerminal terminal) throws CardException, CardNotFoundException, CardTerminalDriverException {
		//card lookup thread
		Thread checkCardPresence = new Thread() {
			@Override
			public void run() {
				try {
					//search for card
					if(!hasCompanyCard(terminal))
						return;
					
					//store the "found" terminal for being used
					terminalWithCard = terminal;
				} catch(CardException exception) {
					//if card removed card terminal gets confused, so reset it
					prayToMachineSpirit();
					
					//save CardException to throw it from main thread
					cardException = exception;
				} finally {
					//mark operation completion
					operationComplete = true;
				}
			}
		};
		
		//perform operation
		synchronized(mutex) {
			// Results from any earlier lookup are cleared so they cannot be returned for this
			// terminal.
			operationComplete = false;
			terminalWithCard = null;
			cardException = null;
			checkCardPresence.start();
			
			//wait for operation completion
			for(int i = operationWaitCounter; i > 0; i--) {
				if(terminalWithCard != null) {
					
					endThread(checkCardPresence);
					return;
				}
				if(!operationComplete)
					waitInterval();
			}
		
			//end thread incase card reader didn't respond
			endThread(checkCardPresence);
			
			//check what error occurred to be reported
			if(cardException != null)
				throw cardException;
			// Order of reporting: a stored CardException first, then "finished but no card", and
			// otherwise the operation never completed.
			if(operationComplete)
				throw new CardNotFoundException();
			throw new CardTerminalDriverException();
		}
	}
	
	/**
	 * Retrieves a card serial number as decimal string
	 * @param terminal The terminal with the card we want the serial number from
	 * @return The retrieved serial number
	 * @throws CardException	Some card communication error occurred
	 * @throws CardNotFoundException	No card is present in the terminal
	 * @throws InvalidAPDUException Error communicating with card through APDU: invalid APDU
	 */
	public static String getCardSerialNumber(CardTerminal terminal) throws CardException, CardNotFoundException, InvalidAPDUException {
		if(!terminal.isCardPresent())
			throw new CardNotFoundException();

		//reset card
		try {
			// Any failure while resetting is turned into a CardException without its original
			// cause.
			resetCard(terminal);
		} catch(Exception e) {
			throw new CardException("Can't reset card!");
		}
		
		// In debug mode a fixed placeholder is returned and the card is never read.
		if(requireCompanyCard == false) {
			return "MISSING_DEBUG_MODE";
		}
		
		//send serial number info
		String res = transceiveAPDU(terminal, selectCardPublicIdAPDU);
		if(res.equals(resultOkAPDU) == false) {
			throw new CardException("Error: card serial number couldn't have been retrieved! Card response was: " + res);
		} else {
			//retrieve serial number
			res = transceiveAPDU(terminal, readCardPublicIdAPDU);
			// The response is a hex string with the trailing status word, so a reply shorter than
			// 27 characters is rejected.
			if(res.length() < 18 + 9) {
				throw new CardException("Error: card serial number response is invalid! Card response was: " + res);
			} else {
				//return serial number
				Long nr = Long.parseLong(res.substring(0, 16), 16);
				return nr.toString();
			}
		}
	}
	
	/**
	 * Transceives an APDU to the card and returns card response
	 * @param terminal Card terminal to work with
	 * @param requestAPDU Request to send to the card as a hex string
	 * @return Card response as a hex string
	 * @throws CardException Error communicating with the card
	 * @throws InvalidAPDUException Error communicating with the card
	 */
	public static String transceiveAPDU(CardTerminal terminal, String requestAPDU) throws CardException, InvalidAPDUException {
		// Opens a new connection with any protocol on every call.
		Card card = terminal.connect("*");
		CardChannel channel = card.getBasicChannel();
		ResponseAPDU cardResponse;

		//transceive APDU
		try {
			// Non-hex characters (NumberFormatException is an IllegalArgumentException), odd
			// lengths and malformed commands all become InvalidAPDUException.
			cardResponse = channel.transmit(new CommandAPDU(HexStringToBytes(requestAPDU)));
		} catch(IllegalArgumentException e) {
			throw new InvalidAPDUException();
		}
				
		// getBytes() includes SW1 SW2, so a bare "9000" means success with no data.
		return BytesToHexString(cardResponse.getBytes());
	}
	
	
	//Hex string converting functions
	public static byte[] HexStringToBytes(String hexString)
	{
	    if (hexString == null || hexString.length() == 1)
	        return new byte[0];

	    // Each byte needs exactly two hex characters.
	    if (hexString.length() % 2 != 0)
	        throw new IllegalArgumentException("String cannot be converted to byte array.");

	    byte[] result = new byte[hexString.length() / 2];

	    for (int i = 0, j = 0; i < hexString.length(); i += 2, j++)
	    {
	        // The cast keeps the low 8 bits, e.g. "FF" gives -1.
	        result[j] = (byte)Integer.parseInt(hexString.substring(i, i + 2), 16);
	    }

	    return result;
	}

	public static String BytesToHexString(byte[] val)
	{
	    if (val == null)
	    {
	        throw new NullPointerException("Value can't be null in ByteConverter.BytesToHexString()");
	    }
	    else
	    {
	        StringBuilder sb = new StringBuilder();

	        for (int i = 0; i < val.length; i++)
	        {
	            // Two uppercase characters per byte, e.g. {0x90, 0x00} gives "9000", which matches
	            // resultOkAPDU.
	            sb.append(BytesToHexString(val[i]));

	            if (i < (val.length - 1))
	            {
	                sb.append("");
	            }
	        }

	        return sb.toString();
	    }
	}

	public static String BytesToHexString(byte val)
	{
	    char[] str = new char[2];

	    // The low nibble is written first into str[1], then the value is shifted to bring the high
	    // nibble down.
	    for (int i = 1; i >= 0; i--)
	    {
	        int value = val & 0x0f;

	        if (value < 10)
	            str[i] = (char)('0' + value);
	        else
	        {
	            value -= 10;
	            str[i] = (char)('A' + value);
	        }

	        // A shift on a byte sign-extends, but only two nibbles are ever read, so (byte)0xA5
	        // still gives "A5".
	        val >>= 4;
	    }

	    return new String(str);
	}
	
	
	
	/**
	 * Tries to fix current reader that's been screwed up by unplugging it at the inappropriate moments
	 */
	public static void prayToMachineSpirit() {
		try {
			// Reaches JDK-internal PC/SC classes by reflection. Where they are absent or
			// inaccessible, the catch below turns this whole method into a no-op.
			Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
			Field contextId = pcscterminal.getDeclaredField("contextId");
			contextId.setAccessible(true);
	
			// contextId is static, so the object passed to getLong() is ignored.
			if (contextId.getLong(pcscterminal) != 0L) {
				//get classes we need
				Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
	
				//get the SCardEstablishContext method
				Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", Integer.TYPE);
				SCardEstablishContext.setAccessible(true);
	
				//get the SCARD_SCOPE_USER field
				Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
				SCARD_SCOPE_USER.setAccessible(true);
	
				//new context id
				long newId = (long) SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc));
	
				//set new context id
				contextId.setLong(pcscterminal, newId);
	
				//clear terminal cache to make sure no PCSCTerminal objects stay in memory
				TerminalFactory factory = TerminalFactory.getDefault();
				CardTerminals tm = factory.terminals();
				Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
				fieldTerminals.setAccessible(true);
				Class classMap = Class.forName("java.util.Map");
				Method clearMap = classMap.getDeclaredMethod("clear");
				// The static terminals map is emptied so terminal objects made under the old
				// context are not handed out again.
				clearMap.invoke(fieldTerminals.get(tm));
			}
		} catch(Exception e) {
			//failures are ignored
		}
	}
	
}
