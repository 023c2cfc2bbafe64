/*
 * Stand-in for the installation of the CSTA server: when the web application starts, it creates the
 * CSTA work folder's data/ and config/ folders, and core.db from the shipped schema (core.sql) if it
 * is missing.
 */
package cgn.xci.stubs;

import cgn.xci.gui.beans.ConfigBean;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class Installation implements ServletContextListener {

	private static Logger logger = Logger.getLogger(Installation.class);

	public void contextInitialized(ServletContextEvent event) {
		ConfigBean config = ConfigBean.getInstance();
		new File(config.getCSTAWorkDir(), "config").mkdirs();
		File coreDb = new File(config.getCoreDbNameAndPath());
		coreDb.getParentFile().mkdirs();
		if (coreDb.exists()) {
			return;
		}
		try (InputStream in = Installation.class.getResourceAsStream("/core.sql");
				Connection dbcon = DriverManager.getConnection("jdbc:sqlite:" + coreDb.getPath());
				Statement stmt = dbcon.createStatement()) {
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
				if (!sql.isBlank()) {
					stmt.executeUpdate(sql);
				}
			}
			logger.info("core.db created: " + coreDb.getAbsolutePath());
		} catch (Exception e) {
			logger.error("core.db could not be created: " + coreDb.getAbsolutePath(), e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
