/*
 * Checks that GET /locale answers with the locale taken from the request's Accept-Language header.
 */
package com.vmware.srm.client.infrastructure.localization;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpRequest;

import org.junit.Test;

import com.vmware.srm.client.infrastructure.DrWebApp;

public class LocalizationFilterTest {

   @Test
   public void answersTheRequestLocale() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         assertEquals("{\"locale\":\"fr-CA\"}", app.send(HttpRequest.newBuilder(app.uri("/locale"))
               .header("Accept-Language", "fr-CA")).body());
      }
   }
}
