/*
 * Gives each extension base class a tiny subclass. Each subclass writes into its answer either the
 * GUID of the server from its request context or a fixed word. The tests load these subclasses
 * through extension-handlers.xml and call them by name over DrUser, with a query mode of SRM, HMS
 * or FREE. The answers show which context each base built. One stub site from stubs/world.json is
 * started once for the whole class and stopped at the end.
 */
package com.vmware.srm.client.infrastructure.requestHandlers;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.DrUser;
import com.vmware.srm.client.infrastructure.DrWebApp;
import com.vmware.srm.client.infrastructure.actions.FreeActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.HmsActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.SrmActionsRequestHandler;
import com.vmware.srm.client.infrastructure.actions.data.ActionAvailabilityData;
import com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.StringDrData;
import com.vmware.srm.client.infrastructure.commonData.TestNetworkDrData;
import com.vmware.srm.client.infrastructure.dataHandlers.TestNetworksDataHandler;
import com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks.TestNetworkRequestData;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FilterSortPageContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.HmsRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContextWithFSP;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.DrPagedResponse;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.FreeFilterSortPageHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.HmsFilterSortPageHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.datasource.SrmFilterSortPageHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;

import standin.StandIn;

/**
 * The bases that modules outside this repository extend, each with a small subclass that
 * src/test/resources/extension-handlers.xml adds to the dispatcher, run through POST /dr/data/.
 */
public class ExtensionHandlersTest {

   /** Answers the first requested action as available, for the reason given. */
   static Promise<DrDataList<ActionAvailabilityData>> available(ActionsRequestData data, String reason) {
      // The answer holds one entry, for the first action id only, marked available; an empty
      // action id array would throw here.
      DrDataList<ActionAvailabilityData> answer = new DrDataList<>();
      answer.add(new ActionAvailabilityData(data.getActionIds()[0], true, reason));
      return Promises.resolve(answer);
   }

   public static class SrmActions extends SrmActionsRequestHandler {
      @Override
      protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(ActionsRequestData data,
            SrmRequestContext context) {
         // The reason carries the GUID of the SRM server the context resolved, so the test can
         // check that srmGuid reached the context.
         return available(data, context.extServer().guid());
      }
   }

   public static class HmsActions extends HmsActionsRequestHandler {
      @Override
      protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(ActionsRequestData data,
            HmsRequestContext context) {
         // The reason is the HMS server's GUID, which the test compares with the hmsGuid it sent.
         return available(data, context.extServer().guid());
      }
   }

   public static class FreeActions extends FreeActionsRequestHandler {
      @Override
      protected Promise<DrDataList<ActionAvailabilityData>> handleImpl(ActionsRequestData data,
            FreeRequestContext context) {
         // A free context names no server, so a fixed word stands in the reason instead.
         return available(data, "free");
      }
   }

   /**
    * Holds a list together with a total count that is kept apart from the list's size, so one page
    * can report how many items exist in all.
    */
   static final class Page implements DrPagedResponse<StringDrData> {
      private final DrDataList<StringDrData> _dataList;
      private final long _totalRecords;

      Page(DrDataList<StringDrData> dataList, long totalRecords) {
         _dataList = dataList;
         _totalRecords = totalRecords;
      }

      @Override
      public DrDataList<StringDrData> getDataList() {
         return _dataList;
      }

      @Override
      public long getTotalRecords() {
         return _totalRecords;
      }
   }

   /** The page of the items that the context's page data asks for. */
   static Promise<Page> page(FilterSortPageContext context, String... items) {
      // Skips startIndex items and keeps at most pageSize, while the total is the full item count.
      // For example, with items ("srm", guid), startIndex 1 and pageSize 1, the page is [guid] and
      // totalRecords is 2.
      return Promises.resolve(new Page(Arrays.stream(items).skip(context.getPageData().getStartIndex())
            .limit(context.getPageData().getPageSize()).map(StringDrData::new)
            .collect(Collectors.toCollection(DrDataList::new)), items.length));
   }

   @DrInputType
   public static class SrmPage implements SrmFilterSortPageHandler {
      @Override
      public Promise<Page> handle(DrData input, SrmRequestContextWithFSP context) {
         // The second item is the context's SRM GUID, so a page starting at index 1 shows which
         // server was resolved.
         return page(context, "srm", context.extServer().guid());
      }
   }

   @DrInputType
   public static class HmsPage implements HmsFilterSortPageHandler {
      @Override
      public Promise<Page> handle(DrData input, HmsRequestContextWithFSP context) {
         return page(context, "hms", context.extServer().guid());
      }
   }

   @DrInputType
   public static class FreePage implements FreeFilterSortPageHandler {
      @Override
      public Promise<Page> handle(DrData input, FreeRequestContextWithFSP context) {
         // The free page has no server, so its second item is the fixed word "page".
         return page(context, "free", "page");
      }
   }

