/*
 * Keeps a database lock as a file under the config folder of the work directory that ConfigBean
 * reports. createLock writes the current date into that file, releaseLock deletes it, and
 * isDBLocked reports a lock whenever the file can be opened. All three methods share one lockFile
 * path, which is built when the instance is created.
 */
package cgn.xci.gui.src;

import cgn.xci.gui.beans.ConfigBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class enables the administrator to create and release a lock for the database. 
 * The lock is a file (serverLock.sem) in the config folder of the CSTA work directory which indicates the state of the database.
 */

public class DBLock {
		
	private final String fileName = "serverLock.sem";
	private String fileSep = System.getProperty("file.separator");
	/**
	 * The path is fixed at construction, so a later change of the configured work directory does
	 * not affect an existing instance.
	 */
	private File lockFile = new File(ConfigBean.getInstance().getCSTAWorkDir() + fileSep + "config"+fileSep+fileName);
	private static Logger logger = Logger.getLogger(DBLock.class);
	
	public void createLock() throws IOException {
		
		logger.debug("createLock()");

		try {
			logger.debug("createLock(): file for lock: " + lockFile.getAbsolutePath());
			// createNewFile returns false when the file already exists. The writer below then
			// overwrites it with a fresh timestamp, so calling createLock twice still leaves one
			// lock file.
			lockFile.createNewFile();
			try (FileWriter fw = new FileWriter(lockFile)) {
				fw.write(new Date().toString());
			}

		} catch (IOException e) {
			logger.error("createLock(): IOException occured during locking database! ", e);
			throw e;
		}
	}

	public boolean releaseLock() {
		
		logger.debug("releaseLock()");
		
		// delete returns false when no file is present, so releasing an unlocked database reports
		// failure.
		if (lockFile.delete()) {
			logger.debug("releaseLock(): lock successfully released!");
			return true;
		} else {
			logger.error("releaseLock(): releasing lock failed!");
			return false;
		}	
	}

	public boolean isDBLocked() {

		logger.debug("isDBLocked()");
		
		FileInputStream fis = null;
		try {
			// Any file that opens counts as locked. A file that is missing or cannot be opened
			// throws FileNotFoundException, which means unlocked.
			fis = new FileInputStream(lockFile);			
			logger.error("isDBLocked() database is locked!");
			
		} catch (FileNotFoundException e) {
			logger.debug("isDBLocked() database is not locked!");
			return false;
		}

		if (fis != null) {
			try {
				fis.close();

			} catch (IOException e) {
				logger.error("isDBLocked(): IOException occured during closing file inputstream! ",e);
			}
		}

		return true;
	}

}
