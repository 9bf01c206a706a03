package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.common.AsyncOpRetryWrapper;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.ConnectionParams;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client of a server's vmomi endpoint, trusting the certificates of the store: stubs of the
 * server's objects, all in one session; the content of its service instance; log-in by the
 * token provider's token; its API version, read from the server's versions file.
 */
public abstract class VmomiServiceImpl<I extends ManagedObject, C> implements Service<I, C>, Disposable {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmomiServiceImpl.class);

   private final URI _url;
   private final KeyStore _trustStore;
   private final ThumbprintVerifier _verifier;
   private final TokenProvider _tokenProvider;
   private final Client _client;
   private final ManagedObjectReference _serviceInstanceRef;
   private final I _serviceInstance;
   private final AsyncOpRetryWrapper<C> _content;
   private final AsyncOpRetryWrapper<VmodlVersion> _version;

   /**
    * @param versionsPath the path of the server's versions file
    * @param versionPackage the package of the binding's version markers (see VersionUtils)
    */
   protected VmomiServiceImpl(URI url, KeyStore trustStore, TokenProvider tokenProvider,
         ManagedObjectReference serviceInstanceRef, String versionsPath, String versionPackage) {
      SslTrust.TrustData trust = SslTrust.get(trustStore);
      _url = url;
      _trustStore = trust.second();
      _verifier = trust.first();
      _tokenProvider = tokenProvider;
      _client = ClientUtils.createClient(url, _trustStore, _verifier);
      _serviceInstanceRef = serviceInstanceRef;
      _serviceInstance = createStub(serviceInstanceRef);
      _content = new AsyncOpRetryWrapper<>(() -> {
         FuturePromise<C> result = new FuturePromise<>();
         retrieveContent(_serviceInstance, result);
         return result;
      });
      _version = new AsyncOpRetryWrapper<>(() -> retrieveVersion(url.resolve(versionsPath), versionPackage));
   }

   @Override
   public URI getServerUrl() {
      return _url;
   }

   /**
    * The service instance, named with the server's GUID that the content's references carry (as
    * the objects that the property collector groups by server must be).
    */
   @Override
   public Promise<I> getServiceInstance() {
      return getPropertyCollector().thenApply(pc -> createStub(new ManagedObjectReference(
            _serviceInstanceRef.getType(), _serviceInstanceRef.getValue(), pc.getServerGuid())));
   }

   @Override
   public Promise<C> getContent() {
      return _content.get();
   }

   @Override
   public Promise<VmodlVersion> getVersion() {
      return _version.get();
   }

   /**
    * A stub of the binding type that the type map gives for the reference's type.
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T createStub(ManagedObjectReference ref) {
      return (T) _client.createStub((Class<? extends ManagedObject>) VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(ref.getType()).getTypeClass(), ref);
   }

   public TokenProvider getTokenProvider() {
      return _tokenProvider;
   }

   public KeyStore getTrustStore() {
      return _trustStore;
   }

   public ThumbprintVerifier getVerifier() {
      return _verifier;
   }

   /**
    * Opens the session of this client with the token provider's token.
    */
   public Promise<Void> login() {
      return getContent().thenCompose(this::login);
   }

   public Promise<ManagedObjectReference> getPropertyCollector() {
      return getContent().thenApply(this::getPropertyCollector);
   }

   /**
    * Logs out, then releases the connection.
    */
   @Override
   public void dispose() {
      getContent().thenCompose(this::logout).materialize().onSuccess(pr -> {
         if (!pr.isSuccessful()) {
            LOGGER.debug("Logout from {} failed.", _url, pr.getError());
         }
         _client.shutdown();
      });
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + " " + _url;
   }

   protected abstract void retrieveContent(I serviceInstance, Future<C> result);

   protected abstract Promise<Void> login(C content);

   protected abstract Promise<Void> logout(C content);

   protected abstract ManagedObjectReference getPropertyCollector(C content);

   /**
    * The first version of the versions file, a name in the marker package.
    */
   private Promise<VmodlVersion> retrieveVersion(URI versionsUrl, String versionPackage) {
      PromiseImpl<VmodlVersion> result = new PromiseImpl<>();
      try {
         SSLContext ssl = SSLContext.getInstance("TLSv1.2");
         ssl.init(null, new TrustManager[] {new ThumbprintTrustManager(_trustStore, _verifier)}, null);
         HttpClient.newBuilder().sslContext(ssl)
               .connectTimeout(Duration.ofMillis(ConnectionParams.getConnectTimeout())).build()
               .sendAsync(HttpRequest.newBuilder(versionsUrl)
                     .timeout(Duration.ofMillis(ConnectionParams.getSocketTimeout())).build(),
                     HttpResponse.BodyHandlers.ofInputStream())
               .whenComplete((response, exc) -> {
                  try (InputStream body = exc == null ? response.body() : null) {
                     if (exc != null || response.statusCode() != 200) {
                        throw new IllegalStateException("No versions at " + versionsUrl, exc);
                     }
                     String version = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body)
                           .getElementsByTagName("version").item(0).getTextContent().trim();
                     result.setResult(new VmodlVersion(versionPackage + "." + version));
                  } catch (Exception e) {
                     result.setError(e);
                  }
               });
      } catch (Exception e) {
         result.setError(e);
      }
      return result;
   }
}
