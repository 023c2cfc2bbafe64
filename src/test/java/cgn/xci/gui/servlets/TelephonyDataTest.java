/*
 * Tests the servlets that add, modify and delete adapters, domains, XML applications and devices.
 * Each test checks both the tables and the XML message the change sends, which HttpReceiver
 * captures and message turns back into text. setUp gives every test one logged-in session, domains
 * 1 and 2, adapter 1 (ca1) bound to both, and application 1; the helpers post their forms through
 * that session. The servlets report outcomes in session attributes, which taken reads and clears
 * so a later step never sees a stale message.
 */
package cgn.xci.gui.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cgn.xci.gui.TestSupport;
import cgn.xci.gui.beans.DbReaderBean;
import cgn.xci.gui.dataTypes.DataDevice;
import cgn.xci.gui.src.Parser;
import cgn.xci.stubs.HttpReceiver;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

/** Adapters, domains, XML applications and devices, with the HttpReceiver's messages. */
public class TelephonyDataTest {

	/**
	 * Shared by every request of a test, so attributes a servlet sets are visible to the
	 * assertions.
	 */
	private HttpSession session;

	/** Two domains, adapter ca1 bound to both, application app1. */
	@Before
	public void setUp() throws Exception {
		TestSupport.freshInstallation();
		session = TestSupport.session(true);
		addDomain("d1");
		addDomain("d2");
		// inside_domains is repeated to bind the adapter to both domains.
		new CaAddServlet().doPost(request("name", "ca1", "ip", "127.0.0.1", "port", "4000", "chars", "4", "inside_domains", "1", "inside_domains", "2"), TestSupport.response());
		new ApplicationAddServlet().doPost(request("name", "app1", "description", "first", "url", "http://localhost/app1"), TestSupport.response());
	}

	/** A logged-in request of the test's session. */
	private HttpServletRequest request(String... parameters) {
		// Parameters are passed as alternating names and values.
		return TestSupport.request(session, parameters);
	}

	/**
	 * Only the name varies; domains receive ids in the order they are added, so d1 is 1 and d2 is
	 * 2.
	 */
	private void addDomain(String name) throws Exception {
		new DomainAddServlet().doPost(request("name", name, "countryCode", "49", "natPrefix", "0", "internatPrefix", "00",
				"outsideLineAccess", "0", "areaCode", "221", "mainNumber", "123", "vnr", "0"), TestSupport.response());
	}

	/** Adds devices on adapter 1 as device_add.jsp posts them; returns where the servlet redirected. */
	private String addDevice(String domainId, String... more) throws Exception {
		// The defaults come first and the caller's pairs are appended, so a repeated name appears
		// twice. The search test shows an appended capInsides 2 and domains 2 taking effect.
		List<String> p = new ArrayList<String>(List.of("capInsides", "1", "domains", domainId, "password", "pw", "deviceType", "phone", "language", "English", "usergroup", "Not assigned"));
		p.addAll(List.of(more));
		HttpServletResponse response = TestSupport.response();
		new DeviceAddServlet().doPost(request(p.toArray(new String[0])), response);
		return TestSupport.redirect(response);
	}

	private static String message() {
		// Only the most recent message is kept, so each assertion sees the latest change alone.
		return Parser.marshallObjectForUc(HttpReceiver.getLastReceived());
	}

	private String taken(String name) {
		Object value = session.getAttribute(name);
		session.removeAttribute(name);
		return (String) value;
	}

