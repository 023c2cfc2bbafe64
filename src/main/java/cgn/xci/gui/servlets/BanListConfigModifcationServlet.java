/*
 * Turns two suspension settings on or off through SuspensionBench, over a SQLite connection to the
 * core database: whether the bench is enabled and whether master login applies. init points log4j
 * at a properties file and sets the gui and core_ver log paths as system properties. doPost checks
 * login and refuses to write while DBLock reports an import lock. It then stores the outcome in a
 * session attribute and redirects to bansettings.jsp, while GET goes to the login page.
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;
import cgn.xci.gui.util.Constants;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import src.SuspensionBench;

/**
 * 
 * this servlet class updates the XCI suspension configuration 
 * in the database
 * 
 */
public class BanListConfigModifcationServlet extends HttpServlet implements Constants{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(ConfigurationUpdateServlet.class);
	
	/**
	 * load log4j configuration
	 */
	public void init() throws ServletException {
		String fileSep = System.getProperty("file.separator");
		String file;
		String guiLogNameAndPath;
		String verLogNameAndPath;
		
		// On Windows the properties file comes from the servlet init parameter and logs go to a
		// relative Logs directory; on other systems fixed absolute paths are used.
		if (System.getProperty("os.name").startsWith("Windows")) {
			file = getInitParameter("log4j.properties.file");
			guiLogNameAndPath = "Logs" + fileSep + "gui.log";
			verLogNameAndPath = "Logs" + fileSep + "core_ver.log";
		} else {
			file = "/opt/siemens/CSTA/config" + fileSep + "log4j.properties";
			guiLogNameAndPath = "/opt/siemens/CSTA/Logs" + fileSep + "gui.log";
			verLogNameAndPath = "/opt/siemens/CSTA/Logs" + fileSep + "core_ver.log";
		}

		// Only the Windows branch can give a null file, when the init parameter is not set; log4j
		// is then left unconfigured.
		if (file != null) {

			// The paths are set as system properties before configure runs, so the properties file
			// can refer to them, for example as ${file.name}.
			System.setProperty("file.name", guiLogNameAndPath);
			System.setProperty("file2.name", verLogNameAndPath);
			PropertyConfigurator.configure(file);
		}

	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {

		response.sendRedirect("index.jsp?errorMsg=Log in please!");
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		CheckLoggedStatus c = new CheckLoggedStatus(); 
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		
		// getSession(true) creates a session when none exists, so each outcome message below has
		// somewhere to be stored.
		HttpSession s = request.getSession(true);

		DBLock dbLock = new DBLock();
		// While an import holds the lock nothing is written; the user gets the wait message
		// instead.
		if (dbLock.isDBLocked()) {
			logger.error("doPost(): database is locked, configuration cannot be updated!");
			s.setAttribute("BanListConfigModifcationServletResponse","A running import locks the database, please wait while it finishes.");
			response.sendRedirect("bansettings.jsp");
			return;
		}
		
		boolean updated = false;
		SuspensionBench dbcon = null;
		
		try {	
			Class.forName("org.sqlite.JDBC");
			dbcon = new SuspensionBench(DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath()));
			
			String isEnabled = request.getParameter("bench");
			String masterlogin = request.getParameter("masterlogin");
			
			// Only presence counts: an empty value such as bench= still enables the setting, and
			// an absent parameter disables it.
			if (isEnabled != null)
				dbcon.setEnabled(true);
			else
				dbcon.setEnabled(false);
			
			if (masterlogin != null)
				dbcon.setMasterLogin(true);
			else
				dbcon.setMasterLogin(false);
			
			
			// updated becomes true only after both setters return, so an SQLException keeps the
			// SQL Error message instead of the success message.
			updated = true;	
			logger.debug("The suspension configurations were updated!");

			if (dbcon != null)
				dbcon.close();
			
		} catch (SQLException e) {
			s.setAttribute("BanListConfigModifcationServletResponse","SQL Error");
		} catch (ClassNotFoundException e) {
			s.setAttribute("BanListConfigModifcationServletResponse","JDBC Error");
		} 
					
		if(updated)
			s.setAttribute("BanListConfigModifcationServletResponse","Configuration successfully updated");
		
		response.sendRedirect("bansettings.jsp");
	}
}
