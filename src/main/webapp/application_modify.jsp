<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>XCI GUI - Modify an XML application</title></head>
<body>
<h2>Modify an XML application</h2>
<%@ include file="menu.jsp" %>
<form method="post" action="ApplicationModifyServlet">
	<input type="hidden" name="xml_app_id" value="<%= session.getAttribute("xml_app_id") %>">
	<p>Name <input type="text" name="name" value="<%= session.getAttribute("name") %>"></p>
	<p>Description <input type="text" name="description" value="<%= session.getAttribute("description") %>"></p>
	<p>URL <input type="text" name="url" value="<%= session.getAttribute("url") %>"></p>
	<input type="submit" value="Save">
</form>
</body>
</html>
