<%-- Shown after an OAuth2 sign-out (OAuth2AuthenticationStrategy includes it). --%>
<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<!DOCTYPE html>
<html>
<head><title>Signed out</title></head>
<body>
<p>You have signed out.</p>
<p><a href="/dr/authentication/login">Sign in again</a></p>
</body>
</html>
