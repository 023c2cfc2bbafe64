/*
 * A servlet context listener. On startup it resets log4j, loads the xci_gui logging settings
 * through Log4jLoader and logs the start. Shutdown does nothing.
 */
package cgn.xci.gui.util;

import cgn.csta.configdbclient.Log4jLoader;
import cgn.xci.gui.beans.V6MarkerBean;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Class to initialize the log4j logging.
 *
 */

public class Log4jInit implements ServletContextListener, Constants {
    
	private static Logger logger = null;	
	
    public void contextDestroyed(ServletContextEvent event) {
    }

    public void contextInitialized(ServletContextEvent event) {
    	// The reset comes first so that appenders from an earlier configuration do not remain
    	// beside the loaded ones.
    	LogManager.resetConfiguration();
    	Log4jLoader.getInstance("xci_gui").loadLog4jProperties();
    	logger = Logger.getLogger(Log4jInit.class);
		logger.info("log4j initialized.");		
		logger.info("XCI GUI started.");

		
		// The native library path for the SQLite JDBC driver is set as a system property only when
		// V6MarkerBean reports V6.
		if (V6MarkerBean.isV6()) {
			System.setProperty("libsqlitejdbc", "/opt/siemens/CSTA/lib/libsqlitejdbc.lib");
		}
		
    }	
	
	
}
