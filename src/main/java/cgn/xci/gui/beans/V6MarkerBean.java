package cgn.xci.gui.beans;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Java bean to check, whether the V6 marker file is present on the node
 */
public class V6MarkerBean {
	/**
	 * @return true, if the file /etc/V6marker.conf can be opened, false otherwise.
	 */
	public static boolean isV6() {
		FileInputStream fis = null;
		try {
			String fileSep = System.getProperty("file.separator");
			// Built from the platform separator, so on Unix the path is /etc/V6marker.conf.
			fis = new FileInputStream(fileSep + "etc" + fileSep + "V6marker.conf");
		} catch (FileNotFoundException fnfe) {
			// Only a missing or unopenable file gives false. Other exceptions propagate to the
			// caller.
			return false;
		}
		if (fis != null) {
			try {
				// The stream is opened only to test whether the file exists, and is closed at
				// once.
				fis.close();
			} catch (IOException ioe) {}
		}
		return true;
	}
}
