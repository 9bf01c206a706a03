/*
 * Finds a server's registrations in the lookup service (LSPP) and queries vCenter identity
 * providers over vApi. The LSPP address, its thumbprint and this server's GUID come from `Config`.
 * The GUID is looked up as both an SRM and an HMS registration at once. The matching registration
 * names a vCenter GUID, whose registration supplies the node id used to filter for that vCenter's
 * vApi endpoint. The endpoint's certificates become a trust store for a vApi client, whose
 * `Providers` stub lists identity providers or gets one by name. Each `LsppQuery` and vApi client
 * is created per call and disposed from a callback on its own result promise.
 */
package com.vmware.srm.client.infrastructure.oauth2;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.infrastructure.vapi.AsyncCallbackPromise;
import com.vmware.srm.client.infrastructure.vapi.VapiServiceImpl;
import com.vmware.srm.client.infrastructure.websso.LsppQuery;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.vcenter.identity.Providers;
import com.vmware.vcenter.identity.ProvidersTypes;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Utils for quering vApi endpoints.
 *
 */
public class OAuth2VapiUtils {

   private static final String VAPI_SERVICE_PRODUCT = "com.vmware.cis";
   private static final String VAPI_SERVICE_TYPE = "cs.vapi";
   private static final String VAPI_EP_TYPE = "com.vmware.vapi.endpoint";
   private static final String VAPI_EP_PROTOCOL = "vapi.json.https";

   /**
    * List identity providers from vCenter.
    *
    * @param vApiEndpoint endpoint to query, cannot be <code>null</code>
    */
   static Promise<List<ProvidersTypes.Summary>> listIdentityProviders(LsppServiceEndpoint vApiEndpoint) {
      // `Validate.notNull` throws `IllegalArgumentException` directly, so a null endpoint fails
      // before any promise exists rather than as a rejection.
      Validate.notNull(vApiEndpoint, "vApi endpoint");
      KeyStore sslStore;
      try {
         // Trust-store errors are returned as a rejected promise, so callers see them the same way
         // as later network failures.
         sslStore = CertificateUtils.createTrustStore(vApiEndpoint.getCertificates());
      } catch (Exception e) {
         return Promises.reject(e);
      }

      return listIdentityProviders(vApiEndpoint.url, sslStore);
   }

   /**
    * Retrieve the appropriate registration of a type SRM or HMS.
    * @return promise registration or rejected promise if there're none
    */
   static Promise<LsppService> getServerRegistration() {
      URI lsppUrl;
      String lsppThumbprint;
      String hostGuid;
      try {
         lsppUrl = Config.get().getLsppUrl();
         lsppThumbprint = Config.get().getLsppThumbprint();
         hostGuid = Config.get().getServerGuid();
      } catch (Exception exc) {
         return Promises.reject(exc);
      }

      // Both lookups start at once; a GUID registered under only one type makes the other lookup
      // reject with the not-found error from `getNotFoundExc`.
      Promise<LsppService> srmReg = getSrmByGuid(lsppUrl, lsppThumbprint, hostGuid);
      Promise<LsppService> hmsReg = getHmsByGuid(lsppUrl, lsppThumbprint, hostGuid);
      return Promises.anyOf(srmReg, hmsReg);
   }

   /**
    * Same trust-store step as `listIdentityProviders`, but fetches details of the single provider
    * named by `provider`.
    */
   static Promise<ProvidersTypes.Info> getProviderInfo(LsppServiceEndpoint vApiEndpoint, String provider) {
      KeyStore sslStore;
      try {
         sslStore = CertificateUtils.createTrustStore(vApiEndpoint.getCertificates());
      } catch (Exception e) {
         return Promises.reject(e);
      }

      return getProviderInfo(vApiEndpoint.url, sslStore, provider);
   }

