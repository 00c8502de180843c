package Application;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.PropertyResourceBundle;

import stubs.CardReaderStub;

/**
 * Joins the in-process tests to the card reader stand-in and to the program's Polish texts.
 */
class StandIns {
	static final String companyCard = "00000000075BCD1500112233445566778899AABBCCDDEEFF00";
	private static Path readers;
	
	/**
	 * Writes the readers file, registering the card reader stand-in before the first use.
	 */
	static synchronized void setReaders(String lines) throws Exception {
		if(readers == null) {
			readers = Files.createTempFile("readers", ".txt");
			System.setProperty("stubs.readersFile", readers.toString());
			System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "ReaderFile");
			Security.addProvider(new CardReaderStub());
		}
		Files.writeString(readers, lines);
	}
	
	static void loadTexts() throws Exception {
		Field texts = CardApp.class.getDeclaredField("textResources");
		texts.setAccessible(true);
		texts.set(null, new PropertyResourceBundle(new InputStreamReader(CardApp.class.getResourceAsStream("resources/langPL"), "UTF-8")));
	}
}
