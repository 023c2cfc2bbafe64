/*
 * Deletes one tbl_bench entry, chosen by the id request parameter, and returns to banlist.jsp.
 * init sets up log4j the same way as BanListConfigModifcationServlet, from a properties file whose
 * location depends on the operating system. doGet checks login and the DBLock import lock before
 * it opens a SQLite connection to the core database. POST requests are sent to the login page.
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;
import cgn.xci.gui.util.Constants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class BanListRemove extends HttpServlet implements Constants
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(CaDeleteServlet.class);

	/**
	 * load log4j configuration
	 */
	public void init() throws ServletException {
		String fileSep = System.getProperty("file.separator");
		String file;
		String guiLogNameAndPath;
		String verLogNameAndPath;

		// Windows reads the properties path from the init parameter and logs to a relative Logs
		// directory; other systems use fixed absolute paths.
		if (System.getProperty("os.name").startsWith("Windows")) {
			file = getInitParameter("log4j.properties.file");
			guiLogNameAndPath = "Logs" + fileSep + "gui.log";
			verLogNameAndPath = "Logs" + fileSep + "core_ver.log";
		} else {
			file = "/opt/siemens/CSTA/config" + fileSep + "log4j.properties";
			guiLogNameAndPath = "/opt/siemens/CSTA/Logs" + fileSep + "gui.log";
			verLogNameAndPath = "/opt/siemens/CSTA/Logs" + fileSep	+ "core_ver.log";
		}

		// getInitParameter returns null when the parameter is missing, and log4j is then left
		// unconfigured.
		if (file != null) {

			System.setProperty("file.name", guiLogNameAndPath);
			System.setProperty("file2.name", verLogNameAndPath);
			PropertyConfigurator.configure(file);
		}

	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		CheckLoggedStatus c = new CheckLoggedStatus(); 
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return; 
		}

		HttpSession s = request.getSession(true);

		DBLock dbLock = new DBLock();
		// During an import nothing is deleted, and the wait message is stored under
		// BanListRemoveResponse.
		if (dbLock.isDBLocked()) {
			logger.error("doGet(): database is locked, entry cannot be deleted!");
			s.setAttribute("BanListRemoveResponse","A running import locks the database, please wait while it finishes.");
			response.sendRedirect("banlist.jsp");
			return;
		}
		
		String id=null;
		
		// connection
		Connection dbcon = null;
		try 
		{
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:"+ConfigBean.getInstance().getCoreDbNameAndPath());

			// get id from request 
			id = request.getParameter("id").trim();			
			
			// deleting from table tbl_bench
			String delString = " delete from tbl_bench where id=?";
			// The id was trimmed first, so " 12 " is bound as "12"; a request with no id throws at
			// the trim, and the catch below ignores that with nothing deleted.
			PreparedStatement stmt = dbcon.prepareStatement(delString);
			stmt.setString(1, id);
			stmt.executeUpdate();
		}

		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				// dbcon is still null if the connection failed; the exception this raises is
				// caught and ignored.
				dbcon.close(); 
			}
			catch(Exception e)
			{
			}
		}	
	

		// The redirect happens whatever the outcome above, and this path sets no success or error
		// message.
		response.sendRedirect("banlist.jsp");

	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendRedirect("index.jsp?errorMsg=Log in please!");
	}

}
