<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,cgn.xci.gui.dataTypes.DataCapInside,cgn.xci.gui.dataTypes.DataDevice,cgn.xci.gui.dataTypes.DataDomain" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Devices</title></head>
<body>
<h2>Devices</h2>
<%@ include file="menu.jsp" %>
<%
	for (String name : new String[] { "DeviceModifyServletResponse", "DeviceDeleteServletResponse" }) {
		if (session.getAttribute(name) != null) {
%><p style="color:red"><%= session.getAttribute(name) %></p><%
			session.removeAttribute(name);
		}
	}
	// a servlet sending the user back here repeats the last search
	String adaptor = request.getParameter("adaptor");
	String extension = request.getParameter("extension");
	if (adaptor == null && session.getAttribute("prevPage") != null) {
		adaptor = (String) session.getAttribute("searchAdaptor");
		extension = (String) session.getAttribute("searchExtension");
	}
	session.removeAttribute("prevPage");
	extension = (extension == null) ? "" : extension.trim();
%>
<p><a href="DeviceAddServlet">Add devices</a></p>
<form method="get" action="device_search.jsp">
	Adapter <select name="adaptor">
		<option value="0">any</option>
<% for (DataCapInside ca : dbReader.getCapInsides()) { %>
		<option value="<%= ca.getCiId() %>" <%= String.valueOf(ca.getCiId()).equals(adaptor) ? "selected" : "" %>><%= ca.getName() %></option>
<% } %>
	</select>
	Extension <input type="text" name="extension" value="<%= extension %>">
	<input type="submit" value="Search">
</form>
<%
	if (adaptor != null) {
		session.setAttribute("searchAdaptor", adaptor);
		session.setAttribute("searchExtension", extension);
%>
<table border="1">
	<tr><th>Extension</th><th>Adapter</th><th>Domain</th><th></th><th></th></tr>
<%
		for (DataDevice device : dbReader.getDevicesByExtensionAndAdaptorId(Integer.parseInt(adaptor), extension)) {
			DataDomain domain = dbReader.getDomainByCidomId(device.getCidomId());
%>
	<tr>
		<td><%= device.getExtension() %></td>
		<td><%= device.getAdaptorName() %></td>
		<td><%= domain.getName() %></td>
		<td><a href="DeviceModifyServlet?id=<%= device.getDeviceId() %>&domainId=<%= domain.getDomainId() %>&adaptorName=<%= URLEncoder.encode(device.getAdaptorName(), "UTF-8") %>&adaptorId=<%= device.getAdaptorId() %>">modify</a></td>
		<td><a href="DeviceDeleteServlet?id=<%= device.getDeviceId() %>">delete</a></td>
	</tr>
<% 		} %>
</table>
<%	} %>
</body>
</html>