   private static Promise<ProvidersTypes.Info> getProviderInfo(URI vapiUrl, KeyStore vapiSslStore, String provider) {
      int connectTimeout;
      int socketTimeout;
      try {
         // The config values are narrowed to `int` by cast, so a value above `Integer.MAX_VALUE`
         // would wrap instead of failing.
         connectTimeout = (int) Config.get().getConnectTimeout();
         socketTimeout = (int) Config.get().getSocketTimeout();
      } catch (Exception exc) {
         return Promises.reject(exc);
      }

      // A fresh vApi client is built for every call and owned by this call until its result
      // settles.
      VapiServiceImpl service = new VapiServiceImpl(vapiUrl, vapiSslStore, connectTimeout, socketTimeout);
      Providers providers = service.createStub(Providers.class);
      AsyncCallbackPromise<ProvidersTypes.Info> result = new AsyncCallbackPromise<>();
      // The dispose callback is attached before the request is sent, so the client stays open
      // until the response arrives. Disposing right after `get` returned would close the
      // connection the pending call still needs.
      result.materialize().onSuccess((x) -> service.dispose()); // DO NOT dispose the stream until we are done
      // `result` serves as the async callback, and `providers.get` completes or fails it later.
      providers.get(provider, result);
      return result;
   }

   /**
    * Mirrors `getProviderInfo`, including per-call client creation and deferred disposal, but
    * requests the full provider list.
    */
   private static Promise<List<ProvidersTypes.Summary>> listIdentityProviders(URI vapiUrl, KeyStore vapiSslStore) {
      int connectTimeout;
      int socketTimeout;
      try {
         connectTimeout = (int) Config.get().getConnectTimeout();
         socketTimeout = (int) Config.get().getSocketTimeout();
      } catch (Exception exc) {
         return Promises.reject(exc);
      }

      VapiServiceImpl service = new VapiServiceImpl(vapiUrl, vapiSslStore, connectTimeout, socketTimeout);
      Providers providers = service.createStub(Providers.class);
      AsyncCallbackPromise<List<ProvidersTypes.Summary>> result = new AsyncCallbackPromise<>();
      result.materialize().onSuccess((x) -> service.dispose()); // DO NOT dispose the stream until we are done
      providers.list(result);
      return result;
   }

   /**
    * Retrieve the appropriate vApi endpoint bound to vCenter agains SRM or HMS.
    * @return promise vApi endpoint for querying vApi or rejected promise if there're none
    */
   public static Promise<LsppServiceEndpoint> getVapiLsppEndpoint() {
      URI lsppUrl;
      String lsppThumbprint;
      String hostGuid;
      try {
         lsppUrl = Config.get().getLsppUrl();
         lsppThumbprint = Config.get().getLsppThumbprint();
         hostGuid = Config.get().getServerGuid();
      } catch (Exception exc) {
         return Promises.reject(exc);
      }

      // A config read failure above yields a rejected promise instead of a thrown exception.
      return getVapiLsppEndpoint(lsppUrl, lsppThumbprint, hostGuid);
   }

   /**
    * Retrieve the appropriate vApi endpoint for specified vCenter agains SRM or HMS.
    * @return promise vApi endpoint for querying vApi or rejected promise if there're none
    */
   public static Promise<LsppServiceEndpoint> getVapiLsppEndpoint(
         URI lsppUrl, String lsppThumbprint, String hostGuid) {

      // Each chain resolves server registration, then vCenter GUID, then vCenter registration;
      // whichever type actually exists yields the vCenter whose node id is used next.
      Promise<LsppService> srmVc = getVcForSrm(lsppUrl, lsppThumbprint, hostGuid);
      Promise<LsppService> hmsVc = getVcForHms(lsppUrl, lsppThumbprint, hostGuid);
      return Promises.anyOf(srmVc, hmsVc)
            .thenCompose((vcReg) -> getVapiLsppEndpointNodeId(
                  lsppUrl, lsppThumbprint, vcReg.getNodeId()));
   }

   private static Promise<LsppServiceEndpoint> getVapiLsppEndpointNodeId(
         URI lsppUrl, String lsppThumbprint, String vcNodeId) {
      // The query object is disposed only after its result settles, for the same reason as the
      // vApi client above.
      LsppQuery lq = new LsppQuery(lsppUrl, lsppThumbprint);
      Promise<Set<LsppService>> serviceRegs = lq.query(createLsppFilter(vcNodeId));
      serviceRegs.materialize().onSuccess(x -> lq.dispose());

      // Endpoints of all returned registrations are flattened and the first is taken. If none
      // exists, the promise resolves with `null` rather than rejecting.
      return serviceRegs
            .thenApply(vApiRegs -> vApiRegs.stream()
                  .flatMap(service -> service.getEndpoints().stream())
                  .findFirst().orElse(null));
   }

