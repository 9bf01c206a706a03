/*
 * Reports whether remote login is supported for an SRM pair, an HMS pair, or both, or false
 * outright when the configuration flag is off. For each local guid given, it finds the pair setup
 * to the remote guid and looks up the remote vmomi endpoint through the lookup service. It then
 * queries the remote UI's remote-login query path over HTTPS, trusting the endpoint's
 * certificates. Any failure in a branch is logged and counts as false, and two branches are ORed.
 */
package com.vmware.srm.client.infrastructure.authentication;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.authentication.data.RemoteLoginQueryData;
import com.vmware.srm.client.infrastructure.authentication.data.RemoteLoginQueryRequestData;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.infrastructure.oauth2.OAuth2VapiUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.LsppHelper;
import com.vmware.srm.client.infrastructure.http.io.HttpResponseController;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Objects;

import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Handles RemoteLoginQueryRequestData remote login support query.
 *
 */

@DrInputType(RemoteLoginQueryRequestData.class)
public class RemoteLoginQueryDataHandler implements FreeRequestHandler {

   /**
    * An absolute path, so resolving it against the remote app URL replaces that URL's path.
    */
   private static final String REMOTE_LOGIN_QUERY_PATH = "/dr/remotelogin/oauth2/query";

   private final static Logger LOGGER = LoggerFactory.getLogger(RemoteLoginQueryDataHandler.class);

   /**
    * Read once from Config when the handler is constructed; later config changes do not affect
    * this instance.
    */
   private final boolean _extRemoteLoginEnabled = Config.get().getExtRemoteLoginEnabled();

   @Override
   public Promise<? extends DrData> handle(DrData input, FreeRequestContext context) {
      final RemoteLoginQueryRequestData inputData = (RemoteLoginQueryRequestData) input;
      final ServersView view = context.view();
      // The Boolean result is wrapped in RemoteLoginQueryData through its constructor.
      return isRemoteLoginSupported(view, inputData).thenApply(RemoteLoginQueryData::new);
   }

   private Promise<Boolean> isRemoteLoginSupported(ServersView view, RemoteLoginQueryRequestData inputData) {
      if (!_extRemoteLoginEnabled) {
         return Promises.resolve(false);
      }
      Promise<Boolean> srmRequest = null;
      Promise<Boolean> hmsRequest = null;
      if (inputData.getSrmGuid() != null) {
         // Uses the remote SRM guid from the request, not the one stored in the pair setup, to
         // find the endpoint.
         srmRequest = findPair(view, inputData.getSrmGuid(), inputData.getRemoteSrmGuid())
            .thenCompose(ps -> getSrmVmomiEndpoint(ps.pairLsppUrl(), ps.pairLsppThumbprint(), inputData.getRemoteSrmGuid()))
            .thenCompose(this::checkRemoteLoginSupported)
            .materialize()
            .thenApply(pr -> {
               if (pr.isSuccessful()) {
                  return pr.getResult();
               }
               LOGGER.warn("Unable to determine remote login support for SRM {}.", inputData.getSrmGuid(), pr.getError());
               return false;
            });
      }
      if (inputData.getHmsGuid() != null) {
         hmsRequest = findPair(view, inputData.getHmsGuid(), inputData.getRemoteHmsGuid())
            .thenCompose(ps -> getHmsVmomiEndpoint(ps.pairLsppUrl(), ps.pairLsppThumbprint(), inputData.getRemoteHmsGuid()))
            .thenCompose(this::checkRemoteLoginSupported)
            .materialize()
            .thenApply(pr -> {
               if (pr.isSuccessful()) {
                  return pr.getResult();
               }
               LOGGER.warn("Unable to determine remote login support for HMS {}.", inputData.getHmsGuid(), pr.getError());
               return false;
            });
      }
      final Promise<Boolean> result;
      if (srmRequest != null && hmsRequest != null) {
         // ORed: SRM false and HMS true gives true. thenCombine waits for both, which cannot
         // reject since each branch is materialized.
         result = srmRequest.thenCombine(hmsRequest, (srm, hms) -> srm || hms);
      } else if (srmRequest != null) {
         result = srmRequest;
      } else {
         // With neither guid present, this throws NullPointerException synchronously.
         result = Objects.requireNonNull(hmsRequest);
      }
      return result;
   }

