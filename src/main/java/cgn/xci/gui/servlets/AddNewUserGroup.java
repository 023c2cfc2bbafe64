/*
 * Creates a user group row, holding a name and a description, in the SQLite table tbl_ldap_usr_grp
 * for a logged-in user. doPost checks both fields, rejects a name that groupExists finds, and only
 * then inserts the row. Every outcome ends in a redirect to userConfigList.jsp. Validation
 * problems are reported through the session attribute "servletResponseError" and unexpected
 * failures through "error". GET requests follow the same path.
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
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AddNewUserGroup extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger
			.getLogger(AddNewUserGroup.class);

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public AddNewUserGroup() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest
	 *      request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest
	 *      request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		HttpSession session = request.getSession();
		
		Connection dbcon = null;
		String name = "";
		String desc = "";
		// The insert runs only if both flags are still true; validation stops at the first failing
		// check, so each request sets at most one message.
		Boolean reqDataExist = true; //required data exists
		Boolean uniqueName = true; //user group name, like identifier should be unique in the db, npt only creating a new group

		//get user group details
		try{
			name = request.getParameter("Name");
			desc = request.getParameter("Desc");
			// If the "Name" or "Desc" parameter is missing, equals throws NullPointerException;
			// the catch below turns that into the generic "error" message and blocks the insert.
			if (name.equals("")){
				session.setAttribute("servletResponseError", "User group short name cannot be empty!");
				logger.error("AddNewUserGroup: User group short name cannot be empty!");
				reqDataExist = false;
			}
			else if (desc.equals("")){
				session.setAttribute("servletResponseError", "User group description cannot be empty!");
				logger.error("AddNewUserGroup: User group description cannot be empty!");
				reqDataExist = false;
			}
			else if(groupExists(name)){
				session.setAttribute("servletResponseError", "User group must be unique! A configuration already exists with this name.");
				logger.error("AddNewUserGroup: User group "+name+" is not unique!");
				uniqueName=false;
			}
		}
		catch(Exception e){
			session.setAttribute("error", "An unknown error has occurred! Please try again.");
			logger.fatal("AddNewUserGroup: Exception occurred (at group details check): ", e);
			reqDataExist = false;
			uniqueName = false;
			name = null;
			desc = null;
		}
		
		if(reqDataExist&&uniqueName){
			//everything ok so far, add the new group to the database
			try{
				// Loads the SQLite JDBC driver before opening the database file whose path
				// ConfigBean supplies.
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
				String sql = "INSERT INTO tbl_ldap_usr_grp (\"name\",\"desc\") VALUES (?,?)";
				PreparedStatement stmt = dbcon.prepareStatement(sql);
				stmt.setString(1, name);
				stmt.setString(2, desc);

				// executeUpdate returns the number of inserted rows, so 0 means no group was
				// created.
				Boolean queryOK = stmt.executeUpdate() > 0;

				if(!queryOK){
					session.setAttribute("error", "User group was not created! Please try again.");
				}

			}
	    	catch (Exception e){
	    		session.setAttribute("error", "User group was not created! Please try again.");
				logger.fatal("AddNewUserGroup: Exception occurred(at group add action): ", e);
	    	}
	    	finally{
	    		try{
	    			if(dbcon != null) dbcon.close();
	    		}
	    		catch (Exception e){
					logger.error("AddNewUserGroup: SQLException occured during database closing statement!");
	    		}
	    	}
		}
		
		response.sendRedirect("userConfigList.jsp");
	}

	/**
	 * Opens and closes its own connection and returns true when at least one row has the given
	 * name, because isBeforeFirst is true only on a non-empty result set whose cursor has not
	 * moved yet. Any exception is logged and the method returns false, so a failed lookup counts
	 * as "not existing" and the insert goes ahead.
	 */
	protected boolean groupExists(String group_name){
		ResultSet rs = null;
		Connection dbcon = null;
		try{
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
			String sql = "SELECT name FROM tbl_ldap_usr_grp WHERE name=?";
			PreparedStatement stmt = dbcon.prepareStatement(sql);
			stmt.setString(1, group_name);
			rs = stmt.executeQuery();
			return  rs.isBeforeFirst();
		}
		catch (Exception e){
			logger.error("AddNewUserGroup: Exception occurred (at group exist check): ", e);
		}
    	finally{
    		try{
    			if(rs != null) rs.close();
    			if(dbcon != null) dbcon.close();
    		}
    		catch (Exception e){
    			logger.error("AddNewUserGroup: SQLException occured during database closing statement!");
    		}
    	}
		return false;
	}
}
