/*
 * Tests CardReader's static methods directly against the card reader stub, which
 * StandIns.setReaders installs and feeds a new readers file in each test. The file holds a reader
 * with the company card, with a non-company card, or with no card. The tests cover company-card
 * detection, the serial number, the exceptions for missing cards and readers and for malformed
 * APDUs, and the hex conversions. They also check that a reader that blocks forever ends as
 * CardTerminalDriverException.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.junit.jupiter.api.Test;

class CardReaderTest {
	@Test
	void companyCardAndItsNumber() throws Exception {
		StandIns.setReaders("Reader 0=" + StandIns.companyCard + "\n");
		CardTerminal terminal = CardReader.getTerminalByName("Reader 0");
		assertTrue(CardReader.hasCompanyCard(terminal));
		// Expected serial for companyCard's contents; lookForCard must then return without
		// throwing.
		assertEquals("123456789", CardReader.getCardSerialNumber(terminal));
		CardReader.lookForCard(terminal);
	}
	
	@Test
	void otherCardIsAcceptedOnlyWithoutCompanyCardRequirement() throws Exception {
		StandIns.setReaders("Reader 0=other\n");
		CardTerminal terminal = CardReader.getTerminalByName("Reader 0");
		assertFalse(CardReader.hasCompanyCard(terminal));
		assertThrows(CardNotFoundException.class, () -> CardReader.lookForCard(terminal));
		assertThrows(CardException.class, () -> CardReader.getCardSerialNumber(terminal));
		// requireCompanyCard is static and shared with other tests, so it is set back in finally
		// even when the assertion fails.
		CardReader.requireCompanyCard = false;
		try {
			assertTrue(CardReader.hasCompanyCard(terminal));
		} finally {
			CardReader.requireCompanyCard = true;
		}
	}
	
	@Test
	void missingCardAndReader() throws Exception {
		StandIns.setReaders("Reader 0=\n");
		CardTerminal terminal = CardReader.getTerminalByName("Reader 0");
		assertFalse(CardReader.hasCompanyCard(terminal));
		// An empty card value makes the stub's connect throw CardNotPresentException, which must
		// come out as CardNotFoundException.
		assertThrows(CardNotFoundException.class, () -> CardReader.getCardSerialNumber(terminal));
		assertThrows(CardNotFoundException.class, () -> CardReader.lookForCard(terminal));
		// A name missing from the readers file gives TerminalNotFoundException.
		assertThrows(TerminalNotFoundException.class, () -> CardReader.getTerminalByName("Reader 1"));
	}
	
	@Test
	void hungReaderIsReportedAsDriverFailure() throws Exception {
		StandIns.setReaders("Reader 0=" + StandIns.companyCard + "\n");
		CardTerminal terminal = CardReader.getTerminalByName("Reader 0");
		// A readers file that is a pipe with no writer blocks every look, as a hung driver does.
		Path pipe = Files.createTempDirectory("hung").resolve("readers");
		new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
		// The old path is kept so later tests read the normal readers file again.
		String readers = System.getProperty("stubs.readersFile");
		System.setProperty("stubs.readersFile", pipe.toString());
		try {
			// Runs the call on another thread and fails after 20 s, so lookForCard must give up on
			// the hung reader by itself and throw CardTerminalDriverException.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(CardTerminalDriverException.class, () -> CardReader.lookForCard(terminal)));
		} finally {
			System.setProperty("stubs.readersFile", readers);
			// Opening the FIFO read-write acts as a writer, which releases any thread still
			// blocked on it; the pause gives that thread time to finish.
			new RandomAccessFile(pipe.toFile(), "rw").close();
			Thread.sleep(500);
		}
	}
	
	@Test
	void invalidApdu() throws Exception {
		StandIns.setReaders("Reader 0=" + StandIns.companyCard + "\n");
		CardTerminal terminal = CardReader.getTerminalByName("Reader 0");
		// Rejected inputs: a two-byte command, an odd number of hex digits, and characters that
		// are not hex.
		assertThrows(InvalidAPDUException.class, () -> CardReader.transceiveAPDU(terminal, "00A4"));
		assertThrows(InvalidAPDUException.class, () -> CardReader.transceiveAPDU(terminal, "00A4040"));
		assertThrows(InvalidAPDUException.class, () -> CardReader.transceiveAPDU(terminal, "00XX040C"));
	}
	
	@Test
	void hexConversions() {
		// Lower-case digits parse too, while an odd-length string throws IllegalArgumentException;
		// a single byte formats as two upper-case digits with a leading zero, so 0x0F gives 0F.
		assertArrayEquals(new byte[] {(byte) 0xFF, 0x00, (byte) 0xA5}, CardReader.HexStringToBytes("FF00a5"));
		assertEquals("9000", CardReader.BytesToHexString(new byte[] {(byte) 0x90, 0x00}));
		assertEquals("0F", CardReader.BytesToHexString((byte) 0x0F));
		assertEquals("A5", CardReader.BytesToHexString((byte) 0xA5));
		assertThrows(IllegalArgumentException.class, () -> CardReader.HexStringToBytes("ABC"));
	}
}
