/*
 * Calls AuthenticateUserTag.doStartTag with a mocked PageContext whose attributes land in a map.
 * It then checks the authResult and Wait attributes and the per-address failure rows in tbl_bench,
 * which settings in tbl_bench_config steer. Each test starts from a fresh installation, where
 * admin/admin logs in.
 */
package cgn.xci.gui.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cgn.xci.gui.TestSupport;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

import org.junit.Before;
import org.junit.Test;

/** The login through the tag, and the suspension of an address after failed logins. */
public class AuthenticateUserTagTest {

	@Before
	public void setUp() {
		TestSupport.freshInstallation();
	}

	private Map<String, Object> login(String username, String password, String ip) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		PageContext pageContext = mock(PageContext.class);
		// setAttribute and getAttribute are wired to the map, so the tag can read back what it set
		// and the test sees every attribute.
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(pageContext).setAttribute(anyString(), any());
		when(pageContext.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		AuthenticateUserTag tag = new AuthenticateUserTag();
		tag.setPageContext(pageContext);
		tag.setusername(username);
		tag.setpassword(password);
		tag.setIpAddress(ip);
		tag.doStartTag();
		return attributes;
	}

	@Test
	public void rightLoginIsAcceptedAndWrongOnesRefused() throws Exception {
		assertEquals("ok", login("admin", "admin", "192.0.2.1").get("authResult"));
		assertEquals(0, login("admin", "admin", "192.0.2.1").get("Wait"));
		assertEquals("nok", login("admin", "wrong", "192.0.2.1").get("authResult"));
		assertEquals("nok", login("nobody", "admin", "192.0.2.1").get("authResult"));
		// Both failures, the unknown user included, count against the address.
		assertEquals("192.0.2.1|IP|2", TestSupport.query("select ban_id, type, num_of_fails from tbl_bench"));
		// a right password forgets the failures of an address that is not suspended
		login("admin", "admin", "192.0.2.1");
		assertEquals("", TestSupport.query("select * from tbl_bench"));
	}

	@Test
	public void addressIsSuspendedAfterRepeatedFailuresEvenForTheRightPassword() throws Exception {
		assertEquals(0, login("admin", "wrong", "192.0.2.1").get("Wait"));
		assertEquals(0, login("admin", "wrong", "192.0.2.1").get("Wait"));
		// The third failure sets a wait of 300000; moving the stored date back by 300001 below is
		// enough to end it.
		assertEquals(300000, login("admin", "wrong", "192.0.2.1").get("Wait"));
		Map<String, Object> right = login("admin", "admin", "192.0.2.1");
		assertTrue((Integer) right.get("Wait") > 0);
		// The right password during the suspension adds no failure: the count stays at 3.
		assertEquals("192.0.2.1|3", TestSupport.query("select ban_id, num_of_fails from tbl_bench"));
		// another address is not touched; a suspension that ran out starts the count again
		assertEquals(0, login("admin", "admin", "192.0.2.2").get("Wait"));
		TestSupport.execute("update tbl_bench set date=date-300001");
		assertEquals(0, login("admin", "wrong", "192.0.2.1").get("Wait"));
		// The row whose suspension ran out restarts, so this failure is number 1.
		assertEquals("1", TestSupport.query("select num_of_fails from tbl_bench"));
	}

	@Test
	public void loopbackPassesWhileMasterLoginIsOnAndNothingIsCountedWhenSwitchedOff() throws Exception {
		for (int i = 0; i < 3; i++) {
			login("admin", "wrong", "127.0.0.1");
			// The bracketed IPv6 loopback form is exempt too: six failures leave tbl_bench empty.
			login("admin", "wrong", "[0:0:0:0:0:0:0:1]");
		}
		assertEquals("", TestSupport.query("select * from tbl_bench"));
		TestSupport.execute("update tbl_bench_config set value='false' where name='master_login'");
		for (int i = 0; i < 3; i++) {
			login("admin", "wrong", "127.0.0.1");
		}
		// With master_login off, loopback failures are counted like those of any address.
		assertEquals("3", TestSupport.query("select num_of_fails from tbl_bench"));
		TestSupport.execute("update tbl_bench_config set value='false' where name='enabled'");
		Map<String, Object> right = login("admin", "admin", "127.0.0.1");
		assertEquals("ok", right.get("authResult"));
		// With enabled off, the tag sets no Wait attribute at all, not even 0.
		assertEquals(null, right.get("Wait"));
	}
}
