package src;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Suspends an address after repeated failed logins. Wraps a connection to the core database:
 * tbl_bench holds one row per suspected address (ban_id, type, date of the last failure in
 * milliseconds, num_of_fails), tbl_bench_config holds the settings as name/value rows.
 * An address is suspended while num_of_fails &gt;= max_failures and the last failure is less than
 * suspension_time seconds ago.
 */
public class SuspensionBench {

	/** The type of a bench entry whose ban_id is an IP address. */
	public static final String IP_TYPE = "IP";

	private static final String CONF_ENABLED = "enabled";
	private static final String CONF_MASTER_LOGIN = "master_login";
	private static final String CONF_MAX_FAILURES = "max_failures";
	private static final String CONF_SUSPENSION_TIME = "suspension_time";

	/** The loopback addresses of this machine, let through while master login is on; Jetty gives IPv6 in brackets. */
	private static final List<String> LOOPBACK = Arrays.asList("127.0.0.1", "::1", "0:0:0:0:0:0:0:1", "[::1]", "[0:0:0:0:0:0:0:1]");

	private static Logger logger = Logger.getLogger(SuspensionBench.class);

	private Connection dbcon;

	public SuspensionBench(Connection dbcon) {
		this.dbcon = dbcon;
	}

	/**
	 * Statements are made on the wrapped connection. The caller must close them.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return dbcon.prepareStatement(sql);
	}

	/**
	 * Closes the connection given to the constructor, so the bench cannot be used afterwards.
	 */
	public void close() throws SQLException {
		dbcon.close();
	}

	public boolean isEnabled() throws SQLException {
		// Only the exact text "true" enables it. A missing row gives null, which counts as
		// disabled.
		return "true".equals(getConfig(CONF_ENABLED));
	}

	public void setEnabled(boolean enabled) throws SQLException {
		setConfig(CONF_ENABLED, String.valueOf(enabled));
	}

	public void setMasterLogin(boolean masterLogin) throws SQLException {
		setConfig(CONF_MASTER_LOGIN, String.valueOf(masterLogin));
	}

	/**
	 * @return true for an address that is never suspended: a loopback address of this machine
	 * while master login is on
	 */
	public boolean isPassIP(String ip) throws SQLException {
		// A missing master_login row counts as off, so loopback addresses are then treated like
		// any other address.
		return "true".equals(getConfig(CONF_MASTER_LOGIN)) && LOOPBACK.contains(ip);
	}

	/**
	 * Counts a failed login of the address. A failure after a quiet time of suspension_time
	 * seconds starts the count again.
	 * @return the time now and the end of the address's suspension (now when not suspended)
	 */
	public SuspInfo sitOut(String ip, String type) throws SQLException {
		// Read once and used for the row's date and for both returned dates, so they agree
		// exactly.
		long now = System.currentTimeMillis();
		long length = getSuspensionMillis();
		// Stays 1 for a new address and for a failure after the window has run out. Example with
		// suspension_time 300: failures at t and t+200 s count 2, but a failure at t+400 s counts
		// 1 again.
		int fails = 1;
		PreparedStatement ps = dbcon.prepareStatement("select id, date, num_of_fails from tbl_bench where ban_id=? and type=?");
		ps.setString(1, ip);
		ps.setString(2, type);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			int id = rs.getInt("id");
			// Strictly less: a failure exactly length ms after the last one starts the count
			// again.
			if (now < rs.getLong("date") + length) {
				fails = rs.getInt("num_of_fails") + 1;
			}
			rs.close();
			ps.close();
			// The date always moves to now, so the window is measured from the latest failure and
			// each further failure extends it.
			ps = dbcon.prepareStatement("update tbl_bench set date=?, num_of_fails=? where id=?");
			ps.setLong(1, now);
			ps.setInt(2, fails);
			ps.setInt(3, id);
		} else {
			rs.close();
			ps.close();
			ps = dbcon.prepareStatement("insert into tbl_bench (ban_id, type, date, num_of_fails) values (?, ?, ?, ?)");
			ps.setString(1, ip);
			ps.setString(2, type);
			ps.setLong(3, now);
			ps.setInt(4, fails);
		}
		ps.executeUpdate();
		ps.close();
		// Example with max_failures 3 and suspension_time 300: the third failure inside the window
		// gives end = now + 300000 ms.
		long end = (fails >= getMaxFailures()) ? now + length : now;
		logger.debug("sitOut(): " + type + " " + ip + " failed " + fails + " time(s), suspended until " + new Date(end));
		return new SuspInfo(new Date(now), new Date(end));
	}

	/**
	 * Called after a right password: forgets the failures of the address unless it is still
	 * suspended.
	 * @return the time now and the end of the address's suspension (now when not suspended)
	 */
	public SuspInfo removeFromBench(String ip, String type) throws SQLException {
		long now = System.currentTimeMillis();
		long end = now;
		PreparedStatement ps = dbcon.prepareStatement("select date, num_of_fails from tbl_bench where ban_id=? and type=?");
		ps.setString(1, ip);
		ps.setString(2, type);
		ResultSet rs = ps.executeQuery();
		// Settings are read only when the address has a row. A count below max_failures never
		// keeps the address suspended.
		if (rs.next() && rs.getInt("num_of_fails") >= getMaxFailures()) {
			long suspendedUntil = rs.getLong("date") + getSuspensionMillis();
			if (now < suspendedUntil) {
				end = suspendedUntil;
			}
		}
		rs.close();
		ps.close();
		// The row is deleted only when the address is not suspended. A suspended address keeps its
		// count and date, so the suspension still ends at the same time.
		if (end == now) {
			ps = dbcon.prepareStatement("delete from tbl_bench where ban_id=? and type=?");
			ps.setString(1, ip);
			ps.setString(2, type);
			ps.executeUpdate();
			ps.close();
		} else {
			logger.debug("removeFromBench(): " + type + " " + ip + " is suspended until " + new Date(end));
		}
		return new SuspInfo(new Date(now), new Date(end));
	}

	private int getMaxFailures() throws SQLException {
		// A missing row gives null, and parseInt then throws NumberFormatException.
		return Integer.parseInt(getConfig(CONF_MAX_FAILURES));
	}

	private long getSuspensionMillis() throws SQLException {
		// Stored in seconds. Example: 300 gives 300000 ms. The product is a long, so large values
		// do not wrap.
		return Long.parseLong(getConfig(CONF_SUSPENSION_TIME)) * 1000L;
	}

	/**
	 * @return the value of the setting, or null if there is no such row
	 */
	private String getConfig(String name) throws SQLException {
		String value = null;
		PreparedStatement ps = dbcon.prepareStatement("select value from tbl_bench_config where name=?");
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			// If a name has several rows, the first one the database returns is used.
			value = rs.getString(1);
		}
		rs.close();
		ps.close();
		return value;
	}

	private void setConfig(String name, String value) throws SQLException {
		// Only updates. A name without a row stays missing, and the call changes nothing.
		PreparedStatement ps = dbcon.prepareStatement("update tbl_bench_config set value=? where name=?");
		ps.setString(1, value);
		ps.setString(2, name);
		ps.executeUpdate();
		ps.close();
	}
}
