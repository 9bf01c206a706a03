/*
 * Runs every request inside a thread context that carries the request locale, a fresh operation id
 * and the client's host:port as a log value, and decides within that context how to answer. A
 * request that is not HTTP is flushed and dropped without reaching the chain. A GET on the
 * "health" path is answered by a health-check controller. Every other HTTP request gets the shared
 * Configurator set as a request attribute before the chain continues. One Configurator, and the
 * HealthChecker built on it, serve all requests to this filter instance, and init starts
 * configuration loading on them.
 */
package com.vmware.srm.client.infrastructure.init;

import com.vmware.dr.ui.tools.utilities.L10NHelper;
import com.vmware.dr.ui.tools.utilities.OpIdAccessor;
import com.vmware.dr.ui.tools.utilities.ThreadContext;
import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;
import com.vmware.srm.client.infrastructure.health.HealthCheckController;
import com.vmware.srm.client.infrastructure.health.HealthChecker;
import com.vmware.srm.client.infrastructure.http.HttpUtils;
import com.vmware.srm.client.infrastructure.init.workflow.Configurator;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.Validate;

/**
 * Wraps each request with operation Id and perform configuration checks.
 */
public class InitFilter implements Filter {

   private static final String CHAR_ENCODING = "UTF-8";
   private static final String HEALTH_PATH = "health";
   /**
    * Request attribute key: doFilterInternal stores the Configurator under it and getConfigurator
    * reads it back.
    */
   private static final String INIT_CONFIG_ATTRIB = "dr.ui.init.config";
   private static final String DIAGNOSTICS_REMOTE_ADDR = "drRemoteAddress";

   private final Configurator _configurator;
   private final HealthChecker _healthChecker;

   /**
    * Each call returns a new random UUID string, so init and each request get distinct operation
    * ids.
    */
   private static String generateOpId() {
      return UUID.randomUUID().toString();
   }

   /**
    * Returns the configurator that must be essentially used to get the
    * authentication strategies.
    */
   public static Configurator getConfigurator(HttpServletRequest request) {
      Validate.notNull(request, "request");

      Configurator config = (Configurator)request.getAttribute(INIT_CONFIG_ATTRIB);
      // The attribute is set only for HTTP requests that are not health checks, so code reached
      // any other way gets this exception instead of null.
      if (config == null) {
         throw new RuntimeException("No configurator in request " + request.getRequestURI());
      }
      return config;
   }

   public InitFilter() {
      _configurator = new Configurator();
      // The health checker gets the same configurator that requests receive, so both work on one
      // loading workflow.
      _healthChecker = new HealthChecker(_configurator);
   }

   @Override
   public void init(FilterConfig filterConfig) {
      // start config loading
      String opId = generateOpId();
      // The wrapped start call runs at once on this thread, so config loading begins during filter
      // init and is tagged with its own operation id.
      OpIdAccessor.withOpId(_configurator::start, opId).run();
   }

   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {

      executeInContext(request, response, chain);
   }

   private void executeInContext(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {
      // Add thread local context
      Callable<Void> task = () -> {
         doFilterInternal(request, response, chain);
         return null;
      };

      task = L10NHelper.withLocale(task, request.getLocale());
      // The locale is wrapped first and the operation id second, so the operation id wrapper is
      // the outer layer around doFilterInternal.
      task = OpIdAccessor.withOpId(task, generateOpId());

      // add remoteAddress to logs
      String remoteAddr = request.getRemoteHost() + ":" + request.getRemotePort();

      try {
         ThreadContext.setupContext(task,
               LogContextSetter.createApplier(DIAGNOSTICS_REMOTE_ADDR, remoteAddr));

      } catch (IOException | ServletException e) {
         // The Callable may throw any Exception. IOException and ServletException pass through
         // unchanged to fit doFilter's signature, and anything else is wrapped in a
         // ServletException below.
         throw e;

      } catch (Exception e) {
         throw new ServletException(e);
      }
   }

   private void doFilterInternal(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {

      // Handle only supported requests
      if (!(HttpServletRequest.class.isInstance(request)
                  && HttpServletResponse.class.isInstance(response))) {
         // flushBuffer commits whatever the response already holds, and the chain is skipped.
         response.flushBuffer();
         return;
      }

      HttpServletRequest httpRequest = (HttpServletRequest)request;
      HttpServletResponse httpResponse = (HttpServletResponse)response;

      // Set before the health controller or the chain can obtain a writer, because the servlet API
      // ignores encoding changes made after getWriter is called.
      httpResponse.setCharacterEncoding(CHAR_ENCODING);

      // Special handling of health path
      if ("GET".equals(httpRequest.getMethod())
               && HEALTH_PATH.equals(HttpUtils.getPath(httpRequest))) {

         // Health checks end here. The chain never runs, no configurator attribute is set, and the
         // controller is given the response timeout from Config.
         HealthCheckController controller = new HealthCheckController(
               httpRequest, httpResponse, _healthChecker::check);
         controller.start(Config.get().getResponseTimeout());
         return;
      }

      // Pass the configurator as request attribute
      httpRequest.setAttribute(INIT_CONFIG_ATTRIB, _configurator);

      chain.doFilter(httpRequest, httpResponse);
   }

   @Override
   public void destroy() {
   }
}
