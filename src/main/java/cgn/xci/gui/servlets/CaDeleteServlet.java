/*
 * Deletes a Connectivity Adapter and the rows that depend on it, children first. For each domain
 * that DbReaderBean returns for the adapter, it finds the tbl_ci_domain link row, deletes the
 * buttons of every device on that link, then the devices. After that it removes all the adapter's
 * domain links and finally its tbl_adaptor row. doGet needs a logged-in user and no DBLock import
 * lock, and a successful delete sends a DeleteCapInside message with the adapter id through
 * NotificationSenderToHttpReceiver, whose reply is only logged.
 */
package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.DeleteCapInside;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.beans.DbReaderBean;
import cgn.xci.gui.dataTypes.DataDomain;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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

public class CaDeleteServlet extends HttpServlet
{	
	
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(CaDeleteServlet.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		CheckLoggedStatus c = new CheckLoggedStatus(); 
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return; 
		}
		
		HttpSession s = request.getSession(true);

		DBLock dbLock = new DBLock();
		if (dbLock.isDBLocked()) {
			logger.error("doGet(): database is locked, Connectivity Adapter cannot be deleted!");
			// The lock message is stored under CaAddServletResponse, not CaDeleteServletResponse.
			s.setAttribute("CaAddServletResponse","A running import locks the database, please wait while it finishes.");
			response.sendRedirect("ca_show.jsp");
			return;
		}
		
		boolean deleted = false;
		String id=null;
		ResultSet rs = null;
		Connection dbcon = null;

		try 
		{
			Class.forName("org.sqlite.JDBC");
			dbcon = DriverManager.getConnection("jdbc:sqlite:"+ConfigBean.getInstance().getCoreDbNameAndPath());

			// This one plain Statement serves the device lookups and the button and device deletes
			// in the loop below.
			Statement stmt = dbcon.createStatement();			
			
			// get Id of Connectivity Adapter
			id = request.getParameter("id").trim();			
			
			DbReaderBean dbReaderBean = new DbReaderBean();
			// The loop runs once per domain returned for this adapter id; an empty list skips
			// straight to deleting the links and the adapter.
			ArrayList<DataDomain> domains = dbReaderBean.getDomainsByAdaptorId(id);
			
			for(int i = 0; i < domains.size(); i++)
			{
				String queryCidomId = "select cidom_id from tbl_ci_domain where ci_id=?" +
						" and domain_id="+domains.get(i).getDomainId()+";";
				PreparedStatement cidomStmt = dbcon.prepareStatement(queryCidomId);
				cidomStmt.setString(1, id);
				rs = cidomStmt.executeQuery();
				// Only the first link row for this adapter and domain is read, and it gives the
				// cidom_id used for the device queries.
				rs.next();
				int cidomId = rs.getInt(1);
				
				if(rs != null)
					rs.close();

				// deleting all buttons of devices, devices, relating to this domain
				String queryDeviceIds="select device_id from tbl_device where cidom_id ="+cidomId+";";

				// The device ids are copied into a list and rs2 is closed before any delete,
				// because executing another statement on stmt closes the result set stmt has open.
				ResultSet rs2 = stmt.executeQuery(queryDeviceIds);
				ArrayList<Integer> deviceIds = new ArrayList<Integer>();

				while(rs2.next()) 
					deviceIds.add(rs2.getInt("device_id"));

				if(rs2 != null)
					rs2.close();
				
				// Buttons go before their devices, so no button is left pointing at a deleted
				// device id.
				for(int j = 0; j < deviceIds.size(); j++)
				{
					int deviceId = deviceIds.get(j);
					String deleteButton = "delete from tbl_button where device_id="+deviceId+";";
					stmt.executeUpdate(deleteButton);
				}

								
				String deleteDevice = "delete from tbl_device where cidom_id = "+cidomId+";";
				stmt.executeUpdate(deleteDevice);
			}
			
			// deleting all domains relating to this CA
			String deleteTblCiDomain = "delete from tbl_ci_domain where ci_id = ?;";
			// Domain links are deleted only after their devices, and the adapter row comes last.
			// For adapter 5 with domains 3 and 7, the buttons and devices of both links go first,
			// then both tbl_ci_domain rows, then adapter 5.
			PreparedStatement deleteDomainStmt = dbcon.prepareStatement(deleteTblCiDomain);
			deleteDomainStmt.setString(1, id);
			deleteDomainStmt.executeUpdate();
			
			// deleting Connectivity Adapter according to its id
			String delete="delete from tbl_adaptor where ci_id =?;";
			PreparedStatement deleteAdaptorStmt = dbcon.prepareStatement(delete);
			deleteAdaptorStmt.setString(1, id);
			deleteAdaptorStmt.executeUpdate();
			
			// deleted becomes true only after every delete returns; an SQLException leaves it
			// false, so there is no success message and no notification, though deletes that
			// already ran stay done.
			deleted = true;
			
			if(dbcon != null)
				dbcon.close();
			
			logger.debug("Connectivity Adapter deleted from database! Id: " + id);
		}

		catch(SQLException e)
		{
			logger.error("CaDeleteServlet.doGet(): SQLException occured during deleting Connectivity Adapter! Id: " + id+ ", " + e.getMessage());
			s.setAttribute("CaDeleteServletResponse", "SQL Exception");
		}
		
		catch (ClassNotFoundException e) {
			logger.error("CaDeleteServlet.doGet(): ClassNotFoundException ",e);
			s.setAttribute("CaDeleteServletResponse", "JDBC Error");
		}
		
		if(deleted)
		{
			s.setAttribute("CaDeleteServletResponse", "Connectivity Adapter successfully deleted");
		}
		
		if(deleted)
		{
			//notify Http Receiver
			DeleteCapInside deleteCapInside = new DeleteCapInside(); 
			// id was trimmed earlier, so " 5 " reaches parseInt as "5".
			deleteCapInside.setCiId(Integer.parseInt(id)); 

			NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
			Object result = notificationSender.sendNotification(deleteCapInside);

			// Only a StatusResponse with ack OK is logged as a positive reply; the session message
			// is already set either way.
			if(result instanceof StatusResponse && ((StatusResponse)result).getAck()==ResponseType.OK){
				logger.debug("Notification was sent to HttpReceiver and a positive response was received!");						
			}
			else{					
				logger.debug("Unknown error occured during sending notification to HttpReceiver");
			}
		}
		
		response.sendRedirect("ca_show.jsp");
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		response.sendRedirect("index.jsp?errorMsg=Log in please!");
	}
}
