// Stand-in for the SDK class of the same name.
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

/**
 * Makes stubs of vAPI services. A stub method takes the operation's arguments, then the callback
 * that receives the outcome, then optionally the invocation config.
 */
public class StubFactory {

   private final ApiProvider _provider;

   public StubFactory(ApiProvider provider) {
      _provider = provider;
   }

   public <T extends Service> T createStub(Class<T> type) {
      return createStub(type, null);
   }

   @SuppressWarnings("unchecked")
   public <T extends Service> T createStub(Class<T> type, StubConfigurationBase config) {
      // The config is ignored here, unlike the SDK, whose stubs apply the stub configuration's
      // settings, such as a security context, to their calls.
      return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
         if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
         }
         List<Object> sent = new ArrayList<>();
         AsyncCallback<Object> callback = null;
         ExecutionContext context = null;
         Class<?>[] types = method.getParameterTypes();
         for (int i = 0; i < args.length; i++) {
            if (types[i] == AsyncCallback.class) {
               callback = (AsyncCallback<Object>) args[i];
            } else if (types[i] == InvocationConfig.class) {
               context = args[i] == null ? null : ((InvocationConfig) args[i]).getExecutionContext();
            } else {
               sent.add(args[i]);
            }
         }
         AsyncCallback<Object> cb = callback;
         _provider.invoke(type.getSimpleName(), method.getName(), sent.toArray(), context)
               .whenComplete((result, exc) -> {
                  if (exc == null) {
                     cb.onResult(result);
                     return;
                  }
                  Throwable cause = exc instanceof CompletionException && exc.getCause() != null
                        ? exc.getCause() : exc;
                  cb.onError(cause instanceof RuntimeException
                        ? (RuntimeException) cause : new RuntimeException(cause));
               });
         return null;
      });
   }
}
