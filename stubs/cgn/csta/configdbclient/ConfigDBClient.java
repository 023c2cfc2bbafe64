/*
 * Stand-in for the configuration database service's client library (cgn.csta.configdbclient).
 * Instead of talking to the service it keeps components, component types and their entries in
 * its own SQLite file, configdb.db, beside core.db. A new file is seeded with the entries the
 * XCI GUI reads.
 */
package cgn.csta.configdbclient;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.exception.ConfigDBException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigDBClient {

	private static final String DB_FILE = "configdb.db";

	private static final String[] COMPONENT_TYPES = { "ccs_config", "LDAPConfigFile", "xcictrl", "log4j" };

	// CCS settings, read by GeneralContext and contextContainer from component "config"
	private static final String[][] CCS_DEFAULTS = {
		{ "BasePcApplUrl", "%BASE_URL%/ccs/phoneCard?PHONE=%phone%" },
		{ "ScdUrl", "%BASE_URL%/ccs/d4w?scdid=" },
		{ "TrayServletUrl", "https://localhost:8443/ccs/TrayServlet" },
		{ "PbxStatusServerUrl", "https://localhost:8443/ccs/PbxStatusServer" },
		{ "LDAPConfigFile", "default.cfg" },
		{ "Phone.CountryCode", "49" },
		{ "Phone.CityCode", "89" },
		{ "Phone.CityPrefix", "700" },
		{ "DialOutsideLineAccess", "0" },
		{ "DialNationalPrefix", "0" },
		{ "DialInternationlPrefix", "00" },
		{ "ShowReverseOrder", "showNormal" },
		{ "SatActive", "SatDeactive" } };

	// LDAP configuration, read by LdapContext and contextContainer (default.cfg and template.cfg)
	private static final String[][] LDAP_DEFAULTS = {
		{ "DBEnv.ServerAddress", "127.0.0.1:389" },
		{ "DBEnv.IsSsl", "no" },
		{ "DBEnv.AuthUser", "cn=admin,dc=example,dc=com" },
		{ "DBEnv.AuthPW", "" },
		{ "DBEnv.SearchBase", "dc=example,dc=com" },
		{ "DBEnv.TelePhoneNumberMatch", "1" },
		{ "DBEnv.MaxLengthCIWildcardNumber", "4" },
		{ "DBEnv.FirstnameSurname", "1" },
		{ "DBEnv.automaticWildcard", "onlyEnd" },
		{ "DBEnv.CanonicalNumbersInLdap", "canonical" },
		{ "AttrMap.surname", "sn" },
		{ "AttrMap.firstname", "givenName" },
		{ "AttrMap.displayname", "displayName" },
		{ "AttrMap.queryname", "cn" },
		{ "AttrMap.department", "department" },
		{ "AttrMap.locality", "l" },
		{ "AttrMap.mail", "mail" },
		{ "AttrMap.fax", "facsimileTelephoneNumber" },
		{ "AttrMap.roomnumber", "roomNumber" },
		{ "AttrMap.number", "telephoneNumber" },
		{ "AttrMap.number1", "telephoneNumber" },
		{ "AttrMap.number1.searchable", "yes" },
		{ "AttrMap.number2", "mobile" },
		{ "AttrMap.number2.searchable", "yes" },
		{ "AttrMap.number3", "homePhone" },
		{ "AttrMap.number3.searchable", "no" },
		{ "AttrMap.number4", "otherTelephone" },
		{ "AttrMap.number4.searchable", "no" },
		{ "AttrMap.custom1", "o" },
		{ "AttrMap.custom2", "c" },
		{ "AttrMap.custom3", "employeeNumber" },
		{ "AttrMap.custom4", "postOfficeBox" },
		{ "AttrMap.custom5", "description" },
		{ "AttrMap.custom6", "buildingName" } };

	// read by ConfigBean (client "xci_gui", type "xcictrl")
	private static final String[][] XCICTRL_DEFAULTS = {
		{ "DB_IP_ADDRESS", "127.0.0.1" },
		{ "SUPPORTED_DEVICE_LANGUAGES", "English,German" } };

	// read by Log4jLoader.getInstance("xci_gui")
	private static final String[][] LOG4J_DEFAULTS = {
		{ "log4j.rootLogger", "INFO, stdout" },
		{ "log4j.logger.cgn", "DEBUG" },
		{ "log4j.appender.stdout", "org.apache.log4j.ConsoleAppender" },
		{ "log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout" },
		{ "log4j.appender.stdout.layout.ConversionPattern", "%d{ISO8601} %-5p [%t] %c - %m%n" } };

	private final String name;

	/**
	 * @param name the component this client reads by default (readConfigMap, readConfig)
	 */
	public ConfigDBClient(String name) {
		this.name = name;
	}

	/**
	 * Reads all entries of this client's component of the given type as name -> value.
	 */
	public Map<String, String> readConfigMap(String type) throws ConfigDBException {
		Connection con = open();
		try {
			int componentId = findComponent(con, type, name);
			PreparedStatement stmt = con.prepareStatement("SELECT name, value FROM entries WHERE component_id=?");
			stmt.setInt(1, componentId);
			ResultSet rs = stmt.executeQuery();
			HashMap<String, String> map = new HashMap<String, String>();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			stmt.close();
			return map;
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * Reads one entry of this client's component of the given type; null when there is no such entry.
	 */
	public String readConfig(String attribute, String type) throws ConfigDBException {
		return readConfig(attribute, type, name);
	}

	/**
	 * Reads one entry of the named component of the given type; null when there is no such entry.
	 */
	public String readConfig(String attribute, String type, String component) throws ConfigDBException {
		Connection con = open();
		try {
			int componentId = findComponent(con, type, component);
			PreparedStatement stmt = con.prepareStatement("SELECT value FROM entries WHERE component_id=? AND name=?");
			stmt.setInt(1, componentId);
			stmt.setString(2, attribute);
			ResultSet rs = stmt.executeQuery();
			String value = rs.next() ? rs.getString(1) : null;
			rs.close();
			stmt.close();
			return value;
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * @throws ConfigDBException when there is no component of that type and name
	 */
	public ConfigMsg.ComponentEntry getComponent(String type, String component) throws ConfigDBException {
		Connection con = open();
		try {
			return new ConfigMsg.ComponentEntry(findComponent(con, type, component), component);
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * @return false when a component of that name and type exists already
	 * @throws ConfigDBException when the type is unknown
	 */
	public boolean addComponent(String component, String type) throws ConfigDBException {
		Connection con = open();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT id FROM component_types WHERE name=?");
			stmt.setString(1, type);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				rs.close();
				stmt.close();
				throw new ConfigDBException("Unknown component type " + type);
			}
			int typeId = rs.getInt(1);
			rs.close();
			stmt.close();

			stmt = con.prepareStatement("SELECT count(*) FROM components WHERE name=? AND type=?");
			stmt.setString(1, component);
			stmt.setInt(2, typeId);
			rs = stmt.executeQuery();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			if (count > 0) {
				return false;
			}
			insertComponent(con, component, typeId);
			return true;
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * Stores the given entries in the component, replacing entries of the same name. The other
	 * entries of the component stay with SET_MODE_KEEP and are removed with SET_MODE_DELETE.
	 */
	public void setConfiguration(List<ConfigMsg.ConfigurationEntry> entries, ConfigMsg.SetMode mode,
			int componentId) throws ConfigDBException {
		Connection con = open();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT count(*) FROM components WHERE id=?");
			stmt.setInt(1, componentId);
			ResultSet rs = stmt.executeQuery();
			int count = rs.getInt(1);
			rs.close();
			stmt.close();
			if (count == 0) {
				throw new ConfigDBException("No component with id " + componentId);
			}

			con.setAutoCommit(false);
			if (mode == ConfigMsg.SetMode.SET_MODE_DELETE) {
				stmt = con.prepareStatement("DELETE FROM entries WHERE component_id=?");
				stmt.setInt(1, componentId);
				stmt.executeUpdate();
				stmt.close();
			}
			stmt = con.prepareStatement("INSERT OR REPLACE INTO entries (component_id, name, value, flags) VALUES (?, ?, ?, ?)");
			for (ConfigMsg.ConfigurationEntry entry : entries) {
				stmt.setInt(1, componentId);
				stmt.setString(2, entry.getName());
				stmt.setString(3, entry.getValue());
				stmt.setInt(4, entry.getFlags());
				stmt.executeUpdate();
			}
			stmt.close();
			con.commit();
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * All entries of the named component of the given type, with their flags.
	 */
	public List<ConfigMsg.ConfigurationEntry> getAllConfiguration(String component, String type)
			throws ConfigDBException {
		Connection con = open();
		try {
			int componentId = findComponent(con, type, component);
			PreparedStatement stmt = con.prepareStatement("SELECT name, value, flags FROM entries WHERE component_id=?");
			stmt.setInt(1, componentId);
			ResultSet rs = stmt.executeQuery();
			List<ConfigMsg.ConfigurationEntry> list = new ArrayList<ConfigMsg.ConfigurationEntry>();
			while (rs.next()) {
				list.add(ConfigMsg.ConfigurationEntry.newBuilder().setName(rs.getString(1))
						.setValue(rs.getString(2)).setFlags(rs.getInt(3)).build());
			}
			rs.close();
			stmt.close();
			return list;
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	public List<ConfigMsg.ComponentTypeEntry> getComponentTypes() throws ConfigDBException {
		Connection con = open();
		try {
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT id, name FROM component_types ORDER BY id");
			List<ConfigMsg.ComponentTypeEntry> list = new ArrayList<ConfigMsg.ComponentTypeEntry>();
			while (rs.next()) {
				list.add(new ConfigMsg.ComponentTypeEntry(rs.getInt(1), rs.getString(2)));
			}
			rs.close();
			stmt.close();
			return list;
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * The components of the component type with the given id.
	 */
	public List<ConfigMsg.ComponentEntry> getComponents(int typeId) throws ConfigDBException {
		Connection con = open();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT id, name FROM components WHERE type=? ORDER BY id");
			stmt.setInt(1, typeId);
			ResultSet rs = stmt.executeQuery();
			List<ConfigMsg.ComponentEntry> list = new ArrayList<ConfigMsg.ComponentEntry>();
			while (rs.next()) {
				list.add(new ConfigMsg.ComponentEntry(rs.getInt(1), rs.getString(2)));
			}
			rs.close();
			stmt.close();
			return list;
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	/**
	 * Removes the component with the given id and its entries.
	 */
	public void deleteComponent(int componentId) throws ConfigDBException {
		Connection con = open();
		try {
			con.setAutoCommit(false);
			PreparedStatement stmt = con.prepareStatement("DELETE FROM entries WHERE component_id=?");
			stmt.setInt(1, componentId);
			stmt.executeUpdate();
			stmt.close();
			stmt = con.prepareStatement("DELETE FROM components WHERE id=?");
			stmt.setInt(1, componentId);
			stmt.executeUpdate();
			stmt.close();
			con.commit();
		} catch (SQLException e) {
			throw new ConfigDBException(e);
		} finally {
			close(con);
		}
	}

	private static int findComponent(Connection con, String type, String component)
			throws SQLException, ConfigDBException {
		PreparedStatement stmt = con.prepareStatement("SELECT c.id FROM components c JOIN component_types t ON c.type=t.id "
				+ "WHERE t.name=? AND c.name=?");
		stmt.setString(1, type);
		stmt.setString(2, component);
		ResultSet rs = stmt.executeQuery();
		boolean found = rs.next();
		int id = found ? rs.getInt(1) : 0;
		rs.close();
		stmt.close();
		if (!found) {
			throw new ConfigDBException("No component " + component + " of type " + type);
		}
		return id;
	}

	private static int insertComponent(Connection con, String component, int typeId) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("INSERT INTO components (name, type) VALUES (?, ?)");
		stmt.setString(1, component);
		stmt.setInt(2, typeId);
		stmt.executeUpdate();
		stmt.close();
		Statement idStmt = con.createStatement();
		ResultSet rs = idStmt.executeQuery("SELECT last_insert_rowid()");
		int id = rs.getInt(1);
		rs.close();
		idStmt.close();
		return id;
	}

	/**
	 * The folder of core.db. This is ConfigBean.getCoreDbNameAndPath()'s rule, repeated here because
	 * ConfigBean's constructor itself creates a client (ConfigBean.getInstance() would recurse).
	 */
	private static File getFolder() {
		if (System.getProperty("os.name").startsWith("Windows")) {
			return new File("data");
		}
		return new File("/opt/vendor/CSTA/data");
	}

	/**
	 * Opens the store; a missing file is created with its tables and seeded in one transaction.
	 */
	private static synchronized Connection open() throws ConfigDBException {
		File file = new File(getFolder(), DB_FILE);
		boolean isNew = !file.exists();
		if (isNew) {
			file.getParentFile().mkdirs();
		}
		Connection con = null;
		try {
			Class.forName("org.sqlite.JDBC");
			con = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
			if (isNew) {
				createAndSeed(con);
			}
			return con;
		} catch (ClassNotFoundException e) {
			throw new ConfigDBException(e);
		} catch (SQLException e) {
			close(con);
			if (isNew) {
				// a half-made file would never be seeded again
				file.delete();
			}
			throw new ConfigDBException(e);
		}
	}

	private static void createAndSeed(Connection con) throws SQLException {
		con.setAutoCommit(false);
		Statement stmt = con.createStatement();
		stmt.executeUpdate("CREATE TABLE component_types (id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE)");
		stmt.executeUpdate("CREATE TABLE components (id INTEGER PRIMARY KEY, name TEXT NOT NULL, type INTEGER NOT NULL, "
				+ "UNIQUE (name, type))");
		stmt.executeUpdate("CREATE TABLE entries (component_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT, "
				+ "flags INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (component_id, name))");
		stmt.close();

		// the types get the ids 1 to 4 in the order of COMPONENT_TYPES
		PreparedStatement typeStmt = con.prepareStatement("INSERT INTO component_types (id, name) VALUES (?, ?)");
		for (int i = 0; i < COMPONENT_TYPES.length; i++) {
			typeStmt.setInt(1, i + 1);
			typeStmt.setString(2, COMPONENT_TYPES[i]);
			typeStmt.executeUpdate();
		}
		typeStmt.close();

		seedComponent(con, "config", 1, CCS_DEFAULTS);
		seedComponent(con, "default.cfg", 2, LDAP_DEFAULTS);
		seedComponent(con, "template.cfg", 2, LDAP_DEFAULTS);
		seedComponent(con, "xci_gui", 3, XCICTRL_DEFAULTS);
		seedComponent(con, "xci_gui", 4, LOG4J_DEFAULTS);
		con.commit();
		con.setAutoCommit(true);
	}

	private static void seedComponent(Connection con, String component, int typeId, String[][] entries)
			throws SQLException {
		int componentId = insertComponent(con, component, typeId);
		PreparedStatement stmt = con.prepareStatement("INSERT INTO entries (component_id, name, value, flags) VALUES (?, ?, ?, 0)");
		for (String[] entry : entries) {
			stmt.setInt(1, componentId);
			stmt.setString(2, entry[0]);
			stmt.setString(3, entry[1]);
			stmt.executeUpdate();
		}
		stmt.close();
	}

	private static void close(Connection con) {
		try {
			if (con != null) {
				con.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
