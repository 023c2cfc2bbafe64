/*
 * Tests the CSV export and import servlets against a freshly installed database. seed inserts one
 * known data set, export captures what ExportServlet writes, and multipart builds the multipart
 * POST that ImportServlet reads. dump snapshots every table in TABLES, so a test can prove an
 * import changed nothing or rebuilt the data exactly. The mocked input stream records whether
 * DBLock was held when the servlet opened the upload, and tests compare that with the lock state
 * afterwards. setUp resets the database before each test, so a test must call seed before it
 * exports or dumps seeded data.
 */
package cgn.xci.gui.servlets;

import static cgn.xci.gui.TestSupport.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.when;

import cgn.csta.configdbclient.ConfigDBClient;
import cgn.xci.gui.src.DBLock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;

/** CSV export, CSV import in create and update mode, import with errors, the lock. */
public class ImportExportTest {

	/**
	 * Eighteen semicolon-separated columns, ending in group and buttonEntryList; every data row in
	 * these tests must supply exactly this many fields.
	 */
	static final String HEADER = "adaptorName;adaptorIP;adaptorPort;numberOfCharsToCollect;domainName;countryCode;nationalPrefix;"
			+ "internationalPrefix;outsideAccess;areaCode;mainNumber;vnr;extension;password;deviceType;language;group;buttonEntryList\n";
	/**
	 * Fills the first twelve columns, adaptor through vnr, and ends with a separator so each test
	 * appends extension onwards; the values match the adaptor and domain that seed inserts.
	 */
	static final String ROW = "ca1;127.0.0.1;5000;4;dom1;49;0;00;0;89;7001;1;";
	/**
	 * The exact export expected after seed. A group is written as name@description#configName, and
	 * buttons as number@appName#description#url joined by '&'. Device 101 has neither, so its row
	 * ends with two empty fields.
	 */
	static final String CSV = HEADER
			+ ROW + "100;pw;phone;English;sales@Sales people#sales.cfg;1@pb#Phone book#http://localhost/pb&2@cal#Calendar#http://localhost/cal\n"
			+ ROW + "101;pw1;phone;German;;\n";
	/**
	 * Every table seed fills, in the order dump prints them.
	 */
	static final String TABLES = "tbl_adaptor,tbl_domain,tbl_ci_domain,tbl_device,tbl_button,tbl_application,"
			+ "tbl_ldap_usr_grp,tbl_usrgrp_device_map,tbl_ldap_configs,tbl_ldap_map_grp_conf";

	/**
	 * Set by the getInputStream answer in multipart; true only if DBLock was held when the servlet
	 * asked for the upload stream.
	 */
	boolean lockedWhileReading;

	@Before
	public void setUp() throws Exception {
		freshInstallation();
	}

	/**
	 * The numeric foreign keys (adaptor 1, domain 1, device 1, group 1, configuration 2) depend on
	 * the ids the NULL keys receive, so reordering these inserts shifts the references.
	 */
	static void seed() throws Exception {
		for (String sql : new String[] { "INSERT INTO tbl_adaptor VALUES(NULL,'ca1','127.0.0.1',5000,4)",
				"INSERT INTO tbl_domain VALUES(NULL,'dom1','49','0','00','0','89','7001','1')",
				"INSERT INTO tbl_ci_domain VALUES(1,1,NULL)",
				"INSERT INTO tbl_application VALUES(NULL,'pb','Phone book','http://localhost/pb')",
				"INSERT INTO tbl_application VALUES(NULL,'cal','Calendar','http://localhost/cal')",
				"INSERT INTO tbl_device VALUES(NULL,1,100,'pw','phone','English')",
				"INSERT INTO tbl_device VALUES(NULL,1,101,'pw1','phone','German')",
				"INSERT INTO tbl_button VALUES(1,1,1)", "INSERT INTO tbl_button VALUES(1,2,2)",
				"INSERT INTO tbl_ldap_usr_grp VALUES(NULL,'sales','Sales people')",
				"INSERT INTO tbl_usrgrp_device_map VALUES(1,1)",
				"INSERT INTO tbl_ldap_configs VALUES(NULL,'sales.cfg','yes')",
				"INSERT INTO tbl_ldap_map_grp_conf VALUES(1,2)" }) {
			execute(sql);
		}
	}