   /**
    * Builds a filter for the vApi service registered on the given node, with the
    * `com.vmware.cis`/`cs.vapi` service type and a `vapi.json.https` endpoint.
    */
   private static ServiceRegistration.Filter createLsppFilter(String nodeId) {
      ServiceRegistration.Filter result =
            new ServiceRegistration.Filter();
      result.setNodeId(nodeId);

      ServiceRegistration.ServiceType type =
            new ServiceRegistration.ServiceType(VAPI_SERVICE_PRODUCT, VAPI_SERVICE_TYPE);
      result.setServiceType(type);

      // `EndpointType` takes protocol first and type second, the reverse of the field order in
      // `ServiceType` above.
      ServiceRegistration.EndpointType epType =
            new ServiceRegistration.EndpointType(VAPI_EP_PROTOCOL, VAPI_EP_TYPE);
      result.setEndpointType(epType);

      return result;
   }

   private static Promise<LsppService> getServerRegByGuid(
         URI lsppUrl,
         String lsppThumbprint,
         Types.LsppType serviceType,
         String guid) {
      LsppQuery lq = new LsppQuery(lsppUrl, lsppThumbprint);

      // Fetches every registration of the given type, then matches the GUID in memory.
      Promise<Set<LsppService>> serviceRegs = lq.query(serviceType);
      serviceRegs.materialize().onSuccess(x -> lq.dispose());

      // `orElseThrow` runs inside `thenApply`, so a missing GUID turns the returned promise into a
      // rejection carrying the localized not-found error.
      return serviceRegs.thenApply(regs -> regs.stream()
            .filter(sr -> sr.getId().equals(guid))
            .findFirst()
            .orElseThrow(() -> getNotFoundExc(serviceType, guid)));
   }

   /**
    * The message is localized with the type name and the GUID as arguments, e.g. `Hms` and the
    * searched GUID.
    */
   private static RuntimeException getNotFoundExc(Types.LsppType type, String guid) {
       return new RuntimeException(
               L10N.localize("oauth2.server.type.not.found", type.name(), guid));
   }

   private static Promise<LsppService> getVcForSrm(URI lsppUrl, String lsppThumbprint, String srmGuid) {
      return getSrmByGuid(lsppUrl, lsppThumbprint, srmGuid)
            .thenApply(srmReg -> {
               // The helper returns the vCenter GUID at index 0, which is what gets passed on to
               // the `Vc` lookup.
               String[] guids = LsppHelper.extractVcAndSrmGuid(srmReg);
               // A `null` result means the pairing could not be read; throwing here rejects the
               // chain before any vCenter lookup.
               if (guids == null) {
                  throw new RuntimeException("Malformed SRM registration: " + srmReg);
               }
               return guids[0];
            })
            .thenCompose(vcGuid ->
                  getServerRegByGuid(lsppUrl, lsppThumbprint, Types.LsppType.Vc, vcGuid));
   }

   private static Promise<LsppService> getVcForHms(URI lsppUrl, String lsppThumbprint, String hmsGuid) {
      return getHmsByGuid(lsppUrl, lsppThumbprint, hmsGuid)
            .thenApply(hmsReg -> {
               // Same extraction as for SRM, using the HMS-specific helper; index 0 again holds
               // the vCenter GUID.
               String[] guids = LsppHelper.extractVcAndHmsGuid(hmsReg);
               if (guids == null) {
                  throw new RuntimeException("Malformed HMS registration: " + hmsReg);
               }
               return guids[0];
            })
            .thenCompose(vcGuid ->
                  getServerRegByGuid(lsppUrl, lsppThumbprint, Types.LsppType.Vc, vcGuid));
   }

   /**
    * Rejects with the localized not-found error when no SRM registration has this id.
    */
   public static Promise<LsppService> getSrmByGuid(URI lsppUrl, String lsppThumbprint, String guid) {
      return getServerRegByGuid(lsppUrl, lsppThumbprint, Types.LsppType.Srm, guid);
   }

   public static Promise<LsppService> getHmsByGuid(URI lsppUrl, String lsppThumbprint, String guid) {
      return getServerRegByGuid(lsppUrl, lsppThumbprint, Types.LsppType.Hms, guid);
   }


}
