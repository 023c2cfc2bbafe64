package cgn.xci.gui.beans;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Java bean used to count the sessions of the gui client application.
 */
public class SessionCounter implements HttpSessionListener{

	/**
	 * This static counter is shared by all listener instances and is changed under the class lock.
	 */
	private static int numberOfSessionsCount = 0;
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	@Override
	public void sessionCreated(HttpSessionEvent evt) {
		synchronized (SessionCounter.class) { numberOfSessionsCount++; }
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent evt) {
		// The counter is decremented on every destroyed session, whatever its current value.
		synchronized (SessionCounter.class) { numberOfSessionsCount--; }
	}
	
	/**
	 * Reports the number of open sessions.
	 * @return the counted sessions
	 */
	public static int getNumberOfSessionsCount() {
		return numberOfSessionsCount;
	} 
}