	/**
	 * Prints one line per table as "name: rows" in query's format. Comparing two dumps as strings
	 * checks every seeded table, ids included, in one assertion.
	 */
	static String dump() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String table : TABLES.split(",")) {
			sb.append(table).append(": ").append(query("SELECT * FROM " + table)).append("\n");
		}
		return sb.toString();
	}

	/**
	 * The mocked response's output stream copies each byte into out, so the whole body written by
	 * doGet is decoded as UTF-8 afterwards.
	 */
	static String export() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpServletResponse response = response();
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) { out.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		});
		init(new ExportServlet()).doGet(request(), response);
		return out.toString("UTF-8");
	}

	/** A multipart POST of the import form: importMode first, then the file. */
	HttpServletRequest multipart(HttpSession session, String mode, String csv) throws IOException {
		// Builds the body with CRLF line endings and a closing delimiter with trailing dashes.
		// importMode comes before the file part.
		String b = "XciBoundary";
		byte[] body = ("--" + b + "\r\nContent-Disposition: form-data; name=\"importMode\"\r\n\r\n" + mode + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"export.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ csv + "\r\n--" + b + "--\r\n").getBytes("UTF-8");
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		HttpServletRequest request = request(session);
		when(request.getMethod()).thenReturn("POST");
		when(request.getContentType()).thenReturn("multipart/form-data; boundary=" + b);
		// The length is the byte count of the encoded body, not the character count of the
		// strings.
		when(request.getContentLength()).thenReturn(body.length);
		// The answer runs at the moment the servlet requests the stream. Sampling the lock there
		// lets a test assert that the import took the lock before reading the file.
		when(request.getInputStream()).thenAnswer(i -> {
			lockedWhileReading = new DBLock().isDBLocked();
			return new ServletInputStream() {
				public int read() { return in.read(); }
				// Reports finished once the byte array has been read to the end.
				public boolean isFinished() { return in.available() == 0; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener l) { }
			};
		});
		return request;
	}

	/**
	 * Every import, including refused ones, must redirect back to device_import.jsp; its results
	 * are read from the returned session's attributes.
	 */
	HttpSession importCsv(String mode, String csv) throws Exception {
		HttpSession session = session(true);
		HttpServletResponse response = response();
		init(new ImportServlet()).doPost(multipart(session, mode, csv), response);
		assertEquals("device_import.jsp", redirect(response));
		return session;
	}

	@Test
	public void exportWritesTheDevicesAsCsv() throws Exception {
		seed();
		// Exact equality also pins down the column order, the group and button encoding, and the
		// trailing empty fields.
		assertEquals(CSV, export());
	}

	@Test
	public void exportedCsvImportsAgainInCreateMode() throws Exception {
		// Round trip: the seeded data is exported, the database is reset, and the CSV is imported
		// in create mode, which must reproduce the same rows and ids and the same CSV.
		seed();
		String before = dump();
		String csv = export();
		// The reset empties the tables again, so the import itself recreates every row that before
		// holds.
		freshInstallation();
		HttpSession session = importCsv("IMPORTMODE_CREATE", csv);
		// The lock was held while the upload was read, and the next line checks that it is
		// released afterwards.
		assertTrue(lockedWhileReading);
		assertFalse(new DBLock().isDBLocked());
		assertEquals(before, dump());
		assertEquals(2, session.getAttribute("allDeviceNumber"));
		assertEquals(2, session.getAttribute("importedDeviceNumber"));
		assertEquals(0, session.getAttribute("failedDeviceNumber"));
		assertEquals("sales.cfg", session.getAttribute("usedLdaps"));
		assertTrue(((String) session.getAttribute("ServletResponse")).startsWith("Import successfully finished!"));
		// The import creates sales.cfg in the configuration store, with SSL off.
		assertEquals("no", new ConfigDBClient("sales.cfg").readConfigMap("LDAPConfigFile").get("DBEnv.IsSsl"));
		assertEquals(csv, export());
	}

	@Test
	public void updateModeKeepsRowsAddsNewOnesAndSkipsRowsWithoutExtension() throws Exception {
		seed();
		// Update mode with three rows. Extension 100 already exists, so its password stays pw. 102
		// is new and is added with group support and button 3 for pb. The row with an empty
		// extension is skipped and not counted, giving allDeviceNumber 2, importedDeviceNumber 1
		// and failedDeviceNumber 0.
		HttpSession session = importCsv("IMPORTMODE_UPDATE", HEADER
				+ ROW + "100;changed;phone;English;;\n"
				+ ROW + "102;pw2;phone;English;support@Support desk#support.cfg;3@pb#Phone book#http://localhost/pb\n"
				+ ROW + ";pw3;phone;English;;\n");
		assertEquals(2, session.getAttribute("allDeviceNumber"));
		assertEquals(1, session.getAttribute("importedDeviceNumber"));
		assertEquals(0, session.getAttribute("failedDeviceNumber"));
		assertEquals("support.cfg", session.getAttribute("usedLdaps"));
		assertEquals("100|pw;101|pw1;102|pw2", query("SELECT extension, password FROM tbl_device ORDER BY extension"));
		// Rows are device, button, application: the new device 3 gets button 3 bound to
		// application 1, pb.
		assertEquals("1|1|1;1|2|2;3|3|1", query("SELECT * FROM tbl_button"));
		// Follows device 3 through its group mapping to the group and its LDAP configuration,
		// showing that both were created by the import. desc is quoted because it is an SQL
		// keyword.
		assertEquals("support|Support desk|support.cfg", query("SELECT g.name, g.\"desc\", c.name FROM tbl_usrgrp_device_map m, tbl_ldap_usr_grp g,"
				+ " tbl_ldap_map_grp_conf gc, tbl_ldap_configs c WHERE m.device_id=3 AND g.id=m.grp_id AND gc.usrgrpid=g.id AND c.id=gc.ldapconfid"));
	}

	@Test
	public void importWithFailureChangesNothingUntilAppliedWithErrors() throws Exception {
		seed();
		String before = dump();
		// a group with '#' but no LDAP configuration name fails
		HttpSession session = importCsv("IMPORTMODE_UPDATE", HEADER + ROW + "102;pw2;phone;English;support@Support desk#;\n");
		// The failed row is only counted. No ServletResponse is set and the dump is unchanged, so
		// nothing was written.
		assertEquals(1, session.getAttribute("failedDeviceNumber"));
		assertNull(session.getAttribute("ServletResponse"));
		assertEquals(before, dump());

		// while another import holds the lock, the import is not applied and the lock stays
		new DBLock().createLock();
		// The request carries only the action and the session of the failed import, so applying
		// with errors works from the state that import left in the session.
		init(new ImportServlet()).doGet(request(session, "action", "doImportWithErrors"), response());
		assertEquals("A running import locks the database, please wait while it finishes.", session.getAttribute("ServletResponse"));
		assertTrue(new DBLock().isDBLocked());
		assertEquals(before, dump());
		new DBLock().releaseLock();

		HttpServletResponse response = response();
		init(new ImportServlet()).doGet(request(session, "action", "doImportWithErrors"), response);
		assertEquals("device_import.jsp", redirect(response));
		assertTrue(((String) session.getAttribute("ServletResponse")).startsWith("Import finished!"));
		// With errors applied, device 102 is added even though its group failed.
		assertEquals("100;101;102", query("SELECT extension FROM tbl_device ORDER BY extension"));
		assertFalse(new DBLock().isDBLocked());
	}

	@Test
	public void malformedRowsAndButtonsFailWithoutLosingData() throws Exception {
		seed();
		String before = dump();
		// a row with more fields than the header: the file is not imported, and create mode empties nothing
		HttpSession session = importCsv("IMPORTMODE_CREATE", HEADER + ROW + "102;pw2;phone;English;;;extra\n");
		assertEquals("Reading the import file failed! Nothing was imported.", session.getAttribute("ServletResponse"));
		// No statistics are set, because reading stopped before any row was counted.
		assertNull(session.getAttribute("allDeviceNumber"));
		assertEquals(before, dump());
		// a button number that is not a number fails its device, and the statistics are shown
		session = importCsv("IMPORTMODE_UPDATE", HEADER + ROW + "102;pw2;phone;English;;x@pb#Phone book#http://localhost/pb\n");
		assertEquals(1, session.getAttribute("allDeviceNumber"));
		assertEquals(1, session.getAttribute("failedDeviceNumber"));
		// The device with the bad button number is counted as failed and nothing is written.
		assertEquals(before, dump());
		assertFalse(new DBLock().isDBLocked());
	}

	@Test
	public void whileLockedImportAndDeviceAddAreRefused() throws Exception {
		seed();
		String before = dump();
		// Simulates another running import. The lock must stay in place after both refusals, and
		// it is released at the end so it does not outlive the test.
		new DBLock().createLock();
		HttpSession session = importCsv("IMPORTMODE_UPDATE", HEADER + ROW + "102;pw2;phone;English;;\n");
		assertEquals("A running import locks the database, please wait while it finishes.", session.getAttribute("ServletResponse"));

		HttpServletResponse response = response();
		// This request would otherwise add extension 103 on adapter 1 in domain 1.
		HttpServletRequest request = request(session, "capInsides", "1", "domains", "1", "extension", "103");
		init(new DeviceAddServlet()).doPost(request, response);
		assertEquals("device_add.jsp", redirect(response));
		assertEquals("A running import locks the database, please wait while it finishes.", session.getAttribute("DeviceAddServletResponse"));
		assertEquals(before, dump());
		assertTrue(new DBLock().isDBLocked());
		new DBLock().releaseLock();
	}
}
