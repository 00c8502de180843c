package Application;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteConnection;

/**
 * Coordinates several app instances through one shared SQLite file: an instance registry kept
 * alive by a heartbeat, a single global lock row, and per-reader busy rows.
 */
public class CrossInstanceDatabase {
	/**
	 * Interval between each update to the application's status
	 */
	private final static int instanceDataUpdateInterval = 2000;
	private final static int invalidInstanceNr = -1;
	/**
	 * Application's data database name, without directory path (note: this must be used by CardApp instances only)
	 */
	private final static String dbName = "cardApp.db";
	/**
	 * Each heartbeat decrements validity, and rows below 0 are deleted. ON DELETE CASCADE then
	 * also removes that instance's lock and busy rows.
	 */
	private final static String initializationQuery =
			"CREATE TABLE IF NOT EXISTS application_instances\n" +
	  		"(\n" +
			"\tid INTEGER NOT NULL PRIMARY KEY,\n" + //unique id within database
			"\tnr INTEGER NOT NULL,\n" + //number assigned to this application instance
	  		"\tvalidity INTEGER NOT NULL DEFAULT 5\n" + //number of database operations this installation of DB should last
	  		");\n" +
	  		
			"CREATE TABLE IF NOT EXISTS busy_readers\n" +
			"(\n" +
			"\tinstance INTEGER NOT NULL,\n" +
			"\treader_name VARCHAR(127) NOT NULL,\n" +
			"\t\n" +
			"\tFOREIGN KEY (instance) REFERENCES application_instances(id) ON DELETE CASCADE\n" +
			");" +
			
			"CREATE TABLE IF NOT EXISTS global_readers_lock\n" +
			"(\n" +
			"\tinstance INTEGER NOT NULL,\n" +
			"\tFOREIGN KEY (instance) REFERENCES application_instances(id) ON DELETE CASCADE\n" +
			");";
	
	/**
	 * Bridge instance to the sqlite database that is used for inter-instance communication.
	 * Note: every app instance will have this set up the same way, each one can lock it and read the data in it, update app status, and so on
	 */
	private SQLiteConnection dbConn;
	
	/**
	 * Flag set when updating database to avoid checking for external lock
	 */
	final AtomicBoolean instanceStatusUpdating = new AtomicBoolean(false);
	
	/**
	 * Thread that updates app instance validity in database to avoid conflicting instance number assignment
	 */
	private Thread appInstanceGuard;
	
	/**
	 * The returned value of registerAppInstance()
	 * -1 means app instance number has not been assigned, otherwise it will have some positive integer value
	 */
	private volatile int appInstanceNumber = invalidInstanceNr;
	