   /**
    * Builds the trust store from the endpoint certificates, applies the SslTrust step as the login
    * handler does, and targets REMOTE_LOGIN_QUERY_PATH on the endpoint host at port 443.
    */
   private Promise<Boolean> checkRemoteLoginSupported(final LsppServiceEndpoint vmomiEp) {
      KeyStore trustStore;
      try {
         trustStore = CertificateUtils.createTrustStore(vmomiEp.getCertificates());
      } catch (Exception exc) {
         LOGGER.warn("Failed to create trust store for {}", vmomiEp, exc);
         return Promises.reject(exc);
      }
      trustStore = SslTrust.get(trustStore).second();
      URI queryUri;
      try {
         queryUri = Config.createAppUrl(vmomiEp.url.getHost(), 443).resolve(REMOTE_LOGIN_QUERY_PATH);
      } catch (URISyntaxException e) {
         return Promises.reject(e);
      }
      return checkRemoteLoginSupported(queryUri, trustStore);
   }

   private Promise<Boolean> checkRemoteLoginSupported(final URI queryUri, KeyStore trustStore) {
      return HttpResponseController.doGet(queryUri, trustStore, null)
         .thenCompose(response -> {
            final HttpStatus status = HttpStatus.valueOf(response.getStatusLine().getStatusCode());
            // Any status other than exactly 200 resolves to false instead of rejecting, so 204
            // also gives false.
            if (status != HttpStatus.OK) {
               LOGGER.warn("Check for {} failed: {}.", queryUri, response.getStatusLine());
               return Promises.resolve(false);
            }
            byte[] content;
            try {
               // Read and parse errors reject here; the caller's materialize then turns them into
               // false.
               content = EntityUtils.toByteArray(response.getEntity());
            } catch (Exception e) {
               return Promises.reject(e);
            }
            RemoteLoginQueryData data;
            try {
               data = SerializationUtil.fromByteArray(content, RemoteLoginQueryData.class);
            } catch (IOException e) {
               return Promises.reject(e);
            }
            return Promises.resolve(data.isSupported());
         });
   }

   /**
    * Same lookup as SrmHelper.getVmomiEndpoint in RemoteLoginDataHandler.
    */
   Promise<LsppServiceEndpoint> getSrmVmomiEndpoint(URI lsppUrl, String thumbprint, String pairServerGuid) {
      return OAuth2VapiUtils.getSrmByGuid(lsppUrl, thumbprint, pairServerGuid)
         .thenApply(srmReg -> LsppHelper.getVmomiEndpoint(srmReg, "com.vmware.dr.vcDr"))
         .thenApply(ep -> Objects.requireNonNull(ep, "No vmomi endpoint for srm " + pairServerGuid));
   }

   /**
    * Same lookup as HmsHelper.getVmomiEndpoint in RemoteLoginDataHandler.
    */
   Promise<LsppServiceEndpoint> getHmsVmomiEndpoint(URI lsppUrl, String thumbprint, String pairServerGuid) {
      return OAuth2VapiUtils.getHmsByGuid(lsppUrl, thumbprint, pairServerGuid)
         .thenApply(hmsReg -> LsppHelper.getVmomiEndpoint(hmsReg, "com.vmware.vim.hms"))
         .thenApply(ep -> Objects.requireNonNull(ep, "No vmomi endpoint for hms " + pairServerGuid));
   }

   /**
    * Unlike the login handler's lookup, this needs the local server to resolve and picks the first
    * of its pairs whose remote guid matches. equals is called on pairServerGuid, so it must be
    * non-null.
    */
   private Promise<PairSetupImpl<?>> findPair(ServersView view,
                                              final String serverGuid,
                                              String pairServerGuid) {
      return view.getServerBy(serverGuid)
         .thenApply(server -> (ExtensionServer<?>) server)
         .thenCompose(server -> server.getPairs()
                                 .filter(pairSetup -> pairServerGuid.equals(pairSetup.pairServerGuid()))
                                 .next()
                                 .materialize()
                            .thenCompose(promiseResult -> {
                               if (promiseResult.isSuccessful()) {
                                  return Promises.resolve((PairSetupImpl<?>) promiseResult.getResult());
                               }
                               final Exception cause = promiseResult.getError();
                               // A stream that completes with no matching pair ends in
                               // StreamCompleteException, which is reported as
                               // GetPairFailedException for the remote guid.
                               if (cause instanceof Stream.StreamCompleteException) {
                                  return Promises.reject(new ExtensionServer.GetPairFailedException(pairServerGuid));
                               }
                               return Promises.reject(cause);
                            }));
   }
}
