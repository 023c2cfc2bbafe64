package cgn.xci.gui.src;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Tells whether the user of a request has logged in: the login page marks the session with the
 * attribute "loggedIn" set to "true".
 */
public class CheckLoggedStatus {

	public boolean isLoggedIn(HttpServletRequest request) {
		// Passing false means the check never creates a session for a visitor who has none.
		HttpSession session = request.getSession(false);
		// Only the String "true" counts. A Boolean attribute or any other text means not logged
		// in.
		return session != null && "true".equals(session.getAttribute("loggedIn"));
	}
}
