/*
 * Runs two CrossInstanceDatabase objects on one fresh cardApp.db, as two program instances would,
 * and deletes the file before and after. Checks that instances are numbered 1 and 2 in
 * registration order, and that a reader locked by one is listed as busy only for the other. Checks
 * too that an instance still gets its own number when another row is inserted right behind it, and
 * that the global readers lock blocks a second holder until freed.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

class CrossInstanceDatabaseTest {
	@Test
	void instancesShareNumbersReadersAndTheGlobalLock() throws Exception {
		new File(CardApp.getApplicationDirectoryPath() + "cardApp.db").delete();
		CrossInstanceDatabase first = new CrossInstanceDatabase();
		CrossInstanceDatabase second = new CrossInstanceDatabase();
		try {
			assertEquals(1, first.registerAppInstance());
			assertEquals(2, second.registerAppInstance());
			
			assertTrue(first.lockCardReader("Reader 0"));
			assertEquals(List.of("Reader 0"), second.getBusyCardReaders());
			assertEquals(List.of(), first.getBusyCardReaders());
			first.unlockCardReader();
			assertEquals(List.of(), second.getBusyCardReaders());
			
			// Another instance registering at the same moment adds its row right after this one's.
			try(Connection connection = DriverManager.getConnection("jdbc:sqlite:" + CardApp.getApplicationDirectoryPath() + "cardApp.db")) {
				// The trigger inserts row 4 straight after row 3, so registerAppInstance must
				// return the number it inserted, 3, not the highest in the table.
				connection.createStatement().execute("CREATE TRIGGER other_instance AFTER INSERT ON application_instances WHEN NEW.nr = 3 BEGIN INSERT INTO application_instances (nr) VALUES (4); END;");
			}
			CrossInstanceDatabase third = new CrossInstanceDatabase();
			assertEquals(3, third.registerAppInstance());
			third.shutdown();
			
			first.acquireReadersGlobalLock();
			Thread waiting = new Thread(second::acquireReadersGlobalLock);
			waiting.start();
			// After 1 s the second acquirer must still be waiting; once the first frees the lock
			// it must get it within 5 s.
			waiting.join(1000);
			assertTrue(waiting.isAlive());
			first.freeReadersGlobalLock();
			waiting.join(5000);
			assertFalse(waiting.isAlive());
			second.freeReadersGlobalLock();
		} finally {
			first.shutdown();
			second.shutdown();
			new File(CardApp.getApplicationDirectoryPath() + "cardApp.db").delete();
		}
	}
}
