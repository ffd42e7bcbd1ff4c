<%-- Landing page of a SAML login started by the Designer: SamlServlet has stored the session token
     and the user name in cookies, which the Designer reads. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %>
<!DOCTYPE html>
<html>
<head><title>Logged in</title></head>
<body>
<p>You are logged in. You can close this window and return to the Designer.</p>
</body>
</html>
