/*
 * Keeps one shared, in-memory picture of what the GUI needs: a GeneralContext built from the
 * servlet request, a default LDAP context named by that context, and one LdapContext per row of
 * the SQLite core database's LDAP configuration table. The first call to the two-argument
 * getInstance builds it through update, which syncs the LDAP configurations, then reloads the
 * general context, the default context and the list. The lookup methods each open their own SQLite
 * connection using the path from ConfigBean. getAssociatedLdapContext filters the cached list, so
 * it only finds configurations loaded by the last update.
 */
package cgn.xci.gui.ApplSetUtils;

import cgn.xci.gui.servlets.SynchronizeDBs;
import cgn.xci.gui.util.Constants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/***
 *
 * CcsContextContainer contains all informations about the general context that is needed by the GUI,
 * together with the LDAP contexts loaded from the core database.
 *
 */

public class CcsContextContainer implements Constants
{

    /**
     * Replaced on every update from the context and request passed to that call.
     */
    private GeneralContext generalContext;
    /**
     * The same list object is cleared and refilled by update, so a reference obtained from
     * getAllLdapcontexts sees the new contents after a refresh.
     */
    private ArrayList<LdapContext> arrayOfLdapContexts = new ArrayList<LdapContext>();
    /**
     * Created with enabled set to true; getAssociatedLdapContext returns it when no mapped
     * configuration matches.
     */
    private LdapContext defaultLdapContext;

    /**
     * Shared by all requests; only the two-argument getInstance creates it, under the class lock.
     */
    private static CcsContextContainer _instance;

    private CcsContextContainer(ServletContext context, HttpServletRequest request) throws IOException {
        update(context,request);
    }




    /**
     * Only the first caller's context and request are used; later calls ignore their arguments and
     * return the existing instance without refreshing it.
     */
    public static synchronized CcsContextContainer getInstance(ServletContext context, HttpServletRequest request) throws IOException {
        if (_instance==null) {
            _instance=new CcsContextContainer(context,request);
        }
        return _instance;
    }
    /**
     * Cannot build the instance because no servlet context is available here, so it throws until
     * the two-argument getInstance has run.
     */
    public static CcsContextContainer getInstance()
    {
        if(_instance==null)
        throw new NullPointerException("Singleton is not constructed yet.");
        return _instance;
    }



