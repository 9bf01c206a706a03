/*
 * Abstract handler that builds TestNetworkData for a test network request: the networks of each
 * datacenter under a chosen vCenter's root folder, together with their test network mappings.
 * Subclasses supply the mappings and decide which SRM's vCenter is read. From the root folder, two
 * property collector queries run. One collects each datacenter's name and network list. The other
 * names every network that is not an uplink portgroup, and those named networks are then checked
 * for NSX backing. Promises.all joins these results with the mappings, and buildTestNetworkData
 * merges them.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.TestNetworkDrData;
import com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks.DatacenterNetwork;
import com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks.NetworkInfo;
import com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks.TestNetwork;
import com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks.TestNetworkData;
import com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks.TestNetworkRequestData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.infrastructure.utils.NetworkUtil;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.Tag;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DrInputType(TestNetworkRequestData.class)
public abstract class TestNetworksDataHandler implements SrmRequestHandler {

   private static final Logger LOGGER = LoggerFactory.getLogger(TestNetworksDataHandler.class);

   /**
    * Mutable holder that one property collector result fills for each datacenter. networks may be
    * null, which both the debug log and buildTestNetworkData allow for.
    */
   private static final class DatacenterData {
      ManagedObjectReference datacenterRef;
      String datacenterName;
      ManagedObjectReference[] networks;
   }

   @Override
   public Promise<? extends DrData> handle(
         final DrData input,
         final SrmRequestContext context) {

      TestNetworkRequestData data = (TestNetworkRequestData) input;
      LOGGER.trace("Getting test network data for recovery site [{}] and recovery plan [{}]", data.getRecoverySiteRef(), data.getPlanRef());

      // The datacenter query and the network query both compose on this one promise, so the
      // SRM-to-vCenter lookup chain is built only once per request.
      Promise<ManagedObjectReference> vcRootFolderPromise = getVcRootFolder(context, data);
      ServersView view = context.view();

      Promise<Collection<DatacenterData>> datacenterDataPromise =
            vcRootFolderPromise.thenCompose(rootFolder -> getDatacenters(rootFolder, view));

      Promise<Map<ManagedObjectReference, String>> networkToNameMapPromise =
            vcRootFolderPromise.thenCompose(rootFolder -> getRecoverySiteNetworks(rootFolder, view));

      // NSX backing is checked only for networks that passed the uplink filter. Any other network
      // has no entry here and is later reported as not NSX backed.
      Promise<Map<ManagedObjectReference, Boolean>> networkToIsNsxBackedPromise =
            networkToNameMapPromise.thenCompose(networkToNameMap -> NetworkUtil.areNsxBacked(networkToNameMap.keySet(), view));

      // The mappings do not depend on the root folder, so they are requested alongside the vCenter
      // chain rather than after it.
      Promise<Collection<TestNetworkDrData>> testNetworkMappingsPromise =
            retrieveTestNetworkMappings(context, data);

      /*
       * Gather the mapped networks from the datacenters on the recovery site.
       * If a mapped network is not found on the recovery site datacenters,
       * then don't add it.
       */
      return Promises
            .all(datacenterDataPromise, networkToNameMapPromise, networkToIsNsxBackedPromise, testNetworkMappingsPromise)
            .thenApply(resultAccessor -> {
               // Each result is read back by passing its own promise as the key, so the order in
               // Promises.all does not matter here.
               Collection<DatacenterData> datacenterData = resultAccessor.getResult(datacenterDataPromise);
               Map<ManagedObjectReference, String> networkToNameMap = resultAccessor.getResult(networkToNameMapPromise);
               Map<ManagedObjectReference, Boolean> networkToIsNsxBackedMap = resultAccessor.getResult(networkToIsNsxBackedPromise);
               Collection<TestNetworkDrData> testNetworks = resultAccessor.getResult(testNetworkMappingsPromise);

               return buildTestNetworkData(datacenterData, networkToNameMap, networkToIsNsxBackedMap, testNetworks);
            });
   }

   /**
    * Returning null means no mappings. buildTestNetworkData then lists only the networks that
    * passed the uplink filter, and no test network references are set.
    */
   protected abstract Promise<Collection<TestNetworkDrData>> retrieveTestNetworkMappings(
         final SrmRequestContext context,
         final TestNetworkRequestData input);

   /**
    * The result is passed negated to TopologyUtil.getSrmServer, which picks the SRM whose vCenter
    * root folder is traversed.
    */
   protected abstract boolean isLocalTestNetworkData(final SrmRequestContext context, final TestNetworkRequestData input);

   private Promise<ManagedObjectReference> getVcRootFolder(SrmRequestContext context, TestNetworkRequestData data) {
      boolean isLocal = this.isLocalTestNetworkData(context, data);
      // The chain runs SRM server, then its vCenter, then that vCenter's service, then the service
      // instance content, then the root folder.
      return TopologyUtil.getSrmServer(context, !isLocal)
            .thenApply(ExtensionServer::vc)
            .thenApply(Server::service)
            .thenCompose(Service::getContent)
            .thenApply(ServiceInstanceContent::getRootFolder);
   }

   /**
    * Traverse datacenters on the recovery site and gather their networks
    */
   private Promise<Collection<DatacenterData>> getDatacenters(ManagedObjectReference vcRoot, ServersView view) {
      // The childEntity step loops back to itself, so folders nested at any depth are walked from
      // the root. Only Datacenter objects return name and network.
      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(vcRoot, true);
      ObjectSpecBuilder.TraversalSpecBuilder getChildrenTraversalBuilder = specBuilder.traverseTo("childEntity");
      getChildrenTraversalBuilder.loopTo(getChildrenTraversalBuilder.getName());
      PropertyCollector.ObjectSpec objSpec = specBuilder.build();

      PropertyCollector.PropertySpec propertySpec = PCUtil.createPropertySpec(
            "Datacenter",
            "name",
            "network");

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(
            objSpec,
            propertySpec);

      LOGGER.trace("getDatacenters");
      // The map lives outside the callback. computeIfAbsent keeps a single holder per datacenter
      // reference, so a repeated reference overwrites its fields instead of adding a second entry.
      Map<ManagedObjectReference, DatacenterData> datacenterDataMap =
            new HashMap<ManagedObjectReference, DatacenterData>();
      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, filterSpec);
      return pcResultPromise.thenApply(
            pcResult -> {
               for (ManagedObjectReference dcMoref : pcResult.getMoRefs()) {
                  DatacenterData data =
                        datacenterDataMap.computeIfAbsent(dcMoref, k -> new DatacenterData());

                  data.datacenterRef = dcMoref;
                  data.datacenterName = pcResult.getProperty(dcMoref, "name");
                  data.networks = pcResult.getProperty(dcMoref, "network");

                  LOGGER.debug("Datacenter Ref: {}, name: {}.", dcMoref, data.datacenterName);
                  LOGGER.debug("Datacenter Ref: {}, networks count: {}.", dcMoref, data.networks != null ? data.networks.length : 0);
               }
               // Returns the map's values view, whose order follows the HashMap and not the query
               // result.
               return datacenterDataMap.values();
            });
   }

   /**
    * Get all networks on the recovery site. Exclude networks tagged with some
    * predefined tags
    */
   private Promise<Map<ManagedObjectReference, String>> getRecoverySiteNetworks(ManagedObjectReference vcRoot, ServersView view) {
      ObjectSpecBuilder specBuilder = new ObjectSpecBuilder(vcRoot, true);
      ObjectSpecBuilder.TraversalSpecBuilder getChildrenTraversalBuilder = specBuilder.traverseTo("childEntity");
      // Besides the childEntity recursion, each Datacenter's networkFolder is entered, and that
      // branch loops back into childEntity so networks inside nested network folders are also
      // reached.
      ObjectSpecBuilder.TraversalSpecBuilder networkFolderSpecBuilder =
            getChildrenTraversalBuilder
                  .traverseTo("Datacenter", "networkFolder", true);
      networkFolderSpecBuilder.loopTo(getChildrenTraversalBuilder.getName());
      getChildrenTraversalBuilder.loopTo(getChildrenTraversalBuilder.getName());
      PropertyCollector.ObjectSpec objSpec = specBuilder.build();

      PropertyCollector.PropertySpec propertySpec = PCUtil.createPropertySpec(
            "Network",
            "name",
            "tag");

      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objSpec, propertySpec);

      Promise<PcResult> pcResultPromise = PCUtil.retrieveProperties(view, filterSpec);
      return pcResultPromise.thenApply(
            pcResult -> {
               Map<ManagedObjectReference, String> networkToNameMap =
                     new HashMap<ManagedObjectReference, String>();

               pcResult.getMoRefs().forEach(moRef -> {
                  // Tags are read per network. A network that isUplinkPortgroup flags is left out
                  // of the name map, so it is neither offered as a recovery network nor given a
                  // resolved name.
                  Tag[] tags = pcResult.getProperty(moRef, "tag");
                  // Exclude networks which might have some of the
                  // predefined tags
                  if (!NetworkUtil.isUplinkPortgroup(tags)) {
                     String recoveryNetworkName = pcResult.getProperty(moRef, "name");
                     networkToNameMap.put(moRef, recoveryNetworkName);

                     LOGGER.trace("Network Ref: {}, name: {}.", moRef.getValue(), recoveryNetworkName);
                  }
               });

               return networkToNameMap;
            });
   }

   private TestNetworkData buildTestNetworkData(
         Collection<DatacenterData> datacentersData,
         Map<ManagedObjectReference, String> networkToNameMap,
         Map<ManagedObjectReference, Boolean> networkToIsNsxBacked,
         Collection<TestNetworkDrData> testNetworkMappings) {
      LOGGER.trace("buildTestNetworkData");
      HashMap<ManagedObjectReference, ManagedObjectReference> testNetworksMap =
            new HashMap<ManagedObjectReference, ManagedObjectReference>();

      // Only null means no mappings. An empty collection still counts as having mappings but adds
      // no entries to the lookup map.
      final boolean hasNetworkMapping = testNetworkMappings != null;

      if (hasNetworkMapping) {
         for (TestNetworkDrData mapping : testNetworkMappings) {
            testNetworksMap.put(mapping.getKey(), mapping.getTestNetwork());
         }
      }

      ArrayList<TestNetwork> testNetworks = new ArrayList<TestNetwork>();
      ArrayList<DatacenterNetwork> datacenterNetworks = new ArrayList<DatacenterNetwork>();
      for (DatacenterData dcData : datacentersData) {
         // Datacenters whose network list is null or empty are skipped entirely and get no
         // DatacenterNetwork entry at all.
         if (ArrayUtils.isEmpty(dcData.networks)) {
            continue;
         }

         ArrayList<NetworkInfo> networks = new ArrayList<NetworkInfo>();
         for (ManagedObjectReference networkRef : dcData.networks) {
            // A network is kept if it passed the uplink filter or if it is the source of a
            // mapping. For example, a mapped uplink portgroup appears in testNetworks with a
            // not-found name but is left out of its datacenter's network list.
            boolean isNetworkSuitable = networkToNameMap.containsKey(networkRef);
            boolean addToList = isNetworkSuitable || hasNetworkMapping && testNetworksMap.containsKey(networkRef);

            if (addToList) {
               TestNetwork testNetwork = getTestNetwork(networkToNameMap, networkToIsNsxBacked, testNetworksMap, hasNetworkMapping, dcData,
                     networkRef);
               testNetworks.add(testNetwork);

               if (isNetworkSuitable) {
                  networks.add(getNetworkInfo(testNetwork));
               }
            }
         }

         // A datacenter whose networks were all filtered out still gets an entry, with an empty
         // network array.
         DatacenterNetwork datacenterNetwork = new DatacenterNetwork();
         datacenterNetwork.setDatacenterRef(new MoRefData(dcData.datacenterRef));
         datacenterNetwork.setNetworks(networks.toArray(
               new NetworkInfo[networks.size()]));

         datacenterNetworks.add(datacenterNetwork);
         LOGGER.trace("datacenterNetwork: {}", datacenterNetwork);
      }

      TestNetworkData result = new TestNetworkData();
      result.setTestNetworks(testNetworks.toArray(new TestNetwork[testNetworks.size()]));
      result.setDatacenterNetworks(datacenterNetworks.toArray(
            new DatacenterNetwork[datacenterNetworks.size()]));
      // The raw mappings, which may be null, are also passed on to convertTestNetworkMapping.
      result.setTestNetworkMappings(TestNetworkData.convertTestNetworkMapping(testNetworkMappings));
      return result;
   }

   private TestNetwork getTestNetwork(
         Map<ManagedObjectReference, String> networkToNameMap,
         Map<ManagedObjectReference, Boolean> networkToIsNsxBackedMap,
         Map<ManagedObjectReference, ManagedObjectReference> testNetworksMap,
         boolean hasNetworkMapping,
         DatacenterData dcData,
         ManagedObjectReference networkRef) {

      TestNetwork testNetwork = new TestNetwork();
      testNetwork.setDatacenterRef(new MoRefData(dcData.datacenterRef));
      testNetwork.setDatacenterName(dcData.datacenterName);

      testNetwork.setRecoveryNetworkRef(new MoRefData(networkRef));
      testNetwork.setRecoveryNetworkName(getNetworkName(networkToNameMap, networkRef));
      // containsKey comes before get, so a network missing from the map yields false instead of
      // unboxing a null Boolean.
      testNetwork.setRecoveryNetworkNsxBacked(
         networkToIsNsxBackedMap.containsKey(networkRef) && networkToIsNsxBackedMap.get(networkRef));
      // For example, datacenter DC1 and network VM Network give the display name DC1 > VM Network;
      // an unresolved network shows the localized not-found text after the separator.
      testNetwork.setDisplayName(testNetwork.getDatacenterName() +
            " > " + testNetwork.getRecoveryNetworkName());

      if (hasNetworkMapping) {
         ManagedObjectReference testNetworkRef = testNetworksMap.get(networkRef);

         // A test network will have a ref only if there is a test network setup for
         // this network. Otherwise, the test network info will be empty.
         if (testNetworkRef != null) {
            testNetwork.setTestNetworkRef(new MoRefData(testNetworkRef));
            // The test network name is looked up in the same recovery network map. A test network
            // that is an uplink portgroup, or is not found under this root, therefore gets the
            // localized not-found text.
            testNetwork.setTestNetworkName(getNetworkName(networkToNameMap, testNetwork.getTestNetworkRef()));
            testNetwork.setTestNetworkNsxBacked(
               networkToIsNsxBackedMap.containsKey(testNetworkRef) && networkToIsNsxBackedMap.get(testNetworkRef));
         }
      }

      LOGGER.trace("testNetwork: {}", testNetwork);
      return testNetwork;
   }

   private NetworkInfo getNetworkInfo(TestNetwork testNetwork) {
      // Built from the finished TestNetwork, so the datacenter list and the test network list
      // carry the same name, reference and NSX flag for a suitable network.
      NetworkInfo networkInfo = new NetworkInfo();
      networkInfo.setNetworkName(testNetwork.getRecoveryNetworkName());
      networkInfo.setNetworkRef(new MoRefData(testNetwork
            .getRecoveryNetworkRef()));
      networkInfo.setNetworkNsxBacked(testNetwork.isRecoveryNetworkNsxBacked());
      LOGGER.trace("networkInfo: {}", networkInfo);

      return networkInfo;
   }

   private String getNetworkName(
         Map<ManagedObjectReference, String> networkToNameMap,
         ManagedObjectReference networkRef) {
      String result = networkToNameMap.get(networkRef);

      /*
       * Sometimes the network is mapped to a test network, but there is no such
       * network found on the recovery site
       */
      if (result == null) {
         // A missing name becomes the localized resourceName.notFound message, with the reference
         // value as its argument.
         result = L10N.localize("resourceName.notFound", networkRef.getValue());
      }
      return result;
   }
}
