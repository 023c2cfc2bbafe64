/*
 * Stand-in for the sign-on servlet of the sibling web application CBAdmin
 * (/CBAdmin/SsoCBAdminServlet): it answers the request's header "msg" with the MD5 of msg + "CBAdmin",
 * in the hex form SsoXCIServlet writes.
 */
package cgn.xci.stubs;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SsoCBAdminServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((request.getHeader("msg") + "CBAdmin").getBytes());
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hexString.append(Integer.toHexString(0xFF & digest[i]));
			}
			response.getWriter().print(hexString);
		} catch (NoSuchAlgorithmException e) {
			throw new ServletException(e);
		}
	}
}