	/**
	 * Initializes SQLite database
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public CrossInstanceDatabase() throws ClassNotFoundException, SQLException {
		try {
			// Any failure is ignored because the connection is built directly with
			// SQLiteConnection.
			Class.forName("org.sqlite.JDBC").newInstance();
		} catch(Exception e) {
		}
		SQLiteConfig config = new SQLiteConfig();
		// SQLite leaves foreign keys off by default, and the cascades in the schema rely on them
		// being on.
		config.setPragma(SQLiteConfig.Pragma.FOREIGN_KEYS, "ON");
		config.setPragma(SQLiteConfig.Pragma.JOURNAL_MODE, "OFF");
		dbConn = new SQLiteConnection(CardApp.getApplicationDirectoryPath(), CardApp.getApplicationDirectoryPath() + CrossInstanceDatabase.dbName, config.toProperties());
		dbConn.setAutoCommit(true);
		// Waits up to 2.5 s for another process's lock before an SQL call fails as busy.
		dbConn.setBusyTimeout(2500);
		
		//initialize database
		execute(CrossInstanceDatabase.initializationQuery);
	}
	
	/**
	 * Registers this application instance so its state can be known by other instances
	 * @return The instance "number" used by the database to identify this instance
	 * @throws SQLException 
	 */
	public int registerAppInstance() throws SQLException {
		// Repeated calls return the same number without adding a new row.
		if(appInstanceNumber != invalidInstanceNr)
			return appInstanceNumber;
		
		//remove out of date application instances, logically we shouldn't be able to delete instances with validity > 0
		execute("DELETE FROM application_instances WHERE validity < 0;");
		
		//register new instance
		execute("INSERT INTO application_instances (nr) SELECT IFNULL(MAX(i.nr), 0) + 1 FROM application_instances i;");
		
		//get instance number of the row just inserted by this connection
		try (Statement stmt = dbConn.createStatement(); ResultSet res = stmt.executeQuery("SELECT nr FROM application_instances WHERE id = last_insert_rowid();")) {
			// In an empty table IFNULL turns MAX into 0, so the first instance gets nr 1.
			res.next();
			appInstanceNumber = res.getInt(1);
		}
		
		//create instance guard
		appInstanceGuard = new Thread() {
			@Override
			public void run() {
				// The loop ends once unregisterAppInstance() sets the number back to -1.
				for(;appInstanceNumber != invalidInstanceNr;) {
					//refresh this instance's validity so its number stays reserved
					try (PreparedStatement updateAppInstanceValidityStatement = dbConn.prepareStatement("UPDATE application_instances SET validity = 1 + 2 * (SELECT COUNT(*) FROM application_instances) WHERE nr = ?;");) {
						//mark the instance status as being updated
						instanceStatusUpdating.set(true);
						
						updateAppInstanceValidityStatement.setInt(1, appInstanceNumber);
						updateAppInstanceValidityStatement.executeUpdate();
						
						//unlock CardApp instances
						instanceStatusUpdating.set(false);
						
						// If an update or delete here fails, the sleep is skipped and the loop
						// repeats at once.
						try {
							//update app instance data
							execute("UPDATE application_instances SET validity = validity - 1;");
							
							//delete out of date records
							execute("DELETE FROM application_instances WHERE validity < 0;");
							
							//go to interval between updates
							Thread.currentThread().sleep(instanceDataUpdateInterval);
						} catch (Exception e) {
							//do nothing (?)
						}
					} catch(SQLException ex) {
						//ignored, retried on next loop; other calls must not keep waiting for it
						instanceStatusUpdating.set(false);
					}
				}
			}
		};
		appInstanceGuard.start();
		
		return appInstanceNumber;
	}
	
	/**
	 * Deletes all of this instance's application data from the database
	 */
	public void unregisterAppInstance() {
		if(appInstanceNumber != invalidInstanceNr) {
			try(PreparedStatement query = dbConn.prepareStatement("DELETE FROM application_instances WHERE nr = ?;");) {
				// The number is bound before it is reset to -1, so the delete still targets this
				// instance.
				query.setInt(1, appInstanceNumber);
				
				//stop heartbeat
				appInstanceNumber = invalidInstanceNr;
				
				//wait for heartbeat to have finished running
				appInstanceGuard.join();
				
				//delete app status
				query.executeUpdate();
			} catch(Exception ex) {
				//do nothing
			}
		}
	}
	
	/**
	 * Locks / acquires card readers so no other application instance can mess around with card readers (as it will be working with card readers)
	 */
	public void acquireReadersGlobalLock() {
		final String checkLockQuery = "SELECT * FROM global_readers_lock;";
		// This must follow registerAppInstance() because the seed is derived from the instance
		// number, e.g. instance 2 gives seed 228447279.
		Random randomizer = new Random();
		//this will make sure all instances use different seeds and different seed sequences to minimize trying-to-lock-at-the-same-time chances
		randomizer.setSeed(456894559 / this.appInstanceNumber);
		
		//clean current readers status
		freeReadersGlobalLock();
		// First drops any lock row this instance already holds, then retries until its own row is
		// inserted. Errors are logged and retried immediately.
		for(;;) {
			try (PreparedStatement lockCardReadersStatement = dbConn.prepareStatement("INSERT INTO global_readers_lock (instance) SELECT id FROM application_instances WHERE nr = ? AND NOT EXISTS (SELECT * FROM global_readers_lock);");) {
				lockCardReadersStatement.setInt(1, this.appInstanceNumber);
				
				// Polls until the table is empty, sleeping 50 to 149 ms between checks.
				do {
					//wait for external calls to end
					try (Statement stmt = dbConn.createStatement()) {
						while(instanceStatusUpdating.get() == true);
						try (ResultSet res = stmt.executeQuery(checkLockQuery)) {
							//check if another instance locked card readers
							if(res.next() == false) {
								// Leaves only the polling loop, so the insert below runs next.
								break;
							}
							
							//sleep before trying to lock again
							Thread.currentThread().sleep(50 + randomizer.nextInt(100));
						} catch(InterruptedException ex) {
							//ignore interrupts
						}
					}
				} while (true);
				
				//could lock, break from try-retry loop; another instance locking first makes it wait again
				if(lockCardReadersStatement.executeUpdate() > 0)
					break;
			} catch(Exception ex) {
				DebugUtils.log("Error: couldn't acquire global lock on card readers! The error was: " + ex);
			}
		}
	}
	
