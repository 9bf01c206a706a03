/*
 * Signs in as site A's viewer and, in one request, asks for two privileges on root objects of
 * vCenter A, SRM A and HMS A. The answer is folded into a map from server GUID to a string of
 * privilege=granted pairs. The map is a TreeMap compared by content, so the order of the answer's
 * entries does not matter.
 */
package com.vmware.srm.client.infrastructure.authorization;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;

import standin.StandIn;

/**
 * Privilege checks on vCenter, SRM and HMS objects for the read-only viewer of stubs/world.json.
 */
public class PrivilegeCheckTest {

   private static String request(String moRef) {
      // Each entry asks for one privilege the viewer's role holds and one it does not.
      return "{'targetObjects':[" + moRef + "],'privilegeIds':['Inventory.View','Plan.Run']}";
   }

   @Test
   public void checksGrantWhatTheRoleGrantsAndRefuseTheRest() throws Exception {
      StandIn site = StandIn.start(Path.of("stubs/world.json"));
      try (DrWebApp app = new DrWebApp()) {
         JsonNode answer = new DrUser(app, "viewer@vsphere.local", "Viewer-A1!").answer(
               "getPrivilegeCheck?mode=free", "{'requestList':["
                     + request(DrUser.moRef("Folder", "group-d1", DrUser.VC_A)) + ","
                     + request(DrUser.moRef("DrRecoveryRootFolder", "DrRecoveryRootFolder", DrUser.SRM_A)) + ","
                     + request(DrUser.moRef("HmsServiceInstance", "HmsServiceInstance", DrUser.HMS_A)) + "]}");
         Map<String, String> granted = new TreeMap<>();
         // For example, an entity for VC_A gives VC_A -> "Inventory.View=true Plan.Run=false "
         // with a trailing space. granted is appended as its JSON node, so it prints without
         // quotes. An entity repeating a server GUID replaces the earlier one.
         for (JsonNode entity : answer.get("data")) {
            StringBuilder privileges = new StringBuilder();
            for (JsonNode privilege : entity.get("privilegeAvailabilities")) {
               privileges.append(privilege.get("privilegeId").asText()).append('=').append(privilege.get("granted"))
                     .append(' ');
            }
            granted.put(entity.at("/moRef/serverGuid").asText(), privileges.toString());
         }
         String readOnly = "Inventory.View=true Plan.Run=false ";
         assertEquals(new TreeMap<>(Map.of(DrUser.VC_A, readOnly, DrUser.SRM_A, readOnly, DrUser.HMS_A, readOnly)),
               granted);
      } finally {
         site.stop();
      }
   }
}
