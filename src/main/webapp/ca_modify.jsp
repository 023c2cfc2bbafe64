<%@ page contentType="text/html; charset=UTF-8" import="cgn.xci.gui.dataTypes.DataDomain" %>
<jsp:useBean id="dbReader" class="cgn.xci.gui.beans.DbReaderBean" scope="page" />
<html>
<head><title>XCI GUI - Modify a connectivity adapter</title></head>
<body>
<h2>Modify a connectivity adapter</h2>
<%@ include file="menu.jsp" %>
<%
	String ciId = (String) session.getAttribute("ci_id");
	String bound = " ";
	for (DataDomain domain : dbReader.getDomainsByAdaptorId(ciId)) {
		bound += domain.getDomainId() + " ";
	}
%>
<form method="post" action="CaModifyServlet">
	<input type="hidden" name="ci_id" value="<%= ciId %>">
	<p>Name <input type="text" name="name" value="<%= session.getAttribute("name") %>"></p>
	<p>IP <input type="text" name="ip" value="<%= session.getAttribute("ip") %>"></p>
	<p>Port <input type="text" name="port" value="<%= session.getAttribute("port") %>"></p>
	<p>Chars to collect <input type="text" name="chars" value="<%= session.getAttribute("num_char") %>"></p>
	<p>Domains (unbinding a domain deletes its devices of this adapter)<br>
<% for (DataDomain domain : dbReader.getDomains()) { %>
		<input type="checkbox" name="inside_domains" value="<%= domain.getDomainId() %>" <%= bound.contains(" " + domain.getDomainId() + " ") ? "checked" : "" %>> <%= domain.getName() %><br>
<% } %>
	</p>
	<input type="submit" value="Save">
</form>
</body>
</html>
