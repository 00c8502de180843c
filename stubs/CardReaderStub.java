package stubs;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for smart-card readers and their cards (a device); not a real reader. A
 * java.security.Provider of the TerminalFactory type "ReaderFile". The readers are the lines of
 * the text file named by the system property stubs.readersFile, read again on every call, so that
 * editing the file plugs and unplugs readers and inserts and removes cards. Each line is
 * NAME=CARD, CARD being empty (no card), "other" (a card that is not a company card) or the 50 hex
 * digits of a company card's 25 identification bytes; lines starting with # are comments.
 */
public final class CardReaderStub extends Provider {
	private static final String tachoSelect = "00A4040C06FF544143484F";
	private static final String selectIdentification = "00A4020C020002";
	private static final String readBinary = "00B0";
	private static final String resultOk = "9000";
	private static final String fileNotFound = "6A82";
	private static final String noCurrentFile = "6986";
	
	/**
	 * File selected on the card of each reader; a reset clears it
	 */
	private static final Map<String, String> selectedFiles = new HashMap<String, String>();
	
	public CardReaderStub() {
		super("CardReaderStub", "1.0", "Card reader stand-in reading its readers from a file");
		put("TerminalFactory.ReaderFile", Factory.class.getName());
	}
	
	/**
	 * @return the card in the reader named name: "" for none, "other", or the company card's bytes; null without such reader
	 */
	private static String readCard(String name) throws CardException {
		for(String[] reader : readReaders())
			if(reader[0].equals(name))
				return reader[1];
		return null;
	}
	
	private static List<String[]> readReaders() throws CardException {
		List<String[]> readers = new ArrayList<String[]>();
		try {
			for(String line : Files.readAllLines(Paths.get(System.getProperty("stubs.readersFile")))) {
				int equals = line.lastIndexOf('=');
				if(!line.startsWith("#") && equals > 0)
					readers.add(new String[] {line.substring(0, equals).trim(), line.substring(equals + 1).trim()});
			}
		} catch(Exception exception) {
			throw new CardException("Can't read readers file: " + exception);
		}
		return readers;
	}
	
	public static class Factory extends TerminalFactorySpi {
		public Factory(Object parameters) {
		}
		
		@Override
		protected CardTerminals engineTerminals() {
			return new Readers();
		}
	}
	
	private static class Readers extends CardTerminals {
		@Override
		public List<CardTerminal> list(State state) throws CardException {
			List<CardTerminal> terminals = new ArrayList<CardTerminal>();
			for(String[] reader : readReaders()) {
				boolean present = !reader[1].isEmpty();
				if(state == State.ALL || present == (state == State.CARD_PRESENT || state == State.CARD_INSERTION))
					terminals.add(new Reader(reader[0]));
			}
			return terminals;
		}
		
		@Override
		public boolean waitForChange(long timeout) {
			throw new UnsupportedOperationException();
		}
	}
	
	private static class Reader extends CardTerminal {
		private final String name;
		
		Reader(String name) {
			this.name = name;
		}
		
		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public Card connect(String protocol) throws CardException {
			String card = readCard(name);
			if(card == null || card.isEmpty())
				throw new CardNotPresentException("No card in " + name);
			return new StubCard(name, card);
		}
		
		@Override
		public boolean isCardPresent() throws CardException {
			String card = readCard(name);
			return card != null && !card.isEmpty();
		}
		
		@Override
		public boolean waitForCardPresent(long timeout) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	}
	
	private static class StubCard extends Card {
		private final String readerName;
		private final String card;
		
		StubCard(String readerName, String card) {
			this.readerName = readerName;
			this.card = card;
		}
		
		@Override
		public ATR getATR() {
			return new ATR(new byte[] {0x3B, 0x00});
		}
		
		@Override
		public String getProtocol() {
			return "T=1";
		}
		
		@Override
		public CardChannel getBasicChannel() {
			return new Channel(this);
		}
		
		/**
		 * Answers a command as the card does: the company card knows the tacho application and
		 * its identification file, any other command is answered 9000.
		 */
		String answer(String command) {
			boolean companyCard = !card.equals("other");
			synchronized(selectedFiles) {
				if(command.equals(tachoSelect))
					return companyCard ? resultOk : fileNotFound;
				if(command.equals(selectIdentification)) {
					if(!companyCard)
						return fileNotFound;
					selectedFiles.put(readerName, "0002");
					return resultOk;
				}
				if(command.startsWith(readBinary))
					return "0002".equals(selectedFiles.get(readerName)) ? card.toUpperCase() + resultOk : noCurrentFile;
			}
			return resultOk;
		}
		
		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void beginExclusive() {
		}
		
		@Override
		public void endExclusive() {
		}
		
		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void disconnect(boolean reset) {
			if(reset)
				synchronized(selectedFiles) {
					selectedFiles.remove(readerName);
				}
		}
	}
	
	private static class Channel extends CardChannel {
		private final StubCard card;
		
		Channel(StubCard card) {
			this.card = card;
		}
		
		@Override
		public Card getCard() {
			return card;
		}
		
		@Override
		public int getChannelNumber() {
			return 0;
		}
		
		@Override
		public ResponseAPDU transmit(CommandAPDU command) {
			String answer = card.answer(HexFormat.of().withUpperCase().formatHex(command.getBytes()));
			return new ResponseAPDU(HexFormat.of().parseHex(answer));
		}
		
		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void close() {
		}
	}
}
