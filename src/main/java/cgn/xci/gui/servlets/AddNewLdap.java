package cgn.xci.gui.servlets;

import cgn.csta.configdbclient.ConfigDBClient;
import cgn.csta.configdbclient.exception.ConfigDBException;
import cgn.xci.gui.ApplSetUtils.LdapContext;
import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet implementation class AddNewLdap
 */
public class AddNewLdap extends HttpServlet {
	private static final long serialVersionUID = 1L;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public AddNewLdap() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		CheckLoggedStatus c = new CheckLoggedStatus();
		if(!c.isLoggedIn(request)){
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
			return;
		}
		// A null or empty name skips all lookups and stays on ldap_list.jsp with an error message.
		String name = request.getParameter("name");
		
		HttpSession session = request.getSession();
		String message = null;
		// The redirect changes only when the name is free both in tbl_ldap_configs and as a
		// component.
		String redirect = "ldap_list.jsp";
		
		if(name!=null && !name.equals("")){
			/** check DB if name is unique **/
			ResultSet rs = null;
			Connection dbcon = null;
			try
			{
				// Loads the SQLite JDBC driver; a failure is handled by the generic catch below.
				Class.forName("org.sqlite.JDBC");
				dbcon = DriverManager.getConnection("jdbc:sqlite:" + ConfigBean.getInstance().getCoreDbNameAndPath());
				String sql = "SELECT count(*) FROM tbl_ldap_configs WHERE name=?";
				PreparedStatement stmt = dbcon.prepareStatement(sql);
				stmt.setString(1, name);
				rs = stmt.executeQuery();
				// An empty result, with no row from next(), is handled like a name that already
				// exists.
				if(rs.next() && rs.getInt(1)==0){
					//check if a component with this name already exists in DB
					try{
					  ConfigDBClient dbClient = new ConfigDBClient("name");
					  // A ConfigDBException from this lookup is taken to mean no component has
					  // this name; see the catch below.
					  dbClient.getComponent("LDAPConfigFile", name);
					  //Still here? It means we have a component with this name
					  message = "Name must be unique! A configuration already exists with this name.";
					  session.setAttribute("ldap_list_message", message);
						
					}
					catch(ConfigDBException ce){
						//if a ConfigDBException was raised it means that no component was found with the name parameter
						redirect = "ldap_config_edit.jsp";
						
						//create new Ldap and put it in the session
						LdapContext ldap = new LdapContext(name,true);
						// The new context is kept in the session for ldap_config_edit.jsp to edit.
						session.setAttribute("ldap", ldap);
					}
					
				}
				else{
					/** alert that name must be unique **/
					message = "Name must be unique! A configuration already exists with this name.";
					session.setAttribute("ldap_list_message", message);
				}
				
			}
			catch (Exception e){
				// Any failure, including driver loading, leaves the redirect on the list page.
				session.setAttribute("ldap_list_message", "The LDAP configuration was not added! Please try again.");
				e.printStackTrace();
			}
			finally{
				try{
    				if(rs != null) rs.close();
    				if(dbcon != null) dbcon.close();
    			}
    			catch (Exception e){
    				e.printStackTrace();
    			}
			}
			
		}
		else{
			/** alert that name cannot be null or empty **/
			message = "The unique configuration name cannot be null or empty!";
			session.setAttribute("ldap_list_message", message);
		}
		
		//redirect
		response.sendRedirect(redirect);
	}

}
