// Stand-in for the SDK's vmomi client: makes stubs whose calls go to a server over HTTPS.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vim.vmomi.client.impl.RpcCall;
import com.vmware.vim.vmomi.client.impl.RpcReply;
import com.vmware.vim.vmomi.core.Future;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A connection to one server endpoint. Its stubs implement binding interfaces: a method whose
 * last parameter is a Future is sent asynchronously and completes that Future; any other method
 * waits for its answer. The session that a log-in opens is kept for all stubs of the client.
 */
public class Client {

   private final URI _url;
   private final HttpClient _http;
   private final Duration _socketTimeout;
   private volatile String _session;

   private Client(URI url, HttpClient http, Duration socketTimeout) {
      _url = url;
      _http = http;
      _socketTimeout = socketTimeout;
   }

   /**
    * @param trustStore the certificates the server's chain must lead to, or null for the JDK's
    * @param verifier accepts a server certificate by thumbprint, or null
    */
   public static Client create(URI url, KeyStore trustStore, ThumbprintVerifier verifier,
         int connectTimeoutMs, int socketTimeoutMs) throws GeneralSecurityException {
      SSLContext ssl = SSLContext.getInstance("TLSv1.2");
      ssl.init(null, new TrustManager[] {new ThumbprintTrustManager(trustStore, verifier)}, null);
      HttpClient http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .sslContext(ssl)
            .connectTimeout(Duration.ofMillis(connectTimeoutMs))
            .build();
      return new Client(url, http, Duration.ofMillis(socketTimeoutMs));
   }

   public URI getUrl() {
      return _url;
   }

   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      return stub(type, ref, null);
   }

   /**
    * A copy of the stub whose calls carry the token, for servers that log in by token.
    */
   @SuppressWarnings("unchecked")
   public static <T> T withToken(T stub, String token) {
      StubHandler h = (StubHandler) Proxy.getInvocationHandler(stub);
      return (T) h.client().stub(h._type, h._ref, token);
   }

   /**
    * Calls the method of the server object with the token (or none), for stubs of other kinds;
    * the future fails with a CompletionException around the call's fault.
    */
   public CompletableFuture<Object> call(ManagedObjectReference target, String method, Object[] args,
         String token) {
      return send(new RpcCall(target, method, args, token));
   }

   /**
    * Forgets the session; the HTTP connections close when the client is collected.
    */
   public void shutdown() {
      _session = null;
   }

   @SuppressWarnings("unchecked")
   private <T> T stub(Class<T> type, ManagedObjectReference ref, String token) {
      return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            new StubHandler(type, ref, token));
   }

   private CompletableFuture<Object> send(RpcCall call) {
      HttpRequest.Builder request;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (ObjectOutputStream out = new WireOutputStream(bytes)) {
            out.writeObject(call);
         }
         request = HttpRequest.newBuilder(_url)
               .timeout(_socketTimeout)
               .header("Content-Type", "application/x-java-serialized-object")
               .POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray()));
      } catch (IOException e) {
         return CompletableFuture.failedFuture(e);
      }
      String session = _session;
      if (session != null) {
         request.header(RpcCall.SESSION_HEADER, session);
      }
      return _http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray())
            .thenApply(this::receive);
   }

   private Object receive(HttpResponse<byte[]> response) {
      if (response.statusCode() != 200) {
         throw new CompletionException(new IOException(
               "HTTP " + response.statusCode() + " from " + _url));
      }
      response.headers().firstValue(RpcCall.SESSION_HEADER).ifPresent(s -> _session = s);
      RpcReply reply;
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.body()))) {
         reply = (RpcReply) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
         throw new CompletionException(e);
      }
      if (reply.fault != null) {
         throw new CompletionException(reply.fault);
      }
      return reply.result;
   }

   private static Exception unwrap(Throwable t) {
      Throwable cause = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
      return cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
   }

   /**
    * Writes the SDK's types alone, as the wire format names a reference by its type, value and
    * server GUID: a reference, or an array of references, of a caller's subclass goes as a plain
    * ManagedObjectReference.
    */
   private static final class WireOutputStream extends ObjectOutputStream {

      WireOutputStream(OutputStream out) throws IOException {
         super(out);
         enableReplaceObject(true);
      }

      @Override
      protected Object replaceObject(Object obj) {
         if (obj instanceof ManagedObjectReference && obj.getClass() != ManagedObjectReference.class) {
            ManagedObjectReference ref = (ManagedObjectReference) obj;
            return new ManagedObjectReference(ref.getType(), ref.getValue(), ref.getServerGuid());
         }
         if (obj instanceof ManagedObjectReference[] && obj.getClass() != ManagedObjectReference[].class) {
            ManagedObjectReference[] refs = (ManagedObjectReference[]) obj;
            return Arrays.copyOf(refs, refs.length, ManagedObjectReference[].class);
         }
         return obj;
      }
   }

   private final class StubHandler implements InvocationHandler {
      private final Class<?> _type;
      private final ManagedObjectReference _ref;
      private final String _token;

      StubHandler(Class<?> type, ManagedObjectReference ref, String token) {
         _type = type;
         _ref = ref;
         _token = token;
      }

      Client client() {
         return Client.this;
      }

      @Override
      @SuppressWarnings("unchecked")
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         switch (method.getName()) {
            case "_getRef":
               return _ref;
            case "toString":
               return _ref + "@" + _url;
            case "hashCode":
               return _ref.hashCode();
            case "equals":
               return args[0] instanceof ManagedObject && _ref.equals(((ManagedObject) args[0])._getRef());
            default:
         }
         Object[] all = args == null ? new Object[0] : args;
         Class<?>[] params = method.getParameterTypes();
         boolean async = params.length > 0 && params[params.length - 1] == Future.class;
         Object[] sent = async ? Arrays.copyOf(all, all.length - 1) : all;
         CompletableFuture<Object> answer = send(new RpcCall(_ref, method.getName(), sent, _token));
         if (async) {
            Future<Object> future = (Future<Object>) all[all.length - 1];
            answer.whenComplete((result, exc) -> {
               if (exc != null) {
                  future.setException(unwrap(exc));
               } else {
                  future.set(result);
               }
            });
            return null;
         }
         try {
            return answer.join();
         } catch (CompletionException e) {
            throw unwrap(e);
         }
      }
   }
}