	@Test
	public void adapterIsAddedModifiedAndDeletedWithItsDevices() throws Exception {
		assertEquals("1|ca1|127.0.0.1|4000|4", TestSupport.query("select * from tbl_adaptor"));
		assertEquals("1|1|1;1|2|2", TestSupport.query("select * from tbl_ci_domain"));
		// Passing the message as the assertion text prints the XML when the check fails.
		assertTrue(message(), message().contains("<addCapInside><ciId>1</ciId><name>ca1</name><ip>127.0.0.1</ip><port>4000</port><numChar>4</numChar><domain>1</domain><domain>2</domain>"));

		HttpServletResponse response = TestSupport.response();
		// A GET with an id loads the adapter into session attributes for ca_modify.jsp.
		new CaModifyServlet().doGet(request("id", "1"), response);
		assertEquals("ca_modify.jsp", TestSupport.redirect(response));
		assertEquals("ca1|4000|4", session.getAttribute("name") + "|" + session.getAttribute("port") + "|" + session.getAttribute("num_char"));
		new AddNewUserGroup().doPost(request("Name", "sales", "Desc", "Sales people"), TestSupport.response());
		addDevice("2", "extension", "200", "usergroup", "1");
		// Rebinding ca1b to domain 1 only drops its binding to domain 2, and device 200 in domain
		// 2 goes with it.
		new CaModifyServlet().doPost(request("ci_id", "1", "name", "ca1b", "ip", "127.0.0.1", "port", "4001", "chars", "5", "inside_domains", "1"), TestSupport.response());
		assertEquals("Connectivity Adapter successfully modified", taken("CaModifyServletResponse"));
		assertEquals("1|ca1b|127.0.0.1|4001|5", TestSupport.query("select * from tbl_adaptor"));
		assertEquals("1|1", TestSupport.query("select ci_id, domain_id from tbl_ci_domain"));
		assertEquals("", TestSupport.query("select * from tbl_device"));
		assertTrue(message(), message().contains("<modifyCapInside><ciId>1</ciId><name>ca1b</name><ip>127.0.0.1</ip><port>4001</port><numChar>5</numChar><domain>1</domain></modifyCapInside>"));

		addDevice("1", "extension", "100", "usergroup", "1", "addedButtons", "1:1");
		response = TestSupport.response();
		// Deleting the adapter removes its domain bindings, its device 100 and that device's
		// button along with it.
		new CaDeleteServlet().doGet(request("id", "1"), response);
		assertEquals("ca_show.jsp", TestSupport.redirect(response));
		assertEquals("", TestSupport.query("select ci_id from tbl_adaptor union all select ci_id from tbl_ci_domain union all select device_id from tbl_device union all select device_id from tbl_button"));
		assertTrue(message(), message().contains("<deleteCapInside><ciId>1</ciId></deleteCapInside>"));

		// the next device gets a new id, not the group of a device deleted with its domain or adapter
		new CaAddServlet().doPost(request("name", "ca2", "ip", "127.0.0.1", "port", "4002", "chars", "4", "inside_domains", "1"), TestSupport.response());
		addDevice("1", "extension", "300");
		// The new device gets id 3, not a reused id, and has no group mapping: the left join gives
		// null.
		assertEquals("3|null", TestSupport.query("select d.device_id, m.grp_id from tbl_device d left join tbl_usrgrp_device_map m on m.device_id=d.device_id"));
	}

