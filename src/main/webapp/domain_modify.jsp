<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>XCI GUI - Modify a domain</title></head>
<body>
<h2>Modify a domain</h2>
<%@ include file="menu.jsp" %>
<form method="post" action="DomainModifyServlet">
	<input type="hidden" name="domain_id" value="<%= session.getAttribute("domainId") %>">
	<p>Name <input type="text" name="name" value="<%= session.getAttribute("name") %>"></p>
	<p>Country code <input type="text" name="countryCode" value="<%= session.getAttribute("countryCode") %>"></p>
	<p>National prefix <input type="text" name="natPrefix" value="<%= session.getAttribute("natPrefix") %>"></p>
	<p>International prefix <input type="text" name="internatPrefix" value="<%= session.getAttribute("internatPrefix") %>"></p>
	<p>Outside line access <input type="text" name="outsideAccess" value="<%= session.getAttribute("outsideAccess") %>"></p>
	<p>Area code <input type="text" name="areaCode" value="<%= session.getAttribute("areaCode") %>"></p>
	<p>Main number <input type="text" name="mainNumber" value="<%= session.getAttribute("mainNumber") %>"></p>
	<p>VNR <input type="text" name="vnr" value="<%= session.getAttribute("vnr") %>"></p>
	<input type="submit" value="Save">
</form>
</body>
</html>
