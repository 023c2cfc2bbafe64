package cgn.xci.gui.beans;

import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.util.Constants;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Java Bean reading the configuration from the configuration database
 */
public class ConfigBean implements Constants {

	private static Logger logger = Logger.getLogger(ConfigBean.class);
	private static ConfigBean instance = null;
	
	private final String dbIp;
	
	private String supportedDeviceLanguages;
	
	private final String dataDir = "data";
	private final String core_dbname = "core.db";
	
	private String fileSep = System.getProperty("file.separator");
	
	private ConfigDBClient configDBClient = new ConfigDBClient("xci_gui");
	
	/**
	 * The instance is created on first use, and all later calls return that same object, so the
	 * configuration is read only once per class loader. The method is synchronized so two threads
	 * calling it at the same moment cannot each build their own instance.
	 */
	public static synchronized ConfigBean getInstance(){
		if(instance==null){
			instance = new ConfigBean();
		}
		return instance;
	}

	/**
	 * Constructor reading the configuration
	 */
	public ConfigBean() {
		//read the IP address of the dataBase
		dbIp = readConfig("DB_IP_ADDRESS");
		// If the lookup failed, dbIp is null here and the log line shows "null".
		logger.info("IP address of database was read: "+dbIp);
		
		//read the list of supported device languages
		supportedDeviceLanguages = readConfig("SUPPORTED_DEVICE_LANGUAGES");
	}
	
	/**
	 * reads the given configuration value from the configuration database.
	 * @param attribute the configuration value which needs to be read
	 * @return the value of the given configuration parameter, or null if it could not be read
	 */
	public String readConfig(String attribute) {
		// Every attribute is read under the fixed section "xcictrl" through a client registered as
		// "xci_gui".
		try {
			return configDBClient.readConfig(attribute, "xcictrl");
		} catch (ConfigDBException ex) {
			logger.error("readConfig(): " + attribute + " could not be read from the configuration database!", ex);
		}
		
		// This is reached only when the client throws ConfigDBException, so callers must handle a
		// null value.
		return null;
	}
	
	public String getSupportedDeviceLanguages() {
		return supportedDeviceLanguages;
	}

	public int getHttpReceiverPort() {
		// The port is fixed and does not come from the configuration database.
		return 3102;
	}
	
	public String getCoreDbNameAndPath() {
		StringBuilder builder = new StringBuilder();
		// On Windows the path is relative to the working directory, for example data\core.db.
		// Elsewhere it is absolute, for example /opt/vendor/CSTA/data/core.db.
		if(System.getProperty("os.name").startsWith("Windows")){
			builder.append(dataDir).append(fileSep).append(core_dbname);
		}else {
			builder.append("/opt/vendor/CSTA/").append(dataDir).append(fileSep).append(core_dbname);
		}
		return builder.toString();
	}
	
	public String getCSTAWorkDir() {
		if(System.getProperty("os.name").startsWith("Windows")){
			// An empty File resolves to the JVM working directory, which on Windows is also the
			// base of the relative database path.
			File f = new File("");
			return f.getAbsolutePath();
		}else {
			return "/opt/vendor/CSTA/";
		}
	}
}
