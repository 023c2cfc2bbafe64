/*
 * Removes the link between one user group and one LDAP configuration, which is looked up by its
 * name, and then returns the browser to the assignment page for that group. Only GET requests do
 * this work. Database errors are printed, and the redirect happens regardless.
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class DetachLdapConfig
 */
public class DetachLdapConfig extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public DetachLdapConfig() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		// Either parameter may be absent; a null name simply matches no configuration row.
		String ldapConfigName = request.getParameter("name");
		String groupid = request.getParameter("groupid");
		ResultSet rs = null;
		Connection dbcon = null;
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:"+ConfigBean.getInstance().getCoreDbNameAndPath());			
			String sql = "SELECT id from tbl_ldap_configs where name = ?";
			PreparedStatement stmt = dbcon.prepareStatement(sql);
			stmt.setString(1, ldapConfigName);
			rs = stmt.executeQuery();
			// If no configuration has that name, nothing is deleted and control falls through to
			// the redirect. If several rows match, only the first row's id is used.
			if(rs.next()){
				int id = rs.getInt(1);
				sql = "DELETE FROM tbl_ldap_map_grp_conf WHERE usrgrpid=? AND ldapconfid=?";
				PreparedStatement deleteStmt = dbcon.prepareStatement(sql);
				deleteStmt.setString(1, groupid);
				deleteStmt.setString(2, String.valueOf(id));
				// No explicit commit is issued because auto-commit is left at its JDBC default on
				// this new connection.
				deleteStmt.executeUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (dbcon != null) {
					dbcon.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The groupid is passed back so that the assignment page reopens on the same group, even
		// after a failure.
		response.sendRedirect("userConfigAssign.jsp?groupid="+groupid);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
	}
}
