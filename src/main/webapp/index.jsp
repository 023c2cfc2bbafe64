<%@ page contentType="text/html; charset=UTF-8" %>
<%
	String errorMsg = request.getParameter("errorMsg");
	if (errorMsg == null && session.getAttribute("errorMsg") != null) {
		errorMsg = session.getAttribute("errorMsg").toString();
		session.removeAttribute("errorMsg");
	}
%>
<html>
<head><title>XCI GUI - Login</title></head>
<body>
<h2>XCI GUI</h2>
<% if (errorMsg != null) { %><p style="color:red"><%= errorMsg %></p><% } %>
<form method="post" action="authenticate.jsp">
	<table>
		<tr><td>User name</td><td><input type="text" name="username"></td></tr>
		<tr><td>Password</td><td><input type="password" name="password"></td></tr>
	</table>
	<input type="submit" value="Login">
</form>
</body>
</html>
