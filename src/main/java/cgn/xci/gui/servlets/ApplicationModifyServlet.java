/*
 * Edits an application row in tbl_application in two steps for a logged-in user. First, doGet
 * reads the row for the "id" parameter, copies xml_app_id, name, description and url into the
 * session, and redirects to application_modify.jsp. Then doPost takes the edited fields plus the
 * "xml_app_id" parameter, updates the row, and redirects to application_show.jsp. Both steps
 * refuse to run while DBLock reports a running import, and their results go to the session
 * attribute "ApplicationModifyServletResult".
 */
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

public class ApplicationModifyServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger
	.getLogger(ApplicationModifyServlet.class);

    /**
     * @see HttpServlet#HttpServlet()
     */
    public ApplicationModifyServlet() {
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
		/** get the chosen application id from the request parameter 'id' */
		String xml_app_id = request.getParameter("id");
		/** create session */
		HttpSession s = request.getSession(true);
		
		//check if database is locked, or not
		DBLock dbLock = new DBLock();
		// The lock is checked before the row is loaded, so during an import the user goes back to
		// the list instead of the edit page.
		if (dbLock.isDBLocked())
		{
			logger.error("doGet(): database is locked, application cannot be modified!");
			s.setAttribute("ApplicationModifyServletResult", "A running import locks the database, please wait while it finishes.");
			response.sendRedirect("application_show.jsp");
			return; /** exit **/
		}
		
		ResultSet rs = null;
		Connection dbcon = null;
		/** get application datas from database */
		try
		{
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
			String query = "select * from tbl_application where xml_app_id=?;";
			PreparedStatement stmt = null;
			stmt = dbcon.prepareStatement(query);
			stmt.setString(1, xml_app_id);
			rs = stmt.executeQuery();
			
			// When no row matches the id, the getString calls below throw SQLException; the catch
			// only logs it, and the redirect to the edit page still happens.
			rs.next();
			// writing 'name', 'description', 'url' datas to session
			s.setAttribute("xml_app_id", xml_app_id);
			s.setAttribute("name",rs.getString("name"));
			s.setAttribute("description",rs.getString("description"));
			s.setAttribute("url",rs.getString("url"));
			
			//close the ResultSet and the DB connection
			if(rs != null) rs.close();
    		if(dbcon != null) 	dbcon.close();
			
		}
		catch (SQLException e){
			// A failed read leaves no message in the session, unlike the failure paths of doPost.
			logger.error("ApplicationModifyServlet.doGet(): SQLException occured during modifying application. Id: " + xml_app_id +". " + e.getMessage());
		}
		catch (ClassNotFoundException e){
			logger.error("ApplicationModifyServlet.doGet(): ClassNotFoundException ", e);
		}

		// This redirect runs after both success and failure, so the edit page opens even when
		// loading failed.
		response.sendRedirect("application_modify.jsp");
	    }
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
	    if(!c.isLoggedIn(request)){
	    	response.sendRedirect("index.jsp?errorMsg=Log in please!");
	    }else{
		/** create servlet session */
		HttpSession s = request.getSession(true);
		
		//check if database is locked, or not
		DBLock dbLock = new DBLock();
		// The lock is checked again here because an import may have started between loading the
		// form and submitting it.
		if (dbLock.isDBLocked())
		{
			logger.error("doPost(): database is locked, application cannot be modified!");
			s.setAttribute("ApplicationModifyServletResult", "A running import locks the database, please wait while it finishes.");
			response.sendRedirect("application_show.jsp");
			return; /** exit **/
		}
		
		/** variable for the state of the modification */
		boolean modified = false;
		
		Connection dbcon = null;
		
		/** get xml_app_id */
		String xml_app_id = request.getParameter("xml_app_id");
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
			
			/** get data from the request and prepare an update query */
			String name = request.getParameter("name");
			String description = request.getParameter("description");
			String url = request.getParameter("url");
			
			/** do the update query */
			String updateApp = "update tbl_application set "
			+"name = ? ,"
			+"description = ? ,"
			+"url = ? where xml_app_id=?;";
			// Values are bound in placeholder order: name, description and url, then the id used
			// in the WHERE clause.
			PreparedStatement stmt = null;
			stmt = dbcon.prepareStatement(updateApp);
			stmt.setString(1, name);
			stmt.setString(2, description);
			stmt.setString(3, url);
			stmt.setString(4, xml_app_id);
			// The returned row count is not checked, so an id that matches no row still counts as
			// modified below.
			stmt.executeUpdate();
			
			/** it means everything went fine,
			 * modifying is done
			 */
			modified = true;
			logger.debug("Application modified! AppId: " + xml_app_id + ", Name: " + name + ", Description: " + description + ", URL: " + url);
			//close the DB connection
    		if(dbcon != null) 	dbcon.close();
		}
		catch (SQLException e){
			// Only the SQLException message is logged here, not its stack trace.
			logger.error("ApplicationModifyServlet.doPost(): SQLException occured during modifying application! AppId: " + xml_app_id +". " + e.getMessage());
			s.setAttribute("ApplicationModifyServletResult", "SQL Error");
		}
		catch (ClassNotFoundException e){
			logger.error("ApplicationModifyServlet.doPost(): ClassNotFoundException ", e);
			s.setAttribute("ApplicationModifyServletResult", "JDBC Error");
		}
		
		/** the modification was successful */
		if(modified)
			s.setAttribute("ApplicationModifyServletResult", "Application successfully modified");

		/** redirect to jsp site */
		response.sendRedirect("application_show.jsp");
	    }
	}

}
