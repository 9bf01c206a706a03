package com.vmware.srm.client.infrastructure.health;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.vmware.srm.client.infrastructure.DrWebApp;
import com.vmware.srm.client.topology.impl.init.Config;

import standin.StandIn;

public class HealthTest {

   private static final ObjectMapper MAPPER = new ObjectMapper();

   /**
    * OK while the site answers; once it stops, the next refresh (20 s after the last check)
    * answers a PSC error, and once it is back, OK again.
    */
   @Test
   public void okWhileTheSiteAnswersPscErrorOnceItStops() throws Exception {
      StandIn site = StandIn.start(Path.of("stubs/world.json"));
      try (DrWebApp app = new DrWebApp()) {
         assertEquals(MAPPER.readTree("{\"status\":1,\"msg\":\"OK\"}"),
               MAPPER.readTree(app.get("/health").body()));
         site.stop();
         assertEquals(16, awaitStatus(app, 16));
         site = StandIn.start(Path.of("stubs/world.json"));
         assertEquals(1, awaitStatus(app, 1));
      } finally {
         site.stop();
      }
   }

   @Test
   public void configErrorWhenTheSettingsAreUnreadable() throws Exception {
      Path missing = Files.createTempDirectory("dr").resolve("missing.properties");
      System.setProperty(Config.SETTINGS_PROPERTY, missing.toString());
      try (DrWebApp app = new DrWebApp()) {
         assertEquals(2, status(app));
      } finally {
         System.clearProperty(Config.SETTINGS_PROPERTY);
      }
   }

   private static int status(DrWebApp app) throws Exception {
      return MAPPER.readTree(app.send(HttpRequest.newBuilder(app.uri("/health")).timeout(Duration.ofSeconds(10)))
            .body()).get("status").asInt();
   }

   /** Asks for the health every second until it answers the status, for at most 40 s. */
   private static int awaitStatus(DrWebApp app, int expected) throws Exception {
      long end = System.nanoTime() + 40_000_000_000L;
      int status;
      while ((status = status(app)) != expected && System.nanoTime() < end) {
         Thread.sleep(1000);
      }
      return status;
   }
}
