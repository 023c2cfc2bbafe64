/*
 * Deletes one device, chosen by its id, in answer to a GET request. After the login and
 * import-lock checks, it removes the device's rows from tbl_device, tbl_usrgrp_device_map and
 * tbl_button in one transaction, then tells the internal HTTP receiver with a DeleteDevice
 * message. Every path ends in a redirect, and the outcome reaches the next page only through the
 * session attributes DeviceDeleteServletResponse and prevPage.
 */
package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.DeleteDevice;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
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

public class DeviceDeleteServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeviceDeleteServlet.class);

   
    /**
     * A user who is not logged in is sent to the login page before the session or database is
     * touched; a held import lock sends them back to device_search.jsp with a wait message and no
     * changes.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}else{
			HttpSession s = request.getSession(true);
			DBLock dbLock = new DBLock();
			if(dbLock.isDBLocked()) {
				logger.error("doGet(): database is locked, device cannot be deleted!");
				s.setAttribute("DeviceDeleteServletResponse", "A running import locks the database, please wait while it finishes.");
				s.setAttribute("prevPage", "servlet");
				response.sendRedirect("device_search.jsp");
				return;
			}
			boolean deleted = false;
			String id = null;
			Connection dbcon = null;
			try {
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
				// Turning off auto-commit groups the three deletes, so they take effect together
				// at the commit, or not at all if any of them throws.
				dbcon.setAutoCommit(false);
				id = request.getParameter("id").trim();
				String delete = "delete from tbl_device where device_id =?;";
				PreparedStatement stmt = dbcon.prepareStatement(delete);
				stmt.setString(1, id);
				stmt.executeUpdate();
				delete = "delete from tbl_usrgrp_device_map where device_id=?;";
				stmt = dbcon.prepareStatement(delete);
				stmt.setString(1, id);
				stmt.executeUpdate();
				String deleteTblButton = "delete from tbl_button where device_id =?;";
				stmt = dbcon.prepareStatement(deleteTblButton);
				stmt.setString(1, id);
				stmt.executeUpdate();
				dbcon.commit();
				// Set only after the commit returns, so the notification below is sent just for a
				// deletion that was stored.
				deleted = true;
				logger.debug("Device deleted from database! Id: " + id);
			} catch (SQLException e) {
				logger.error("DeviceDeleteServlet.doGet(): SQLException by deleting device! Id: " + id+ ". " +e.getMessage());
				s.setAttribute("DeviceDeleteServletResponse", "SQL Exception");
			} catch (ClassNotFoundException e) {
				logger.error("DeviceDeleteServlet.doGet(): ClassNotFoundException ", e);
				s.setAttribute("DeviceDeleteServletResponse", "JDBC Error");
			} finally {
				// closing an uncommitted connection rolls its changes back
				try {
					if(dbcon != null) {
						dbcon.close();
					}
				} catch (SQLException e) {
					logger.error("DeviceDeleteServlet.doGet(): SQLException occured during closing the database connection. ", e);
				}
			}
			// The receiver's answer is only logged: the success message is set whether or not it
			// replied OK.
			if(deleted==true){
				//Send notification to internal http receiver
				DeleteDevice deleteDevice = new DeleteDevice();
				deleteDevice.setDeviceId(Integer.parseInt(id));
				NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
				Object result = notificationSender.sendNotification(deleteDevice);
			
				if(result instanceof StatusResponse && ((StatusResponse)result).getAck() == ResponseType.OK){
					logger.debug("Notification was sent to HttpReceiver and a positive response was received!");
				}else {
					logger.debug("Unknown error occured during sending notification to HttpReceiver");
				}
				s.setAttribute("DeviceDeleteServletResponse", "Device successfully deleted");
			}
			// prevPage is set on success and failure alike, before the redirect back to the search
			// page.
			s.setAttribute("prevPage", "servlet");
			response.sendRedirect("device_search.jsp");
		}
		}


	/**
	 * POST is not used for deletion; any POST goes to the login page with the log-in message,
	 * whatever the session state.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendRedirect("index.jsp?errorMsg=Log in please!");
	}

}
