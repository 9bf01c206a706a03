/*
 * Checks site A's SRM and HMS connection data and the peers of SRM objects on site B. Each answer
 * is compared as a JSON tree against the values that stubs/world.json gives.
 */
package com.vmware.srm.client.infrastructure.connectivity;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;

import standin.StandIn;

/**
 * Whether the local SRM and HMS servers reach their remote sites and are logged in to them, and
 * the peers of SRM objects, for the administrator of site A of stubs/world.json.
 */
public class ConnectivityTest {

   @Test
   public void connectedDataAndPeersAnswerTheWorldsValues() throws Exception {
      StandIn site = StandIn.start(Path.of("stubs/world.json"));
      try (DrWebApp app = new DrWebApp()) {
         DrUser user = new DrUser(app);
         String srm = "?mode=srm&srmGuid=" + DrUser.SRM_A;
         // Both servers reach their remote site but are not logged in there, since this test does
         // no pair log-in.
         JsonNode notLoggedIn = DrUser.json("{'remoteSiteConnected':true,'authenticated':false}");
         assertEquals(notLoggedIn, user.answer("getSrmServerConnectedData" + srm, null).get("data"));
         assertEquals(notLoggedIn,
               user.answer("getHmsServerConnectedData?mode=hms&hmsGuid=" + DrUser.HMS_A, null).get("data"));
         // Peer ids follow the world file: plan-6 maps to plan-106 and folder-5 to folder-105 on
         // SRM_B.
         assertEquals(DrUser.json(DrUser.moRef("DrRecoveryRecoveryPlan", "plan-106", DrUser.SRM_B)),
               user.answer("getPeerObject" + srm, DrUser.moRef("DrRecoveryRecoveryPlan", "plan-6", DrUser.SRM_A))
                     .get("data"));
         assertEquals(DrUser.json(DrUser.moRef("DrRecoveryFolder", "folder-105", DrUser.SRM_B)),
               user.answer("getPeerObject" + srm, DrUser.moRef("DrRecoveryFolder", "folder-5", DrUser.SRM_A))
                     .get("data"));
      } finally {
         site.stop();
      }
   }
}
