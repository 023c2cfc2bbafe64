package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.DeleteDomain;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation to delete domain.
 */
public class DomainDeleteServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DomainDeleteServlet.class);

	/**
	 * Default constructor.
	 */
	public DomainDeleteServlet() {
		super();
	}

	/**
	 * Handles the HTTP GET method. Deletes the domain together with its devices and buttons.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		CheckLoggedStatus c = new CheckLoggedStatus();
		if (!c.isLoggedIn(request)){ 
			// Without a login nothing is read or deleted; the client is sent straight to the login
			// page.
			response.sendRedirect("index.jsp" + "?errorMsg=Log in please!");
		}else {

			// getSession(true) creates a session if none exists, so the status attributes below
			// always have a place to go.
			HttpSession s = request.getSession(true);
			
			DBLock dbLock = new DBLock();
			// While an import holds the lock, nothing is deleted; the message is left in the
			// session for domain_show.jsp.
			if (dbLock.isDBLocked()){
				logger.error("doGet(): database is locked, domain cannot be deleted!");
				s.setAttribute("DomainDeleteServletResponse", "A running import locks the database, please wait while it finishes.");
				response.sendRedirect("domain_show.jsp");
				return;
			}

			boolean deleted = false;

			ResultSet rsCidomId = null;
			Connection dbcon = null;

			String domain_id = request.getParameter("id").trim();

			try {
				// only numeric ids may be put into the queries
				if (!domain_id.matches("[+-]?\\d+")) {
					throw new SQLException("Invalid domain id: " + domain_id);
				}
				// Load the JDBC driver
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:" +
					ConfigBean.getInstance().getCoreDbNameAndPath());
				// Get a Statement object
				Statement stmt = dbcon.createStatement();
				
				// All cidom ids are read before any delete runs, because running another statement
				// on stmt closes the ResultSet it still has open.
				ArrayList<Integer> cidomIds = new ArrayList<Integer>();
				String queryCidomId = "select cidom_id from tbl_ci_domain where domain_id=" + domain_id + ";";
				rsCidomId = stmt.executeQuery(queryCidomId);
				
				// Get cidom_ids belonging to domain_id
				while (rsCidomId.next()) {
					cidomIds.add(rsCidomId.getInt("cidom_id"));
                  }
				if (rsCidomId != null) rsCidomId.close();

				// Iterate over all cidom_ids in order to get the belonging device_ids
				for (int i=0; i < cidomIds.size(); i++){
					// Device ids are buffered for the same reason: the button deletes below reuse
					// stmt, which would close rsDeviceIds.
					ArrayList<Integer> deviceIds = new ArrayList<Integer>();
					String queryDeviceIds = "select device_id from tbl_device where cidom_id = " + cidomIds.get(i) + ";";
					ResultSet rsDeviceIds = stmt.executeQuery(queryDeviceIds);

					// Get device_ids belonging to cidom_id
					while (rsDeviceIds.next()){
						deviceIds.add(rsDeviceIds.getInt("device_id"));
					}
					if (rsDeviceIds != null) rsDeviceIds.close();

					// Iterate device_ids in order to delete the belonging buttons
					for (int j=0; j < deviceIds.size(); j++){
						String deleteButton = "delete from tbl_button where device_id = " + deviceIds.get(j) + ";";
						stmt.executeUpdate(deleteButton);
					}

					// Delete device belonging to cidom_id
					String deleteDevice = "delete from tbl_device where cidom_id=" + cidomIds.get(i) + ";";
					stmt.executeUpdate(deleteDevice);
				}

				// Delete tbl_ci_domain belonging to domain_id
				String deleteTblCiDomain = "delete from tbl_ci_domain where domain_id =" + domain_id + ";";
				stmt.executeUpdate(deleteTblCiDomain);

				// Delete tbl_domain
				String delete = "delete from tbl_domain where domain_id =" + domain_id + ";";
				stmt.executeUpdate(delete);

				// Reached only when every statement above succeeded; any SQLException leaves
				// deleted false, keeps the error text in the session and sends no notification.
				deleted = true;

				if (dbcon != null) dbcon.close();

				logger.debug("Domain deleted from database. Id: " + domain_id);
			} // try
			catch ( SQLException e ) {
				logger.error("DomainDeleteServlet.doGet(): SQLException occured during deleting domain! Id: " + domain_id + ". ", e);
				s.setAttribute("DomainDeleteServletResponse", "SQL Exception");
			}
			catch ( ClassNotFoundException e ) {
				logger.error("DomainDeleteServlet.doGet(): ClassNotFoundException " , e);
				s.setAttribute("DomainDeleteServletResponse", "JDBC Error");
			}
			
			if (deleted){
				s.setAttribute("DomainDeleteServletResponse", "Domain successfully deleted");
			}
			
			// create and send notification
			if (deleted){
				
				DeleteDomain deleteDomain = new DeleteDomain();
				deleteDomain.setDomainId(Integer.parseInt(domain_id));
				
				//send notification to HttpReceiver
				NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
				Object result = notificationSender.sendNotification(deleteDomain);
				// The notification result is only logged; the session message and the redirect are
				// the same either way.
				if (result instanceof StatusResponse && ((StatusResponse) result).getAck() == ResponseType.OK) {
					logger.debug("Notification was sent to HttpReceiver and a positive response was received!");
				} else {
					logger.debug("Unknown error occured during sending notification to HttpReceiver");
				}
			}
			
			response.sendRedirect("domain_show.jsp");
		}
	}

	/**
	 * Handles the HTTP POST method. Redirects to index.jsp.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
	    // POST never deletes; it always sends the client to the login page.
	    response.sendRedirect("index.jsp" + "?errorMsg=Log in please!");
	}
}