	@Test
	public void domainIsAddedModifiedAndDeletedWithItsDevices() throws Exception {
		addDomain("d3");
		assertEquals("Domain added", taken("DomainAddServletResponse"));
		assertEquals("3|d3|49|0|00|0|221|123|0", TestSupport.query("select * from tbl_domain where domain_id=3"));
		assertTrue(message(), message().contains("<addDomain><domainId>3</domainId><name>d3</name><countryCode>49</countryCode>"));

		HttpServletResponse response = TestSupport.response();
		new DomainModifyServlet().doGet(request("id", "3"), response);
		assertEquals("domain_modify.jsp", TestSupport.redirect(response));
		assertEquals("3|d3|221", session.getAttribute("domainId") + "|" + session.getAttribute("name") + "|" + session.getAttribute("areaCode"));
		// This form names the outside line field outsideAccess, while the add form uses
		// outsideLineAccess.
		new DomainModifyServlet().doPost(request("domain_id", "3", "name", "d3b", "countryCode", "43", "natPrefix", "0", "internatPrefix", "00",
				"outsideAccess", "9", "areaCode", "1", "mainNumber", "555", "vnr", "1"), TestSupport.response());
		assertEquals("3|d3b|43|0|00|9|1|555|1", TestSupport.query("select * from tbl_domain where domain_id=3"));
		assertTrue(message(), message().contains("<modifyDomain><domainId>3</domainId><name>d3b</name><countryCode>43</countryCode><natPrefix>0</natPrefix><internatPrefix>00</internatPrefix><outsideAccess>9</outsideAccess><mainNumber>555</mainNumber><areaCode>1</areaCode><vnr>1</vnr>"));

		addDevice("1", "extension", "100", "addedButtons", "1:1");
		addDevice("2", "extension", "200", "addedButtons", "2:1");
		// Deleting domain 1 removes its binding and device 100 with its button; ca1 stays bound to
		// domain 2.
		new DomainDeleteServlet().doGet(request("id", "1"), TestSupport.response());
		assertEquals("Domain successfully deleted", taken("DomainDeleteServletResponse"));
		assertEquals("2;3", TestSupport.query("select domain_id from tbl_domain"));
		assertEquals("1|2", TestSupport.query("select ci_id, domain_id from tbl_ci_domain"));
		assertEquals("200", TestSupport.query("select extension from tbl_device"));
		// Only device 2's button 2 remains.
		assertEquals("2|2", TestSupport.query("select device_id, button from tbl_button"));
		assertTrue(message(), message().contains("<deleteDomain><domainId>1</domainId></deleteDomain>"));
	}

	@Test
	public void applicationIsAddedModifiedAndDeletedWithItsButtons() throws Exception {
		// setUp's add message is still in the session, because no step has taken it yet.
		assertEquals("New application added", taken("ApplicationAddServletResponse"));
		assertEquals("1|app1|first|http://localhost/app1", TestSupport.query("select * from tbl_application"));
		HttpServletResponse response = TestSupport.response();
		new ApplicationModifyServlet().doGet(request("id", "1"), response);
		assertEquals("application_modify.jsp", TestSupport.redirect(response));
		assertEquals("app1|http://localhost/app1", session.getAttribute("name") + "|" + session.getAttribute("url"));
		new ApplicationModifyServlet().doPost(request("xml_app_id", "1", "name", "app1b", "description", "changed", "url", "http://localhost/b"), TestSupport.response());
		assertEquals("1|app1b|changed|http://localhost/b", TestSupport.query("select * from tbl_application"));

		new ApplicationAddServlet().doPost(request("name", "app2", "description", "second", "url", "http://localhost/app2"), TestSupport.response());
		addDevice("1", "extension", "100", "addedButtons", "1:1", "addedButtons", "2:2");
		// Deleting application 1 removes only the button bound to it; device 1 and its button for
		// application 2 remain.
		new ApplicationDeleteServlet().doGet(request("id", "1"), TestSupport.response());
		assertEquals("Application successfully deleted", taken("ApplicationDeleteServletResponse"));
		assertEquals("2", TestSupport.query("select xml_app_id from tbl_application"));
		assertEquals("1|2|2", TestSupport.query("select * from tbl_button"));
	}

	@Test
	public void devicesAreSearchedByAdapterAndExtension() throws Exception {
		new CaAddServlet().doPost(request("name", "ca2", "ip", "127.0.0.1", "port", "4002", "chars", "4", "inside_domains", "2"), TestSupport.response());
		addDevice("1", "extension", "300");
		addDevice("2", "extension", "20");
		addDevice("1", "extension", "1000");
		// Extension 20 already exists on ca1 in domain 2, yet it is accepted on ca2 in the same
		// domain.
		addDevice("1", "capInsides", "2", "domains", "2", "extension", "20");
		DbReaderBean reader = new DbReaderBean();
		// Adapter id 0 lists every adapter and an empty extension lists every device. The order
		// 20, 300, 1000 is numeric, since text order would put 1000 first, and the two devices
		// with extension 20 come as ca1 before ca2.
		assertEquals("20 ca1, 20 ca2, 300 ca1, 1000 ca1", found(reader.getDevicesByExtensionAndAdaptorId(0, "")));
		assertEquals("20 ca1, 300 ca1, 1000 ca1", found(reader.getDevicesByExtensionAndAdaptorId(1, "")));
		assertEquals("20 ca1, 20 ca2", found(reader.getDevicesByExtensionAndAdaptorId(0, "20")));
		assertEquals("20 ca2", found(reader.getDevicesByExtensionAndAdaptorId(2, "20")));
	}

