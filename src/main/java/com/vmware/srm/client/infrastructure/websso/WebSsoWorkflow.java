/*
 * Gives the WebSSO login and logout workflows shared helpers: joining a URL path, Base64 encoding
 * and decoding of UTF-8 text, and answering failures with an HTTP error status.
 */
package com.vmware.srm.client.infrastructure.websso;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the WebSSO login and logout workflows.
 */
public abstract class WebSsoWorkflow {

   private static final Logger LOGGER = LoggerFactory.getLogger(WebSsoWorkflow.class);

   /**
    * Appends the path to the path of the base URL, with one slash between them.
    */
   public static URI addPath(URI base, String path) throws URISyntaxException {
      // For a base path /app/ and the path /sso, the joined path is /app/sso; the base's query and
      // fragment are dropped.
      String joined = StringUtils.removeEnd(base.getPath(), "/") + "/" + StringUtils.removeStart(path, "/");
      return new URI(base.getScheme(), base.getAuthority(), joined, null, null);
   }

   protected String encodeBase64(String value) {
      return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
   }

   protected String decodeBase64(String value) {
      return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
   }

   protected void handleError(HttpServletResponse response, Exception exc) {
      // The exception's localized message becomes the error text, sent with status 500.
      handleError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exc.getLocalizedMessage());
   }

   protected void handleError(HttpServletResponse response, int status, String msg) {
      try {
         response.sendError(status, msg);
      } catch (IOException e) {
         LOGGER.error("Failed to send error {} '{}'.", status, msg, e);
      }
   }
}
