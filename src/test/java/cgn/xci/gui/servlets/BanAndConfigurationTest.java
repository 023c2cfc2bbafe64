/*
 * Drives the ban-list and configuration servlets with mocked requests against a core.db rebuilt
 * before each test. It then checks the redirect each servlet sends and the rows it left, read back
 * through TestSupport.query.
 */
package cgn.xci.gui.servlets;

import static org.junit.Assert.assertEquals;

import cgn.xci.gui.TestSupport;

import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

/** Ban list, ban settings and the general configuration. */
public class BanAndConfigurationTest {

	@Before
	public void setUp() {
		// Runs before every test, so no test sees rows, settings or a lock left by another.
		TestSupport.freshInstallation();
	}

	@Test
	public void banListEntryIsRemoved() throws Exception {
		// The table is empty after the fresh installation, and the test relies on this first row
		// getting id 1, so removing id 1 must leave only 192.0.2.2.
		TestSupport.execute("insert into tbl_bench (ban_id, type, date, num_of_fails) values ('192.0.2.1', 'IP', 0, 3)");
		TestSupport.execute("insert into tbl_bench (ban_id, type, date, num_of_fails) values ('192.0.2.2', 'IP', 0, 1)");
		HttpServletResponse response = TestSupport.response();
		new BanListRemove().doGet(TestSupport.request("id", "1"), response);
		assertEquals("banlist.jsp", TestSupport.redirect(response));
		assertEquals("192.0.2.2", TestSupport.query("select ban_id from tbl_bench"));
	}

	@Test
	public void banSettingsAreSwitchedOffAndOn() throws Exception {
		String sql = "select value from tbl_bench_config where name in ('enabled', 'master_login') order by name";
		// A request without parameters carries no checkbox values, so both settings are written as
		// false. Ordered by name, enabled comes before master_login, which gives "false;false" and
		// later "true;true".
		new BanListConfigModifcationServlet().doPost(TestSupport.request(), TestSupport.response());
		assertEquals("false;false", TestSupport.query(sql));
		new BanListConfigModifcationServlet().doPost(TestSupport.request("bench", "on", "masterlogin", "on"), TestSupport.response());
		assertEquals("true;true", TestSupport.query(sql));
	}

	@Test
	public void configurationIsUpdatedOnlyWhenLoggedInAndNotLocked() throws Exception {
		HttpServletResponse response = TestSupport.response();
		// From a logged-in session, the parameter config:password stores s3cret under the name
		// password.
		new ConfigurationUpdateServlet().doPost(TestSupport.request("config:password", "s3cret"), response);
		assertEquals("config.jsp", TestSupport.redirect(response));
		assertEquals("s3cret", TestSupport.query("select value from tbl_configuration where name='password'"));

		response = TestSupport.response();
		// Without login, the servlet redirects to the login page and the stored value stays
		// s3cret.
		new ConfigurationUpdateServlet().doPost(TestSupport.request(TestSupport.session(false), "config:password", "x"), response);
		assertEquals("index.jsp?errorMsg=Log in please!", TestSupport.redirect(response));
		// Once DBLock has taken the lock, even a logged-in post leaves the stored password
		// unchanged.
		new cgn.xci.gui.src.DBLock().createLock();
		new ConfigurationUpdateServlet().doPost(TestSupport.request("config:password", "x"), TestSupport.response());
		assertEquals("s3cret", TestSupport.query("select value from tbl_configuration where name='password'"));
	}
}
