/*
 * Offers static helpers for import and export: the choice between create and update modes, the
 * fixed list of column names, and a byte-for-byte file copy.
 */
package cgn.xci.gui.src;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Utility class for import and export functionality.
 */
public class ImportExportUtil {
	
	public enum ImportModeTypes {IMPORTMODE_CREATE, IMPORTMODE_UPDATE};

	/**
	 * Builds a new list on every call, so callers may change it freely. The 18 names keep the
	 * order in which they are added here.
	 */
	public static ArrayList<String> createColumnNamesList() {
		
		ArrayList<String> columnNames = new ArrayList<String>();
		columnNames.add("adaptorName");
		columnNames.add("adaptorIP");
		columnNames.add("adaptorPort");
		columnNames.add("numberOfCharsToCollect");
		columnNames.add("domainName");
		columnNames.add("countryCode");
		columnNames.add("nationalPrefix");
		columnNames.add("internationalPrefix");
		columnNames.add("outsideAccess");
		columnNames.add("areaCode");
		columnNames.add("mainNumber");
		columnNames.add("vnr");
		columnNames.add("extension");
		columnNames.add("password");
		columnNames.add("deviceType");
		columnNames.add("language");
		columnNames.add("group");
		columnNames.add("buttonEntryList");
		
		return columnNames;
	}
	
	/**
	 * Copies src to dst in 4096-byte blocks, creating or truncating dst. read returns -1 at end of
	 * file, and each write sends only the len bytes actually read.
	 */
	public static void copy(File src, File dst) throws IOException {
	    FileInputStream in = null;
	    FileOutputStream out = null;
	    try {
	    	in = new FileInputStream(src);
	        out = new FileOutputStream(dst);

	        byte[] buf = new byte[4096];
	        int len = -1;
	        while ((len = in.read(buf)) != -1) {
	            out.write(buf, 0, len);
	        }
	    } finally {
	        // Errors on close are swallowed, so the first IOException from opening, reading or
	        // writing is the one that reaches the caller.
	        if (in != null) {
	            try {
	                in.close();
	            } catch (IOException ignore) {}
	        }
	        if (out != null) {
	            try {
	                out.close();
	            } catch (IOException ignore) {}
	        }
	    }
	}
	
}
