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
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the calls that the vmomi client's stubs POST: finds the server by the path, the object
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

   private final Map<String, Server> _servers = new ConcurrentHashMap<>();

   void add(String path, Server server) {
      _servers.put(path, server);
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      try (exchange) {
         Server server = _servers.get(exchange.getRequestURI().getPath());
         if (server == null || !"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            return;
         }
         RpcCall call;
         try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            call = (RpcCall) in.readObject();
         } catch (IOException | ClassNotFoundException | ClassCastException e) {
            exchange.sendResponseHeaders(400, -1);
            return;
         }
         String user = server.sessions.get(String.valueOf(
               exchange.getRequestHeaders().getFirst(RpcCall.SESSION_HEADER)));
         if (user == null && call.token != null) {
            user = server.sts.subjectOf(call.token);
         }
         RpcReply reply;
         try {
            reply = new RpcReply(invoke(server, call, user), null);
         } catch (Exception e) {
            reply = new RpcReply(null, e);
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
