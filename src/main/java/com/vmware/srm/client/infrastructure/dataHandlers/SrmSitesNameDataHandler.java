/*
 * Reads the local and remote site names and references for the context's extension server. It
 * builds one property collector query rooted at that server's DrServiceInstance, using object and
 * property specs from SitesNameProvider, and runs it through the context's view.
 * SitesNameProvider.getResult interprets the raw result, and its four fields are copied into a
 * PairSitesNames. The input is never read; everything comes from the context.
 */
package com.vmware.srm.client.infrastructure.dataHandlers;

import com.vmware.srm.client.infrastructure.dataHandlers.data.PairSitesNames;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.providers.SitesNameProvider;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.List;

@DrInputType
public class SrmSitesNameDataHandler implements SrmRequestHandler {

   @Override
   public Promise<PairSitesNames> handle(
         DrData input,
         SrmRequestContext context) {

      // The object specs, the property specs and the later result parsing all come from
      // SitesNameProvider, so the query and how its result is read stay tied to one place.
      PropertyCollector.ObjectSpec[] objectSpecs = getObjectSpec(context.extServer().guid());
      PropertyCollector.PropertySpec[] propertySpecs = getPropertySpecs();
      PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpecs, propertySpecs);
      Promise<PcResult> resultPromise = PCUtil.retrieveProperties(context.view(), filterSpec);

      // The four values are copied as they are, so whatever getResult leaves unset stays unset in
      // the returned PairSitesNames.
      return resultPromise.thenApply(pcResult -> {
         SitesNameProvider.SitesNamesResult sitesNames = SitesNameProvider.getResult(pcResult);

         PairSitesNames pairSites = new PairSitesNames();

         pairSites.setLocalSiteName(sitesNames.localSiteName);
         pairSites.setLocalSiteRef(sitesNames.localSiteRef);
         pairSites.setRemoteSiteName(sitesNames.remoteSiteName);
         pairSites.setRemoteSiteRef(sitesNames.remoteSiteRef);

         return pairSites;
      });
   }

   private PropertyCollector.ObjectSpec[] getObjectSpec(String guid) {
      // The service instance reference uses the fixed type and value strings with the server guid.
      // This is the same shape AllSrmSitesNameDataHandler builds for its local site reference.
      ManagedObjectReference serviceInstanceMoRef =
            ClientUtils.createMoRef("DrServiceInstance", "DrServiceInstance", guid);

      return new PropertyCollector.ObjectSpec[] {
            SitesNameProvider.getObjectSpecs(serviceInstanceMoRef)
      };
   }

   private PropertyCollector.PropertySpec[] getPropertySpecs() {
      List<PropertyCollector.PropertySpec> propertySpecs = SitesNameProvider.getPropertySpecs();

      // Converts the provider's list into the array form that createFilterSpec takes; the presized
      // array is filled in list order.
      return propertySpecs.toArray(new PropertyCollector.PropertySpec[propertySpecs.size()]);
   }
}
