/*
 * A JSP tag that checks a login against the SQLite configuration database and sets the page
 * attribute authResult to "ok" or "nok". The page sets username, password and ipAddress through
 * the setters before doStartTag runs. The checks run through a SuspensionBench built on the
 * connection. When the bench is enabled and the IP is not a pass IP, a failed login calls sitOut
 * and a successful one calls removeFromBench. The returned suspension times are then put into page
 * attributes.
 */
package cgn.xci.gui.tags;

import cgn.xci.gui.beans.ConfigBean;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

import src.SuspInfo;
import src.SuspensionBench;

public class AuthenticateUserTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;
	private String ipAddress;

	private final Logger logger = Logger.getLogger(AuthenticateUserTag.class);
	

	public void setusername(String username) {
		this.username = username;
	}

	public void setpassword(String password) {
		this.password = password;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	
	private void setSuspAttributes (SuspInfo si, PageContext pc) {
		pc.setAttribute("EndOfSuspension", si.getExp_date().getTime() );
		// Wait is the expiry time minus the start time in milliseconds. For example, an expiry
		// 30000 ms after the start gives 30000.
		int waitMillis = (int)(si.getExp_date().getTime() - si.getDate().getTime());
		pc.setAttribute("Wait", waitMillis);
	}
	/**
	 *  Checks username and password against the configuration database and stores
	 *  the result in the page attribute "authResult" ("ok" or "nok").
	 *
	 * @return               SKIP_BODY
	 */
	public int doStartTag() {

		logger.debug("AuthenticateUserTag doStartTag()");
		
		ResultSet rs = null;
		SuspInfo si = null;
		String banType = null;
		SuspensionBench dbcon = null;
		
		try {
			// Loads the SQLite JDBC driver class so that DriverManager can resolve the jdbc:sqlite
			// URL built from the configured core database path.
			Class.forName("org.sqlite.JDBC");
			dbcon = new SuspensionBench(DriverManager.getConnection("jdbc:sqlite:"+ ConfigBean.getInstance().getCoreDbNameAndPath() ));
			banType = SuspensionBench.IP_TYPE;
			//First, try as a username.

			String queryUsername = "select count(*) from tbl_configuration where name='username' and value= ? ;";
			PreparedStatement ps = dbcon.prepareStatement(queryUsername);
			
			ps.setString(1, username);
			rs = ps.executeQuery();
			rs.next();
			// The username matches only when exactly one configuration row named username holds
			// this value. Zero rows or duplicate rows both fail.
			if(rs.getInt(1)==1){
				
				String queryPassword = "select count(*) from tbl_configuration where name='password' and value= ? ;";
				ps = dbcon.prepareStatement(queryPassword);

				ps.setString(1, password);
				rs = ps.executeQuery();
				rs.next();
				// The password is checked on its own against the password rows, and this count
				// must also be exactly 1.
				if(rs.getInt(1)==1){			
					// On success the IP is taken off the bench, and the returned suspension info
					// is still published to the page.
					if (dbcon.isEnabled() && ! dbcon.isPassIP(ipAddress)){
						si=dbcon.removeFromBench(ipAddress, banType);
						setSuspAttributes (si, pageContext);
					}
					// As a username and password are OK, allow user access.
					pageContext.setAttribute("authResult", "ok");
					
				} else {
					// A wrong password puts the IP on the bench in the same way as an unknown
					// username.
					if (dbcon.isEnabled() && ! dbcon.isPassIP(ipAddress)){
						si=dbcon.sitOut(ipAddress, banType);
						setSuspAttributes (si, pageContext);
					}
					// Username is OK but password not, so send back result not OK.				
					pageContext.setAttribute("authResult", "nok");
				}
	
			} else {
				if (dbcon.isEnabled() && ! dbcon.isPassIP(ipAddress)){
					si=dbcon.sitOut(ipAddress, banType);
					setSuspAttributes (si, pageContext);
				}
				// Username is not OK, so send back result not OK.
				pageContext.setAttribute("authResult", "nok");
			}
		}
		catch(Exception e){
			logger.error("AuthenticateUserTag: Exception occurred during the login check: ", e);
			// Any failure, including a missing driver or database, ends as "nok".
			pageContext.setAttribute("authResult", "nok");
		 }finally{
			// Errors on close are ignored, so they cannot change authResult.
			try{
				if(rs!=null){
					rs.close();
				}
				if(dbcon!=null){
					dbcon.close();
				}
			}catch(Exception e){
			}
		}
		return SKIP_BODY;
		
	}

}
