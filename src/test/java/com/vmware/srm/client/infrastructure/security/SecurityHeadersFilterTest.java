/*
 * Checks that the security headers are added even to a 404 answer, which shows they apply to
 * responses beyond those of mapped pages.
 */
package com.vmware.srm.client.infrastructure.security;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpResponse;

import org.junit.Test;

import com.vmware.srm.client.infrastructure.DrWebApp;

public class SecurityHeadersFilterTest {

   @Test
   public void everyResponseCarriesThePolicies() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         // A path that no page maps still gets the headers.
         HttpResponse<String> response = app.get("/no-such-page");
         assertEquals(404, response.statusCode());
         assertEquals("no-referrer", response.headers().firstValue("Referrer-Policy").get());
         assertEquals("default-src 'self'; frame-ancestors 'self'",
               response.headers().firstValue("Content-Security-Policy").get());
      }
   }
}
