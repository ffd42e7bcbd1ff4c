<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Page of /data-app: hands the page configuration (JSON) to the browser application. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>data-app</title></head>
<body data-config="${config}" data-version="${resourceVersion}" data-branding="${brandingEnabled}">
<pre id="config"></pre>
<script>document.getElementById('config').textContent = document.body.dataset.config;</script>
</body>
</html>
