package cgn.xci.gui.beans;

import cgn.xci.gui.dataTypes.DataBan;
import cgn.xci.gui.dataTypes.DataBanConf;
import cgn.xci.gui.dataTypes.DataCapInside;
import cgn.xci.gui.dataTypes.DataConfiguration;
import cgn.xci.gui.dataTypes.DataDevice;
import cgn.xci.gui.dataTypes.DataDomain;
import cgn.xci.gui.dataTypes.DataXmlAppl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * This Java bean contains methods to read information from the core database.
 */
public class DbReaderBean {	
	/**
	 * Nothing in this class reads or writes this field; getMultiLdapEnabled() queries the database
	 * on each call.
	 */
	private boolean multiLdapEnabled;

	/**
	 * Reads the entries of the configuration table which have hidden set to 0
	 * from the core database.
	 * @return ArrayList&lt;{@link DataConfiguration}&gt;
	 */
	public ArrayList<DataConfiguration> getNotHiddenConfiguration() {
		ArrayList<DataConfiguration> configuationArray = new ArrayList<DataConfiguration>();
		ResultSet rs = null;
		Connection dbcon = null;
		try {
			// Loading the class makes the SQLite JDBC driver register itself before DriverManager
			// looks for a jdbc:sqlite URL. This is done again on every call.
			Class.forName("org.sqlite.JDBC");
			// create a database connection
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			// Only rows with hidden=0 are returned, and each one is built with the last
			// constructor argument set to false.
			rs = stmt.executeQuery("select * from tbl_configuration where hidden=0;");
			// import data to the arrayList
			while (rs.next()) {
				int cfg_id = rs.getInt("cfg_id");
				String name = rs.getString("name");
				String value = rs.getString("value");
				String description = rs.getString("description");
				configuationArray.add(new DataConfiguration(cfg_id, name, value, description, false));
			}//end while(rs.next)
			// Closing happens only on the success path; when an exception is thrown, the method
			// returns whatever rows it had collected so far.
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			// Errors are printed and not rethrown, so a missing driver or database file produces
			// an empty list.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return configuationArray;
	}

	/**
	 * Reads the applications that are linked to the device with the given ID
	 * via the button table of the core database.
	 * @param deviceId The ID of the device the applications are linked with.
	 * @return ArrayList&lt;{@link DataXmlAppl}&gt;
	 */
	public ArrayList<DataXmlAppl> getApplicationsByDevice(int deviceId) {
		ArrayList<DataXmlAppl> applicationArray = new ArrayList<DataXmlAppl>();
		ResultSet rs = null;	
		Connection dbcon = null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			// deviceId is an int, so joining it into the SQL text can only insert digits and a
			// sign.
			rs = stmt.executeQuery("select tbl_application.xml_app_id" + 
					", tbl_application.name, tbl_button" + 
					".button from tbl_application, tbl_button" + 
					" where tbl_application.xml_app_id = " + 
					"tbl_button.xml_app_id and device_id" + 
					" = " + deviceId + ";");
			// Each result row is one button of the device. An application linked to several
			// buttons appears once per button.
			while (rs.next()) {
				int xml_app_id = rs.getInt("xml_app_id");
				String name = rs.getString("name");
				int button = rs.getInt("button");
				applicationArray.add(new DataXmlAppl(xml_app_id, name, button));
			}//end while(rs.next())	
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return applicationArray;
	}

	/**
	 * Reads the domain that the given adaptor/domain link ID refers to.
	 * @param cidomId The ID of the adaptor/domain link for which the domain is read.
	 * @return {@link DataDomain}, or null if it could not be read
	 */
	public DataDomain getDomainByCidomId(int cidomId) {
		DataDomain domain = null;
		ResultSet rs = null;
		Connection dbcon = null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			// The domain is reached through tbl_ci_domain, so a cidom_id with no link row yields
			// no domain.
			String query = "select tbl_domain.domain_id" + 
					", tbl_domain.name" + 
					", tbl_domain.country_code" + 
					", tbl_domain.nat_prefix" + 
					", tbl_domain.internat_prefix" + 
					", tbl_domain.outside_access" + 
                    ", tbl_domain.area_code" + 
                    ", tbl_domain.main_number" + 
                    ", tbl_domain.vnr" + 
					" from tbl_domain, tbl_ci_domain" + 
					" where tbl_ci_domain.domain_id = " + 
					"tbl_domain.domain_id and cidom_id = " + 
					cidomId + ";";
			rs = stmt.executeQuery(query);
			// Only the first row is read; without a row the domain stays null.
			if (rs.next()) {
				int domain_id = rs.getInt("domain_id");
				String name = rs.getString("name");
				String country_code = rs.getString("country_code");
				String nat_prefix = rs.getString("nat_prefix");
				String internat_prefix = rs.getString("internat_prefix");
				String outside_access = rs.getString("outside_access");
				String area_code= rs.getString("area_code");
				String main_number = rs.getString("main_number");
				String vnr = rs.getString("vnr");
				domain = new DataDomain(domain_id, name, country_code, nat_prefix,
						internat_prefix, outside_access, area_code, main_number, vnr);
			}
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// The result is null if any exception was thrown before the DataDomain was built.
		return domain;
	}

	/**
	 * Reads all applications from the core database.
	 * @return ArrayList&lt;{@link DataXmlAppl}&gt;
	 */
	public ArrayList<DataXmlAppl> getApplications() {
		ArrayList<DataXmlAppl> applicationArray = new ArrayList<DataXmlAppl>();
		ResultSet rs = null;
		Connection dbcon = null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			rs = stmt.executeQuery("select * from tbl_application;");
			while (rs.next()) {
				int xml_app_id = rs.getInt("xml_app_id");
				String name = rs.getString("name");
				String description = rs.getString("description");
				String appUrl = rs.getString("url");
				applicationArray.add(new DataXmlAppl(xml_app_id, name, 
						description, appUrl));
			}//end while(rs.next())
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return applicationArray;
	}

	/**
	 * Reads the domains of the core database that are linked to the adaptor
	 * with the given ID.
	 * @param ci_id The ID of the adaptor for which the domains are read.
	 * @return ArrayList&lt;{@link DataDomain}&gt;
	 */
	public ArrayList<DataDomain> getDomainsByAdaptorId(String ci_id) {
		// For each domain_id linked to the adaptor, a second query fetches that domain's row. A
		// domain linked twice is therefore added twice.
		ArrayList<DataDomain> domainArray = new ArrayList<DataDomain>();
		ResultSet rs = null;			
		ResultSet rs2 = null;
		Connection dbcon = null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			// gets the domain IDs
			String query = 	"select domain_id from tbl_ci_domain" + 
							" where ci_id = ?;";
			// ci_id is bound as a parameter because it is a String.
			PreparedStatement idStmt = dbcon.prepareStatement(query);
			idStmt.setString(1, ci_id);
			rs = idStmt.executeQuery();
			while (rs.next()) {
				String domain_id = rs.getString("domain_id");
				// gets the domain information
				String query2 = "select * from tbl_domain where domain_id=" + domain_id + ";";
				// A new Statement is created for each domain ID. Only the last rs2 is closed after
				// the loops.
				stmt = dbcon.createStatement();
				rs2 = stmt.executeQuery(query2);
				while (rs2.next()) {
					int id = rs2.getInt("domain_id");
					String name = rs2.getString("name");
					String country_code = rs2.getString("country_code");
					String nat_prefix = rs2.getString("nat_prefix");
					String internat_prefix = rs2.getString("internat_prefix");
					String outside_access = rs2.getString("outside_access");
                    String area_code= rs2.getString("area_code");
                    String main_number = rs2.getString("main_number");
                    String vnr = rs2.getString("vnr");
					domainArray.add(new DataDomain(id, name, country_code,
							nat_prefix, internat_prefix, outside_access, 
							area_code, main_number, vnr));
				}// end of while(rs2.next)
			}// end of while(rs.next)
			if (rs != null) {
				rs.close();
			}
			if (rs2 != null) {
				rs2.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return domainArray;
	}

	/**
	 * Returns all domains stored in the core database.
	 * @return ArrayList&lt;{@link DataDomain}&gt;
	 */
	public ArrayList<DataDomain> getDomains() {
		ArrayList<DataDomain> domainArray = new ArrayList<DataDomain>();
		ResultSet rs = null;
		Connection dbcon = null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			String query = "select * from tbl_domain;";
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				int domain_id = rs.getInt("domain_id");
				String name = rs.getString("name");
				String country_code = rs.getString("country_code");
				String nat_prefix = rs.getString("nat_prefix");
				String internat_prefix = rs.getString("internat_prefix");
				String outside_access = rs.getString("outside_access");
                String area_code = rs.getString("area_code");
                String main_number = rs.getString("main_number");
                String vnr = rs.getString("vnr");
				domainArray.add(new DataDomain(domain_id, name, country_code, 
						nat_prefix, internat_prefix, outside_access, 
						area_code, main_number, vnr));
			}//end while(rs.next)
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return domainArray;
	}

	/**
	 * Sorts all devices in the given arrayList ascending by the device extension. 
	 * @param devices An ArrayList&lt;{@link DataDevice}&gt; with all devices from which the gui tables should be generated.
	 * @return An ArrayList&lt;{@link DataDevice}&gt; with all the devices sorted by device extension.
	 */
	public ArrayList<DataDevice> sortDevices(ArrayList<DataDevice> devices) {
		// The list passed in is sorted in place, and the same object is returned.
		Collections.sort(devices, 
			new Comparator<DataDevice>() {
				public int compare(DataDevice d1, DataDevice d2) {
					// Every extension must parse as an int, or a NumberFormatException leaves this
					// method. The difference of the two values gives the order, for example "205"
					// and "31" give 174, so 31 sorts first.
					return Integer.parseInt(d1.getExtension()) - 
						   Integer.parseInt(d2.getExtension());
				}
			}); 
		return devices;
	}	

	/**
	 * Reads devices from the core database, where the adaptor ID matches the given ID
	 * and/or the extension matches the given extension.
	 * @param ci_id The ID of the adaptor of the devices, 0 for any adaptor.
	 * @param extension The extension of the devices, empty for any extension.
	 * @return ArrayList&lt;{@link DataDevice}&gt;
	 */
	public ArrayList<DataDevice> getDevicesByExtensionAndAdaptorId(int ci_id, String extension) {
		ArrayList<DataDevice> devices = new ArrayList<DataDevice>();
		ResultSet rs = null;
		Connection dbcon = null;
		try {
			String query = "select tbl_device.device_id" + 
					", tbl_device.cidom_id" + 
					", tbl_device.extension" + 
					", tbl_device.device_type" + 
					", tbl_adaptor.name" + 
					", tbl_adaptor.ci_id" +
					" from tbl_device, tbl_adaptor, " + 
					"tbl_ci_domain where " + 
					"tbl_device.cidom_id = " + 
					"tbl_ci_domain.cidom_id and " + 
					"tbl_adaptor.ci_id = " + 
					"tbl_ci_domain.ci_id ";
			// The cases are: ci_id 0 with an empty extension means no filter; ci_id 0 alone
			// filters by extension; a non-zero ci_id adds an adaptor filter, plus an extension
			// filter if one is given. The condition before setString below must match the "?" added here.
			if(ci_id==0){
				if (!extension.equals("")) {
					// The clause begins with "and", so the base query must end with a space.
					query += "and extension=? ";
				}
			}else{
				query += (extension.equals("") ? 
					" and tbl_adaptor.ci_id=" + ci_id+" " : 
						"and tbl_adaptor.ci_id=" + ci_id + 
						" and extension=? ");
			}
			// The rows are ordered by device_id here, but the list is re-sorted by extension
			// before it is returned.
			query+="order by device_id;";	
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			PreparedStatement stmt = null;
			stmt = dbcon.prepareStatement(query);
			// There is at most one placeholder, and it exists exactly when extension is not empty.
			// A null extension throws NullPointerException before any connection is opened.
			if (!extension.equals("")) {
				stmt.setString(1, extension);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int device_id = rs.getInt("device_id");
				int cidom_id = rs.getInt("cidom_id");
				String d_extension = rs.getString("extension");
				String name = rs.getString("name");
				int ciId = rs.getInt("ci_id");
				devices.add(new DataDevice(device_id, cidom_id, 
						d_extension, name, ciId));
			}//end while(rs.next)
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Sorting runs even after a failed read; an empty list sorts without error.
		devices = sortDevices(devices);
		return devices;
	}

	/**
	 * Reads all {@link DataCapInside} objects stored in the core database.
	 * @return ArrayList&lt;{@link DataCapInside}&gt;		 
	 */
	public ArrayList<DataCapInside> getCapInsides() {
		ArrayList<DataCapInside> capInsideArray = new ArrayList<DataCapInside>();
		ResultSet rs = null;
		Connection dbcon= null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			rs = stmt.executeQuery("select * from tbl_adaptor;");
			while (rs.next()) {
				int ci_id = rs.getInt("ci_id");
				String name = rs.getString("name");
				String ip = rs.getString("ip");
				int port = rs.getInt("port");
				int num_char = rs.getInt("num_char");
				capInsideArray.add(new DataCapInside(ci_id, name, ip, port,
						num_char));
			}// end wile(rs.next)
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return capInsideArray;
	}

	/**
	 * Reads all benches in the core database.
	 * @return ArrayList&lt;{@link DataBan}&gt;
	 */
	public ArrayList<DataBan> getDataBan() {
		ArrayList<DataBan> dataBanArray = new ArrayList<DataBan>();
		ResultSet rs = null;
		Connection dbcon= null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			rs = stmt.executeQuery("select * from tbl_bench;");
			while (rs.next()) {
				int id = rs.getInt("id");
				String ban_id = rs.getString("ban_id");
				String type = rs.getString("type");
				// The stored value is used as milliseconds since the epoch by java.util.Date.
				Long date = rs.getLong("date");
				int numFail = rs.getInt("num_of_fails");
				dataBanArray.add(new DataBan(id, ban_id, type, new Date(date), numFail));
				
			}//end while(rs.next)
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return dataBanArray;
	}
	/**
	 * Reads informations stored in the bench configuration table
	 * of the core database.
	 * @return ArrayList&lt;{@link DataBanConf}&gt;
	 */
	public ArrayList<DataBanConf> getDataBanConf() {
		ArrayList<DataBanConf> dataBanConfArray = new ArrayList<DataBanConf>();
		ResultSet rs = null;
		Connection dbcon= null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			rs = stmt.executeQuery("select * from tbl_bench_config;");
			while (rs.next()) {
				int id = rs.getInt("id");
				String name = rs.getString("name");
				String value = rs.getString("value");
				// The column is named "desc", which is also an SQL keyword.
				String desc=rs.getString("desc");
				dataBanConfArray.add(new DataBanConf(id, name, value, desc));			
			}//end while(rs.next)
			if (rs != null) {
				rs.close();
			}
			if (dbcon != null) {
				dbcon.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return dataBanConfArray;
	}
	
	/**
	 * Reads if multiple Ldap is configured.
	 */
	public boolean getMultiLdapEnabled() {
		boolean retVal = false;
		ResultSet rs = null;
		Connection dbcon = null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + 
					ConfigBean.getInstance().getCoreDbNameAndPath());
			Statement stmt = null;
			stmt = dbcon.createStatement();
			// Only the first matching row counts, and only the exact value "enabled" gives true.
			rs = stmt.executeQuery("select value from tbl_settings where key=\"multildap\";");
			if (rs.next()) {
				// A NULL value in this column makes equals() throw on null. That exception is not
				// caught here.
				retVal = rs.getString(1).equals("enabled");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (dbcon != null) {
					dbcon.close();
				}
			} catch (Exception e) {}
		}
		return retVal;
	}
}