    /**
     * Order matters: the DB sync runs first so the rows read below reflect it, and generalContext
     * must exist before the default context because its file name comes from it. Exceptions thrown
     * before the try propagate to the caller; those inside are printed and leave the list with
     * whatever was added so far.
     */
    public void update(ServletContext context, HttpServletRequest request) throws IOException
    {
        SynchronizeDBs updateDB=new SynchronizeDBs();
        updateDB.refreshLdapConfigs();

        generalContext = new GeneralContext(context, request);
        defaultLdapContext = new LdapContext(generalContext.getLDAP_CONFIG_FILE(),true);
        defaultLdapContext.loadFromDb(); // loads LDAP config file from DB

        Connection dbcon = null;
        Statement stmt=null;
        ResultSet rs=null;

        try {
            Class.forName("org.sqlite.JDBC");
            dbcon = DriverManager.getConnection("jdbc:sqlite:" + getCoreDbNameAndPath());
            stmt = dbcon.createStatement();
            String sql = "SELECT lc.name, lc.enabled FROM tbl_ldap_configs lc";
            rs = stmt.executeQuery(sql);
            // Clearing first drops contexts from an earlier update, so configurations deleted from
            // the table disappear.
            if (arrayOfLdapContexts != null)
                arrayOfLdapContexts.clear();
            else
                arrayOfLdapContexts = new ArrayList<LdapContext>();

            while (rs.next())
            {
                String name = rs.getString(1);
                String isEnabled=rs.getString(2);
                // Enabled only when the column text is exactly "yes", so "Yes" or "1" count as
                // disabled.
                arrayOfLdapContexts.add(new LdapContext(name,isEnabled.equals("yes")));
            }

            for (LdapContext lc: arrayOfLdapContexts)
            {

                // Each load has its own try, so one failing configuration does not stop the
                // others; the failed one stays in the list.
                try {
                    lc.loadFromDb(); // load all LDAP directories
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(rs!=null) {
                   rs.close();
                }
                if(stmt!=null) {
                    stmt.close();
                }
                if (dbcon != null) {
                    dbcon.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getCoreDbNameAndPath(){
        return cgn.xci.gui.beans.ConfigBean.getInstance().getCoreDbNameAndPath();
    }

    /**
     * Matches by name against the cached list, in list order. Example: the device with extension
     * "1234" is in two groups, both mapped to config A. The query returns A twice, but the cached
     * A is added once. If nothing matches or the query fails, the result holds only the default
     * context.
     */
    public ArrayList<LdapContext> getAssociatedLdapContext(String phone, boolean onlyEnabled)
    {
        ArrayList<LdapContext> retVal = new ArrayList<LdapContext>();
        ResultSet rs=null;
        Connection dbcon=null;
        ArrayList<String> ldapConfigNames =new ArrayList<>();
        try {

            Class.forName("org.sqlite.JDBC");
            dbcon = DriverManager.getConnection("jdbc:sqlite:" + getCoreDbNameAndPath());

            // find assigned groups over devices extensions, get LDAP context names
            String sql="SELECT lc.name "+
                        "FROM tbl_ldap_configs lc "+
                        "JOIN tbl_ldap_map_grp_conf mgc ON lc.id = mgc.ldapconfid "+
                        "JOIN tbl_usrgrp_device_map udm ON mgc.usrgrpid = udm.grp_id "+
                        "JOIN tbl_device dev ON dev.device_id = udm.device_id"+
                        " WHERE dev.extension=?";
            if(onlyEnabled){
                // Uses the same stored text "yes" that update tests for the enabled flag.
                sql+= " AND lc.enabled =\"yes\"";
            }
            PreparedStatement stmt= dbcon.prepareStatement(sql);
            stmt.setString(1, phone);
            rs=stmt.executeQuery();
            while (rs.next())
            {
                ldapConfigNames.add(rs.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if(rs!=null){
                    rs.close();
                }
                if(dbcon!=null) {
                    dbcon.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        for(LdapContext lc : arrayOfLdapContexts)
        {
            if(ldapConfigNames.contains(lc.getLDAP_CONFIG_NAME())){
                retVal.add(lc);
            }
        }
        if(retVal.size()==0)
        {
            retVal.add(defaultLdapContext); // use default LDAP configuration
        }


        return retVal;
    }

    /**
     * Returns null when the connection or query fails before the list is created, an empty list
     * for an empty table, and a partial list if reading a row fails. Columns are read by position,
     * so the table's column order matters.
     */
    public ArrayList<UserGroup> getAllUserGroups()
    {
        ArrayList<UserGroup> retVal=null;
        ResultSet rs=null;
        Connection dbcon=null;
        try {
            Class.forName("org.sqlite.JDBC");
            dbcon = DriverManager.getConnection("jdbc:sqlite:" + getCoreDbNameAndPath());

            Statement stmt= dbcon.createStatement();
            String sql="select * from tbl_ldap_usr_grp";
            rs=stmt.executeQuery(sql);
            retVal = new ArrayList<UserGroup>();
            while (rs.next())
            {
                retVal.add(new UserGroup(rs.getInt(1),rs.getString(2),rs.getString(3)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if(rs!=null){
                    rs.close();
                }
                if(dbcon!=null) {
                    dbcon.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Unlike getAssociatedLdapContext, it builds new LdapContext objects from the name column
     * only. They are not taken from the cache and not loaded from the DB. Only enabled
     * configurations are returned, and an empty list results when none match or the query fails.
     */
    public ArrayList<LdapContext> getAssociatedLdapContexts(String groupid)
    {
        ArrayList<LdapContext> retVal = new ArrayList<>();
        ResultSet rs=null;
        Connection dbcon=null;
        try {
            Class.forName("org.sqlite.JDBC");
            dbcon = DriverManager.getConnection("jdbc:sqlite:" + getCoreDbNameAndPath());

            String sql="SELECT lc.id, lc.name, lc.enabled "+
                    "FROM tbl_ldap_configs lc JOIN tbl_ldap_map_grp_conf mgc ON "+
                    "lc.id = mgc.ldapconfid WHERE mgc.usrgrpid =?"+ " AND lc.enabled=\"yes\"";
            PreparedStatement stmt= dbcon.prepareStatement(sql);
            stmt.setString(1, groupid);
            rs=stmt.executeQuery();
            while(rs.next())
            {
                retVal.add(new LdapContext(rs.getString(2)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if(rs!=null){
                    rs.close();
                }
                if(dbcon!=null) {
                    dbcon.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return retVal;

    }

    public GeneralContext getGeneralContext()
    {
        return  generalContext;
    }

    /**
     * Returns the live cached list, not a copy; changes made by a caller affect later lookups.
     */
    public ArrayList<LdapContext> getAllLdapcontexts()
    {
        return arrayOfLdapContexts;
    }

    public LdapContext getDefaultLdapContext()
    {
        return defaultLdapContext;
    }
}