	/**
	 * Renders each device as "extension adapterName", joined in list order.
	 */
	private static String found(List<DataDevice> devices) {
		List<String> result = new ArrayList<String>();
		for (DataDevice device : devices) {
			result.add(device.getExtension() + " " + device.getAdaptorName());
		}
		return String.join(", ", result);
	}

	@Test
	public void oneDeviceIsAddedWithButtonsAndGroupAndADuplicateIsRefused() throws Exception {
		new AddNewUserGroup().doPost(request("Name", "sales", "Desc", "Sales people"), TestSupport.response());
		HttpServletResponse response = TestSupport.response();
		// A GET prepares the add form; each group is listed as id, name and description.
		new DeviceAddServlet().doGet(request(), response);
		assertEquals("device_add.jsp", TestSupport.redirect(response));
		assertEquals("[[1, sales, Sales people]]", String.valueOf(session.getAttribute("allUserGroups")));

		// Each addedButtons value is button:application, so 1:1 and 3:1 become button rows 1 and
		// 3, both bound to application 1.
		assertEquals("device_add.jsp", addDevice("2", "extension", "100", "usergroup", "1", "addedButtons", "1:1", "addedButtons", "3:1"));
		assertEquals("Device added", taken("DeviceAddServletResponse"));
		assertEquals("1|2|100|pw|phone|English", TestSupport.query("select * from tbl_device"));
		assertEquals("1|1|1;1|3|1", TestSupport.query("select * from tbl_button"));
		assertEquals("1|1", TestSupport.query("select * from tbl_usrgrp_device_map"));
		assertTrue(message(), message().contains("<addDevice><deviceId>1</deviceId><adaptorId>1</adaptorId><domainId>2</domainId><extension>100</extension><password>pw</password><deviceType>phone</deviceType><language>English</language>"
				+ "<buttonEntryList><buttonEntry><buttonNumber>1</buttonNumber><applicationId>1</applicationId></buttonEntry><buttonEntry><buttonNumber>3</buttonNumber>"));

		// The same extension in the same domain is refused with a warning, and the count stays 1.
		addDevice("2", "extension", "100");
		assertEquals("Device already exists: 100", taken("DeviceAddServletWarning"));
		assertEquals("1", TestSupport.query("select count(*) from tbl_device"));
	}

	@Test
	public void aRangeSkipsExistingExtensionsAndARangeOfExistingOnesIsRefused() throws Exception {
		new AddNewUserGroup().doPost(request("Name", "sales", "Desc", "Sales people"), TestSupport.response());
		addDevice("1", "extension", "102");
		// Range 100 to 104 skips the existing 102 (device 1) and gives ids 2 to 5 to 100, 101, 103
		// and 104. Only these new devices get the button and the group.
		addDevice("1", "useRange", "on", "fromExtension", "100", "toExtension", "104", "usergroup", "1", "addedButtons", "1:1");
		assertEquals("Devices added. Extension range [100,104].", taken("DeviceAddServletResponse"));
		assertEquals("Some devices were skipped. Check the logs for more details.", taken("DeviceAddServletWarning"));
		assertEquals("102|1;100|2;101|3;103|4;104|5", TestSupport.query("select extension, device_id from tbl_device"));
		assertEquals("2;3;4;5", TestSupport.query("select device_id from tbl_button order by device_id"));
		assertEquals("2;3;4;5", TestSupport.query("select device_id from tbl_usrgrp_device_map order by device_id"));
		assertTrue(message(), message().contains("<addDevice><deviceId>"));

		// Every extension in 101 to 103 already exists, so the range is refused and the count
		// stays 5.
		addDevice("1", "useRange", "on", "fromExtension", "101", "toExtension", "103");
		assertEquals("Devices already exists in range: [101,103]", taken("DeviceAddServletWarning"));
		assertEquals("5", TestSupport.query("select count(*) from tbl_device"));
	}

