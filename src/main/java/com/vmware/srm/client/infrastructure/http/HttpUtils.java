package com.vmware.srm.client.infrastructure.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpUtils {

   public static final String METHOD_GET = "GET";

   public static final String METHOD_POST = "POST";

   /**
    * Returns the last segment of the request URI (no query string): "/a/b/c" gives "c", while
    * "/a/b/" and a URI without '/' are returned unchanged.
    */
   public static String getPath(final HttpServletRequest request) {

      final String path = request.getRequestURI();
      final int index = path.lastIndexOf('/');

      // If path does not contain '/'
      // or if '/' is the last char in the url
      if (index == -1 || index == path.length() - 1) {
         return path;
      }

      // Return the part after the last '/'
      return path.substring(index + 1);
   }

   public static void setNoCache(final HttpServletResponse response) {
      // setHeader replaces any Cache-Control value set earlier.
      response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
   }
}
