/*
 * Copies LDAP configuration names from the config database into the core SQLite table
 * tbl_ldap_configs. On the config database side it lists the components of the component type
 * named LDAPConfigFile, and on the core side it lists the names already in the table. Every config
 * name not yet present is inserted with enabled set to "no" in one transaction. doPost does this
 * for a logged-in user, then refreshes CcsContextContainer and asks the local CCS application over
 * HTTPS to reload its context before redirecting to ldap_list.jsp; refreshLdapConfigs does only
 * the insert step.
 */
package cgn.xci.gui.servlets;

import cgn.config.message.ConfigMsg;
import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.ApplSetUtils.CcsContextContainer;
import cgn.xci.gui.beans.V6MarkerBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.util.HttpSecureConnectionSocketFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class SynchronizeDBs extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doGet(HttpServletRequest request,
	    HttpServletResponse response) throws ServletException, IOException {
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    protected void doPost(HttpServletRequest request,
	    HttpServletResponse response) throws ServletException, IOException {
	CheckLoggedStatus c = new CheckLoggedStatus();
	if (!c.isLoggedIn(request)) {
	    response.sendRedirect("index.jsp?errorMsg=Log in please!");
	    return;
	}
	// If the config database call fails, this list is null, and the loop below throws inside the
	// try, so nothing is inserted but the redirect still happens.
	List<ConfigMsg.ComponentEntry> entries = getComponentsFromConfigDB();
	List<String> core = getConfigsFromCoreDB();

	ResultSet rs = null;
	Connection dbcon = null;
	String sql = null;

	try {
	    Class.forName("org.sqlite.JDBC");
	    dbcon = DriverManager.getConnection("jdbc:sqlite:"
		    + cgn.xci.gui.beans.ConfigBean.getInstance()
			    .getCoreDbNameAndPath());

	    sql = "insert into tbl_ldap_configs (name, enabled) VALUES (?, ?)";
	    PreparedStatement stmt = dbcon.prepareStatement(sql);

	    // Auto-commit is switched off so that all inserts take effect together at commit(); an
	    // exception before that point skips the commit.
	    dbcon.setAutoCommit(false);

	    for (ConfigMsg.ComponentEntry ce : entries) {
		// Matching uses exact names through List.contains. Names already in the core table are
		// left as they are, and no row is deleted or changed.
		if (!core.contains(ce.getName())) {
		    stmt.setString(1, ce.getName());
		    stmt.setString(2, "no");
		    stmt.executeUpdate();
		}
	    }

	    dbcon.commit();

	    // The context refresh and the CCS notification sit in the same try after the commit, so
	    // they run only when the inserts committed without an exception.
	    CcsContextContainer ccc = CcsContextContainer.getInstance();
	    ccc.update(getServletContext(), request);
	    // notify the CCS application to reload its context container
	    HttpClient client = null;

	    // The retry handler allows up to three retries of a failed request; false means a request
	    // that was already sent is not retried.
	    client = HttpClients
		.custom()
		.setSSLSocketFactory(
		    new HttpSecureConnectionSocketFactory())
		.setRetryHandler(
		    new DefaultHttpRequestRetryHandler(3, false))
		.build();
	    HttpHost host = null;
	    int port = 0;
	    String IP = "127.0.0.1";
	    String method_URL = "/ccs/UpdateContextContainer";
	    // The CCS reload endpoint is called on port 8081 when V6MarkerBean reports V6 and on 8443
	    // otherwise, always on the local host over HTTPS.
	    if (V6MarkerBean.isV6()) {
		port = 8081;
	    } else {
		port = 8443;
	    }

	    host = new HttpHost(IP, port, "https");
	    HttpGet method = new HttpGet(method_URL);

	    String response_string = null;
	    HttpResponse httpResponse = null;
	    try {
		// The response body and status are read but not used; an IOException is printed and does
		// not stop the redirect.
		httpResponse = client.execute(host, method);
		response_string = EntityUtils.toString(httpResponse
			.getEntity());
		int statusCode = httpResponse.getStatusLine()
			.getStatusCode();
	    } catch (IOException e) {
		System.err.println("Fatal protocol violation: "
			+ e.getMessage());
		e.printStackTrace();
	    } finally {
		method.releaseConnection();
		response_string = null;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (rs != null)
		    rs.close();
		if (dbcon != null)
		    dbcon.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	// The redirect happens whatever the outcome above, so failures show up only in the server's
	// error output.
	response.sendRedirect("ldap_list.jsp");
    }

    /**
     * Inserts LDAP configurations of the config DB which are missing in the
     * core DB.
     */
    public void refreshLdapConfigs() {
	// Unlike doPost, it runs no login check, refreshes no context and sends no notification to
	// CCS.
	List<ConfigMsg.ComponentEntry> entries = getComponentsFromConfigDB();
	List<String> core = getConfigsFromCoreDB();

	ResultSet rs = null;
	Connection dbcon = null;
	String sql = null;

	try {
	    Class.forName("org.sqlite.JDBC");
	    dbcon = DriverManager.getConnection("jdbc:sqlite:"
		    + cgn.xci.gui.beans.ConfigBean.getInstance()
			    .getCoreDbNameAndPath());

	    sql = "insert into tbl_ldap_configs (name, enabled) VALUES (?, ?)";
	    PreparedStatement stmt = dbcon.prepareStatement(sql);

	    dbcon.setAutoCommit(false);

	    for (ConfigMsg.ComponentEntry ce : entries) {
		if (!core.contains(ce.getName())) {
		    stmt.setString(1, ce.getName());
		    stmt.setString(2, "no");
		    stmt.executeUpdate();
		}
	    }

	    dbcon.commit();

	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (rs != null)
		    rs.close();
		if (dbcon != null)
		    dbcon.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Looks up the id of the component type named LDAPConfigFile, with the last match winning; if
     * no type matches, the id stays 0 and components are requested for id 0. Returns null when the
     * config database client throws.
     */
    public List<ConfigMsg.ComponentEntry> getComponentsFromConfigDB() {
	List<ConfigMsg.ComponentEntry> entries = null;
	ConfigDBClient client = new ConfigDBClient("sync");
	int id = 0;
	try {
	    List<ConfigMsg.ComponentTypeEntry> typeList = client.getComponentTypes();
	    for (ConfigMsg.ComponentTypeEntry cte : typeList) {
		if (cte.getName().equals("LDAPConfigFile")) {
		    id = cte.getIdComponentType();
		}
	    }
	    entries = client.getComponents(id);

	} catch (ConfigDBException e) {
	    e.printStackTrace();
	}
	return entries;
    }

    /**
     * Returns the names in tbl_ldap_configs. When the database cannot be read it returns an empty
     * list, or the rows read before the failure, and never null.
     */
    public List<String> getConfigsFromCoreDB() {
	List<String> retVal = new ArrayList<String>();
	ResultSet rs = null;
	Connection dbcon = null;

	try {
	    Class.forName("org.sqlite.JDBC");
	    dbcon = DriverManager.getConnection("jdbc:sqlite:"
		    + cgn.xci.gui.beans.ConfigBean.getInstance()
			    .getCoreDbNameAndPath());

	    Statement stmt = dbcon.createStatement();

	    String sql = "select name from tbl_ldap_configs";
	    rs = stmt.executeQuery(sql);

	    while (rs.next())
		retVal.add(rs.getString(1));

	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (rs != null)
		    rs.close();
		if (dbcon != null)
		    dbcon.close();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	return retVal;
    }
}
