/*
 * Sends one list request with filter, sort and page parameters and checks the shaped page. Sends a
 * second request that sorts by a property the items lack and checks the fault it gets.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.datasource;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;

import standin.StandIn;

/**
 * Filter, sort and page parameters applied to the list answer of a handler (privilege checks of
 * three objects).
 */
public class FilterSortPageTest {

   /**
    * Two requests over three objects in all: the recovery and replication root folders on SRM A,
    * then the vCenter folder group-d1. Single quotes are allowed because DrUser.answer is passed
    * this text as it stands.
    */
   private static final String CHECKS = "{'requestList':[{'targetObjects':["
         + DrUser.moRef("DrRecoveryRootFolder", "DrRecoveryRootFolder", DrUser.SRM_A) + ","
         + DrUser.moRef("DrReplicationRootFolder", "DrReplicationRootFolder", DrUser.SRM_A)
         + "],'privilegeIds':['Plan.Run']},{'targetObjects':[" + DrUser.moRef("Folder", "group-d1", DrUser.VC_A)
         + "],'privilegeIds':['Plan.Run']}]}";

   @Test
   public void parametersShapeAListAndAWrongOneGetsAFault() throws Exception {
      StandIn site = StandIn.start(Path.of("stubs/world.json"));
      try (DrWebApp app = new DrWebApp()) {
         DrUser user = new DrUser(app);
         // The filter keeps the two root folders (2 of 3), and descending order puts
         // DrReplicationRootFolder before DrRecoveryRootFolder ("p" > "c"). startIndex 1 with
         // pageSize 1 then leaves only DrRecoveryRootFolder, while totalRecords reports the 2
         // filtered items.
         JsonNode page = user.answer("getPrivilegeCheck?mode=free&filterProperty=moRef.value&filterValue=ROOT"
               + "&sortProperty=moRef.value&sortOrder=Descending&startIndex=1&pageSize=1", CHECKS).get("data");
         assertEquals(2, page.get("totalRecords").asInt());
         assertEquals(1, page.get("dataList").size());
         assertEquals("DrRecoveryRootFolder", page.at("/dataList/0/moRef/value").asText());

         // A sort property that the items do not have gives an unsuccessful answer with a fault
         // instead of an unsorted list.
         JsonNode wrong = user.answer("getPrivilegeCheck?mode=free&sortProperty=size", CHECKS);
         assertEquals(false, wrong.get("successful").asBoolean());
         assertEquals("No readable property 'size'.", wrong.at("/fault/message").asText());
      } finally {
         site.stop();
      }
   }
}
