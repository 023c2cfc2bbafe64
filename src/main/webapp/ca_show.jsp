<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.dataTypes.DataCapInside,cgn.xci.gui.dataTypes.DataDomain" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Connectivity adapters</title></head>
<body>
<h2>Connectivity adapters</h2>
<%@ include file="menu.jsp" %>
<%
	for (String name : new String[] { "CaAddServletResponse", "CaModifyServletResponse", "CaDeleteServletResponse" }) {
		if (session.getAttribute(name) != null) {
%><p style="color:red"><%= session.getAttribute(name) %></p><%
			session.removeAttribute(name);
		}
	}
%>
<table border="1">
	<tr><th>Name</th><th>IP</th><th>Port</th><th>Chars</th><th>Domains</th><th></th><th></th></tr>
<% for (DataCapInside ca : dbReader.getCapInsides()) { %>
	<tr>
		<td><%= ca.getName() %></td>
		<td><%= ca.getIp() %></td>
		<td><%= ca.getPort() %></td>
		<td><%= ca.getNumOfCharsToCollect() %></td>
		<td><% for (DataDomain domain : dbReader.getDomainsByAdaptorId(String.valueOf(ca.getCiId()))) { %><%= domain.getName() %> <% } %></td>
		<td><a href="CaModifyServlet?id=<%= ca.getCiId() %>">modify</a></td>
		<td><a href="CaDeleteServlet?id=<%= ca.getCiId() %>">delete</a></td>
	</tr>
<% } %>
</table>
<h3>Add a connectivity adapter</h3>
<form method="post" action="CaAddServlet">
	<p>Name <input type="text" name="name"></p>
	<p>IP <input type="text" name="ip"></p>
	<p>Port <input type="text" name="port"></p>
	<p>Chars to collect <input type="text" name="chars"></p>
	<p>Domains<br>
<% for (DataDomain domain : dbReader.getDomains()) { %>
		<input type="checkbox" name="inside_domains" value="<%= domain.getDomainId() %>"> <%= domain.getName() %><br>
<% } %>
	</p>
	<input type="submit" value="Add">
</form>
</body>
</html>
