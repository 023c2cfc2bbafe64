/*
 * Deletes one user group, identified by the "id" parameter, together with its rows in the
 * device-map and LDAP-config-map tables, and then redirects to the user config list. GET is
 * handled the same way as POST. A database failure leaves a message under the session attribute
 * "error" but does not stop the redirect.
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class DeleteUserGroup
 */
public class DeleteUserGroup extends HttpServlet {
	private static final long serialVersionUID = 1L;
    
	/**
     * @see HttpServlet#HttpServlet()
     */
    public DeleteUserGroup() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Delegating lets a plain link carrying ?id= start the same delete as a form post.
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		Connection dbcon = null;
		String id = request.getParameter("id");
		
		// Without an id the method returns before the database is opened, and it sends no
		// redirect.
		if (id == null){
			return;
		}
		
		try {			
			Class.forName("org.sqlite.JDBC");			
			dbcon = DriverManager.getConnection("jdbc:sqlite:"+ConfigBean.getInstance().getCoreDbNameAndPath());
			// With auto-commit off, the three deletes below become visible together, and only at
			// the commit that follows them.
			dbcon.setAutoCommit(false);
			
			String sqlLdapGroup = "DELETE FROM tbl_ldap_usr_grp WHERE id=?";
			PreparedStatement stmtLdapGroup = dbcon.prepareStatement(sqlLdapGroup);
			stmtLdapGroup.setString(1, id);
			stmtLdapGroup.execute();			
			
			String sqlGroupDevice = "DELETE FROM tbl_usrgrp_device_map WHERE grp_id=?";
			PreparedStatement stmtGroupDevice = dbcon.prepareStatement(sqlGroupDevice);
			stmtGroupDevice.setString(1, id);
			stmtGroupDevice.execute();			
			
			String sqlMapGroupConf = "DELETE FROM tbl_ldap_map_grp_conf WHERE usrgrpid=?";
			PreparedStatement stmtMapGroupConf = dbcon.prepareStatement(sqlMapGroupConf);
			stmtMapGroupConf.setString(1, id);
			stmtMapGroupConf.execute();			
			
									
			// Reached only when all three deletes succeed; an exception in any of them jumps
			// straight to the catch block.
			dbcon.commit();

		} catch (Exception e) {
			request.getSession().setAttribute("error", "User group was not deleted! Please try again.");
			e.printStackTrace();
		} finally {
			try {
				if (dbcon != null) {
					dbcon.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		// Runs after success and failure alike, because the catch block does not return.
		response.sendRedirect("userConfigList.jsp");
	}

}
