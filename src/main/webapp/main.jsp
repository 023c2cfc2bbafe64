<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>XCI GUI</title></head>
<body>
<h2>XCI GUI</h2>
<%@ include file="menu.jsp" %>
<p>Open sessions: <%= cgn.xci.gui.beans.SessionCounter.getNumberOfSessionsCount() %></p>
</body>
</html>
