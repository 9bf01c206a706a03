/*
 * Checks three shapes of failure the UI can receive. A handler's failure arrives as a fault with
 * message, detail and operation id. A missing permission arrives as words inside data. An unknown
 * data path gets a 404. The StandIn site is started once for the class, and each test builds its
 * own web app.
 */
package com.vmware.srm.client.infrastructure.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;

import standin.StandIn;

/**
 * What the UI gets when a request fails.
 */
public class FaultsTest {

   private static StandIn _site;

   @BeforeClass
   public static void startSite() throws Exception {
      _site = StandIn.start(Path.of("stubs/world.json"));
   }

   @AfterClass
   public static void stopSite() {
      _site.stop();
   }

   @Test
   public void aHandlersFailureReachesTheUiAsAFaultWithMessageDetailAndOpId() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         // The paired site is not logged in.
         JsonNode fault = new DrUser(app).answer("getVcSiteInfoData?mode=srm&srmGuid=" + DrUser.SRM_A,
               "{'value':false}").get("fault");
         // The message names the unavailable pair server and the detail gives the cause. opId is
         // only checked to be text, not for a value.
         assertEquals("Pair server " + DrUser.SRM_B + " is not available.", fault.get("message").asText());
         assertEquals("The session is not authenticated.", fault.get("detail").asText());
         assertTrue(fault.toString(), fault.get("opId").isTextual());
      }
   }

   @Test
   public void aMissingPermissionIsToldInWords() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         // The viewer may not see the protection groups' folder.
         JsonNode answer = new DrUser(app, "viewer@vsphere.local", "Viewer-A1!").answer(
               "getNameValidationData?mode=free", "{'editMode':false,'name':'New','targetType':'DrFolder','locationRef':"
                     + DrUser.moRef("DrReplicationRootFolder", "DrReplicationRootFolder", DrUser.SRM_A) + "}");
         // This failure comes inside data.error, not as a fault. Only the start and end of the
         // detail are fixed, so the privilege named between them can vary, and the object appears
         // with type DrFolder.
         assertEquals("The name cannot be validated.", answer.at("/data/error/message").asText());
         String detail = answer.at("/data/error/detail").asText();
         assertTrue(detail, detail.startsWith("Permission to perform this operation was denied. You need the privilege")
               && detail.endsWith(" 'DrFolder:DrReplicationRootFolder:" + DrUser.SRM_A + "'."));
      }
   }

   @Test
   public void anUnknownPathIsNotFound() throws Exception {
      try (DrWebApp app = new DrWebApp()) {
         // post, unlike answer, returns the raw response, so its status can be read.
         assertEquals(404, new DrUser(app).post("getNothing?mode=free", null).statusCode());
      }
   }
}
