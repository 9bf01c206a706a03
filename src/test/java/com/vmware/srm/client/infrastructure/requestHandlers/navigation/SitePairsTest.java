/*
 * Checks the navigation data a signed-in user receives: the site pairs built from the stub world,
 * the ROBO pairs once the ROBO setting is turned on, and the error listed when a server is down.
 * Each test starts its own stub site and stops it in a finally block.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;
import com.vmware.srm.client.topology.impl.init.Config;

import standin.StandIn;

/**
 * The navigation lists of a signed-in user: site pairs, ROBO pairs and the errors of the local
 * servers.
 */
public class SitePairsTest {

   /**
    * Writes each name as text but each status as the JSON node itself, so a number prints as is,
    * for example "vc-a 0 - vc-b 1".
    */
   private static String pair(JsonNode serverPair) {
      return serverPair.at("/server/name").asText() + " " + serverPair.at("/server/status") + " - "
            + serverPair.at("/pairServer/name").asText() + " " + serverPair.at("/pairServer/status");
   }

   @Test
   public void sitePairsListBothSitesServersWithNamesAndStatus() throws Exception {
      StandIn site = StandIn.start(Path.of("stubs/world.json"));
      try (DrWebApp app = new DrWebApp()) {
         JsonNode pairs = new DrUser(app).answer("getDrSitePairs?mode=free", null).get("data");
         assertEquals(1, pairs.size());
         // 0 OK, 1 WARNING: the pair servers are not logged in yet.
         assertEquals("vc-a 0 - vc-b 1", pair(pairs.at("/0/vcPair")));
         assertEquals("srm-a 0 - srm-b 1", pair(pairs.at("/0/srmPairs/0")));
         assertEquals("hms-a 0 - hms-b 1", pair(pairs.at("/0/hmsPair")));
      } finally {
         site.stop();
      }
   }

   @Test
   public void roboPairsListAReplicationServerPairedWithItself() throws Exception {
      // The settings copy is the packaged dr-settings.properties with roboEnabled switched to
      // true, and it is deleted afterwards.
      Path settings = Path.of("target/classes/robo-settings.properties");
      Files.writeString(settings, Files.readString(Path.of("target/classes/dr-settings.properties"))
            .replace("roboEnabled=false", "roboEnabled=true"));
      // Must be set before DrWebApp starts so that the app reads the ROBO-enabled copy.
      System.setProperty(Config.SETTINGS_PROPERTY, settings.toAbsolutePath().toString());
      // Pairing HMS A with itself is the world change that gives one ROBO pair.
      StandIn site = DrUser.startSite(world -> DrUser.service(world, DrUser.HMS_A).put("pair", DrUser.HMS_A));
      try (DrWebApp app = new DrWebApp()) {
         JsonNode robo = new DrUser(app).answer("getRoboPairs?mode=free", null).get("data");
         assertEquals(1, robo.size());
         assertEquals("vc-a hms-a", robo.at("/0/vc/name").asText() + " " + robo.at("/0/hms/name").asText());
      } finally {
         site.stop();
         // The property is cleared before the file is deleted, so later tests go back to the
         // default settings.
         System.clearProperty(Config.SETTINGS_PROPERTY);
         Files.delete(settings);
      }
   }

   @Test
   public void errorsNameAServerThatIsDown() throws Exception {
      // Marking HMS A as down should produce exactly one error.
      StandIn site = DrUser.startSite(world -> DrUser.service(world, DrUser.HMS_A).put("down", true));
      try (DrWebApp app = new DrWebApp()) {
         JsonNode errors = new DrUser(app).answer("getErrors?mode=free", null).get("data");
         assertEquals(1, errors.size());
         // The error message is expected to name the endpoint of the HMS that is down; the whole
         // list is printed if it does not.
         assertTrue(errors.toString(),
               errors.at("/0/message").asText().contains("https://127.0.0.1:9443/hms/vmomi/sdk"));
      } finally {
         site.stop();
      }
   }
}
