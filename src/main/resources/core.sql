-- Schema of the core database (core.db) of the XCI GUI, with the rows a first login needs.
-- Statements end with a semicolon at the end of a line, and no string literal or comment holds one.
-- Column order matters: several inserts of the code use VALUES(NULL, ?, ...) without column names.

-- General configuration: login user and password, read by AuthenticateUserTag and SsoXCIServlet.
-- Rows with hidden=0 are listed on config.jsp and changed by ConfigurationUpdateServlet.
CREATE TABLE IF NOT EXISTS tbl_configuration (
	cfg_id INTEGER PRIMARY KEY,
	name TEXT,
	value TEXT,
	description TEXT,
	hidden INTEGER DEFAULT 0
);

-- Connectivity adapters
CREATE TABLE IF NOT EXISTS tbl_adaptor (
	ci_id INTEGER PRIMARY KEY,
	name TEXT,
	ip TEXT,
	port INTEGER,
	num_char INTEGER
);

-- Domains
CREATE TABLE IF NOT EXISTS tbl_domain (
	domain_id INTEGER PRIMARY KEY,
	name TEXT,
	country_code TEXT,
	nat_prefix TEXT,
	internat_prefix TEXT,
	outside_access TEXT,
	area_code TEXT,
	main_number TEXT,
	vnr TEXT
);

-- Adapter/domain links, the key comes last: VALUES(?, ?, NULL)
CREATE TABLE IF NOT EXISTS tbl_ci_domain (
	ci_id INTEGER,
	domain_id INTEGER,
	cidom_id INTEGER PRIMARY KEY
);

-- Devices, the extension is compared and sorted as a number by the code; a deleted device's id is
-- not handed out again, as the buttons and user group rows of some deleted devices stay
CREATE TABLE IF NOT EXISTS tbl_device (
	device_id INTEGER PRIMARY KEY AUTOINCREMENT,
	cidom_id INTEGER,
	extension INTEGER,
	password TEXT,
	device_type TEXT,
	language TEXT
);

-- Buttons of a device, each linked to an XML application
CREATE TABLE IF NOT EXISTS tbl_button (
	device_id INTEGER,
	button INTEGER,
	xml_app_id INTEGER
);

-- XML applications
CREATE TABLE IF NOT EXISTS tbl_application (
	xml_app_id INTEGER PRIMARY KEY,
	name TEXT,
	description TEXT,
	url TEXT
);

-- User groups
CREATE TABLE IF NOT EXISTS tbl_ldap_usr_grp (
	id INTEGER PRIMARY KEY,
	name TEXT,
	"desc" TEXT
);

-- Device to user group
CREATE TABLE IF NOT EXISTS tbl_usrgrp_device_map (
	device_id INTEGER,
	grp_id INTEGER
);

-- LDAP configurations (components of type LDAPConfigFile), enabled is "yes" or "no"
CREATE TABLE IF NOT EXISTS tbl_ldap_configs (
	id INTEGER PRIMARY KEY,
	name TEXT,
	enabled TEXT
);

-- User group to LDAP configuration
CREATE TABLE IF NOT EXISTS tbl_ldap_map_grp_conf (
	usrgrpid INTEGER,
	ldapconfid INTEGER
);

-- Failed logins per address (src.SuspensionBench): date is the time of the last failure in milliseconds
CREATE TABLE IF NOT EXISTS tbl_bench (
	id INTEGER PRIMARY KEY,
	ban_id TEXT,
	type TEXT,
	date INTEGER,
	num_of_fails INTEGER
);

-- Settings of the failed-login suspension (src.SuspensionBench)
CREATE TABLE IF NOT EXISTS tbl_bench_config (
	id INTEGER PRIMARY KEY,
	name TEXT,
	value TEXT,
	"desc" TEXT
);

-- Other settings, e.g. key multildap with value enabled
CREATE TABLE IF NOT EXISTS tbl_settings (
	key TEXT,
	value TEXT
);

INSERT INTO tbl_configuration (name, value, description, hidden) VALUES ('username', 'admin', 'User name of the XCI GUI login', 0);
INSERT INTO tbl_configuration (name, value, description, hidden) VALUES ('password', 'admin', 'Password of the XCI GUI login', 0);

INSERT INTO tbl_bench_config (name, value, "desc") VALUES ('enabled', 'true', 'Suspend an address after repeated failed logins');
INSERT INTO tbl_bench_config (name, value, "desc") VALUES ('master_login', 'true', 'Never suspend logins from this machine (loopback address)');
INSERT INTO tbl_bench_config (name, value, "desc") VALUES ('max_failures', '3', 'Failed logins that start a suspension');
INSERT INTO tbl_bench_config (name, value, "desc") VALUES ('suspension_time', '300', 'Length of a suspension in seconds');

-- The default LDAP configuration, named by the CCS setting LDAPConfigFile
INSERT INTO tbl_ldap_configs (name, enabled) VALUES ('default.cfg', 'yes');