	//frees card lock on readers
	public void freeReadersGlobalLock() {
		// Retries until the delete runs. Having no row to delete counts as success.
		for(;;) {
			try (PreparedStatement freeCardReadersStatement = dbConn.prepareStatement("DELETE FROM global_readers_lock WHERE instance = (SELECT id FROM application_instances WHERE nr = ?);");) {
				freeCardReadersStatement.setInt(1, this.appInstanceNumber);
				while(instanceStatusUpdating.get() == true);
				freeCardReadersStatement.executeUpdate();
				break;
			} catch (Exception e) {
				//do nothing
			}
		}
	}
	
	// locks a card reader
	public boolean lockCardReader(String name) {
	    // If this instance is not registered, the subquery yields NULL, the NOT NULL constraint
	    // rejects the insert, and false is returned.
	    try (PreparedStatement lockCardReaderStatement = dbConn.prepareStatement("INSERT INTO busy_readers (instance, reader_name) VALUES ((SELECT id FROM application_instances WHERE nr = ?), ?);");) {
	    	lockCardReaderStatement.setInt(1, this.appInstanceNumber);
	    	lockCardReaderStatement.setString(2, name);
	    	while(instanceStatusUpdating.get() == true);
	    	lockCardReaderStatement.executeUpdate();
	    	return true;
	    } catch (Exception ex) {
	    	DebugUtils.log("Error: couldn't lock card reader! The error was: " + ex);
	    	return false;
		}
	}
	
	// Unlocks a card reader
	public boolean unlockCardReader() {
		// Removes every busy row of this instance, not just one reader.
		try (PreparedStatement unlockCardReaderStatement = dbConn.prepareStatement("DELETE FROM busy_readers WHERE instance = (SELECT id FROM application_instances WHERE nr = ?);");) {
			unlockCardReaderStatement.setInt(1, this.appInstanceNumber);
			while(instanceStatusUpdating.get() == true);
			unlockCardReaderStatement.executeUpdate();
			return true;
	    } catch (Exception ex) {
	    	DebugUtils.log("Error: couldn't unlock card reader! The error was: " + ex);
	    	return false;
		}
	}
	
	// returns a list of card reader names that are locked / managed / used by other instances
	public List<String> getBusyCardReaders() {
		// Rows of this instance are excluded. If it is not registered, comparing with NULL matches
		// nothing, so the list is empty.
		try (PreparedStatement stmt = dbConn.prepareStatement("SELECT reader_name FROM busy_readers WHERE instance != (SELECT id FROM application_instances WHERE nr = ?);")) {
			//retrieve results
			List<String> names = new LinkedList<String>();
			stmt.setInt(1, this.appInstanceNumber);
			while(instanceStatusUpdating.get() == true);
			try (ResultSet res = stmt.executeQuery()) {
				while(res.next()) {
					names.add(res.getString(1));
				}
			}
			
			// On failure an empty list is returned as well, so it looks the same as "no busy
			// readers".
			return names;
		} catch(Exception ex) {
			//return empty array if database operation failed
			return new LinkedList<String>();
		}
	}
	
	//simple function for raw DB queries / no results
	private void execute(String sql) throws SQLException {
		//execute query
		try (Statement stmt = dbConn.createStatement()) {
			while(instanceStatusUpdating.get() == true);
			// Every raw statement first waits for a heartbeat refresh to finish.
			stmt.executeUpdate(sql);
		}
	}
	
	/**
	 * Properly closes database, unregisters application instance from database if not done before
	 */
	public void shutdown() {
		//close app instance heartbeat
		unregisterAppInstance();
		
		//close database connection
		try {
			// Closed only after unregistering, because the delete needs the open connection.
			dbConn.close();
		} catch (Exception e) {
			//do nothing
		}
	}
}
