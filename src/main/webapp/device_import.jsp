<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>XCI GUI - Import / export</title></head>
<body>
<h2>Import / export of devices</h2>
<%@ include file="menu.jsp" %>
<%
	String[] messages = { "ServletResponse", "ExportServletResponse" };
	for (String name : messages) {
		if (session.getAttribute(name) != null) {
%><p style="color:red"><%= session.getAttribute(name) %></p><%
			session.removeAttribute(name);
		}
	}
	if (session.getAttribute("allDeviceNumber") != null) {
		Object failed = session.getAttribute("failedDeviceNumber");
%>
<table border="1">
	<tr><td>Devices in the file</td><td><%= session.getAttribute("allDeviceNumber") %></td></tr>
	<tr><td>New devices imported</td><td><%= session.getAttribute("importedDeviceNumber") %></td></tr>
	<tr><td>Failed devices</td><td><%= failed %></td></tr>
	<tr><td>LDAP configurations used</td><td><%= session.getAttribute("usedLdaps") %></td></tr>
</table>
<%
		if (failed != null && ((Integer) failed) > 0) {
%><p style="color:red">Some devices failed, the database was not changed. <a href="ImportServlet?action=doImportWithErrors">Import anyway</a></p><%
		}
		session.removeAttribute("importedDeviceNumber");
		session.removeAttribute("allDeviceNumber");
		session.removeAttribute("failedDeviceNumber");
		session.removeAttribute("usedLdaps");
	}
%>
<h3>Import</h3>
<form method="post" action="ImportServlet" enctype="multipart/form-data">
	<select name="importMode">
		<option value="IMPORTMODE_UPDATE">Update: keep the existing devices, add the new ones</option>
		<option value="IMPORTMODE_CREATE">Create: replace all devices</option>
	</select>
	<input type="file" name="file">
	<input type="submit" value="Import">
</form>
<h3>Export</h3>
<p><a href="ExportServlet">Export all devices as CSV</a></p>
</body>
</html>
