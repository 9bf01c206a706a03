package com.vmware.srm.client.infrastructure.health;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.vmware.srm.client.infrastructure.DrWebApp;
import com.vmware.srm.client.topology.impl.init.Config;

import standin.StandIn;

public class HealthTest {

   private static final ObjectMapper MAPPER = new ObjectMapper();

   @Test
   public void okWhenTheSiteAnswers() throws Exception {
      StandIn site = StandIn.start(Path.of("stubs/world.json"));
      try (DrWebApp app = new DrWebApp()) {
         assertEquals(MAPPER.readTree("{\"status\":1,\"msg\":\"OK\"}"),
               MAPPER.readTree(app.get("/health").body()));
      } finally {
         site.stop();
      }
   }

   @Test
   public void pscErrorWhenTheLookupServiceIsDown() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         assertEquals(16, status(app));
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
      return MAPPER.readTree(app.get("/health").body()).get("status").asInt();
   }
}
