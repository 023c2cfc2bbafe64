/*
 * Deletes core.db after a fresh installation, then starts each ServletContextListener named in
 * web.xml, in file order. It checks that they recreated core.db with the admin user, left debug
 * logging on for cgn.xci.gui and made notification sending answer OK. Afterwards it destroys the
 * listeners and checks that every servlet-class entry names an HttpServlet subclass.
 */
package cgn.xci.gui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cgn.msg.xml.xci.DeleteDevice;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
import cgn.xci.gui.TestSupport;
import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.servlets.NotificationSenderToHttpReceiver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.junit.Test;

/** The web application's listeners start it from nothing, and every servlet it maps loads. */
public class StartTest {

	@Test
	public void listenersOfWebXmlInstallAndStartTheApplication() throws Exception {
		TestSupport.freshInstallation();
		File coreDb = new File(ConfigBean.getInstance().getCoreDbNameAndPath());
		coreDb.delete();
		String webXml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")));
		List<ServletContextListener> listeners = new ArrayList<ServletContextListener>();
		// A regex over the raw text rather than an XML parser; since dot does not match a line
		// break, a class name split across lines is not found.
		Matcher m = Pattern.compile("<listener-class>(.*?)</listener-class>").matcher(webXml);
		while (m.find()) {
			Object listener = Class.forName(m.group(1)).getDeclaredConstructor().newInstance();
			if (listener instanceof ServletContextListener) {
				((ServletContextListener) listener).contextInitialized(null);
				listeners.add((ServletContextListener) listener);
			}
		}
		assertTrue(coreDb.exists());
		assertEquals("admin", TestSupport.query("select value from tbl_configuration where name='username'"));
		assertTrue(Logger.getLogger("cgn.xci.gui").isDebugEnabled());
		Object response = new NotificationSenderToHttpReceiver().sendNotification(new DeleteDevice());
		assertEquals(ResponseType.OK, ((StatusResponse) response).getAck());
		for (ServletContextListener listener : listeners) {
			listener.contextDestroyed(null);
		}

		m = Pattern.compile("<servlet-class>(.*?)</servlet-class>").matcher(webXml);
		int servlets = 0;
		while (m.find()) {
			assertTrue(HttpServlet.class.isAssignableFrom(Class.forName(m.group(1))));
			servlets++;
		}
		// Adding or removing a servlet-class entry in web.xml means changing this count.
		assertEquals(31, servlets);
	}
}
