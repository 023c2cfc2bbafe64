/*
 * Holds one named LDAP directory configuration and moves it between memory and two stores: server
 * address, credentials, search base, the LDAP attribute names used for each contact field, and the
 * search options. loadFromDb reads the config DB map of the component of type LDAPConfigFile that
 * carries the configuration name. It reads through a DefaultMap wrapper that can swap missing or
 * empty values for defaults, then takes the enabled flag from the SQLite core DB. safeToDb writes
 * the fields back as config DB entries. updateCoreDB and removeFromDB keep the tbl_ldap_configs
 * row in step. The load, save, update and remove methods all address their data by the
 * configuration name, so it must be set before any of them runs.
 */
package cgn.xci.gui.ApplSetUtils;

import cgn.config.message.ConfigMsg.ComponentEntry;
import cgn.config.message.ConfigMsg.ConfigurationEntry;
import cgn.config.message.ConfigMsg.SetMode;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.beans.ConfigBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LdapContext {
	
	/**
	 * Set only through setId; no database method here reads or writes it, and removeFromDB looks
	 * up the row id by name instead.
	 */
	private int LDAP_CONFIG_ID;
	/**
	 * Key for all storage: the config DB component name and the name column of tbl_ldap_configs.
	 */
	private String LDAP_CONFIG_NAME;
	private boolean LDAP_CONFIG_ISENABLED;
	private boolean LDAP_ISSSL;
	/**
	 * Component type passed to every config DB lookup, creation and read in this class.
	 */
	private final String COMPONENT_TYPE = "LDAPConfigFile";

	/**
	 * Wildcard length used when the config DB holds no value or an empty value for
	 * DBEnv.MaxLengthCIWildcardNumber.
	 */
	private final int DefaultMaxLengthCIWildcardNumber = 4;

	// DBEnv
	private String LDAP_SERVER_URL;
	/**
	 * Not stored on its own; safeToDb joins it to the URL as "url:port" under DBEnv.ServerAddress,
	 * and loadFromDb splits it back out.
	 */
	private int LDAP_SERVER_PORT;
	private String LDAP_USERNAME;
	/**
	 * Written to and read from the config DB as DBEnv.AuthPW.
	 */
	private String LDAP_PASSWORD;
	private String LDAP_BASE_DN;

	// ---------------------
	// Attribute Mapping
	// ---------------------
	// Suchname
	private String STR_NAME;
	// telefon nr (in der Suche benuetzt wird.
	private String STR_SEARCH_PHONE;
	// E-Mail Adresse
	private String STR_EMAIL;
	// Beschreibung
	private String STR_DESCRPT;
	// Firma/Organisation
	private String STR_COMPANY;
	// Fachbereich
	private String STR_DEPARTMENT;
	// Raum
	private String STR_ROOM;
	// Staat
	private String STR_COUNTRY;
	// Ort
	private String STR_LOCATION;
	// ma nummer
	private String STR_SCDID;
	// vorname
	private String STR_GIVENNAME;
	// Nachname
	private String STR_SURNAME;
	// Anzeigename
	private String STR_DISPLAY_NAME;
	// fax
	private String STR_FAX;
	// postfach
	private String STR_POBOX;
	// gebaeude
	private String STR_BUILDING;

	// tel / handy
	private String[] STR_PHONE_ARY = { "", "", "", "" };
	/**
	 * Four slots, index i holding the value of key AttrMap.number(i+1).searchable; loadFromDb and
	 * safeToDb index 0 to 3, so an array set from outside needs at least four elements.
	 */
	private String[] STR_PHONE_ARY_SEARCHABLE = { "", "", "", "" };

	// ---------------------
	// Sonstige Optionen
	// ---------------------
	// alle / exakte
	private String TelePhoneNumberMatch;

	// Der Wert, bis zu dem der Wildcard "*" bei der Suche benutzt wird.
	private int MaxLengthCIWildcardNumber;

	// "firstnameSurname" aktiviert die umgekehrte Suche (siehe doReverseSearch)
	private String FirstnameSurname;

	/**
	 * getAutomaticWildcardOption recognises "onlyStart", "onlyEnd" and "both"; any other value is
	 * treated like "onlyEnd".
	 */
	private String automaticWildcard;

	// Compare SIP Phone Number: Check Numbers in ldap if they may
	// be non-canonical
	// default is "canonical"
	private String canonicalNumbersInLdap;

	// ldap order firstname-lastname OR lastname-firstname
	private String SHOW_REVERSE_ORDER;

	/**********************************/
	// AttrMap werden derzeit noch nicht verwendet.
	private HashMap<String, String> attributeMap;
	
	// constructor 1 setzt Default-Werte
	public LdapContext(String name) {
		// Same defaults as the two-argument constructor, with the configuration marked disabled.
		this(name, false);
	}

	// constructor 2 setzt Default-Werte
	public LdapContext(String name, boolean isEnabled) {
		// Every string starts empty rather than null, so until loadFromDb runs, safeToDb writes
		// each attribute entry as an empty value.
		this.LDAP_CONFIG_NAME = name;
		this.LDAP_CONFIG_ISENABLED = isEnabled;
		this.LDAP_ISSSL = false;
		this.attributeMap = new HashMap<String, String>();

		this.LDAP_SERVER_URL = "";
		this.LDAP_SERVER_PORT = 0;
		this.LDAP_USERNAME = "";
		this.LDAP_PASSWORD = "";
		this.LDAP_BASE_DN = "";
		this.STR_NAME = "";
		this.STR_SEARCH_PHONE = "";
		this.STR_EMAIL = "";
		this.STR_DESCRPT = "";
		this.STR_COMPANY = "";
		this.STR_DEPARTMENT = "";
		this.STR_ROOM = "";
		this.STR_COUNTRY = "";
		this.STR_LOCATION = "";
		this.STR_SCDID = "";
		this.STR_GIVENNAME = "";
		this.STR_SURNAME = "";
		this.STR_DISPLAY_NAME = "";
		this.STR_FAX = "";
		this.STR_POBOX = "";
		this.STR_BUILDING = "";
		for (int i = 0; i < 4; i++) {
			this.STR_PHONE_ARY[i] = "";
			this.STR_PHONE_ARY_SEARCHABLE[i] = "";
		}

		// Diese Werte entsprechen den Default-Werten, die in der Config-DB stehen
		// muessen

		this.TelePhoneNumberMatch = "1";
		// Default of 4, the same value loadFromDb falls back to.
		this.MaxLengthCIWildcardNumber = DefaultMaxLengthCIWildcardNumber;
		this.FirstnameSurname = "1";
		this.automaticWildcard = "onlyEnd";

		this.canonicalNumbersInLdap = "canonical";
		this.SHOW_REVERSE_ORDER = "";
	}

	// constructor 3
	public LdapContext(String lDAP_CONFIG_NAME, boolean lDAP_ISENABLED, String lDAP_SERVER_URL, int lDAP_SERVER_PORT,
			boolean LDAP_ISSSL, String lDAP_USERNAME, String lDAP_PASSWORD, String lDAP_BASE_DN, String sTR_NAME,
			String sTR_SEARCH_PHONE, String sTR_EMAIL, String sTR_DESCRPT, String sTR_COMPANY, String sTR_DEPARTMENT,
			String sTR_ROOM, String sTR_COUNTRY, String sTR_LOCATION, String sTR_SCDID, String sTR_GIVENNAME,
			String sTR_SURNAME, String sTR_DISPLAY_NAME, String sTR_FAX, String sTR_POBOX, String sTR_BUILDING,
			String[] sTR_PHONE_ARY, String[] sTR_PHONE_ARY_SEARCHABLE, String telePhoneNumberMatch,
			int maxLengthCIWildcardNumber, String firstnameSurname, String automaticWildcard,
			String canonicalNumbersInLdap) {
		// The two phone arrays are assigned by reference, so the caller and this object share them
		// and later changes on either side are seen by both.
		this.LDAP_CONFIG_NAME = lDAP_CONFIG_NAME;
		this.LDAP_CONFIG_ISENABLED = lDAP_ISENABLED;
		this.LDAP_SERVER_URL = lDAP_SERVER_URL;
		this.LDAP_SERVER_PORT = lDAP_SERVER_PORT;
		this.LDAP_ISSSL = LDAP_ISSSL;
		this.LDAP_USERNAME = lDAP_USERNAME;
		this.LDAP_PASSWORD = lDAP_PASSWORD;
		this.LDAP_BASE_DN = lDAP_BASE_DN;
		this.STR_NAME = sTR_NAME;
		this.STR_SEARCH_PHONE = sTR_SEARCH_PHONE;
		this.STR_EMAIL = sTR_EMAIL;
		this.STR_DESCRPT = sTR_DESCRPT;
		this.STR_COMPANY = sTR_COMPANY;
		this.STR_DEPARTMENT = sTR_DEPARTMENT;
		this.STR_ROOM = sTR_ROOM;
		this.STR_COUNTRY = sTR_COUNTRY;
		this.STR_LOCATION = sTR_LOCATION;
		this.STR_SCDID = sTR_SCDID;
		this.STR_GIVENNAME = sTR_GIVENNAME;
		this.STR_SURNAME = sTR_SURNAME;
		this.STR_DISPLAY_NAME = sTR_DISPLAY_NAME;
		this.STR_FAX = sTR_FAX;
		this.STR_POBOX = sTR_POBOX;
		this.STR_BUILDING = sTR_BUILDING;
		this.STR_PHONE_ARY = sTR_PHONE_ARY;
		this.STR_PHONE_ARY_SEARCHABLE = sTR_PHONE_ARY_SEARCHABLE;
		this.TelePhoneNumberMatch = telePhoneNumberMatch;
		this.MaxLengthCIWildcardNumber = maxLengthCIWildcardNumber;
		this.FirstnameSurname = firstnameSurname;
		this.automaticWildcard = automaticWildcard;
		this.canonicalNumbersInLdap = canonicalNumbersInLdap;
	}

	public void loadFromDb() {
		// If the config DB read fails, getLdapConfigMap hands back an empty map, so every
		// one-argument get below yields null and every defaulted get yields its default.
		DefaultMap<String, String> loadedConfig = new DefaultMap<String, String>(getLdapConfigMap(this.LDAP_CONFIG_NAME));
		// Copies every key but a null one into attributeMap, with default values for the
		// wildcard, name order, wildcard mode and canonical options.
		for (String key : loadedConfig.keySet()) {
			if (key != null) {
				if (key.equals("DBEnv.MaxLengthCIWildcardNumber")) {
					// DefaultMap.get with a default already turns a missing or empty stored value
					// into "4".
					String wildCardNum = loadedConfig.get("DBEnv.MaxLengthCIWildcardNumber", String.valueOf(this.DefaultMaxLengthCIWildcardNumber));
					if (wildCardNum.equals("")) {
						attributeMap.put(key, String.valueOf(this.DefaultMaxLengthCIWildcardNumber));
					} else {
						attributeMap.put(key, wildCardNum);
					}
				} else if (key.equals("DBEnv.FirstnameSurname")) {
					// Missing or empty values take the current field value, which is the
					// constructor default on a fresh object.
					attributeMap.put(key, loadedConfig.get(key, this.FirstnameSurname));
				} else if (key.equals("DBEnv.automaticWildcard")) {
					attributeMap.put(key, loadedConfig.get(key, this.automaticWildcard));
				} else if (key.equals("DBEnv.CanonicalNumbersInLdap")) {
					attributeMap.put(key, loadedConfig.get(key, this.canonicalNumbersInLdap));
				} else if (key.startsWith("AttrMap.number")) {
					// Phone number attribute keys get "" instead of null when their value is
					// missing.
					attributeMap.put(key, loadedConfig.get(key, ""));
				} else {
					// Plain get keeps the stored value as it is, so a key whose value is empty is
					// copied as "".
					attributeMap.put(key, loadedConfig.get(key));
				}
			}
		}
		
		String fullAddress = loadedConfig.get("DBEnv.ServerAddress", "");
		// Only a colon after the first character splits the address, e.g. "host:389" gives URL
		// "host" and port 389; with no colon, or no address, both fields keep their previous
		// values, and a non-numeric port throws NumberFormatException.
		if (fullAddress.indexOf(":") > 0) {
			this.LDAP_SERVER_URL = fullAddress.substring(0, fullAddress.indexOf(":"));
			this.LDAP_SERVER_PORT = Integer.parseInt(fullAddress.substring(
					fullAddress.indexOf(":") + 1, fullAddress.length()));
		}
		// One-argument gets overwrite the field even when the key is absent, leaving it null;
		// safeToDb later skips null fields, so they drop out of the next save.
		this.LDAP_BASE_DN = loadedConfig.get("DBEnv.SearchBase");
		this.LDAP_USERNAME = loadedConfig.get("DBEnv.AuthUser");
		this.LDAP_PASSWORD = loadedConfig.get("DBEnv.AuthPW");
		// An empty or missing value gives the default length; a non-numeric value throws
		// NumberFormatException and ends the load at this point.
		String wildCardNum = loadedConfig.get("DBEnv.MaxLengthCIWildcardNumber", String.valueOf(this.DefaultMaxLengthCIWildcardNumber));
		if (!wildCardNum.equals("")) { 
			// For example a stored "6" gives 6, and a missing or empty entry gives 4.
			this.MaxLengthCIWildcardNumber = Integer.parseInt(wildCardNum);
		}
		// fehlt ein Wert in der DB, bleibt der bisherige Wert erhalten
		this.FirstnameSurname = loadedConfig.get("DBEnv.FirstnameSurname", this.FirstnameSurname);
		this.automaticWildcard = loadedConfig.get("DBEnv.automaticWildcard", this.automaticWildcard);
		
		// Unlike the AttrMap fields below, these options keep their previous value when the config
		// DB has no usable entry.
		this.canonicalNumbersInLdap = loadedConfig.get("DBEnv.CanonicalNumbersInLdap", this.canonicalNumbersInLdap);
		this.TelePhoneNumberMatch = loadedConfig.get("DBEnv.TelePhoneNumberMatch", this.TelePhoneNumberMatch);
		
		// Each attribute field becomes null when its key is missing; an empty stored value stays
		// empty.
		this.STR_SURNAME = loadedConfig.get("AttrMap.surname");
		this.STR_GIVENNAME = loadedConfig.get("AttrMap.firstname");
		this.STR_DISPLAY_NAME = loadedConfig.get("AttrMap.displayname");
		this.STR_NAME = loadedConfig.get("AttrMap.queryname");
		this.STR_DEPARTMENT = loadedConfig.get("AttrMap.department");
		this.STR_LOCATION = loadedConfig.get("AttrMap.locality");
		this.STR_EMAIL = loadedConfig.get("AttrMap.mail");
		this.STR_FAX = loadedConfig.get("AttrMap.fax");
		this.STR_ROOM = loadedConfig.get("AttrMap.roomnumber");
		// The plain AttrMap.number key is the search phone attribute, separate from the four
		// numbered slots loaded next.
		this.STR_SEARCH_PHONE = loadedConfig.get("AttrMap.number");
		for (int i = 1; i <=4; i++) {
			// i runs 1 to 4 and fills index i-1, so AttrMap.number1 lands in slot 0; a missing or
			// empty value keeps what the slot held, such as "" after construction.
			this.STR_PHONE_ARY[i-1] = loadedConfig.get("AttrMap.number" + i, STR_PHONE_ARY[i-1]);
			this.STR_PHONE_ARY_SEARCHABLE[i-1] = loadedConfig.get("AttrMap.number" + i + ".searchable", STR_PHONE_ARY_SEARCHABLE[i-1]);
		}

		// The six custom keys map in a fixed order: custom1 company, custom2 country, custom3 the
		// SCDID value, custom4 post box, custom5 description, custom6 building.
		this.STR_COMPANY = loadedConfig.get("AttrMap.custom1");
		this.STR_COUNTRY = loadedConfig.get("AttrMap.custom2");
		this.STR_SCDID = loadedConfig.get("AttrMap.custom3");
		this.STR_POBOX = loadedConfig.get("AttrMap.custom4");
		this.STR_DESCRPT = loadedConfig.get("AttrMap.custom5");
		this.STR_BUILDING = loadedConfig.get("AttrMap.custom6");

		// The enabled flag comes from the SQLite core DB rather than the config map, through a
		// separate connection opened by loadEnabled.
		this.LDAP_CONFIG_ISENABLED = loadEnabled();
		
		String stringIsSsl = loadedConfig.get("DBEnv.IsSsl");
		// Reset first so that a missing key, or any value other than "yes", gives false instead of
		// keeping the previous flag.
		this.LDAP_ISSSL = false;
		if (stringIsSsl != null && stringIsSsl.equals("yes")) {
			this.LDAP_ISSSL = true;
		}
	}

	public void safeToDb() {
		// The client is built with the configuration name, the same name used below as the
		// component name.
		ConfigDBClient configClient = new ConfigDBClient(LDAP_CONFIG_NAME);
		List<ConfigurationEntry> configurationEntries = new ArrayList<ConfigurationEntry>();
		if (this.LDAP_SERVER_URL != null) {
			// URL "ldap.example" with port 389 is written as "ldap.example:389"; the default URL
			// "" with port 0 is written as ":0", which loadFromDb does not split because the colon
			// is at index 0.
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.ServerAddress").setValue(this.LDAP_SERVER_URL + ":" + this.LDAP_SERVER_PORT).build());
		}
		if (this.LDAP_USERNAME != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.AuthUser").setValue(this.LDAP_USERNAME).build());
		}
		if (this.LDAP_PASSWORD != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.AuthPW").setValue(this.LDAP_PASSWORD).build());
		}
		if (this.LDAP_BASE_DN != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.SearchBase").setValue(this.LDAP_BASE_DN).build());
		}
		if (this.TelePhoneNumberMatch != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.TelePhoneNumberMatch").setValue(this.TelePhoneNumberMatch).build());
		}
		// A negative wildcard length is not written, so the write below removes the stored value.
		if (this.MaxLengthCIWildcardNumber >= 0) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.MaxLengthCIWildcardNumber").setValue(this.MaxLengthCIWildcardNumber + "").build());
		}
		if (this.FirstnameSurname != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.FirstnameSurname").setValue(this.FirstnameSurname).build());
		}
		if (this.automaticWildcard != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.automaticWildcard").setValue(this.automaticWildcard).build());
		}
		if (this.canonicalNumbersInLdap != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.CanonicalNumbersInLdap").setValue(this.canonicalNumbersInLdap).build());
		}
		if (this.STR_SURNAME != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.surname").setValue(this.STR_SURNAME).build());
		}
		if (this.STR_GIVENNAME != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.firstname").setValue(this.STR_GIVENNAME).build());
		}
		if (this.STR_DISPLAY_NAME != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.displayname").setValue(this.STR_DISPLAY_NAME).build());
		}
		if (this.STR_NAME != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.queryname").setValue(this.STR_NAME).build());
		}
		if (this.STR_DEPARTMENT != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.department").setValue(this.STR_DEPARTMENT).build());
		}
		if (this.STR_LOCATION != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.locality").setValue(this.STR_LOCATION).build());
		}
		if (this.STR_EMAIL != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.mail").setValue(this.STR_EMAIL).build());
		}
		if (this.STR_FAX != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.fax").setValue(this.STR_FAX).build());
		}
		if (this.STR_ROOM != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.roomnumber").setValue(this.STR_ROOM).build());
		}
		if (this.STR_SEARCH_PHONE != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number").setValue(this.STR_SEARCH_PHONE).build());
		}
		if (this.STR_PHONE_ARY[0] != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number1").setValue(this.STR_PHONE_ARY[0]).build());
		}
		if (this.STR_PHONE_ARY_SEARCHABLE[0] != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number1.searchable").setValue(this.STR_PHONE_ARY_SEARCHABLE[0]).build());
		}
		if (this.STR_PHONE_ARY[1] != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number2").setValue(this.STR_PHONE_ARY[1]).build());
		}
		if (this.STR_PHONE_ARY_SEARCHABLE[1] != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number2.searchable").setValue(this.STR_PHONE_ARY_SEARCHABLE[1]).build());
		}
		if (this.STR_PHONE_ARY[2] != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number3").setValue(this.STR_PHONE_ARY[2]).build());
		}
		if (this.STR_PHONE_ARY_SEARCHABLE[2] != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number3.searchable").setValue(this.STR_PHONE_ARY_SEARCHABLE[2]).build());
		}
		if (this.STR_PHONE_ARY[3] != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number4").setValue(this.STR_PHONE_ARY[3]).build());
		}
		if (this.STR_PHONE_ARY_SEARCHABLE[3] != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.number4.searchable").setValue(this.STR_PHONE_ARY_SEARCHABLE[3]).build());
		}
		if (this.STR_COMPANY != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.custom1").setValue(this.STR_COMPANY).build());
		}
		if (this.STR_COUNTRY != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.custom2").setValue(this.STR_COUNTRY).build());
		}
		if (this.STR_SCDID != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.custom3").setValue(this.STR_SCDID).build());
		}
		if (this.STR_POBOX != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.custom4").setValue(this.STR_POBOX).build());
		}
		if (this.STR_DESCRPT != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.custom5").setValue(this.STR_DESCRPT).build());
		}
		if (this.STR_BUILDING != null) {
			configurationEntries.add(ConfigurationEntry.newBuilder().setName("AttrMap.custom6").setValue(this.STR_BUILDING).build());
		}
		String stringIsSsl = this.isSsl()?"yes":"no";
		// Written on every save, unlike the other entries, which are left out when null.
		configurationEntries.add(ConfigurationEntry.newBuilder().setName("DBEnv.IsSsl").setValue(stringIsSsl).build());
		
		ComponentEntry componentEntry = null;
		// Any ConfigDBException from the lookup counts as "component absent", and a new component
		// is added.
		boolean found = true;
		try {
			componentEntry = configClient.getComponent(COMPONENT_TYPE, LDAP_CONFIG_NAME);
		} catch (ConfigDBException e1) {
			found = false;
		}
		try {
			if (!found) {
				// The component is read back after adding it, because its id is needed for
				// setConfiguration.
				configClient.addComponent(LDAP_CONFIG_NAME, COMPONENT_TYPE);
				componentEntry = configClient.getComponent(COMPONENT_TYPE, LDAP_CONFIG_NAME);
			}
			// All collected entries are sent in one call against the component id.
			configClient.setConfiguration(configurationEntries,
					SetMode.SET_MODE_DELETE, componentEntry.getIdComponent());
		} catch (ConfigDBException e) {
			// Failures are only printed; the caller is not told whether the save worked.
			e.printStackTrace();
		}

	}
	
	public void updateCoreDB() {
		ResultSet rs = null;
		Connection dbcon = null;
		PreparedStatement stmt = null;
		
		try {
			// Loads the SQLite JDBC driver class before DriverManager is asked for a jdbc:sqlite
			// connection.
			Class.forName("org.sqlite.JDBC");
			// The database file path comes from the ConfigBean singleton; a new connection is
			// opened on each call and closed in the finally block.
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
			// Stored as "yes" or "no", the same text loadEnabled compares against.
			String enabledValue = this.isEnabled()?"yes":"no";
			stmt = dbcon.prepareStatement("select count(*) from tbl_ldap_configs where name=?");
			stmt.setString(1, this.LDAP_CONFIG_NAME);
			rs = stmt.executeQuery();
			int count = rs.getInt(1);
			// The count statement is closed here because stmt is reassigned below, and the finally
			// block only closes the statement it holds last.
			stmt.close();
			// With no row for this name a row is inserted; otherwise only its enabled column is
			// updated.
			if (count == 0) {
				stmt = dbcon.prepareStatement("insert into tbl_ldap_configs (name, enabled) VALUES (?, ?)");
				stmt.setString(1, LDAP_CONFIG_NAME);
				stmt.setString(2, enabledValue);
			} else {
				stmt = dbcon.prepareStatement("UPDATE tbl_ldap_configs SET enabled=? WHERE name=?");
				stmt.setString(1, enabledValue);
				stmt.setString(2, this.LDAP_CONFIG_NAME);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (dbcon != null)
					dbcon.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean loadEnabled() {
		// Stays false when there is no matching row, when the stored value is anything but "yes",
		// or when any exception is thrown, including a null enabled column.
		boolean retVal = false;
		ResultSet rs = null;
		Connection dbcon = null;
		PreparedStatement stmt = null;
		
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
			stmt = dbcon.prepareStatement("select enabled from tbl_ldap_configs where name=?");
			stmt.setString(1, LDAP_CONFIG_NAME);
			rs = stmt.executeQuery();
			// Only the first matching row is read if the name occurs more than once.
			if (rs.next()) {
				retVal = rs.getString(1).equals("yes");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (dbcon != null)
					dbcon.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}
	
	public void removeFromDB() {
		ResultSet rs = null;
		Connection dbcon = null;
		Statement stmt = null;
		PreparedStatement query = null;
		
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
			stmt = dbcon.createStatement();
			query = dbcon.prepareStatement("select id from tbl_ldap_configs where name=?");
			query.setString(1, LDAP_CONFIG_NAME);
			rs = query.executeQuery();
			// If no row has this name, nothing is deleted in the core DB, but the config DB
			// component is still handled below.
			int id = 0;
			if (rs.next()) {
				id = rs.getInt(1);
				rs.close();
				// Autocommit is turned off so that both deletes are committed together by the
				// commit call.
				dbcon.setAutoCommit(false);
				String sql = "DELETE FROM tbl_ldap_configs WHERE id=\"" + id + "\"";
				stmt.executeUpdate(sql);
				// Removes the group mappings that point at the deleted configuration id.
				sql = "DELETE FROM tbl_ldap_map_grp_conf WHERE ldapconfid=\"" + id + "\"";
				stmt.executeUpdate(sql);
				dbcon.commit();
			}
			
			// update des cache. Wenn es sich dabei nicht um die default Einstellungen handelt
			ConfigDBClient client = new ConfigDBClient(LDAP_CONFIG_NAME);
			CcsContextContainer ccc = CcsContextContainer.getInstance();
			String defaultLdap = ccc.getGeneralContext().getLDAP_CONFIG_FILE();
			
			// The component is kept when this configuration is the one named by the general
			// context's LDAP config file setting; any other is deleted from the config DB.
			if (!this.LDAP_CONFIG_NAME.equals(defaultLdap)) {
				ComponentEntry componentEntry = client.getComponent(COMPONENT_TYPE, LDAP_CONFIG_NAME);
				client.deleteComponent(componentEntry.getIdComponent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (query != null)
					query.close();
				if (stmt != null)
					stmt.close();
				if (dbcon != null)
					dbcon.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean doReverseSearch() {
		// True only for the exact value "firstnameSurname"; the default "1" and any other value
		// give false, and a null value throws NullPointerException.
		if (FirstnameSurname.compareTo("firstnameSurname") == 0)
			return true;
		return false;
	}
	
	public String getAutomaticWildcardOption() {
		// Maps the stored option to the search mode name: "onlyStart" gives "startingWildcard",
		// "onlyEnd" gives "endingWildcard", "both" stays "both", anything else gives
		// "endingWildcard"; a null value throws NullPointerException.
		if (automaticWildcard.equals("onlyStart"))
			return "startingWildcard";
		else if (automaticWildcard.equals("onlyEnd"))
			return "endingWildcard";
		else if (automaticWildcard.equals("both"))
			return "both";
		else
			return "endingWildcard";
	}
	
	public boolean isEnabled() {
		return this.LDAP_CONFIG_ISENABLED;
	}
	
	public void setIsEnabled(boolean isEnabled) {
		// Changes only memory; updateCoreDB persists the flag, while safeToDb does not write it.
		this.LDAP_CONFIG_ISENABLED = isEnabled;
	}
	
	public void setId(int id) {
		// Kept in memory only; see the id field.
		this.LDAP_CONFIG_ID = id;
	}
	public int getId() {
		return this.LDAP_CONFIG_ID;
	}
	
	public String getSHOW_REVERSE_ORDER() {
		// Neither loaded nor saved by this class; it starts as "" from the one- and two-argument
		// constructors.
		return SHOW_REVERSE_ORDER;
	}

	public void setSHOW_REVERSE_ORDER(String sro) {
		SHOW_REVERSE_ORDER = sro;
	}
	
	public String getLDAP_CONFIG_NAME() {
		return LDAP_CONFIG_NAME;
	}

	public void setLDAP_CONFIG_NAME(String lDAP_CONFIG_NAME) {
		// Changing the name redirects all later loads, saves, updates and removals to another
		// component and core DB row.
		LDAP_CONFIG_NAME = lDAP_CONFIG_NAME;
	}

	public String getLDAP_SERVER_URL() {
		return LDAP_SERVER_URL;
	}

	public void setLDAP_SERVER_URL(String lDAP_SERVER_URL) {
		// A null URL leaves DBEnv.ServerAddress out of the next save entirely, port included.
		LDAP_SERVER_URL = lDAP_SERVER_URL;
	}

	public int getLDAP_SERVER_PORT() {
		return LDAP_SERVER_PORT;
	}

	public void setLDAP_SERVER_PORT(int lDAP_SERVER_PORT) {
		// Only saved together with a non-null URL.
		LDAP_SERVER_PORT = lDAP_SERVER_PORT;
	}

	public String getLDAP_USERNAME() {
		return LDAP_USERNAME;
	}

	public void setLDAP_USERNAME(String lDAP_USERNAME) {
		LDAP_USERNAME = lDAP_USERNAME;
	}

	public String getLDAP_PASSWORD() {
		return LDAP_PASSWORD;
	}

	public void setLDAP_PASSWORD(String lDAP_PASSWORD) {
		LDAP_PASSWORD = lDAP_PASSWORD;
	}

	public String getLDAP_BASE_DN() {
		return LDAP_BASE_DN;
	}

	public void setLDAP_BASE_DN(String lDAP_BASE_DN) {
		LDAP_BASE_DN = lDAP_BASE_DN;
	}

	public String getSTR_NAME() {
		return STR_NAME;
	}

	public void setSTR_NAME(String sTR_NAME) {
		STR_NAME = sTR_NAME;
	}

	public String getSTR_SEARCH_PHONE() {
		return STR_SEARCH_PHONE;
	}

	public void setSTR_SEARCH_PHONE(String sTR_SEARCH_PHONE) {
		STR_SEARCH_PHONE = sTR_SEARCH_PHONE;
	}

	public String getSTR_EMAIL() {
		return STR_EMAIL;
	}

	public void setSTR_EMAIL(String sTR_EMAIL) {
		STR_EMAIL = sTR_EMAIL;
	}

	public String getSTR_DESCRPT() {
		return STR_DESCRPT;
	}

	public void setSTR_DESCRPT(String sTR_DESCRPT) {
		STR_DESCRPT = sTR_DESCRPT;
	}

	public String getSTR_COMPANY() {
		return STR_COMPANY;
	}

	public void setSTR_COMPANY(String sTR_COMPANY) {
		STR_COMPANY = sTR_COMPANY;
	}

	public String getSTR_DEPARTMENT() {
		return STR_DEPARTMENT;
	}

	public void setSTR_DEPARTMENT(String sTR_DEPARTMENT) {
		STR_DEPARTMENT = sTR_DEPARTMENT;
	}

	public String getSTR_ROOM() {
		return STR_ROOM;
	}

	public void setSTR_ROOM(String sTR_ROOM) {
		STR_ROOM = sTR_ROOM;
	}

	public String getSTR_COUNTRY() {
		return STR_COUNTRY;
	}

	public void setSTR_COUNTRY(String sTR_COUNTRY) {
		STR_COUNTRY = sTR_COUNTRY;
	}

	public String getSTR_LOCATION() {
		return STR_LOCATION;
	}

	public void setSTR_LOCATION(String sTR_LOCATION) {
		STR_LOCATION = sTR_LOCATION;
	}

	public String getSTR_SCDID() {
		return STR_SCDID;
	}

	public void setSTR_SCDID(String sTR_SCDID) {
		STR_SCDID = sTR_SCDID;
	}

	public String getSTR_GIVENNAME() {
		return STR_GIVENNAME;
	}

	public void setSTR_GIVENNAME(String sTR_GIVENNAME) {
		STR_GIVENNAME = sTR_GIVENNAME;
	}

	public String getSTR_SURNAME() {
		return STR_SURNAME;
	}

	public void setSTR_SURNAME(String sTR_SURNAME) {
		STR_SURNAME = sTR_SURNAME;
	}

	public String getSTR_DISPLAY_NAME() {
		return STR_DISPLAY_NAME;
	}

	public void setSTR_DISPLAY_NAME(String sTR_DISPLAY_NAME) {
		STR_DISPLAY_NAME = sTR_DISPLAY_NAME;
	}

	public String getSTR_FAX() {
		return STR_FAX;
	}

	public void setSTR_FAX(String sTR_FAX) {
		STR_FAX = sTR_FAX;
	}

	public String getSTR_POBOX() {
		return STR_POBOX;
	}

	public void setSTR_POBOX(String sTR_POBOX) {
		STR_POBOX = sTR_POBOX;
	}

	public String getSTR_BUILDING() {
		return STR_BUILDING;
	}

	public void setSTR_BUILDING(String sTR_BUILDING) {
		STR_BUILDING = sTR_BUILDING;
	}

	public String[] getSTR_PHONE_ARY() {
		// Returns the internal array itself, so a caller's changes to its elements go straight
		// into what safeToDb writes.
		return STR_PHONE_ARY;
	}

	public void setSTR_PHONE_ARY(String[] sTR_PHONE_ARY) {
		// Stores the given array without copying; it must have at least four elements.
		STR_PHONE_ARY = sTR_PHONE_ARY;
	}

	public String[] getSTR_PHONE_ARY_SEARCHABLE() {
		return STR_PHONE_ARY_SEARCHABLE;
	}

	public void setSTR_PHONE_ARY_SEARCHABLE(String[] sTR_PHONE_ARY_SEARCHABLE) {
		// Stores the given array without copying; it must have at least four elements.
		STR_PHONE_ARY_SEARCHABLE = sTR_PHONE_ARY_SEARCHABLE;
	}

	public String getTelePhoneNumberMatch() {
		return TelePhoneNumberMatch;
	}

	public void setTelePhoneNumberMatch(String telePhoneNumberMatch) {
		// Default "1"; loadFromDb replaces it only with a non-empty DBEnv.TelePhoneNumberMatch
		// value.
		TelePhoneNumberMatch = telePhoneNumberMatch;
	}

	public int getMaxLengthCIWildcardNumber() {
		return MaxLengthCIWildcardNumber;
	}

	public void setMaxLengthCIWildcardNumber(int maxLengthCIWildcardNumber) {
		MaxLengthCIWildcardNumber = maxLengthCIWildcardNumber;
	}

	public String getFirstnameSurname() {
		return FirstnameSurname;
	}

	public void setFirstnameSurname(String firstnameSurname) {
		// doReverseSearch needs a non-null value here.
		FirstnameSurname = firstnameSurname;
	}

	public String getAutomaticWildcard() {
		return automaticWildcard;
	}

	public void setAutomaticWildcard(String automaticWildcard) {
		// getAutomaticWildcardOption needs a non-null value here.
		this.automaticWildcard = automaticWildcard;
	}

	public String getCanonicalNumbersInLdap() {
		return canonicalNumbersInLdap;
	}

	public void setCanonicalNumbersInLdap(String canonicalNumbersInLdap) {
		this.canonicalNumbersInLdap = canonicalNumbersInLdap;
	}

	/**
	 * Returns an empty map when the config DB read fails; the error is only printed.
	 */
	protected Map<String, String> getLdapConfigMap(String component) {
		// The initial empty map is what is returned when readConfigMap throws.
		Map<String, String> retVal = new HashMap<String, String>();
		// The component argument names the config DB client; the read then asks for this class's
		// component type.
		ConfigDBClient ldapConfigClient = new ConfigDBClient(component);
		try {
			retVal = ldapConfigClient.readConfigMap(this.COMPONENT_TYPE);
		} catch (ConfigDBException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public boolean isSsl() {
		return LDAP_ISSSL;
	}

	public void setIsSsl(boolean lDAP_ISSSL) {
		// safeToDb writes it as "yes" or "no" under DBEnv.IsSsl.
		LDAP_ISSSL = lDAP_ISSSL;
	}
	
	// Map-Wrapper, der leere oder fehlende Werte durch einen Default ersetzen kann
	private class DefaultMap<K, V> implements Map<K, V> {
	
		/**
		 * The wrapped map is held, not copied; every Map method below delegates to it, so changes
		 * made through the wrapper reach the original map.
		 */
		private Map<K, V> map;
		
		@Override
		public int size() {
			return map.size();
		}
	
		@Override
		public boolean isEmpty() {
			return map.isEmpty();
		}
	
		@Override
		public boolean containsKey(Object key) {
			return map.containsKey(key);
		}
	
		@Override
		public boolean containsValue(Object value) {
			return map.containsValue(value);
		}
	
		@Override
		public V get(Object key) {
			return map.get(key);
		}
		
		public V get(K key, V defaultValue) {
			 // A null result and, for String values, an empty string both return defaultValue; for
			 // example with defaultValue "4", a stored "" or a missing key gives "4" and a stored
			 // "6" gives "6".
			 V retVal = map.get(key);
			 if (retVal == null) {
				 return defaultValue;
			 } else if (retVal instanceof String) {
				 return retVal.equals("")?defaultValue:retVal;
			 } else {
				 return retVal;
			 }
		}
		@Override
		public V put(K key, V value) {
			return map.put(key, value);
		}
	
		@Override
		public V remove(Object key) {
			return map.remove(key);
		}
	
		@Override
		public void putAll(Map<? extends K, ? extends V> m) {
			map.putAll(m);
		}
	
		@Override
		public void clear() {
			map.clear();
		}
	
		@Override
		public Set<K> keySet() {
			return map.keySet();
		}
	
		@Override
		public Collection<V> values() {
			return map.values();
		}
	
		@Override
		public Set<Map.Entry<K, V>> entrySet() {
			return map.entrySet();
		}
		
		public boolean equals(Object o) {
			// Equality and hash code are those of the wrapped map, so a DefaultMap equals a plain
			// map with the same entries.
			return map.equals(o);
		}
		
		public int hashCode() {
			return map.hashCode();
		}
	
		public DefaultMap(Map<K, V> initMap) {
			this.map = initMap;
		} 
		
	}
}
