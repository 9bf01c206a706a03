/*
 * On init, points LocalizationUtil and a VcCatalogManager at the catalogs folder under the web
 * application's real path. For each request, it runs catalog processing for the existing session's
 * topology through RequestContext.noContext and then continues the chain. A request with no
 * session, an invalidated session or no topology triggers no processing, but it still passes
 * through.
 */
package com.vmware.srm.client.infrastructure.localization;

import com.vmware.srm.client.infrastructure.authentication.SessionWrapper;
import com.vmware.srm.client.infrastructure.localization.catalogManager.VcCatalogManager;
import com.vmware.srm.client.reactive.impl.request.RequestContext;
import com.vmware.srm.client.topology.client.Topology;

import java.io.IOException;
import java.util.concurrent.Executors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CatalogDownloadFilter implements Filter {

   private static final String CATALOGS_DIR = "/catalogs";

   /**
    * volatile so that the manager assigned in init is visible to the request threads that call
    * process.
    */
   private volatile VcCatalogManager _manager;

   @Override
   public void init(FilterConfig filterConfig) {

      String catalogsPath = filterConfig.getServletContext().getRealPath("") + CATALOGS_DIR;
      LocalizationUtil.init(catalogsPath);

      _manager = new VcCatalogManager(catalogsPath);
   }

   @Override
   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                        FilterChain filterChain) throws IOException, ServletException {

      HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;

      try {
         // getSession(false) never creates a session. Executors.callable adapts the Runnable to a
         // Callable that returns null.
         RequestContext.noContext(Executors.callable(
                  () -> process(httpRequest.getSession(false)))
               );
      } catch(Exception exception) {
         // Any failure in processing stops the request here as a ServletException, and the chain
         // is not called.
         throw new ServletException(exception);
      }

      filterChain.doFilter(servletRequest, servletResponse);
   }

   private void process(HttpSession session) {
      if(session == null) {
         return;
      }

      Topology topology;
      try {
         topology = SessionWrapper.getTopology(session);
      } catch (IllegalStateException ise) {
         // session has invalidated in between
         return;
      }

      // A session without a topology has nothing to process.
      if (topology == null) {
         return;
      }

      _manager.process(topology);
   }

   @Override
   public void destroy() {

   }
}
