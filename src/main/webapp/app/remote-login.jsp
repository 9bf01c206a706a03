<%-- Remote log-in: RemoteLoginResponseServlet includes this page, which posts the tokens it was
     given to the requesting site's response endpoint (RemoteLoginEndpointServlet). --%>
<%@ page contentType="text/html; charset=UTF-8" session="false" import="org.apache.commons.lang.StringEscapeUtils" %>
<%!
   private static String attribute(javax.servlet.http.HttpServletRequest request, String name) {
      return StringEscapeUtils.escapeHtml((String) request.getAttribute("h5dr.remotelogin." + name));
   }
%>
<!DOCTYPE html>
<html>
<head><title>Remote log-in</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= attribute(request, "responseendpoint") %>">
   <input type="hidden" name="requestid" value="<%= attribute(request, "requestid") %>">
   <input type="hidden" name="samltoken" value="<%= attribute(request, "samltoken") %>">
   <input type="hidden" name="refreshtoken" value="<%= attribute(request, "refreshtoken") %>">
   <noscript><button type="submit">Continue</button></noscript>
</form>
</body>
</html>
