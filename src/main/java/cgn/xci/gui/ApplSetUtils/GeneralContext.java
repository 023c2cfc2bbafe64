/*
 * Builds per-request settings for the web GUI. From the servlet request it derives a base URL from
 * the scheme, this host's IP and the local port, then the default application URLs built on it.
 * Phone, dialing, menu-order and SAT settings come from a "ccs_config" map that is read once,
 * cached, and given fallbacks where defaults exist. The constructor's order matters: base URL
 * first, then the URLs that embed it, then the component check that clears the cache and picks
 * which client reads the map. Setters change values only in memory, and writeConfiguration stores
 * the non-null ones back in the database.
 */
package cgn.xci.gui.ApplSetUtils;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GeneralContext {
	private ConfigDBClient configDBClient;

	private static final Logger logger = Logger.getLogger(contextContainer.class);

	/**
	 * Codes returned by showReverseMenu for the three ShowReverseOrder values it recognises.
	 */
	public static final int SHOWREVERSE = 0;
	public static final int SHOWNORMAL = 1;
	public static final int SHOWNAMEONLY = 2;

	private String PBX_STATUS_SERVER_URL;
	private String LDAP_CONFIG_FILE;
	private String BASE_CCS_APPL_URL = null;
	private String BASE_PC_APPL_URL;
	private String MARIONS_TRAY_SERVLET_URL;
	private String PHONE_COUNTRY_CODE;
	private String PHONE_CITY_CODE;
	private String PHONE_CITY_PREFIX;
	private String DIAL_OUTSIDE_LINE_ACCESS;
	private String DIAL_NATIONAL_PREFIX;
	private String DIAL_INTERNATIONAL_PREFIX;
	private String SHOW_REVERSE_ORDER;
	private String SAT;
	/**
	 * Set by the constructor and by writeConfiguration once that call has created the component.
	 * getConfig uses it to choose its client, and writeConfiguration uses it to decide whether to
	 * add the component first.
	 */
	private boolean existCCSConfig;
	
	/**
	 * Lazily filled cache of the whole config map, shared by every getConfig call. Null means not
	 * yet read, or reset by existCCSConfig().
	 */
	private Map<String, String> configuration = null;

	private String URLIDs;
	private String SCD_URL;
	private String myXMLParserCMD = "";
	private boolean noDial = false;
	private ResourceBundle RText;
	private String baseUrl;

	public void setRText(ResourceBundle t) {
		RText = t;
	}

	public ResourceBundle getRText() {
		return RText;
	}

	/**
	 * The language is lowercased before use, so "DE" gives Locale "de". If no bundle is found, the
	 * exception is swallowed and RText keeps its previous value, which is null if it was never
	 * set.
	 */
	public void initRText(String LANGUAGE) {
		try {
			Locale locale = null;
			if (LANGUAGE != null){
				locale = new Locale(LANGUAGE.toLowerCase());
			}
			// without a language the default locale is used
			RText = locale != null ? ResourceBundle.getBundle("CCSTexts", locale) : ResourceBundle.getBundle("CCSTexts");

		} catch (MissingResourceException mre) {
		}

	}

	public GeneralContext(ServletContext context, HttpServletRequest request) throws IOException {
		// This has to run before the next two calls. They concatenate baseUrl, which would
		// otherwise still be null and produce "null/ccs/...".
		setBaseUrl(request);
		setBaseCcsApplURL(request);
		// existCCSConfig is still false here, so this read goes through a "config" client and
		// fills the cache early.
		setPcApplURL(request);
		configDBClient = new ConfigDBClient("config");
		// It resets the map that setPcApplURL cached and decides which client reads "ccs_config"
		// for the getConfig calls below.
		this.existCCSConfig = existCCSConfig();
		URLIDs = context.getInitParameter("URLIDs");
		MARIONS_TRAY_SERVLET_URL = getConfig("TrayServletUrl");
		PBX_STATUS_SERVER_URL = getConfig("PbxStatusServerUrl");
		LDAP_CONFIG_FILE = getConfig("LDAPConfigFile");
		SCD_URL = getConfig("ScdUrl", baseUrl + "/ccs/d4w?scdid=").replaceAll("%BASE_URL%", baseUrl);
		
		//phone cfg:
		PHONE_COUNTRY_CODE = getConfig("Phone.CountryCode");
		PHONE_CITY_CODE = getConfig("Phone.CityCode");
		PHONE_CITY_PREFIX = getConfig("Phone.CityPrefix");
		DIAL_OUTSIDE_LINE_ACCESS = getConfig("DialOutsideLineAccess", "0");
		DIAL_NATIONAL_PREFIX = getConfig("DialNationalPrefix", "0");
		// The key is spelled "DialInternationlPrefix" here and in writeConfiguration. Both must
		// match, or a saved value is never read back.
		DIAL_INTERNATIONAL_PREFIX = getConfig("DialInternationlPrefix", "00");
		
		SHOW_REVERSE_ORDER = getConfig("ShowReverseOrder","showNormal");
		SAT = getConfig("SatActive", "SatDeactive");
	}
	

	public String getLDAP_CONFIG_FILE() {
		return LDAP_CONFIG_FILE;
	}

	public void setLDAP_CONFIG_FILE(String config) {
		LDAP_CONFIG_FILE = config;
	}

	/**
	 * The field is assigned before the lookup, so it keeps the new value even when an IOException
	 * is thrown. A null component and a ConfigDBException both surface as IOException.
	 */
	public void setLDAPConfigFile(ServletContext context, String input) throws IOException {
		LDAP_CONFIG_FILE = input;
		try {
			if (configDBClient.getComponent("LDAPConfigFile", input) == null)
				throw new IOException("Config component does not exist.");
		} catch (ConfigDBException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * "%phone%" is left as a literal placeholder. With LANGUAGE=de the result is baseUrl +
	 * "/ccs/ccs?LANGUAGE=de&PHONE=%phone%".
	 */
	public void setBaseCcsApplURL(HttpServletRequest request) {
		String LANGUAGE = request.getParameter("LANGUAGE");
		if (LANGUAGE != null)
			BASE_CCS_APPL_URL = baseUrl + "/ccs/ccs?LANGUAGE=" + LANGUAGE + "&PHONE=%phone%";
		else
			BASE_CCS_APPL_URL = baseUrl + "/ccs/ccs?PHONE=%phone%";
		
	}

	public void setPcApplURL(HttpServletRequest request) {
		
		// Both reads of "BasePcApplUrl" hit the same cached map, so they return the same value.
		String configValue = getConfig("BasePcApplUrl");
		if(configValue == null)
			BASE_PC_APPL_URL = baseUrl + "/ccs/phoneCard?PHONE=%phone%";
		else
			BASE_PC_APPL_URL = getConfig("BasePcApplUrl").replaceAll("%BASE_URL%", baseUrl);
		
	}
	
	public void setBaseUrl(HttpServletRequest request) throws UnknownHostException {
		String scheme = request.getScheme();
		String ownIP = InetAddress.getLocalHost().getHostAddress();
		int serverPort = request.getLocalPort();
		baseUrl = scheme + "://" + ownIP + ":" + serverPort;
	}

	public void setPhoneCardURL(String input) {
		// A null input, or one equal to the current value, leaves the URL unchanged.
		if (input != null && !input.equals(BASE_PC_APPL_URL)) {
			int k = input.indexOf("localhost");
			if (k > 0) {
				try {
					InetAddress addr = InetAddress.getLocalHost();
					BASE_PC_APPL_URL = input.substring(0, k) + addr.getCanonicalHostName()
							+ input.substring(k + "localhost".length());
				} catch (java.net.UnknownHostException e) {
					// fall back to the URL as given
					BASE_PC_APPL_URL = input;
				}
			} else {
				BASE_PC_APPL_URL = input;
			}
		}
	}

	/**
	 * Comparison is exact and case-sensitive, so "showreverse" falls through to SHOWNORMAL. A null
	 * SHOW_REVERSE_ORDER, which only a setter can produce, throws NullPointerException.
	 */
	public int showReverseMenu() {
		if (SHOW_REVERSE_ORDER.compareTo("showReverse") == 0) {
			return SHOWREVERSE;
		}
		if (SHOW_REVERSE_ORDER.compareTo("showNameOnly") == 0) {
			return SHOWNAMEONLY;
		}
		// standard is shownormal
		return SHOWNORMAL;
	}

	/**
	 * Only fields that are not null become entries. URLIDs, the base URLs and myXMLParserCMD are
	 * never written. Each entry's name is the same key the constructor reads, so a saved value is
	 * loaded on the next construction.
	 */
	public void writeConfiguration(ServletContext context) throws IOException {
		try {
			List<ConfigMsg.ConfigurationEntry> configurationEntries = new ArrayList<>();
			if (PBX_STATUS_SERVER_URL != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("PbxStatusServerUrl")
						.setValue(PBX_STATUS_SERVER_URL)
						.build());
			if (MARIONS_TRAY_SERVLET_URL != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("TrayServletUrl")
						.setValue(MARIONS_TRAY_SERVLET_URL)
						.build());
			if (LDAP_CONFIG_FILE != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("LDAPConfigFile")
						.setValue(LDAP_CONFIG_FILE)
						.build());
			if (SCD_URL != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("ScdUrl")
						.setValue(SCD_URL)
						.build());
			if (PHONE_COUNTRY_CODE != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("Phone.CountryCode")
						.setValue(PHONE_COUNTRY_CODE)
						.build());
			if (PHONE_CITY_CODE != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("Phone.CityCode")
						.setValue(PHONE_CITY_CODE)
						.build());
			if (PHONE_CITY_PREFIX != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("Phone.CityPrefix")
						.setValue(PHONE_CITY_PREFIX)
						.build());
			if (DIAL_OUTSIDE_LINE_ACCESS != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("DialOutsideLineAccess")
						.setValue(DIAL_OUTSIDE_LINE_ACCESS)
						.build());
			if (DIAL_NATIONAL_PREFIX != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("DialNationalPrefix")
						.setValue(DIAL_NATIONAL_PREFIX)
						.build());
			if (DIAL_INTERNATIONAL_PREFIX != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("DialInternationlPrefix")
						.setValue(DIAL_INTERNATIONAL_PREFIX)
						.build());
			if (SHOW_REVERSE_ORDER != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("ShowReverseOrder")
						.setValue(SHOW_REVERSE_ORDER)
						.build());
			if (SAT != null)
				configurationEntries.add(ConfigMsg.ConfigurationEntry.newBuilder()
						.setName("SatActive")
						.setValue(SAT)
						.build());
			// The flag is set only after addComponent returns without throwing. A failure leaves
			// it false, so the next call tries to create the component again.
			if (!existCCSConfig) {
				configDBClient.addComponent("ccs_config", "ccs_config");
				existCCSConfig = true;
			}
			// The component is looked up again to get its numeric id, even when it was just
			// created.
			int componentId = configDBClient.getComponent("ccs_config", "ccs_config").getIdComponent();
			// The entries that are set go in one call with SET_MODE_KEEP against the id just looked up.
			configDBClient.setConfiguration(configurationEntries, ConfigMsg.SetMode.SET_MODE_KEEP, componentId);
		} catch (ConfigDBException e) {
			// Database failures reach the caller as IOException wrapping the ConfigDBException.
			throw new IOException(e);
		}
	}

	/**
	 * Returns true only for the exact string "SatActive". The constructor default "SatDeactive"
	 * yields false, and a null set through a setter throws NullPointerException.
	 */
	public boolean satActivated() {
		if (SAT.compareTo("SatActive") == 0) {
			return true;
		}
		return false;
	}

	public String getSatActivated() {
		return SAT;
	}

	public void setSatActivated(String input) {
		SAT = input;
	}

	public boolean noDial() {
		return noDial;
	}

	/**
	 * The no-argument setter and resetNoDial write the same field as setNoDial(boolean). isNoDial
	 * and noDial() read it.
	 */
	public void setNoDial() {
		noDial = true;
	}

	public void resetNoDial() {
		noDial = false;
	}

	private String getOsName() {
		return System.getProperty("os.name");
	}

	/**
	 * Checks the JVM's "os.name" system property for a "Windows" prefix.
	 */
	public boolean isWindows() {
		return getOsName().startsWith("Windows");
	}
	
	/**
	 * Both branches read the map named "ccs_config" and differ only in the component name given to
	 * the client. On ConfigDBException the error is logged and null is returned, and the cache
	 * stays null so the next call retries the read.
	 */
	private String getConfig(String key) {
		try {
			if (configuration == null) {
				if (this.existCCSConfig) {
					ConfigDBClient configDBClient = new ConfigDBClient("ccs_config");
					configuration = configDBClient.readConfigMap("ccs_config");
				} else {
					ConfigDBClient configDBClient = new ConfigDBClient("config");
					configuration = configDBClient.readConfigMap("ccs_config");
				}
			}

			return configuration.get(key);
		} catch (ConfigDBException ex) {
			getLogger().error("", ex);
			return null;
		}
	}

	/**
	 * Missing keys and read failures both fall back to the default. For example, with no
	 * "DialNationalPrefix" stored the result is "0".
	 */
	protected String getConfig(String key, String defaultValue) {
		String result = getConfig(key);
		return result != null ? result : defaultValue;
	}

	/**
	 * Clears the cached map so later getConfig calls read it again through the client chosen by
	 * the returned flag. Returns false only when getComponent throws ConfigDBException, and true
	 * otherwise.
	 */
	private boolean existCCSConfig() {
		try {
			configuration = null;
			configDBClient.getComponent("ccs_config", "ccs_config");
		} catch (ConfigDBException e){
			logger.debug("ccs_config doesn't exist.", e);
			return false;
		}
		return true;
	}
	
	public ConfigDBClient getConfigDBClient() {
		return configDBClient;
	}

	/**
	 * The replaced client is the one used by existCCSConfig(), setLDAPConfigFile and
	 * writeConfiguration. getConfig builds its own client on each cache miss.
	 */
	public void setConfigDBClient(ConfigDBClient configDBClient) {
		this.configDBClient = configDBClient;
	}

	public String getPBX_STATUS_SERVER_URL() {
		return PBX_STATUS_SERVER_URL;
	}

	public void setPBX_STATUS_SERVER_URL(String pBX_STATUS_SERVER_URL) {
		PBX_STATUS_SERVER_URL = pBX_STATUS_SERVER_URL;
	}

	public String getBASE_CCS_APPL_URL() {
		return BASE_CCS_APPL_URL;
	}

	public void setBASE_CCS_APPL_URL(String bASE_CCS_APPL_URL) {
		BASE_CCS_APPL_URL = bASE_CCS_APPL_URL;
	}

	public String getBASE_PC_APPL_URL() {
		return BASE_PC_APPL_URL;
	}

	public void setBASE_PC_APPL_URL(String bASE_PC_APPL_URL) {
		BASE_PC_APPL_URL = bASE_PC_APPL_URL;
	}

	public String getMARIONS_TRAY_SERVLET_URL() {
		return MARIONS_TRAY_SERVLET_URL;
	}

	public void setMARIONS_TRAY_SERVLET_URL(String mARIONS_TRAY_SERVLET_URL) {
		MARIONS_TRAY_SERVLET_URL = mARIONS_TRAY_SERVLET_URL;
	}

	public String getPHONE_COUNTRY_CODE() {
		return PHONE_COUNTRY_CODE;
	}

	public void setPHONE_COUNTRY_CODE(String pHONE_COUNTRY_CODE) {
		PHONE_COUNTRY_CODE = pHONE_COUNTRY_CODE;
	}

	public String getPHONE_CITY_CODE() {
		return PHONE_CITY_CODE;
	}

	public void setPHONE_CITY_CODE(String pHONE_CITY_CODE) {
		PHONE_CITY_CODE = pHONE_CITY_CODE;
	}

	public String getPHONE_CITY_PREFIX() {
		return PHONE_CITY_PREFIX;
	}

	public void setPHONE_CITY_PREFIX(String pHONE_CITY_PREFIX) {
		PHONE_CITY_PREFIX = pHONE_CITY_PREFIX;
	}

	public String getDIAL_OUTSIDE_LINE_ACCESS() {
		return DIAL_OUTSIDE_LINE_ACCESS;
	}

	public void setDIAL_OUTSIDE_LINE_ACCESS(String dIAL_OUTSIDE_LINE_ACCESS) {
		DIAL_OUTSIDE_LINE_ACCESS = dIAL_OUTSIDE_LINE_ACCESS;
	}

	public String getDIAL_NATIONAL_PREFIX() {
		return DIAL_NATIONAL_PREFIX;
	}

	public void setDIAL_NATIONAL_PREFIX(String dIAL_NATIONAL_PREFIX) {
		DIAL_NATIONAL_PREFIX = dIAL_NATIONAL_PREFIX;
	}

	public String getDIAL_INTERNATIONAL_PREFIX() {
		return DIAL_INTERNATIONAL_PREFIX;
	}

	public void setDIAL_INTERNATIONAL_PREFIX(String dIAL_INTERNATIONAL_PREFIX) {
		DIAL_INTERNATIONAL_PREFIX = dIAL_INTERNATIONAL_PREFIX;
	}

	public String getSHOW_REVERSE_ORDER() {
		return SHOW_REVERSE_ORDER;
	}

	public void setSHOW_REVERSE_ORDER(String sHOW_REVERSE_ORDER) {
		SHOW_REVERSE_ORDER = sHOW_REVERSE_ORDER;
	}

	public String getSAT() {
		return SAT;
	}

	public void setSAT(String sAT) {
		SAT = sAT;
	}

	public boolean isExistCCSConfig() {
		return existCCSConfig;
	}

	/**
	 * Changing the flag alters which client the next uncached getConfig uses, and whether
	 * writeConfiguration creates the component.
	 */
	public void setExistCCSConfig(boolean existCCSConfig) {
		this.existCCSConfig = existCCSConfig;
	}

	public String getURLIDs() {
		return URLIDs;
	}

	public void setURLIDs(String uRLIDs) {
		URLIDs = uRLIDs;
	}

	public String getSCD_URL() {
		return SCD_URL;
	}

	public void setSCD_URL(String sCD_URL) {
		SCD_URL = sCD_URL;
	}

	public String getMyXMLParserCMD() {
		return myXMLParserCMD;
	}

	public void setMyXMLParserCMD(String myXMLParserCMD) {
		this.myXMLParserCMD = myXMLParserCMD;
	}

	public boolean isNoDial() {
		return noDial;
	}

	public void setNoDial(boolean noDial) {
		this.noDial = noDial;
	}

	/**
	 * This shared static logger receives the errors from getConfig. The flag check in
	 * existCCSConfig() logs at debug level.
	 */
	public static Logger getLogger() {
		return logger;
	}

	public static int getShowreverse() {
		return SHOWREVERSE;
	}

	public static int getShownormal() {
		return SHOWNORMAL;
	}

	public static int getShownameonly() {
		return SHOWNAMEONLY;
	}

}
