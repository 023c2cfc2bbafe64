/*
 * Links a user group to an LDAP configuration, which it looks up by name in the SQLite core
 * database named by ConfigBean. doPost checks that the user is logged in and resolves the name to
 * its id. It adds the (groupid, id) pair to tbl_ldap_map_grp_conf only when that pair is not there
 * yet, then redirects back to the assignment page for the same group.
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

public class AssignLdapConfig extends HttpServlet{
	private static final long serialVersionUID = 1L;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// A GET request returns without a body or a redirect.
		return;
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		String ldapConfigName = request.getParameter("name");
		String groupid = request.getParameter("groupid");
		
		ResultSet rs = null;
		Connection dbcon = null;
		
		try {
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:"+ConfigBean.getInstance().getCoreDbNameAndPath());

			String sql = "SELECT id from tbl_ldap_configs where name = ?";
			PreparedStatement pstmt = dbcon.prepareStatement(sql);
			pstmt.setString(1, ldapConfigName);
			
			rs = pstmt.executeQuery();
			
			// An unknown config name returns no row, so nothing is inserted and the redirect below
			// still happens.
			if(rs.next()){
				int id = rs.getInt(1);
				
				sql = "SELECT COUNT(*) FROM tbl_ldap_map_grp_conf WHERE usrgrpid=? AND ldapconfid=?"; 
				pstmt = dbcon.prepareStatement(sql);
				pstmt.setString(1, groupid);
				pstmt.setString(2, String.valueOf(id));
				rs = pstmt.executeQuery();
				// The count guard stops duplicate mappings: assigning the same config twice finds
				// COUNT(*) = 1 and skips the insert.
				if(rs.next() && rs.getInt(1)==0){
					// With no column list, VALUES fills columns in table order, so the group id is
					// bound first and the config id second.
					sql = "insert into tbl_ldap_map_grp_conf VALUES (?,?)";
					pstmt = dbcon.prepareStatement(sql);
					pstmt.setString(1, groupid);
					pstmt.setString(2, String.valueOf(id));
					pstmt.executeUpdate();
				}
			}
			
		}
		catch(Exception e){
			// A database error is only printed; the user is redirected as usual with no message.
			e.printStackTrace();
		}
		finally{
			try{
				if(rs != null)
					rs.close();
				if(dbcon != null)
					dbcon.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}			
		response.sendRedirect("userConfigAssign.jsp?groupid="+groupid);
	}

}
