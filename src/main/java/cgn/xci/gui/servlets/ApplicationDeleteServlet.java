/*
 * Deletes an application from tbl_application on GET, using the "id" request parameter, and also
 * deletes its rows in tbl_button, for a logged-in user. The request is refused while DBLock
 * reports a running import. The outcome goes to the session attribute
 * "ApplicationDeleteServletResponse", and the browser is always sent back to application_show.jsp.
 * POST requests only redirect to the login page.
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ApplicationDeleteServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger
	.getLogger(ApplicationDeleteServlet.class);

    /**
     * @see HttpServlet#HttpServlet()
     */
    public ApplicationDeleteServlet() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
	    if(!c.isLoggedIn(request)){
	    	response.sendRedirect("index.jsp?errorMsg=Log in please!");
	    }else{
		/** create session*/
		HttpSession s = request.getSession(true);
		
		//check if database is locked, or not
		DBLock dbLock = new DBLock();
		// The lock check comes before any connection is opened, so nothing is deleted while an
		// import is running.
		if (dbLock.isDBLocked())
		{
			logger.error("doGet(): database is locked, application cannot be deleted!");
			s.setAttribute("ApplicationDeleteServletResponse", "A running import locks the database, please wait while it finishes.");
			response.sendRedirect("application_show.jsp");
			return; /** exit **/
		}
		
		/** variable for the result of the deleting */
		boolean deleted = false;
		
		Connection dbcon = null;
		
		/** get application data from the request */
		String xml_app_id = request.getParameter("id");
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
			
			//delete application
			String deleteApp = "delete from tbl_application where xml_app_id=?;";
			PreparedStatement stmt = dbcon.prepareStatement(deleteApp);
			stmt.setString(1, xml_app_id);
			// The id is bound as a string; an id that matches no row deletes nothing and raises no
			// error, so the success message below is still set.
			stmt.executeUpdate();
			
			//delete buttons belonging to the application
			String deleteButtons = "delete from tbl_button where xml_app_id=?;";
			// The buttons are removed after the application, using the same id; if this statement
			// fails, the application row is already gone and the session shows "Error".
			PreparedStatement buttonStmt = dbcon.prepareStatement(deleteButtons);
			buttonStmt.setString(1, xml_app_id);
			buttonStmt.execute();
			
			// Reached only when both delete statements ran without an SQLException.
			deleted = true;
			logger.debug("ApplicationDeleteServlet.doGet(): Application deleted from database! AppId: " + xml_app_id);
			
			//close database connection
    		if(dbcon != null) 	dbcon.close();
		
		}
		catch (SQLException e){
			logger.error("ApplicationDeleteServlet.doGet(): SQLException occured during deleting application! AppId: " + xml_app_id + ". ", e);
			s.setAttribute("ApplicationDeleteServletResponse", "Error");
		}
		catch (ClassNotFoundException e){
			logger.error("ApplicationDeleteServlet.doGet(): ClassNotFoundException ", e);
			s.setAttribute("ApplicationDeleteServletResponse", "JDBC Error");
		}
		
		/** if the delete was good */
		if(deleted)
			s.setAttribute("ApplicationDeleteServletResponse", "Application successfully deleted");

		/** redirect to application_show.jsp site */
		response.sendRedirect("application_show.jsp");
	    }

	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// POST never deletes anything; it only sends the browser to the login page.
		response.sendRedirect("index.jsp?errorMsg=Log in please!");

	}

}
