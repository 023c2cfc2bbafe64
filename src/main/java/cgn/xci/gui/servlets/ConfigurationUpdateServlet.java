package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * ConfigurationUpdateServlet.java This Servlet allows to update the
 * tbl_configuration of the database. It takes the given parameters and writes
 * them to the corresponding table of the database. All communication between
 * this Servlet and the JSP happens via Session scope.
 */
public class ConfigurationUpdateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger
			.getLogger(ConfigurationUpdateServlet.class);

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// A GET never updates anything and always redirects to the login page.
		response.sendRedirect("index.jsp?errorMsg=Log in please!");
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// check if the user is logged in
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)) {
			// redirect to login page
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		} else {
			HttpSession s = request.getSession(true);

			// make sure the database is not locked (i.e. a running import does
			// not
			// block write access)
			DBLock dbLock = new DBLock();
			if (dbLock.isDBLocked()) {
				logger
						.error("doPost(): database is locked, configuration cannot be updated!");
				// return to the JSP and display info
				s
						.setAttribute(
								"ConfigUpdateServletResponse",
								"A running import locks the database, please wait while it finishes.");
				response.sendRedirect("config.jsp");
				return;
			}
			// Indicates whether the configuration was updated
			boolean updated = false;

			// Update parameter in the database
			Connection dbcon = null;
			try {
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:"
						+ ConfigBean.getInstance().getCoreDbNameAndPath());
				String updateConfig = "update tbl_configuration "
						+ "set value=? " + "where name =?;";
				PreparedStatement stmt = dbcon.prepareStatement(updateConfig);

				// Every request parameter is treated as a configuration entry. The name after the
				// first ":" is the config name, so "cfg:timeout" gives "timeout". Without a ":",
				// indexOf returns -1 and the whole name is used.
				Enumeration<String> paramNames = request.getParameterNames();
				while (paramNames.hasMoreElements()) {
					String paramName = paramNames.nextElement();
					String configName = paramName.substring(paramName.indexOf(":") + 1);
					stmt.setString(1, request.getParameter(paramName));
					stmt.setString(2, configName);
					stmt.executeUpdate();
					// This is set even when no row matched the name.
					updated = true;
				}
				logger.debug("The configuration was updated!");

				if (dbcon != null) {
					dbcon.close();
				}
			} catch (SQLException e) {
				// respond and ignore exception
				s.setAttribute("ConfigUpdateServletResponse", "SQL Error");
			} catch (ClassNotFoundException e) {
				// respond and ignore exception
				s.setAttribute("ConfigUpdateServletResponse", "JDBC Error");
			}
			// Updates that ran before an SQLException stay written, and updated may already be
			// true for them. So modified can be set on the error path too.
			if (updated) {
				// flag the configuration as modified
				s.setAttribute("modified", true);
			}
			response.sendRedirect("config.jsp");
		}
	}
}
