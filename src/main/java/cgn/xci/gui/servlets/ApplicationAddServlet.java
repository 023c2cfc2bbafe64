package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Inserts a new application from the posted name, description and url, then redirects to
 * application_show.jsp.
 */
public class ApplicationAddServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger
	.getLogger(ApplicationAddServlet.class);
    /**
     * @see HttpServlet#HttpServlet()
     */
    public ApplicationAddServlet() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET never adds; it always redirects to the login page.
		response.sendRedirect("index.jsp?errorMsg=Log in please!");

	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
	    if(!c.isLoggedIn(request)){
	    	// There is no return here; all further work sits in the else branch.
	    	response.sendRedirect("index.jsp?errorMsg=Log in please!");
	    }else{
		/** create servlet session */
		HttpSession s = request.getSession(true);
		
		//check if database is locked, or not
		DBLock dbLock = new DBLock();
		// Checked before opening the connection, so a locked database gets no insert attempt.
		if (dbLock.isDBLocked())
		{
			logger.error("doPost(): database is locked, application cannot be added!");
			s.setAttribute("ApplicationAddServletResponse", "A running import locks the database, please wait while it finishes.");
			response.sendRedirect("application_show.jsp");
			return; /** exit **/
		}
		
		/** variable for the result of the adding */
		boolean added = false;
		
		ResultSet rs = null;
		Connection dbcon = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
			
			/** get application data from the request and insert it into the database */
			String name = request.getParameter("name");
			String description = request.getParameter("description");
			String applUrl = request.getParameter("url");
			// NULL in the first column lets SQLite assign xml_app_id. The value order must match
			// the table's column order: id, name, description, url.
			String insert = "insert into tbl_application VALUES(NULL,?,?,?);";
			PreparedStatement stmt = dbcon.prepareStatement(insert);
			stmt.setString(1, name);
			stmt.setString(2, description);
			stmt.setString(3, applUrl);
			stmt.execute();
			
			/** look up the id of the new application by all of its known fields */
			String query = "select xml_app_id from tbl_application where name=? and "
			+"description=? and "
			+"url=?";
			// When several rows share all three values, the first row returned supplies the id.
			// With no row, or a null parameter (= NULL matches nothing in SQL), lastInsertId stays
			// 0.
			PreparedStatement queryStmt = dbcon.prepareStatement(query);
			queryStmt.setString(1, name);
			queryStmt.setString(2, description);
			queryStmt.setString(3, applUrl);
			rs = queryStmt.executeQuery();
			int lastInsertId = 0;
			if(rs.next())
				lastInsertId = rs.getInt(1); //now we have in this variable the new inserted xml_app_id value
			
			/** set variable to true that we know the adding is done */
			added = true;
			logger.debug("ApplicationAddServlet.doPost(): New application added! AppId: " + lastInsertId + ", Name: " + name + ", Description: " + description + ", URL: " + applUrl);
			//close the ResultSet and the DB connection
			if(rs != null) rs.close();
    		if(dbcon != null) 	dbcon.close();
		
		}
		catch (SQLException e){
			logger.error("ApplicationAddServlet.doPost(): SQLException ", e);
			s.setAttribute("ApplicationAddServletResponse", "SQL Error");
		}
		catch (ClassNotFoundException e){
			logger.error("ApplicationAddServlet.doPost(): ClassNotFoundException ", e);
			s.setAttribute("ApplicationAddServletResponse", "JDBC Error");
		}
		
		// Set only when no exception occurred, so it never overwrites an error message.
		if(added)
			s.setAttribute("ApplicationAddServletResponse", "New application added");

		response.sendRedirect("application_show.jsp");
	    }

	}

}
