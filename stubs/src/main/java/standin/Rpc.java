// Stand-in program: the server side of the vmomi client's RPC.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.impl.RpcCall;
import com.vmware.vim.vmomi.client.impl.RpcReply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the calls that the vmomi client's stubs POST, and GETs of the documents added (the
 * servers' versions files, vCenter's message catalogs): finds the server by the path, the object
 * by the reference's type and value, and its public method by name and argument count. A method
 * not marked Open needs a session (its id in the session header) or a valid token with the call.
 */
final class Rpc implements HttpHandler {

   /** Marks a method that takes calls without a session. */
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.METHOD)
   @interface Open {
   }

   /**
    * A server endpoint of a site: its objects, its sessions (id to user) and the site's STS, which
    * checks the tokens that calls carry.
    */
   static final class Server {
      final Sts sts;
      final Map<String, Object> objects = new ConcurrentHashMap<>();
      final Map<String, String> sessions = new ConcurrentHashMap<>();

      Server(Sts sts) {
         this.sts = sts;
      }

      void add(String type, String value, Object target) {
         objects.put(type + ":" + value, target);
      }
   }

   /**
    * The call being answered: its server, its user and session (or null), and the session that
    * it opens.
    */
   private static final class Caller {
      final Server server;
      final String user;
      final String session;
      String newSession;

      Caller(Server server, String user, String session) {
         this.server = server;
         this.user = user;
         this.session = session;
      }
   }

   private static final ThreadLocal<Caller> CALLER = new ThreadLocal<>();

   /**
    * Reads the JDK's and the SDK's types alone (the classes beside this one), as the real servers
    * know no class of their callers.
    */
   private static final ObjectInputFilter SDK_TYPES = info -> {
      Class<?> type = info.serialClass();
      while (type != null && type.isArray()) {
         type = type.getComponentType();
      }
      if (type == null || type.getModule().isNamed()) {
         return ObjectInputFilter.Status.UNDECIDED;
      }
      CodeSource source = type.getProtectionDomain().getCodeSource();
      return source != null && source.getLocation().equals(
            Rpc.class.getProtectionDomain().getCodeSource().getLocation())
            ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
   };

   private final Map<String, Server> _servers = new ConcurrentHashMap<>();

   /**
    * The user of the call being answered, by its session or its token; null for none.
    */
   static String user() {
      return CALLER.get().user;
   }

   /**
    * The session of the call being answered, or null.
    */
   static String session() {
      return CALLER.get().session;
   }

   /**
    * Opens a session for the user of the call being answered and gives its id, which goes back
    * with the answer.
    */
   static String openSession() {
      Caller caller = CALLER.get();
      caller.newSession = UUID.randomUUID().toString();
      caller.server.sessions.put(caller.newSession, caller.user);
      return caller.newSession;
   }

   /**
    * Ends the session of the call being answered.
    */
   static void closeSession() {
      Caller caller = CALLER.get();
      if (caller.session != null) {
         caller.server.sessions.remove(caller.session);
      }
   }

   private final Map<String, String> _documents = new ConcurrentHashMap<>();

   void add(String path, Server server) {
      _servers.put(path, server);
   }

   /**
    * Serves the document (XML for a path ending in .xml, else text) to GET requests of the path.
    */
   void addDocument(String path, String xml) {
      _documents.put(path, xml);
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try (exchange) {
         String path = exchange.getRequestURI().getPath();
         String document = _documents.get(path);
         if (document != null && "GET".equals(exchange.getRequestMethod())) {
            byte[] bytes = document.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                  (path.endsWith(".xml") ? "text/xml" : "text/plain") + "; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
         }
         Server server = _servers.get(path);
         if (server == null || !"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            return;
         }
         RpcCall call;
         try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            in.setObjectInputFilter(SDK_TYPES);
            call = (RpcCall) in.readObject();
         } catch (IOException | ClassNotFoundException | ClassCastException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
         }
         String session = exchange.getRequestHeaders().getFirst(RpcCall.SESSION_HEADER);
         String user = session == null ? null : server.sessions.get(session);
         if (user == null && call.token != null) {
            user = server.sts.subjectOf(call.token);
         }
         Caller caller = new Caller(server, user, session);
         CALLER.set(caller);
         RpcReply reply;
         try {
            reply = new RpcReply(invoke(server, call, user), null);
         } catch (Exception e) {
            reply = new RpcReply(null, e);
         } finally {
            CALLER.remove();
         }
         if (caller.newSession != null) {
            exchange.getResponseHeaders().set(RpcCall.SESSION_HEADER, caller.newSession);
         }
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(reply);
         }
         exchange.sendResponseHeaders(200, bytes.size());
         exchange.getResponseBody().write(bytes.toByteArray());
      }
   }

   private static Object invoke(Server server, RpcCall call, String user) throws Exception {
      Object target = server.objects.get(call.target.getType() + ":" + call.target.getValue());
      if (target == null) {
         throw new ManagedObjectNotFound(call.target);
      }
      Method method = null;
      for (Method m : target.getClass().getMethods()) {
         if (m.getName().equals(call.method) && m.getParameterCount() == call.args.length) {
            method = m;
         }
      }
      if (method == null) {
         throw new RuntimeFault("No method " + call.method + " on " + call.target);
      }
      if (!method.isAnnotationPresent(Open.class) && user == null) {
         throw new NotAuthenticated();
      }
      try {
         return method.invoke(target, call.args);
      } catch (InvocationTargetException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }
}
