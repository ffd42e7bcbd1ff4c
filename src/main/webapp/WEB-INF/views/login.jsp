<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- Login page of /login and /home: posts the credentials to /login (JSON answer), then opens the GUI.
     With a logged-in user in the configuration it shows that user instead of the form, and the
     password change form when the user must change the password. --%>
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
<p id="user" hidden>Logged in as <span id="fullname"></span>.
    <a href="${pageContext.request.contextPath}/gui/">Open the server console</a>
    <a href="${pageContext.request.contextPath}/logout?redirectTo=${pageContext.request.contextPath}/login">Log out</a></p>
<form id="changepwd" hidden>
    <label>New password <input name="p" type="password" autocomplete="new-password"></label>
    <button type="submit">Change password</button>
    <output id="changed"></output>
</form>
<script>
var config = JSON.parse(document.body.dataset.config);
if (config.username) {
    document.getElementById('login').hidden = true;
    document.getElementById('user').hidden = false;
    document.getElementById('fullname').textContent = config.fullname;
    document.getElementById('changepwd').hidden = !config.updatePasswordRequired;
}
document.getElementById('changepwd').addEventListener('submit', function (e) {
    e.preventDefault();
    fetch('${pageContext.request.contextPath}/changepwd', {method: 'POST', body: new URLSearchParams(new FormData(e.target))})
        .then(function (r) { return r.ok ? 'Password changed' : r.json().then(function (j) { return j.error; }, function () { return r.status; }); })
        .then(function (t) { document.getElementById('changed').textContent = t; });
});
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
