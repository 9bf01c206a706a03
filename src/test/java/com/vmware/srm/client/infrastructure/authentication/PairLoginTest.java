/*
 * Logs site A's administrator in, then logs the paired SRM_B server in through getPairLoginData
 * and checks the pair's status before and after. A wrong login leaves the pair unauthenticated,
 * while site B's password makes the remote site, the site authentication query and both vCenter
 * site names available. The StandIn site is started per test and stopped in finally, whether or
 * not the web app starts.
 */
package com.vmware.srm.client.infrastructure.authentication;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;

import standin.StandIn;

/**
 * Logging the paired site's servers in with a user and password of that site.
 */
public class PairLoginTest {

   /**
    * vCenter A paired with SRM B, used by both status queries.
    */
   private static final String PAIR = "{'serverGuid':'" + DrUser.VC_A + "','pairServerGuid':'" + DrUser.SRM_B + "'}";

   private static String login(String password) {
      return "{'guid':'" + DrUser.SRM_B + "','user':'administrator@vsphere.local','password':'" + password + "'}";
   }

   @Test
   public void aWrongPasswordFailsAndTheRightOneMakesThePairReachable() throws Exception {
      StandIn site = StandIn.start(Path.of("stubs/world.json"));
      try (DrWebApp app = new DrWebApp()) {
         DrUser user = new DrUser(app);
         assertEquals("Wrong user name or password.",
               user.answer("getPairLoginData?mode=free", login("Admin-A1!")).at("/fault/message").asText());
         assertEquals(false, user.answer("getRemoteSiteData?mode=free", PAIR).at("/data/remoteSiteAuthenticated")
               .asBoolean());

         assertEquals(true, user.answer("getPairLoginData?mode=free", login("Admin-B1!")).get("successful").asBoolean());
         assertEquals(true, user.answer("getRemoteSiteData?mode=free", PAIR).at("/data/remoteSiteAuthenticated")
               .asBoolean());
         assertEquals(true, user.answer("getSiteAuthenticatedData?mode=free", PAIR).at("/data/authenticated")
               .asBoolean());
         // The two names are joined with a space so one assertion checks local vc-a and remote
         // vc-b together.
         JsonNode vcSites = user.answer("getVcSitesNameData?mode=srm&srmGuid=" + DrUser.SRM_A, null).get("data");
         assertEquals("vc-a vc-b", vcSites.get("localSiteName").asText() + " " + vcSites.get("remoteSiteName").asText());
      } finally {
         site.stop();
      }
   }
}
