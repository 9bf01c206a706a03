package com.vmware.srm.client.infrastructure.health;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.ExecutorUtils;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.infrastructure.init.workflow.DrInitException;
import com.vmware.srm.client.infrastructure.init.workflow.Status;
import com.vmware.srm.client.infrastructure.websso.SsoContext;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Caches the health result. One check runs per wrapper, and callers share its promise until a
 * newer wrapper replaces it.
 */
public class HealthChecker {

   public HealthChecker(Configurator config) {
      _initConfig = config;
      initOpWrapper();
   }

   private final Configurator _initConfig;

   /**
    * Seconds, counted from when a check completes rather than when it starts, so a slow check
    * pushes back the next one.
    */
   private static final long UPDATE_PERIOD = 20; // 20 sec

   private static final ScheduledExecutorService SCHED_EXEC = ExecutorUtils.getScheduledExecutor();

   /**
    * Volatile because the scheduler thread installs new wrappers while request threads read this
    * field.
    */
   private volatile ExecuteOnceOpWrapper<Promise<HealthData>> _opWrapper;

   /**
    * Returns the result of the current health check. The check is run once per wrapper; a new
    * wrapper is installed UPDATE_PERIOD sec after the previous check completed.
    */
   public Promise<HealthData> check() {
      return _opWrapper.invoke().get();
   }

   private Promise<HealthData> doCheck() {
      // materialize turns a failed OAuth2 strategy or SSO context into a result, so these failures
      // become HealthData instead of a rejected promise. A DrInitException keeps its own status
      // code; any other error reports CONFIG_ERROR.
      return _initConfig.getOAuth2Strategy()
         .thenCompose(x -> _initConfig.getSsoContext())
         .materialize()
         .thenCompose(pr -> {
            if (pr.isSuccessful()) {
               return doCheck(pr.getResult());
            } else {
               Exception exc = pr.getError();
               if (exc instanceof DrInitException) {
                  return Promises.resolve(getHealthData((DrInitException) exc));
               } else {
                  return Promises.resolve(getHealthData(Status.CONFIG_ERROR, exc));
               }
            }
         });
   }

   /**
    * Here we run two checks for 1. the SU token is valid and can be exchanged for the token for
    * this solution 2. web sso can authorize the service
    */
   private Promise<HealthData> doCheck(SsoContext context) {
      Promise<Boolean> checkSuToken = new SuTokenChecker().doCheck(context);
      // With vIDM enabled the WebSSO check is skipped. Resolving false still passes, because only
      // errors are inspected below.
      Promise<Boolean> checkWebSso = Config.get()
         .getVidmEnabled() ? Promises.resolve(false)
            : new WebSSORegChecker().doCheck(context);
      // TODO it's better to run two parallel HealthData results {"suToken": "OK", "webSso": "OK"}
      // the failure of any check is the failure of the whole health check so far
      return Promises.allWithException(checkSuToken, checkWebSso)
         .thenApply(resultAccess -> {

            PromiseResult<Boolean> checkSuResult = resultAccess.getResult(checkSuToken);
            Exception exc = checkSuResult.getError();
            // The SU token is examined first, so when both checks fail the SU token status is
            // reported. Only an AuthenticationFailedException cause means SU_TOKEN_ERROR; anything
            // else is PSC_ERROR.
            if (exc != null) {
               if (exc.getCause() instanceof AuthenticationFailedException) {
                  return getHealthData(Status.SU_TOKEN_ERROR, exc);
               } else {
                  return getHealthData(Status.PSC_ERROR, exc);
               }
            }
            if (!checkSuResult.getResult()) {
               return new HealthData(Status.SU_TOKEN_ERROR.get(), Status.SU_TOKEN_ERROR.getMsg());
            }

            PromiseResult<Boolean> checkWebResult = resultAccess.getResult(checkWebSso);
            exc = checkWebResult.getError();
            if (exc != null) {
               return getHealthData(Status.WEB_SSO_ERROR, exc);
            }

            return new HealthData(Status.OK.get(), Status.OK.getMsg());
         });
   }

   private HealthData getHealthData(Status s, Exception exc) {
      return new HealthData(s.get(), s.getMsg() + " Cause: " +  exc);
   }

   private HealthData getHealthData(DrInitException drInitExc) {
      return new HealthData(drInitExc.statusCode,
         drInitExc.getMessage() + " Cause: " +  drInitExc.getCause());
   }


   private void initOpWrapper() {
      _opWrapper = new ExecuteOnceOpWrapper<>(() -> {
         Promise<HealthData> result = doCheck();
         // materialize makes the reschedule run after a failed check too. Without it, one failure
         // would stop the refreshes and that result would be served from then on.
         result.materialize()
            .onSuccess(unused -> {
               // make a call to the initOpWrapper after the specified timeout
               SCHED_EXEC.schedule(() -> {
                  // Installs a new wrapper instead of resetting the old one, so callers still
                  // holding the previous promise keep its result.
                  initOpWrapper();
                  return null;
               }, UPDATE_PERIOD, TimeUnit.SECONDS);
            });
         return result;
      });
   }
}