	@Test
	public void deviceIsModifiedWithButtonsAndGroupButNotToATakenExtension() throws Exception {
		new AddNewUserGroup().doPost(request("Name", "sales", "Desc", "Sales people"), TestSupport.response());
		addDevice("1", "extension", "100", "addedButtons", "1:1");
		addDevice("1", "extension", "101");
		HttpServletResponse response = TestSupport.response();
		// The GET names the device together with its domain and adapter.
		new DeviceModifyServlet().doGet(request("id", "1", "domainId", "1", "adaptorName", "ca1", "adaptorId", "1"), response);
		assertEquals("device_modify.jsp", TestSupport.redirect(response));
		assertEquals("100|phone|1", session.getAttribute("extension") + "|" + session.getAttribute("device_type") + "|" + session.getAttribute("adaptorId"));

		// New values come first, followed by the orig_ values shown when the page was opened;
		// index 7 holds the new extension.
		String[] form = { "device_id", "1", "domain_id", "1", "adaptor_id", "1", "extension", "110", "password", "pw2", "deviceType", "desk", "language", "German",
				"usergroup", "1", "addedButtons", "2:1", "addedButtons", "4:1", "orig_extension", "100", "orig_password", "pw", "orig_device_type", "phone",
				"orig_language", "English", "orig_setUserGroup", "Not assigned" };
		new DeviceModifyServlet().doPost(request(form), TestSupport.response());
		assertEquals("Device successfully modified", taken("DeviceModifyServletResponse"));
		assertEquals("1|1|110|pw2|desk|German", TestSupport.query("select * from tbl_device where device_id=1"));
		// The old button 1:1 is replaced by the posted 2:1 and 4:1.
		assertEquals("1|2|1;1|4|1", TestSupport.query("select * from tbl_button"));
		assertEquals("1|1", TestSupport.query("select * from tbl_usrgrp_device_map"));
		assertTrue(message(), message().contains("<modifyDevice><deviceId>1</deviceId><adaptorId>1</adaptorId><domainId>1</domainId><extension>110</extension><password>pw2</password><deviceType>desk</deviceType><language>German</language>"));

		// 101 belongs to device 2, so the change is refused and device 1 keeps 110.
		form[7] = "101";
		new DeviceModifyServlet().doPost(request(form), TestSupport.response());
		assertEquals("Device already exists: 101", taken("DeviceModifyServletResponse"));
		assertEquals("110", TestSupport.query("select extension from tbl_device where device_id=1"));
		new DeviceModifyServlet().doGet(request("id", "2", "domainId", "1", "adaptorName", "ca1", "adaptorId", "1"), TestSupport.response());
		// Device 2 was added without a group, so setUserGroup is null.
		assertEquals("101|null", session.getAttribute("extension") + "|" + session.getAttribute("setUserGroup"));
	}

	@Test
	public void deviceIsDeletedWithButtonsAndGroup() throws Exception {
		new AddNewUserGroup().doPost(request("Name", "sales", "Desc", "Sales people"), TestSupport.response());
		addDevice("1", "extension", "100", "usergroup", "1", "addedButtons", "1:1");
		HttpServletResponse response = TestSupport.response();
		new DeviceDeleteServlet().doGet(request("id", "1"), response);
		// After a delete the servlet returns to the search page.
		assertEquals("device_search.jsp", TestSupport.redirect(response));
		assertEquals("Device successfully deleted", taken("DeviceDeleteServletResponse"));
		assertEquals("", TestSupport.query("select device_id from tbl_device union all select device_id from tbl_button union all select device_id from tbl_usrgrp_device_map"));
		assertTrue(message(), message().contains("<deleteDevice><deviceId>1</deviceId></deleteDevice>"));
	}
}
