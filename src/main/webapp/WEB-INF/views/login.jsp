<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Login page of /login and /home: posts the credentials to /login (JSON answer), then opens the GUI. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Log in</title></head>
<body data-config="${config}" data-messages="${messages}" data-version="${resourceVersion}">
<form id="login">
    <label>User <input name="u" autocomplete="username"></label>
    <label>Password <input name="p" type="password" autocomplete="current-password"></label>
    <button type="submit">Log in</button>
    <output id="result"></output>
</form>
<script>
document.getElementById('login').addEventListener('submit', function (e) {
    e.preventDefault();
    fetch('${pageContext.request.contextPath}/login', {method: 'POST', body: new URLSearchParams(new FormData(e.target))})
        .then(function (r) { return r.ok ? r.json() : Promise.reject(r.status); })
        .then(function (j) { return j.data ? (window.location = '${pageContext.request.contextPath}/gui/') : Promise.reject(j.error ? j.error.message : ''); })
        .catch(function (s) { document.getElementById('result').textContent = 'Login failed (' + s + ')'; });
});
</script>
</body>
</html>