   /** Maps site A's VM Network to its test network. */
   public static class TestNetworks extends TestNetworksDataHandler {
      @Override
      protected Promise<Collection<TestNetworkDrData>> retrieveTestNetworkMappings(
            SrmRequestContext context, TestNetworkRequestData input) {
         TestNetworkDrData mapping = new TestNetworkDrData();
         // Both references are Network objects on vCenter A; the first is the key and the second
         // the network it maps to.
         mapping.setKey(new MoRefData("Network", "network-11", DrUser.VC_A));
         mapping.setTestNetwork(new MoRefData("Network", "network-23", DrUser.VC_A));
         return Promises.resolve(List.of(mapping));
      }

      @Override
      protected boolean isLocalTestNetworkData(SrmRequestContext context, TestNetworkRequestData input) {
         // The request's localServer flag alone decides whether the data is local.
         return input.isLocalServer();
      }
   }

   /**
    * Shared by every test in the class: started once before them and stopped after all have run.
    */
   private static StandIn _site;

   @BeforeClass
   public static void startSite() throws Exception {
      _site = StandIn.start(Path.of("stubs/world.json"));
   }

   @AfterClass
   public static void stopSite() {
      _site.stop();
   }

   private static JsonNode json(String text) throws Exception {
      // Lets expected JSON be written with single quotes, which are turned into double quotes
      // before parsing.
      return new ObjectMapper().readTree(text.replace('\'', '"'));
   }

   @Test
   public void actionsAnswerThroughEachBase() throws Exception {
      // Loading extension-handlers.xml is what adds the subclasses above to the dispatcher.
      try (DrWebApp app = new DrWebApp("src/test/resources/extension-handlers.xml")) {
         DrUser user = new DrUser(app);
         // The same request is sent to all three action bases; its context is the DrFolder
         // folder-1 on SRM A.
         String request = json("{'context':{'type':'DrFolder','value':'folder-1','serverGuid':'"
               + DrUser.SRM_A + "'},'actionIds':['edit']}").toString();
         // The SRM base resolves srmGuid into the context, so the reason is SRM A's GUID;
         // taskMoRef is null because the subclass sets none.
         assertEquals(json("[{'taskMoRef':null,'actionId':'edit','available':true,'reason':'"
               + DrUser.SRM_A + "'}]"), user.answer("getSrmActions?mode=SRM&srmGuid=" + DrUser.SRM_A,
               request).get("data"));
         assertEquals(DrUser.HMS_A, user.answer("getHmsActions?mode=HMS&hmsGuid=" + DrUser.HMS_A,
               request).at("/data/0/reason").asText());
         assertEquals("free", user.answer("getFreeActions?mode=FREE", request).at("/data/0/reason").asText());
         // A request without a context gets a fault, whose message is the text shown here.
         assertEquals("requestData.getContext", user.answer("getFreeActions?mode=FREE",
               "{\"actionIds\":[\"edit\"]}").at("/fault/message").asText());
      }
   }

   @Test
   public void filterSortPageHandlersPageThemselvesThroughEachBase() throws Exception {
      try (DrWebApp app = new DrWebApp("src/test/resources/extension-handlers.xml")) {
         DrUser user = new DrUser(app);
         // Skipping 1 and taking 1 of ("srm", SRM A) leaves only the GUID, while totalRecords
         // stays 2.
         assertEquals(json("{'dataList':[{'value':'" + DrUser.SRM_A + "'}],'totalRecords':2}"),
               user.answer("getSrmPage?mode=SRM&startIndex=1&pageSize=1&srmGuid=" + DrUser.SRM_A, null)
                     .get("data"));
         assertEquals(DrUser.HMS_A, user.answer("getHmsPage?mode=HMS&startIndex=1&pageSize=1&hmsGuid="
               + DrUser.HMS_A, null).at("/data/dataList/0/value").asText());
         assertEquals("page", user.answer("getFreePage?mode=FREE&startIndex=1&pageSize=1", null)
               .at("/data/dataList/0/value").asText());
      }
   }

   @Test
   public void testNetworksListTheSiteNetworksWithTheirMappings() throws Exception {
      try (DrWebApp app = new DrWebApp("src/test/resources/extension-handlers.xml")) {
         // Only the SRM mode with localServer true is tried; isLocalTestNetworkData answers with
         // that flag.
         JsonNode answer = new DrUser(app).answer("getTestNetworks?mode=SRM&srmGuid=" + DrUser.SRM_A,
               "{\"localServer\":true}");
         List<String> networks = new ArrayList<>();
         // Each network is turned into "name", plus " (NSX)" when it is NSX-backed, plus " -> test
         // network" when it has a mapping.
         answer.at("/data/testNetworks").forEach(n -> networks.add(n.get("displayName").asText()
               + (n.get("recoveryNetworkNsxBacked").asBoolean() ? " (NSX)" : "")
               + (n.get("testNetworkName").isNull() ? "" : " -> " + n.get("testNetworkName").asText())));
         // Sorting makes the assertion independent of the order in which the networks are listed.
         Collections.sort(networks);
         // Only VM Network shows a test network, the one returned by retrieveTestNetworkMappings;
         // the other networks come from the stub site.
         assertEquals(List.of("DC-A > Overlay-A (NSX)", "DC-A > PortGroup-A",
               "DC-A > VM Network -> Test Network A2", "DC-A2 > Test Network A2"), networks);
         assertEquals(2, answer.at("/data/datacenterNetworks").size());
      }
   }
}
