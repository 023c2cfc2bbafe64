/*
 * Stand-in for the configuration database service's client library: configures log4j from the
 * entries of a component of type "log4j" in the configuration database.
 */
package cgn.csta.configdbclient;

import cgn.csta.configdbclient.exception.ConfigDBException;

import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class Log4jLoader {

	private static final String COMPONENT_TYPE = "log4j";

	private final String name;

	private Log4jLoader(String name) {
		this.name = name;
	}

	public static Log4jLoader getInstance(String name) {
		return new Log4jLoader(name);
	}

	/**
	 * Hands the entries of the component (e.g. log4j.rootLogger) to log4j as properties. log4j is
	 * not configured yet when this fails, so the error goes to standard error.
	 */
	public void loadLog4jProperties() {
		Properties properties = new Properties();
		try {
			properties.putAll(new ConfigDBClient(name).readConfigMap(COMPONENT_TYPE));
		} catch (ConfigDBException e) {
			e.printStackTrace();
			return;
		}
		PropertyConfigurator.configure(properties);
	}
}
