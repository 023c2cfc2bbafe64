<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.dataTypes.DataDomain" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Domains</title></head>
<body>
<h2>Domains</h2>
<%@ include file="menu.jsp" %>
<%
	for (String name : new String[] { "DomainAddServletResponse", "DomainModifyServletResult", "DomainDeleteServletResponse" }) {
		if (session.getAttribute(name) != null) {
%><p style="color:red"><%= session.getAttribute(name) %></p><%
			session.removeAttribute(name);
		}
	}
%>
<table border="1">
	<tr><th>Name</th><th>Country code</th><th>National prefix</th><th>International prefix</th><th>Outside line access</th><th>Area code</th><th>Main number</th><th>VNR</th><th></th><th></th></tr>
<% for (DataDomain domain : dbReader.getDomains()) { %>
	<tr>
		<td><%= domain.getName() %></td>
		<td><%= domain.getCountyCode() %></td>
		<td><%= domain.getNatPrefix() %></td>
		<td><%= domain.getInternatPrefix() %></td>
		<td><%= domain.getOutSideAccess() %></td>
		<td><%= domain.getAreaCode() %></td>
		<td><%= domain.getMainNumber() %></td>
		<td><%= domain.getVnr() %></td>
		<td><a href="DomainModifyServlet?id=<%= domain.getDomainId() %>">modify</a></td>
		<td><a href="DomainDeleteServlet?id=<%= domain.getDomainId() %>">delete</a></td>
	</tr>
<% } %>
</table>
<h3>Add a domain</h3>
<form method="post" action="DomainAddServlet">
	<p>Name <input type="text" name="name"></p>
	<p>Country code <input type="text" name="countryCode"></p>
	<p>National prefix <input type="text" name="natPrefix"></p>
	<p>International prefix <input type="text" name="internatPrefix"></p>
	<p>Outside line access <input type="text" name="outsideLineAccess"></p>
	<p>Area code <input type="text" name="areaCode"></p>
	<p>Main number <input type="text" name="mainNumber"></p>
	<p>VNR <input type="text" name="vnr"></p>
	<input type="submit" value="Add">
</form>
</body>
</html>
