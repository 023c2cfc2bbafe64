/*
 * Performs a single sign-on check in two ways. doGet takes a one-time code parameter and reads the
 * stored password and the single stored securestring from tbl_configuration in the core SQLite
 * database. It deletes the securestring, then accepts the code if it equals the hex MD5 of the
 * password followed by the securestring. On success the session gets sso=ok and the browser goes
 * to authenticate.jsp; most other outcomes fall through to doPost. doPost, for an already
 * logged-in user, sends a random string in a msg header to the CBAdmin servlet on the local host
 * over HTTPS, and accepts if the reply body equals the hex MD5 of that string plus "CBAdmin".
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.CheckLoggedStatus;
import cgn.xci.gui.src.DBLock;
import cgn.xci.gui.util.HttpSecureConnectionSocketFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Servlet implementing SsoXCIServlet. This servlet processes single sign-on requests
 * which carry a special code.
 */
public class SsoXCIServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SsoXCIServlet.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean authenticated = false;
		// A missing or empty code skips the database entirely, and the request goes straight to
		// doPost.
		String code = request.getParameter("code");
	
		//check special code
		if(code != null && !code.isEmpty()) {
			
			//retrieve user session
			HttpSession session = request.getSession(true);
			try
			{				
				// A missing SQLite driver lands in the catch below, which leaves authenticated
				// false so the request goes on to doPost.
				Class.forName("org.sqlite.JDBC");
				Connection dbcon = DriverManager.getConnection("jdbc:sqlite:"	+ ConfigBean.getInstance().getCoreDbNameAndPath());
		        Statement stmt = null;
		        ResultSet rs = null;
		        stmt = dbcon.createStatement();
		        
		        //count occurrence of password
				String queryPasswordNum= "select count(*) from tbl_configuration where name='password';";				
				// Exactly one password row is required; zero or several rows set errorMsg in the
				// session and skip the code check.
				rs = stmt.executeQuery(queryPasswordNum);
				rs.next();
				if(rs.getInt(1)!=1)
				{
					session.setAttribute("errorMsg", "Error with database: no password / more password found.");
				}
				else
				{		        
					String queryPassword="select * from tbl_configuration where name='password';";
					rs = stmt.executeQuery(queryPassword);
					rs.next();
					String password = rs.getString("value");
					
					// The lock check runs after the password is read but before securestring is
					// touched. A locked database therefore keeps its securestring row, and the
					// user is redirected to index.jsp without reaching doPost.
					DBLock dbLock = new DBLock();
					if(dbLock.isDBLocked())
					{
						session.setAttribute("errorMsg","A running import locks the database, please wait while it finishes.");
						dbcon.close();
						response.sendRedirect("index.jsp");
						return;
					}
					
			         //count occurrence of secure string
					String querySecureStringNum= "select count(*) from tbl_configuration where name='securestring';"
												 ;
					rs = stmt.executeQuery(querySecureStringNum);
					rs.next();
					// When the count is not exactly one, every securestring row is deleted anyway,
					// so a later request finds zero rows unless a new one has been written in
					// between.
					if(rs.getInt(1) != 1) {
						session.setAttribute("errorMsg", "Error with database: no secureString / more secureString found.");
						//delete
						String deleteSecureStringQuery = "delete from tbl_configuration where name = 'securestring';";
						stmt.executeUpdate(deleteSecureStringQuery);
					}
					else
					{
						String querySecureString= "select * from tbl_configuration where name='securestring';";
						rs = stmt.executeQuery(querySecureString);
						rs.next();
						String secureString = rs.getString("value");
						//delete
						String deleteSecureStringQuery = "delete from tbl_configuration where name = 'securestring';";
						// Deleting before comparing makes the securestring single-use: a wrong
						// code still consumes it, and repeating the same code finds no row.
						stmt.executeUpdate(deleteSecureStringQuery);
				        
						//MD5 encoding of password-secureString
						password += secureString;
						String encodedPw = null;
						byte[] defaultBytes = password.getBytes();
						try{
							MessageDigest algorithm = MessageDigest.getInstance("MD5");
							algorithm.reset();
							algorithm.update(defaultBytes);
							byte messageDigest[] = algorithm.digest();
				            StringBuffer hexString = new StringBuffer();
				        	for (int i=0;i<messageDigest.length;i++) {
				        		// Each byte is written by Integer.toHexString without padding, so
				        		// a byte 0x0A contributes just "a" and the result can be shorter
				        		// than 32 characters; the incoming code has to use the same form
				        		// to match.
				        		hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
				        	}
				        	encodedPw = hexString.toString();
						}catch(NoSuchAlgorithmException nsae){
						}
						
						//compare encoded password-secureString and code
						if(encodedPw.equals(code)) {
							authenticated = true;
							session.setAttribute("sso", "ok");
						}
					}
				}	
				if (rs != null)
				{
					rs.close();                                              
				}
				if (dbcon != null)
				{
					dbcon.close();
				}
			}
			catch (Exception e)
			{
				logger.error("SsoXCIServlet: Exception occurred at the sign-on code check: ", e);
			}  
		}
		
		// Any failure above, including an exception, ends here with authenticated false and hands
		// the same request to doPost, which may still sign the user on through CBAdmin.
		if(authenticated) {
			response.sendRedirect("authenticate.jsp");
		}
		else {
			doPost(request,response);
		}		
	}
	

	/**
     * Function for connecting modules over CBadmin. 
     * First it generates a random string, which is sent to CBAdmin. The MD5 of the random string
     * plus "CBAdmin" is compared with the expected response; on a match the session is marked as
     * signed on, otherwise the user has to log in separately.
     */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{	
		// testing authentication status. Person should be logged in 
		CheckLoggedStatus loggedStatus = new CheckLoggedStatus();		
		// Only a user already logged in to this GUI can sign on through CBAdmin; everyone else
		// goes to the login page with an error message.
		if (!loggedStatus.isLoggedIn(request))
		{
			//Person is not logged in XCIGUI.
			response.sendRedirect("index.jsp?errorMsg=Log in please!");
		}
		else
		{
			Random random = new Random();
			// The absolute value of a random long written in base 36 gives a short alphanumeric
			// challenge; for example 1295 becomes "zz".
			String randomText =  Long.toString(Math.abs(random.nextLong()), 36);
			
			logger.debug ( "SsoXCIServlet: random text: " + randomText);
			
			HttpClient client = null;
			Header msgHeader = null;
			
			client = HttpClients.custom().setSSLSocketFactory(new HttpSecureConnectionSocketFactory()).build();
			HttpPost method = new HttpPost("/CBAdmin/SsoCBAdminServlet");
			
			//Set random string to CBAdmin
			msgHeader = new BasicHeader("msg",randomText);
			method.addHeader(msgHeader);
			
			HttpHost host = new HttpHost("127.0.0.1", request.getServerPort(), "https");
			
			logger.debug ( "SsoXCIServlet: serverport: " + request.getServerPort());

			String resp = null;
			try 
			{
				// An IOException here is swallowed and leaves resp null; the comparison below is
				// then false and the user is sent to index.jsp.
				HttpResponse httpResponse = client.execute(host, method);
				/* Get Response from CBAdmin */
				resp = EntityUtils.toString(httpResponse.getEntity());
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				
				logger.debug ( "SsoXCIServlet: statusCode: " + statusCode);
				logger.debug ( "SsoXCIServlet: response from cbAdmin: " + resp);
				method.releaseConnection();
			} catch (IOException e) {
			}
			
			// MD5 random +"CBAdmin"
			String encoded = null;
			// The fixed suffix is appended before hashing, so the challenge "zz" is hashed as
			// "zzCBAdmin", with the same unpadded hex form as in doGet.
			randomText += "CBAdmin";
			byte[] defaultBytes = randomText.getBytes();
			try{
				MessageDigest algorithm = MessageDigest.getInstance("MD5");
				algorithm.reset();
				algorithm.update(defaultBytes);
				byte messageDigest[] = algorithm.digest();
	            StringBuffer hexString = new StringBuffer();
	        	for (int i=0;i<messageDigest.length;i++) {
	        		hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        	}
	        	encoded = hexString.toString();
			}catch(NoSuchAlgorithmException nsae){
			}
			
			//Get HttpSession and saves logged status
			HttpSession session = request.getSession(true);
			
			//Compare the results
			if(encoded.equals(resp))
			{
				session.setAttribute("sso", "ok");
				response.sendRedirect("authenticate.jsp");
			}
			else
			{	
				//Person has to log in via user/password
				response.sendRedirect("index.jsp");
			}
		}
	}
}
