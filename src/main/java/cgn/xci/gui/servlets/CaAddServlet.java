/*
 * Adds a Connectivity Adapter in four steps. It inserts a tbl_adaptor row from the form fields,
 * reads back the generated ci_id by matching those fields, and links each selected inside domain
 * to it in tbl_ci_domain. Only after all of that succeeds does it send an AddCapInside message
 * through NotificationSenderToHttpReceiver, and it only logs the reply. doPost needs a logged-in
 * user and no DBLock import lock; it stores the outcome in the CaAddServletResponse session
 * attribute and redirects to ca_show.jsp.
 */
package cgn.xci.gui.servlets;

import cgn.msg.xml.xci.AddCapInside;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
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

public class CaAddServlet extends HttpServlet{
	
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(CaAddServlet.class);

	/**
	 * The HTTP receiver port, read from ConfigBean once when the servlet instance is built.
	 */
	int httpReceiverPort = 0;

	public CaAddServlet() {
		super();
		
		ConfigBean configBean = ConfigBean.getInstance();
		httpReceiverPort = configBean.getHttpReceiverPort();
		
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		response.sendRedirect("index.jsp?errorMsg=Log in please!");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		CheckLoggedStatus c = new CheckLoggedStatus(); 
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		
		HttpSession s = request.getSession(true);

		DBLock dbLock = new DBLock();
		if (dbLock.isDBLocked()) {
			logger.error("doPost(): database is locked, Connectivity Adapter cannot be added!");
			s.setAttribute("CaAddServletResponse","A running import locks the database, please wait while it finishes.");
			response.sendRedirect("ca_show.jsp");
			return;
		}
		
		boolean added = false;
		ResultSet rs2 = null;
		Connection dbcon = null;
		
		String name = null; 
		String ip = null; 
		String port = null; 
		String chars = null;
		String[] domains = null;		
		int lastInsertId = 0;

		try
		{					
			Class.forName("org.sqlite.JDBC"); 
			dbcon = DriverManager.getConnection("jdbc:sqlite:"+ConfigBean.getInstance().getCoreDbNameAndPath());

			// get parameters
			name = request.getParameter("name");
			ip = request.getParameter("ip");
			port = request.getParameter("port");
			chars = request.getParameter("chars");
			
			// insert into table tbl_adaptor
			String insert="insert into tbl_adaptor VALUES(NULL,?,?,?,?);";								
			// The NULL first column lets SQLite assign the key; the other four values are bound as
			// strings in table column order.
			PreparedStatement insertStmt = dbcon.prepareStatement(insert);
			insertStmt.setString(1, name);
			insertStmt.setString(2, ip);
			insertStmt.setString(3, port);
			insertStmt.setString(4, chars);
					
			insertStmt.execute();
		
			// The generated key is found by selecting a row with the same four values; if no row
			// is found, lastInsertId stays 0.
			String query = "select ci_id from tbl_adaptor where name=? and ip=? and port=? and num_char=?";
			PreparedStatement queryStmt = dbcon.prepareStatement(query);
			queryStmt.setString(1, name);
			queryStmt.setString(2, ip);
			queryStmt.setString(3, port);
			queryStmt.setString(4, chars);
			
			rs2 = queryStmt.executeQuery();
			
			if (rs2.next())
				lastInsertId = rs2.getInt(1);

			// inserting into table tbl_ci_domain
			domains = request.getParameterValues("inside_domains");
			// When no domain is selected (parameter absent or empty array), no tbl_ci_domain rows
			// are written.
			if(domains != null && domains.length !=0 ) 
			{
				String insertTblCiDomain = "insert into tbl_ci_domain VALUES(?,?,NULL);";
				PreparedStatement domainStmt = dbcon.prepareStatement(insertTblCiDomain);
				// One prepared statement is reused and both parameters are rebound each time;
				// domains {3,7} for adapter 9 insert (9,3) and (9,7).
				for(int i = 0; i < domains.length; i++)
				{
					domainStmt.setInt(1, lastInsertId);
					domainStmt.setString(2, domains[i]);
					domainStmt.executeUpdate();
				}
			}			

			added = true;
			
			// The list text is built only when debug logging is on, so domains {3,7} give "[ 3,
			// 7,]"; otherwise it stays "[".
			String domainIds="[";
			if(logger.isDebugEnabled() && domains!=null) {
				// prepare array string
				for(int i=0; i<domains.length; i++)
					domainIds+=" "+domains[i]+",";
				domainIds+="]";
			}
						
			logger.debug("New Connectivity Adapter added!" + " Id: " + lastInsertId + ", Name: " + name + ", IP: " + ip + ", Port: " + port + ", NumChars: " + chars + ", Domains: " + domainIds);
			
			if(dbcon!= null)
				dbcon.close();
		}

		catch(SQLException e)
		{
			logger.error("CaAddServlet.doPost(): SQL exception by adding new Connectivity Adapter! Name: " + name + ", IP: " + ip + ", Port: " + port + ", NumChars: " + chars);
			s.setAttribute("CaAddServletResponse","An error occured during adding new Connectivity Adapter!");
		} 
		
		catch (ClassNotFoundException e) {
			logger.error("CaAddServlet.doPost(): ClassNotFoundException ",e);
			s.setAttribute("CaAddServletResponse", "JDBC Error");
		}
		
		// This runs only once every insert has succeeded; the text fields are converted here, so
		// chars "12" becomes the int 12 and each domain id is parsed the same way.
		if(added)
		{
			//notify Http Receiver
			AddCapInside capInside = new AddCapInside(); 
			capInside.setCiId(lastInsertId); 
			capInside.setName(name); 
			capInside.setIp(ip); 
			capInside.setPort(port); 
			capInside.setNumChar(Integer.parseInt(chars)); 
			if(domains != null){
				for(int i = 0; i < domains.length; i++){
					capInside.getDomain().add(Integer.parseInt(domains[i]));
				}
			}

			NotificationSenderToHttpReceiver notificationSender = new NotificationSenderToHttpReceiver();
			Object result = notificationSender.sendNotification(capInside);

			// Only a StatusResponse whose ack is OK counts as a positive reply; any other result
			// is logged, and the page message does not depend on it.
			if(result instanceof StatusResponse && ((StatusResponse)result).getAck()==ResponseType.OK){
				logger.debug("Notification was sent to HttpReceiver and a positive response was received!");						
			}
			else{					
				logger.debug("Unknown error occured during sending notification to HttpReceiver");
			}
		}
		
		if(added)
		{
			s.setAttribute("CaAddServletResponse","Connectivity Adapter added");
		}

		response.sendRedirect("ca_show.jsp");
	}
}
