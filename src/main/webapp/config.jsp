<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.dataTypes.DataConfiguration" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Configuration</title></head>
<body>
<h2>General configuration</h2>
<%@ include file="menu.jsp" %>
<%
	if (session.getAttribute("ConfigUpdateServletResponse") != null) {
%><p style="color:red"><%= session.getAttribute("ConfigUpdateServletResponse") %></p><%
		session.removeAttribute("ConfigUpdateServletResponse");
	}
	if (session.getAttribute("modified") != null) {
%><p>The configuration was updated.</p><%
		session.removeAttribute("modified");
	}
%>
<form method="post" action="ConfigurationUpdateServlet">
	<table border="1">
		<tr><th>Name</th><th>Value</th><th>Description</th></tr>
<% for (DataConfiguration conf : dbReader.getNotHiddenConfiguration()) { %>
		<tr>
			<td><%= conf.getName() %></td>
			<td><input type="text" name="config:<%= conf.getName() %>" value="<%= conf.getValue() %>"></td>
			<td><%= conf.getDescription() %></td>
		</tr>
<% } %>
	</table>
	<input type="submit" value="Save">
</form>
</body>
</html>
