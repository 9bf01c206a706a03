/*
 * Calls the name-validation handler and the server-name handlers as a signed-in user of the stub
 * world. It checks both the accept/refuse answer and the site names and references returned. One
 * stub site serves all tests in the class.
 */
package com.vmware.srm.client.infrastructure.validation;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;

import standin.StandIn;

/**
 * Name validation of new and renamed SRM objects, and the names of the sites' servers, for the
 * administrator of site A of stubs/world.json.
 */
public class NamesTest {

   /**
    * Query suffix for handlers that need the SRM A context.
    */
   private static final String SRM = "?mode=srm&srmGuid=" + DrUser.SRM_A;

   private static StandIn _site;

   @BeforeClass
   public static void startSite() throws Exception {
      _site = StandIn.start(Path.of("stubs/world.json"));
   }

   @AfterClass
   public static void stopSite() {
      _site.stop();
   }

   /**
    * When editMode is true, the name is checked against the object itself, sent as moRef. When it
    * is false, the name is checked for a new object under a location, sent as locationRef. Only
    * data.result is read.
    */
   private static boolean valid(DrUser user, boolean editMode, String name, String moRef, String type)
         throws Exception {
      JsonNode answer = user.answer("getNameValidationData?mode=free", "{'editMode':" + editMode + ",'name':'" + name
            + "','" + (editMode ? "moRef" : "locationRef") + "':" + moRef + ",'targetType':'" + type + "'}");
      return answer.at("/data/result").asBoolean();
   }

   @Test
   public void validationRefusesASiblingsNameAndAcceptsAFreshOne() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         DrUser user = new DrUser(app);
         String root = DrUser.moRef("DrServiceInstance", "DrServiceInstance", DrUser.SRM_A);
         // "Web tier" already names a recovery plan under the root in the stub world, so it is
         // refused, while "Fresh" is accepted.
         assertEquals(false, valid(user, false, "Web tier", root, "DrRecoveryRecoveryPlan"));
         assertEquals(true, valid(user, false, "Fresh", root, "DrRecoveryRecoveryPlan"));
         String group = DrUser.moRef("DrReplicationVmProtectionGroup", "group-2", DrUser.SRM_A);
         // Renaming group-2 to a sibling group's name is refused.
         assertEquals(false, valid(user, true, "Gold storage", group, "DrReplicationProtectionGroup"));
         assertEquals(true, valid(user, true, "Fresh", group, "DrReplicationProtectionGroup"));
      }
   }

   @Test
   public void namesHandlersAnswerTheServersNames() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         DrUser user = new DrUser(app);
         JsonNode srmSites = user.answer("getSrmSitesNameData" + SRM, null).get("data");
         // Also checks that the remote site's reference carries SRM B's GUID.
         assertEquals("srm-a srm-b " + DrUser.SRM_B, srmSites.get("localSiteName").asText() + " "
               + srmSites.get("remoteSiteName").asText() + " " + srmSites.at("/remoteSiteRef/serverGuid").asText());
         // The vCenter GUID is sent as the input, and the first entry in the answer holds the
         // pair's site names.
         JsonNode allSrmSites = user.answer("getAllSrmSitesNameData?mode=free", "{'value':'" + DrUser.VC_A + "'}");
         assertEquals("srm-a srm-b", allSrmSites.at("/data/0/localSiteName").asText() + " "
               + allSrmSites.at("/data/0/remoteSiteName").asText());
         JsonNode vcSite = user.answer("getVcSiteInfoData" + SRM, "{'value':true}").get("data");
         // The site name comes with the vCenter root folder reference group-d1.
         assertEquals("vc-a group-d1", vcSite.get("siteName").asText() + " "
               + vcSite.at("/rootFolderRef/value").asText());
         assertEquals("vc-a", user.answer("getVcSiteNameInSrmPairData" + SRM, null).at("/data/siteName").asText());
         // Here the input is HMS A's GUID, which resolves to the same vCenter site name as the SRM
         // context does.
         assertEquals("vc-a", user.answer("getVcSiteNameInVrPairData?mode=free", "{'value':'" + DrUser.HMS_A + "'}")
               .at("/data/siteName").asText());
      }
   }
}
