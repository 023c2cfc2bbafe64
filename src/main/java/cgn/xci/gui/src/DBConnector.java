/*
 * Wraps one SQLite JDBC connection and maps the GUI's data objects to and from its tables:
 * adaptors, domains, adaptor–domain links, devices with their buttons, XML applications, LDAP user
 * groups and LDAP configurations. initSQLiteConnection must succeed before any other call, because
 * every method works on the shared dbcon field, and closeConnection ends it. Most add methods look
 * a row up by its natural key and insert it only when absent, returning the existing or newly
 * assigned id, or -1 on failure. Ids chain between calls: addCapInside and addDomain feed
 * addCidom, whose id feeds existsDevice and addDevice, whose id feeds addButton and
 * assignGroupToDevice. The load methods read whole tables into HashMaps keyed by id, and SQL
 * errors are logged rather than thrown, except in deleteTableContent.
 */
package cgn.xci.gui.src;

import cgn.xci.gui.ApplSetUtils.LdapContext;
import cgn.xci.gui.dataTypes.ButtonList;
import cgn.xci.gui.dataTypes.DataCapInside;
import cgn.xci.gui.dataTypes.DataDevice;
import cgn.xci.gui.dataTypes.DataDeviceLdapGroupMAP;
import cgn.xci.gui.dataTypes.DataDomain;
import cgn.xci.gui.dataTypes.DataDomainForAdaptor;
import cgn.xci.gui.dataTypes.DataXmlAppl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DBConnector {
    /**
     * The single connection every method uses; it stays null until initSQLiteConnection succeeds.
     * The add methods also depend on it being the same connection as the preceding insert when
     * they call last_insert_rowid().
     */
    private Connection dbcon;
    private static Logger logger = Logger.getLogger(DBConnector.class);//logger
    
    /**
     * Returns true only when both the driver class loaded and the connection opened. dbPath is
     * appended to "jdbc:sqlite:", so "conf.db" becomes the URL "jdbc:sqlite:conf.db".
     */
    public boolean initSQLiteConnection(String dbPath) {
        // Load the sqlite-JDBC driver using the current class loader
        boolean isConnected = true;
        try {
            // Loading the class registers the SQLite driver with DriverManager. If it is missing,
            // the method returns false at once without touching dbcon.
            Class.forName("org.sqlite.JDBC");
        }
        catch(ClassNotFoundException ex) {
            logger.fatal("org.sqlite.JDBC not found" + ex);
            isConnected = false;
            return isConnected;
        }
        try {
            dbcon = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            logger.debug("initSQLiteConnection(): db initiated: " + dbPath);
        }
        catch(SQLException e) {
            logger.fatal("initSQLiteConnection(): SQLException ", e);
            isConnected = false;
        }
        return isConnected;
    }

    /**
     * Closes the connection opened by initSQLiteConnection. A close failure is only logged, so the
     * caller gets no signal that it failed.
     */
    public void closeConnection() {
        logger.debug("closeConnection()");
        try {
            dbcon.close();
        }
        catch(SQLException e) {
            logger.fatal("closeConnection(): SQLException: " + e.getMessage());
        }
    }

    /**
     * Find-or-insert for an adaptor keyed on its name. Returns the existing row's ci_id, or the id
     * SQLite assigned to the new row, or -1 on error.
     */
    public int addCapInside(DataCapInside ci) {
        logger.debug("addCapInside()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        int ciId = -1;
        try {
            // The name alone decides whether the adaptor exists. A second adaptor with the same
            // name but another ip or port gets the first row's ci_id back, and that row is not
            // updated.
            String query = "SELECT * FROM tbl_adaptor WHERE name= ? ;";
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, ci.getName());
            rs = pstmt.executeQuery();
            if(rs.next()) {
                ciId = rs.getInt("ci_id");
                logger.debug("addCapInside(): Connectivity Adapter already exist: " + ci.toString());
            }
            else {
                // Values are positional. The first column is left NULL so SQLite assigns the id,
                // then come name, ip, port and the character count. Port and count are bound as
                // text, so port 8080 is sent as "8080".
                String insert = "INSERT INTO tbl_adaptor VALUES(NULL, ? , ? , ? , ? );";
                pstmt = dbcon.prepareStatement(insert);
                pstmt.setString(1, ci.getName());
                pstmt.setString(2, ci.getIp());
                pstmt.setString(3, String.valueOf(ci.getPort()));
                pstmt.setString(4, String.valueOf(ci.getNumOfCharsToCollect()));
				pstmt.executeUpdate();
                // last_insert_rowid() reports the last insert made on this connection. It has to
                // run right after the insert above; another insert in between would make it return
                // that other row's id.
                String getlastId = "select last_insert_rowid();";
                pstmt = dbcon.prepareStatement(getlastId);
                rs2 = pstmt.executeQuery();
                if(rs2.next()) {
                    ciId = rs2.getInt(1);
                    logger.debug("Last inserted ID : " + ciId);
                } else {
                    logger.error("addCapInside(): auto generated ci id could not be retrieved");    
                }
                rs2.close();
                logger.debug("addCapInside(): Connectivity Adapter successfully added: " + ci.toString());
            }
        }
        catch(SQLException e) {
            logger.error("addCapInside(): SQLException! ", e);
        }
        // Cleanup runs after both the success and the error path. The isClosed checks skip result
        // sets the insert branch already closed.
        try {
            if (rs!= null && !rs.isClosed()) rs.close();
            if (rs2 != null && !rs2.isClosed()) rs2.close();
            pstmt.close();
        } catch (SQLException e) {
            logger.error("addCapInside(): SQLException occured during closing resultset/statement! ", e);
        }
        // -1 means the lookup or insert threw, or the new id could not be read back.
        return ciId;
    }

    /**
     * Find-or-insert for a domain keyed on its name, following the same pattern as addCapInside.
     * The eight other fields of an existing domain are neither compared nor updated.
     */
    public int addDomain(DataDomain domain) {
        logger.debug("addDomain()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        int domainId = -1;
        try {
            String query = "SELECT * FROM tbl_domain WHERE name= ? ;";
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, domain.getName());
            rs = pstmt.executeQuery();
            if(rs.next()) {
                domainId = rs.getInt("domain_id");
                logger.debug("addDomain(): Domain already exist: " + domain.toString());
            }
            else {
                // Bind order must follow tbl_domain's column order, which loadDomains reads after
                // domain_id as name, country_code, nat_prefix, internat_prefix, outside_access,
                // area_code, main_number, vnr.
                String insert = "INSERT INTO tbl_domain VALUES(NULL, ? , ? , ? , ? , ? , ? , ? , ? );";
                pstmt = dbcon.prepareStatement(insert);
                pstmt.setString(1, domain.getName());
                pstmt.setString(2, domain.getCountyCode());
                pstmt.setString(3, domain.getNatPrefix());
                pstmt.setString(4, domain.getInternatPrefix());
                pstmt.setString(5, domain.getOutSideAccess());
                pstmt.setString(6, domain.getAreaCode());
                pstmt.setString(7, domain.getMainNumber());
                pstmt.setString(8, domain.getVnr());
				pstmt.executeUpdate();
                String getlastId = "select last_insert_rowid();";
                pstmt = dbcon.prepareStatement(getlastId);
                rs2 = pstmt.executeQuery();
                if(rs2.next()) {
                    domainId = rs2.getInt(1);
                    logger.debug("Last inserted ID : " + domainId);
                } else {
                    logger.error("addDomain(): auto generated domain id could not be retrieved");    
                }
                rs2.close();
                logger.debug("addDomain(): Domain successfully added: " + domain.toString());
            }
        }
        catch(SQLException e) {
            logger.error("addDomain(): SQLException! ", e);
        }
        try {
            if (rs!= null && !rs.isClosed()) rs.close();
            if (rs2 != null && !rs2.isClosed()) rs2.close();
            pstmt.close();
        } catch (SQLException e) {
            logger.error("addDomain(): SQLException occured during closing resultset/statement! ", e);
        }

        return domainId;
    }

    /**
     * Links an adaptor id to a domain id and returns the cidom_id of that link. Calling it twice
     * with (3, 7) finds the first row and returns the same cidom_id instead of inserting a
     * duplicate.
     */
    public int addCidom(int ciId, int domainId) {
        logger.debug("addCidom()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        int cidomId = -1;
        try {
            String query = "SELECT * FROM tbl_ci_domain WHERE ci_id= ?  AND domain_id= ? ;";
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, String.valueOf(ciId));
            pstmt.setString(2, String.valueOf(domainId));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                cidomId = rs.getInt("cidom_id");
                logger.debug("addCidom(): Cidom id already exist: " + cidomId);
            }
            else {
                // In tbl_ci_domain the id column comes last, so NULL sits in the third position
                // here, unlike the other inserts.
                String insert = "INSERT INTO tbl_ci_domain VALUES( ? , ? , NULL);";
                pstmt = dbcon.prepareStatement(insert);
                pstmt.setString(1, String.valueOf(ciId));
                pstmt.setString(2, String.valueOf(domainId));
				pstmt.executeUpdate();
                String getlastId = "select last_insert_rowid();";
                pstmt = dbcon.prepareStatement(getlastId);
                rs2 = pstmt.executeQuery();
                if(rs2.next()) {
                    cidomId = rs2.getInt(1);
                    logger.debug("Last inserted ID : " + cidomId);
                } else {
                    logger.error("addCidom(): auto generated cidom id could not be retrieved");    
                }
                rs2.close();
                logger.debug("addCidom(): Cidom successfully added: " + cidomId + "[adaptor id: " + ciId + ", domain id: " + domainId + "]");
            }
        }
        catch(SQLException e) {
            logger.error("addCidom(): SQLException! ", e);
        }
        try {
            if (rs!= null && !rs.isClosed()) rs.close();
            if (rs2 != null && !rs2.isClosed()) rs2.close();
            pstmt.close();
        } catch (SQLException e) {
            logger.error("addCidom(): SQLException occured during closing resultset/statement! ", e);
        }
        return cidomId;
    }

    /**
     * Read-only check for a device, identified by its cidom id plus extension. Returns device_id,
     * or -1 both when no row matches and when the query throws, so callers cannot tell those two
     * cases apart.
     */
    public int existsDevice(int cidomId, String extension) {
        logger.debug("existsDevice()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int deviceId = -1;
        try {
            String query = "SELECT * FROM tbl_device WHERE cidom_id= ? AND extension= ? ;";
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, String.valueOf(cidomId));
            pstmt.setString(2, extension);
            rs = pstmt.executeQuery();
            if(rs.next()) {
                deviceId = rs.getInt("device_id");
                logger.debug("existsDevice(): Device exist. [extension: " + extension + ", cidom id: " + cidomId + "]");
            }   
        } catch (SQLException e) {
            logger.error("existsDevice(): SQLException! ", e);
            
        }
        try {
            if (rs!= null && !rs.isClosed()) rs.close();
            pstmt.close();
        } catch (SQLException e) {
            logger.error("existsDevice(): SQLException occured during closing resultset/statement! ", e);
        }
        return deviceId;
    }
    
    /**
     * Unlike the other add methods, this one inserts without any lookup; existsDevice provides the
     * check for the same cidom/extension pair. Returns the new device_id, or -1 on error.
     */
    public int addDevice(int cidomId, String extension, String password, String deviceType, String language) {
        logger.debug("addDevice()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int  deviceId = -1;
        try {
            // Column order is id, cidom_id, extension, password, device_type, language, which
            // matches the columns loadDevices reads back.
            String insert = "INSERT INTO tbl_device VALUES(NULL, ? , ? , ? , ? , ? );";
            pstmt = dbcon.prepareStatement(insert);
            pstmt.setString(1, String.valueOf(cidomId));
            pstmt.setString(2, extension);
            pstmt.setString(3, password);
            pstmt.setString(4, deviceType);
            pstmt.setString(5, language);
			pstmt.executeUpdate();
            String getlastId = "select last_insert_rowid();";
            pstmt = dbcon.prepareStatement(getlastId);
            rs = pstmt.executeQuery();
            if(rs.next()) {
                deviceId = rs.getInt(1);
                logger.debug("Last inserted ID : " + deviceId);
            } else {
                logger.error("addDevice(): auto generated device id could not be retrieved");    
            }
            rs.close();
            logger.debug("addDevice(): Device successfully added. [extension: " + extension + ", cidom id: " + cidomId + "]");
        }
        catch(SQLException e) {
            logger.error("addDevice(): SQLException! ", e);
        }
        try {
            if (rs!= null && !rs.isClosed()) rs.close();
            pstmt.close();
        } catch (SQLException e) {
            logger.error("addDevice(): SQLException occured during closing resultset/statement! ", e);
        }
        return deviceId;
    }

    /**
     * Find-or-insert for an XML application keyed on its name. The description and URL of an
     * existing application are not updated, and its xml_app_id is returned as is.
     */
    public int addXmlApp(DataXmlAppl app) {
        logger.debug("addXmlApp()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        int xmlAppId = -1;
        try {
            String query = "SELECT * FROM tbl_application WHERE name= ? ;";
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, app.getName());
            rs = pstmt.executeQuery();
            if(rs.next()) {
                xmlAppId = rs.getInt("xml_app_id");
                logger.debug("addXmlApp(): Application already exists: " + app.toString());
            }
            else {
                String insert = "INSERT INTO tbl_application VALUES(NULL, ? , ? , ? );";
                pstmt = dbcon.prepareStatement(insert);
                pstmt.setString(1, app.getName());
                pstmt.setString(2, app.getDescription());
                pstmt.setString(3, app.getUrl());
				pstmt.executeUpdate();
                String getlastId = "select last_insert_rowid();";
                pstmt = dbcon.prepareStatement(getlastId);
                rs2 = pstmt.executeQuery();
                if(rs2.next()) {
                    xmlAppId = rs2.getInt(1);
                    logger.debug("Last inserted ID : " + xmlAppId);
                } else {
                    logger.error("addXmlApp(): auto generated application id could not be retrieved");    
                }
                rs2.close();
                logger.debug("addXmlApp(): Application successfully added: " + app.toString());
            }
        }
        catch(SQLException e) {
            logger.error("addXmlApp(): SQLException! ", e);
        }
        try {
            if (rs!= null && !rs.isClosed()) rs.close();
            if (rs2 != null && !rs2.isClosed()) rs2.close();
            pstmt.close();
        } catch (SQLException e) {
            logger.error("addXmlApp(): SQLException occured during closing resultset/statement! ", e);
        }
        return xmlAppId;
    }

    /**
     * Assigns an application to one button of a device, keyed by (deviceId, button). If that pair
     * already exists it returns true but keeps the stored xml_app_id. For example, mapping button
     * 2 of device 5 to app 9 when it already points to app 1 leaves app 1. Returns false only when
     * a SQLException occurs.
     */
    public boolean addButton(int deviceId, int button, int xmlAppId) {
        logger.debug("addButton()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean rv = false;
        try {
            String query = "SELECT * FROM tbl_button WHERE device_id= ? AND button= ? ;";
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, String.valueOf(deviceId));
            pstmt.setString(2, String.valueOf(button));
            rs = pstmt.executeQuery();
            if(rs.next()) {
                logger.debug("addButton(): Button assignment already exists [device id: " + deviceId + ", button number: " + button + "].");
                rv = true;
            }
            else {
                // tbl_button has no id column of its own, so no last_insert_rowid() read follows
                // this insert.
                String insert = "INSERT INTO tbl_button VALUES( ? , ? , ? )";
                pstmt = dbcon.prepareStatement(insert);
                pstmt.setString(1, String.valueOf(deviceId));
                pstmt.setString(2, String.valueOf(button));
                pstmt.setString(3, String.valueOf(xmlAppId));
				pstmt.executeUpdate();
                logger.debug("addButton(): Button assignment successfully added: [device id: " + deviceId + ", button number: " + button + "].");
                rv = true;
            }
        }
        catch(SQLException e) {
            logger.error("addButton(): SQLException! ", e);
        }
        try {
            if (rs!= null && !rs.isClosed()) rs.close();
            pstmt.close();
        } catch (SQLException e) {
            logger.error("addButton(): SQLException occured during closing resultset! ", e);
        }
        return rv;
    }

    /**
     * Find-or-insert for an LDAP user group keyed on its name. Returns the group's "id" column, or
     * -1 on error.
     */
    public int addLdapGroup(String ldapGroupName, String ldapGroupDesc) {
        logger.debug("addLdapGroup()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        int ldapGroupId = -1;
        try {
            String query = "SELECT * FROM tbl_ldap_usr_grp WHERE name= ? ;";
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, ldapGroupName);
            rs = pstmt.executeQuery();
            if(rs.next()) {
                ldapGroupId = rs.getInt("id");
                logger.debug("addLdapGroup(): LDAP group already exists: " + ldapGroupName);
            }
            else {
                // An empty description is stored as "not available". A group that already exists
                // keeps its stored description whatever is passed in.
                String ldapGroupDescription = "not available";
                if(!ldapGroupDesc.equals("")){
                	ldapGroupDescription = ldapGroupDesc;
                }
                String insert = "INSERT INTO tbl_ldap_usr_grp VALUES(NULL, ?, ? );";
                pstmt = dbcon.prepareStatement(insert);
                pstmt.setString(1, ldapGroupName);
                pstmt.setString(2, ldapGroupDescription);
				pstmt.executeUpdate();
                String getlastId = "select last_insert_rowid();";
                pstmt = dbcon.prepareStatement(getlastId);
                rs2 = pstmt.executeQuery();
                if(rs2.next()) {
                    ldapGroupId = rs2.getInt(1);
                    logger.debug("Last inserted ID : " + ldapGroupId);
                } else {
                    logger.error("addLdapGroup(): auto generated group id could not be retrieved");    
                }
                rs2.close();
                logger.debug("addLdapGroup(): Application successfully added: " + ldapGroupName + " - " + ldapGroupDescription);
            }
        }
        catch(SQLException e) {
            logger.error("addLdapGroup(): SQLException! ", e);
        }finally{
	        try {
	            if (rs!= null && !rs.isClosed()) rs.close();
	            if (rs2 != null && !rs2.isClosed()) rs2.close();
	            pstmt.close();
	        } catch (SQLException e) {
	            logger.error("addLdapGroup(): SQLException occured during closing resultset/statement! ", e);
	        }
        }
        return ldapGroupId;
    }
    
    /**
     * Maps an LDAP group to a device. Returns true if the pair already exists or the insert
     * reported a row, and false on a SQL error.
     */
    public boolean assignGroupToDevice(int deviceId, int groupId){
    	logger.debug("assignGroupToDevice()");
    	boolean assigned = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
    	try {
            String query = "SELECT * from tbl_usrgrp_device_map WHERE device_id= ?  AND grp_id= ? ;";
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, String.valueOf(deviceId));
            pstmt.setString(2, String.valueOf(groupId));
            rs = pstmt.executeQuery();
            if(rs.next()) {
            	assigned = true;
                logger.debug("assignGroupToDevice(): LDAP group ID " + groupId + " already assigned to device ID: "+ deviceId);
            }
            else {
                String insert = "INSERT INTO tbl_usrgrp_device_map VALUES( ? , ? );";
                pstmt = dbcon.prepareStatement(insert);
                pstmt.setString(1, String.valueOf(deviceId));
                pstmt.setString(2, String.valueOf(groupId));
                // executeUpdate returns the number of inserted rows. A count of 0 is treated as a
                // failed assignment.
                int rowCount = pstmt.executeUpdate();
            	if(rowCount!=0){
            		assigned = true;
                    logger.debug("assignGroupToDevice(): LDAP group ID " + groupId + " successfully assigned to device ID: "+ deviceId);
            	}else{
            		assigned = false;
            		logger.error("assignGroupToDevice(): no rows were inserted");
            	}
            }
        }
        catch(SQLException e) {
            logger.error("addLdapGroup(): SQLException! ", e);
        }finally{
	        try {
	            if (rs!= null && !rs.isClosed()) rs.close();
	            pstmt.close();
	        } catch (SQLException e) {
	            logger.error("addLdapGroup(): SQLException occured during closing resultset/statement! ", e);
	            // A return inside finally overrides assigned. A failure while closing makes the
	            // method return false even when the mapping was stored.
	            return false;
	        }
        }
    	return assigned;
    }
 
    /**
     * For each name, either re-enables an existing configuration or creates a new one, and
     * collects the ids in input order. For example, with "A" existing as id 4 and "B" new and
     * receiving id 5, the input ["A","B","A"] returns [4,5,4], and "A" is re-enabled twice. A
     * SQLException stops the loop and returns the ids gathered so far.
     */
    public ArrayList<Integer> addLdapConfigurations(ArrayList<String> ldapList) {
        logger.debug("addLdapConfigurations()");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ArrayList<Integer> ldapConfigIds = new ArrayList<Integer>();
        try {
            for(String ldapConfName:ldapList){
                String query = "SELECT * FROM tbl_ldap_configs WHERE name= ? ;";
                pstmt = dbcon.prepareStatement(query);
                pstmt.setString(1, ldapConfName);
                rs = pstmt.executeQuery();
                if(rs.next()) {
                    ldapConfigIds.add(rs.getInt("id"));
                    logger.debug("addLdapConfigurations(): LDAP configuration name already exists: " + ldapConfName);
                    // Every listed configuration that already exists is set to enabled "yes"; its
                    // other columns stay as they are.
                    String updateQuery = "UPDATE tbl_ldap_configs SET enabled=\"yes\" where name= ? ";
                    pstmt = dbcon.prepareStatement(updateQuery);
                    pstmt.setString(1, ldapConfName);
                    int updateRowCount = pstmt.executeUpdate();
                    if(updateRowCount!=0){
                        logger.debug("addLdapConfigurations(): LDAP configuration(already present) was enabled for: " + ldapConfName);
                    }else{
                        logger.debug("addLdapConfigurations(): LDAP configuration was not enabled for: " + ldapConfName);
                    }
                }
                else {
                    // New configuration rows start enabled, with the id column left for SQLite to
                    // assign.
                    String insert = "INSERT INTO tbl_ldap_configs VALUES(NULL, ? ,\"yes\");";
                    pstmt = dbcon.prepareStatement(insert);
                    pstmt.setString(1, ldapConfName);
                    pstmt.executeUpdate();
                    String getlastId = "select last_insert_rowid();";
                    pstmt = dbcon.prepareStatement(getlastId);
                    rs2 = pstmt.executeQuery();
                    if(rs2.next()) {
                        ldapConfigIds.add(rs2.getInt(1));
                        //Add empty configuration to the config database
                        try{
                            // Stores a default LdapContext for the new name through safeToDb. Any
                            // exception from it is caught and logged here, so the new table row
                            // and its id in the result remain even if saving the context fails.
                            LdapContext context = new LdapContext(ldapConfName, true, "", 0, false, "", "", "", "",
                                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                                    new String[]{"","","",""}, new String[]{"","","",""}, "1", 4,
                                    "surnameFirstname", "automaticWildcard", "canonical");
                            context.safeToDb();
                            logger.debug("addLdapConfigurations(): Empty configuration for [" + ldapConfName + "] is added to config database");
                        }catch(Exception e){
                            logger.error("addLdapConfigurations(): Empty config could not be saved for ldap: " + ldapConfName);
                            logger.error("addLdapConfigurations(): Exception :",e);
                        }
                    } else {
                        // When the id cannot be read back, the name gets no entry in the result,
                        // so the returned list can be shorter than ldapList.
                        logger.error("addLdapConfigurations(): auto generated ldap configuration id could not be retrieved");    
                    }
                    rs2.close();
                    logger.debug("addLdapConfigurations(): LDAP configuration successfully added and enabled for: " + ldapConfName);
                }
            }
        }
        catch(SQLException e) {
            logger.error("addLdapConfigurations(): SQLException! ", e);
        }finally{
            try {
                if (rs!= null && !rs.isClosed()) rs.close();
                if (rs2 != null && !rs2.isClosed()) rs2.close();
                pstmt.close();
            } catch (SQLException e) {
                logger.error("addLdapConfigurations(): SQLException occured during closing resultset/statement! ", e);
            }
        }
        return ldapConfigIds;
    }

    /**
     * Inserts each missing (group, configuration) pair. Returns true only when every id was either
     * already mapped or inserted, so an empty list yields true. A SQL error leaves allAssigned
     * false.
     */
    public boolean assignLdapsToGroup(int groupId, ArrayList<Integer> ldapConfigIds){
        logger.debug("assignLdapsToGroup()");
        boolean allAssigned = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try{
            for(int ldapId:ldapConfigIds){
                String query = "SELECT * FROM tbl_ldap_map_grp_conf WHERE usrgrpid= ?  AND ldapconfid= ? ";
                pstmt = dbcon.prepareStatement(query);
                pstmt.setString(1, String.valueOf(groupId));
                pstmt.setString(2, String.valueOf(ldapId));
                rs = pstmt.executeQuery();
                if(rs.next()) {
                    logger.debug("assignLdapsToGroup(): LDAP configuration id " + ldapId + " already assigned to group id "+ groupId);
                }
                else {
                    String insert = "INSERT INTO tbl_ldap_map_grp_conf VALUES( ? , ? );";
                    pstmt = dbcon.prepareStatement(insert);
                    pstmt.setString(1, String.valueOf(groupId));
                    pstmt.setString(2, String.valueOf(ldapId));
                    int rowCount = pstmt.executeUpdate();
                    if(rowCount!=0){
                        logger.debug("assignLdapsToGroup(): LDAP configuration id " + ldapId + " successfully assigned to group id "+ groupId);
                    }else{
                        allAssigned = false;
                        logger.error("assignLdapsToGroup(): no rows were inserted");
                        // The early return leaves pairs inserted earlier in the loop in place.
                        // Nothing here turns off the connection's auto-commit, so those rows are
                        // already stored.
                        return allAssigned;
                    }
                }
            }
            allAssigned = true;
        }
        catch(SQLException e) {
            logger.error("assignLdapsToGroup(): SQLException! ", e);
        }finally{
            try {
                if (rs!= null && !rs.isClosed()) rs.close();
                pstmt.close();
            } catch (SQLException e) {
                logger.error("assignLdapsToGroup(): SQLException occured during closing resultset/statement! ", e);
                // As in assignGroupToDevice, a close failure inside finally replaces the result
                // with false.
                return false;
            }
        }
        return allAssigned;
    }

    /**
     * Deletes every row of the named table. tableName is placed into the SQL text as is, so it
     * must be an exact table name. This is the only method that rethrows its SQLException after
     * logging it.
     */
    public void deleteTableContent(String tableName) throws SQLException {
        logger.debug("deleteTableContent()");
        Statement stmt = null;
        String delete = "DELETE FROM " + tableName + ";";
        try {
            stmt = dbcon.createStatement();
			stmt.executeUpdate(delete);
            logger.debug("deleteTableContent: " + tableName + " successfully deleted!");
        }
        catch (SQLException e) {
            logger.error("deleteTableContent(): SQLException occured during deleting content of " + tableName + ". ", e);
            throw e;
        }
        try {
            stmt.close();
        } catch (SQLException e) {
            logger.error("deleteTableContent(): SQLException during closing statement! ", e);
        }
    }

    /**
     * Reads all adaptors into a map from ci_id to DataCapInside. An empty table yields an empty
     * map. On a SQL error, the rows read before the error are still returned.
     */
    public HashMap<Integer, DataCapInside> loadCapInsides() {
        logger.debug("loadCapInsides()");
        HashMap<Integer, DataCapInside> rv = new HashMap<Integer, DataCapInside>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String query = "select * from tbl_adaptor;";
            pstmt = dbcon.prepareStatement(query);
            rs = pstmt.executeQuery();
            if(logger.isDebugEnabled()) {
                // This logs the ResultSet object's string form, not the rows themselves.
                logger.debug("loadCapInsides(): result of query: '" + rs + "'");
            }
            while(rs.next()) {
                int ciId = rs.getInt("ci_id");
                String name = rs.getString("name");
                String ip = rs.getString("ip");
                // port and num_char are read with getInt, which yields the numbers for the digit
                // strings addCapInside stores.
                int port = rs.getInt("port");
                int num_char = rs.getInt("num_char");
                logger.debug("\t\tCAP Inside id: " + ciId);
                logger.debug("\t\tCAP Inside name: " + name );
                logger.debug("\t\tCAP Inside ip: " + ip);
                logger.debug("\t\tCAP Inside port: " + port);
                logger.debug("\t\tNum of chars coll: " + num_char);
                logger.debug("");
                DataCapInside ci = new DataCapInside(ciId, name, ip, port, num_char);
                rv.put(ciId , ci);
            }
        }
        catch(SQLException e) {
            logger.error("SQLException occured during reading CAP Insides from database. " + e.getMessage());
        }
        try {
            rs.close();
            pstmt.close();
        } catch (SQLException e) {
        }

        return rv;
    }

    /**
     * An outer statement walks every device. For each one, an inner prepared query collects its
     * buttons into a ButtonList, so N devices cost N+1 queries. A device with no buttons gets an
     * empty ButtonList.
     */
    public HashMap<Integer, DataDevice> loadDevices() {
        logger.debug("loadDevices()");
        HashMap<Integer, DataDevice> rv = new HashMap<Integer, DataDevice>();
        PreparedStatement pstmt  = null;
        Statement stmt  = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        try {
            stmt  = dbcon.createStatement();
            rs = stmt.executeQuery("select * from tbl_device;");
            if(logger.isDebugEnabled()) {
                logger.debug("loadDevices(): result of query '" + rs + "'");
            }
            while(rs.next()) {
                int deviceId = rs.getInt("device_id");
                int cidomId = rs.getInt("cidom_id");
                String extension = rs.getString("extension");
                String password = rs.getString("password");
                String device_type = rs.getString("device_type");
                String language = rs.getString("language");
                
                // query for button rows
                String query = "select device_id, button, xml_app_id from tbl_button where device_id = ?";
                // Each iteration prepares a new statement and closes it with rs2 after reading.
                pstmt = dbcon.prepareStatement(query);
                pstmt.setInt(1, deviceId);
                rs2 = pstmt.executeQuery();
                ButtonList bList = new ButtonList();
                // Each tbl_button row contributes one (button, xml_app_id) pair to the device's
                // list.
                while (rs2.next()) {
                    int xml_app_id = rs2.getInt("xml_app_id");
                    int button     = rs2.getInt("button");
                    bList.addButton(button, xml_app_id);
                }
                rs2.close();
                pstmt.close();
                    
                DataDevice device = new DataDevice(deviceId, cidomId, extension, password, device_type, language, bList);
                rv.put(deviceId, device);
            }

        }
        catch(SQLException e) {
            logger.error("SQLException occured during reading devices from database! " + e.getMessage());
        }
        try {
            rs.close();
            stmt.close();
        } catch (SQLException e) {
        }
        return rv;
    }

    /**
     * Reads the links written by addCidom into a map from cidom_id to (ci_id, domain_id). This
     * lets a device's cidom_id be resolved to its adaptor and domain.
     */
    public HashMap<Integer, DataDomainForAdaptor> loadCidom() {
        logger.debug("loadCidom()");
        HashMap<Integer, DataDomainForAdaptor> rv = new HashMap<Integer, DataDomainForAdaptor>();
        Statement stmt  = null;
        ResultSet rs = null;
        try {
            stmt = dbcon.createStatement();
            rs = stmt.executeQuery("select * from tbl_ci_domain;");
            if(logger.isDebugEnabled()) {
                logger.debug("loadCidom(): result of query: " + rs);
            }
            while(rs.next()) {
                int ciId = rs.getInt("ci_id");
                int domainId = rs.getInt("domain_id");
                int cidomId = rs.getInt("cidom_id");
                rv.put(cidomId, new DataDomainForAdaptor(ciId, domainId));
            }
        }
        catch(SQLException e) {
            logger.error("SQLException occured during reading Cidom from database! " + e.getMessage());
        }
        try {
            rs.close();
            stmt.close();
        } catch (SQLException e) {
        }
        return rv;
    }

    /**
     * Reads all domains into a map keyed by domain_id, using the column names addDomain fills
     * positionally.
     */
    public HashMap<Integer, DataDomain> loadDomains() {
        logger.debug("loadDomains()");
        HashMap<Integer, DataDomain> rv = new HashMap<Integer, DataDomain>();
        Statement stmt  = null;
        ResultSet rs = null;
        try {
            stmt = dbcon.createStatement();
            rs = stmt.executeQuery("select * from tbl_domain");
            if(logger.isDebugEnabled()) {
                logger.debug("loadDomains(): result of query: " + rs);
            }
            while(rs.next()) {
                int domainId = rs.getInt("domain_id");
                String name = rs.getString("name");
                String countryCode = rs.getString("country_code");
                String natPrefix = rs.getString("nat_prefix");
                String internatPrefix = rs.getString("internat_prefix");
                String outsideAccess = rs.getString("outside_access");
                String areaCode = rs.getString("area_code");
                String mainNumber = rs.getString("main_number");
                String vnr = rs.getString("vnr");
                DataDomain domain = new DataDomain(domainId, name, countryCode, natPrefix, internatPrefix, outsideAccess,
                                                   areaCode, mainNumber, vnr);
                rv.put(domainId, domain);
            }
        }
        catch(SQLException e) {
            logger.error("SQLException occured during reading domains from database! " + e.getMessage());
        }
        try {
            rs.close();
            stmt.close();
        } catch (SQLException e) {
        }
        return rv;
    }
    
    /**
     * Builds the group-to-LDAP-names map first, then reads each device–group row along with the
     * group's name and description. The result is keyed by device id, so if a device is mapped to
     * groups 2 and 3, only the row read last remains. A group without LDAP configurations gets a
     * null list from ldapGroupNames.get.
     */
    public HashMap<Integer, DataDeviceLdapGroupMAP> loadDeviceLDAPGroupMAP() {
        logger.debug("loadDeviceLDAPGroupMAP()");
        HashMap<Integer, DataDeviceLdapGroupMAP> rv = new HashMap<Integer, DataDeviceLdapGroupMAP>();
        PreparedStatement pstmt  = null;
        ResultSet rs = null;
    	try {
            // This runs its own query and closes it before the query below is prepared on the same
            // connection.
            HashMap<Integer,ArrayList<String>> ldapGroupNames = loadLdapGroupNames();
            // The correlated subqueries fetch name and description from tbl_ldap_usr_grp. They
            // yield NULL when grp_id matches no group row.
            String query = "select *,(select name from tbl_ldap_usr_grp where tbl_usrgrp_device_map.grp_id=tbl_ldap_usr_grp.id) AS name," + 
            		"(select desc from tbl_ldap_usr_grp where tbl_usrgrp_device_map.grp_id=tbl_ldap_usr_grp.id) AS description from tbl_usrgrp_device_map";
        	pstmt = dbcon.prepareStatement(query);
        	rs = pstmt.executeQuery();
            if(logger.isDebugEnabled()) {
                logger.debug("loadDeviceLDAPGroupMAP(): result of query: " + rs);
            }
            while(rs.next()) {
                int deviceId = rs.getInt("device_id");
                int groupId = rs.getInt("grp_id");
                String groupName = rs.getString("name");
                String groupDescription = rs.getString("description");
                DataDeviceLdapGroupMAP devgrpMAP = new DataDeviceLdapGroupMAP(deviceId, groupId, groupName, groupDescription, ldapGroupNames.get(groupId));
                rv.put(deviceId, devgrpMAP);
            }
        }
        catch(SQLException e) {
            logger.error("SQLException occured during reading group from database! " + e.getMessage());
        }finally{
	        try {
	        	rs.close();
	            pstmt.close();
	        } catch (SQLException e) {
	        }
        }
        return rv;
    	
    }

    /**
     * Groups LDAP configuration names by user group id. For example, rows (1,"A"), (1,"B"),
     * (2,"A") give {1:[A,B], 2:[A]}. A name is null when ldapconfid matches no configuration.
     */
    public HashMap<Integer,ArrayList<String>> loadLdapGroupNames() {
        logger.debug("loadLdapGroupNames()");
        HashMap<Integer, ArrayList<String>> rv = new HashMap<Integer, ArrayList<String>>();
        PreparedStatement pstmt  = null;
        ResultSet rs = null;
        try {
            String query = "select tbl_ldap_map_grp_conf.usrgrpid,(select tbl_ldap_configs.name from tbl_ldap_configs where tbl_ldap_map_grp_conf.ldapconfid=tbl_ldap_configs.id) AS ldapName from tbl_ldap_map_grp_conf";
            pstmt = dbcon.prepareStatement(query);
            rs = pstmt.executeQuery();
            if(logger.isDebugEnabled()) {
                logger.debug("loadLdapGroupNames(): result of query: " + rs);
            }
            HashMap<Integer,ArrayList<String>> temp = new HashMap<Integer,ArrayList<String>>();
            while(rs.next()) {
                int usrgrpid = rs.getInt("usrgrpid");
                String ldapName = rs.getString("ldapName");
                // The first row for a group creates its list. Later rows append to that same list,
                // so re-putting it leaves the map unchanged.
                if(!temp.containsKey(usrgrpid)){
                	ArrayList<String> nameList = new ArrayList<String>();
                	nameList.add(ldapName);
                  temp.put(usrgrpid,nameList);
                }else{
                	ArrayList<String> nameList = temp.get(usrgrpid);
                	nameList.add(ldapName);
                	temp.put(usrgrpid,nameList);
                }
            }
            // Copies the grouped entries into rv, so rv ends up holding the same lists under the
            // same keys.
            for(Map.Entry<Integer, ArrayList<String>> entry:temp.entrySet() ){
            	rv.put(entry.getKey(), entry.getValue());
            }
        }
        catch(SQLException e) {
            logger.error("SQLException occured during reading group from database! " + e.getMessage());
        }finally{
	        try {
	        	rs.close();
	            pstmt.close();
	        } catch (SQLException e) {
	        }
        }
        return rv;	
    
    }
    
    /**
     * Reads all applications into a map keyed by xml_app_id. The URL column is read under the name
     * "URL".
     */
    public HashMap<Integer, DataXmlAppl> loadApplications() {
        logger.debug("loadApplications()");
        HashMap<Integer, DataXmlAppl> rv = new HashMap<Integer, DataXmlAppl>();
        PreparedStatement pstmt  = null;
        ResultSet rs = null;
        try {
            String query = "select * from tbl_application";
            pstmt = dbcon.prepareStatement(query);
            rs = pstmt.executeQuery();
            if(logger.isDebugEnabled()) {
                logger.debug("loadApplications(): result of query: " + rs);
            }
            while(rs.next()) {
                int xmlAppId = rs.getInt("xml_app_id");
                String name = rs.getString("name");
                String description = rs.getString("description");
                String URL = rs.getString("URL");
                DataXmlAppl appl = new DataXmlAppl(xmlAppId, name, description, URL);
                rv.put(xmlAppId, appl);
            }
        }
        catch(SQLException e) {
            logger.error("SQLException occured during reading applications from database! " + e.getMessage());
        }
        try {
            rs.close();
            pstmt.close();
        } catch (SQLException e) {
        }
        return rv;
    }

    /**
     * Executes any given update statement text. Returns true on success, or false after logging
     * the SQL and the exception; unlike deleteTableContent, it never throws.
     */
    public boolean runDBUpdate(String sql) {
        boolean result = true;
        try {
            Statement stmt  = dbcon.createStatement();
			stmt.executeUpdate(sql);
           stmt.close();
       }
       catch(SQLException e) {
           logger.fatal("runDBUpdate: SQLException occured during updating database! (" + sql + ")", e);
           result = false;
       }
       return result;

    }
    
    /**
     * Returns the xml_app_id for a name. It returns 0 both when no application matches and when
     * the query fails, unlike the -1 the add methods use, so callers must test against 0.
     */
    public int queryXmlAppId(String name) {
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        int xmlAppId = 0;
        String query = "SELECT xml_app_id FROM tbl_application WHERE name= ? ";
        try {
            pstmt = dbcon.prepareStatement(query);
            pstmt.setString(1, name);
            rs = pstmt.executeQuery();

            if(rs.next()) {
                xmlAppId = rs.getInt("xml_app_id");
            }
            rs.close();
            pstmt.close();
        }
        catch(SQLException e) {
            logger.fatal("queryXmlAppId(): SQLException occured during querying xml_app_Id: (" + query  + ")", e);
        }
        return(xmlAppId);
    }
    
}
