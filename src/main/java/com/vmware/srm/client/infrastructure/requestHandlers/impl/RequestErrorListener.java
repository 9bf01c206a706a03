/*
 * Ends a request's RequestContext as failed when the container records an exception on that
 * request under the standard error attribute. The error attribute and the context attribute can be
 * set in either order. So additions and replacements of both are checked, and whichever arrives
 * second finds the other and ends the context. Removals are ignored.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.impl;

import com.vmware.dr.ui.tools.reactive.impl.utils.Exceptions;
import com.vmware.srm.client.reactive.impl.request.RequestContext;

import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestErrorListener implements ServletRequestAttributeListener {

   private static final Logger LOGGER = LoggerFactory
         .getLogger(RequestErrorListener.class);

   @Override
   public void attributeAdded(ServletRequestAttributeEvent event) {
      handleEvent(event);
   }

   @Override
   public void attributeRemoved(ServletRequestAttributeEvent event) {

   }

   @Override
   public void attributeReplaced(ServletRequestAttributeEvent event) {
      handleEvent(event);
   }

   /**
    * Since we can get two different events, we may need to check both ways.
    * 
    * @param event
    */
   private void handleEvent(ServletRequestAttributeEvent event) {
      HttpServletRequest request = (HttpServletRequest) event.getServletRequest();
      // The error arrived after the context was stored; if no context was stored, nothing is
      // ended.
      if ("javax.servlet.error.exception".equals(event.getName())
            && event.getValue() instanceof Throwable) {
         // An exception escaped to the container: fail the request context, if one is set.
         RequestContext<?> rc = (RequestContext<?>) request
               .getAttribute(DispatcherServlet.REQUEST_CONTEXT_ATTRIB);
         Throwable t = (Throwable) event.getValue();
         if (rc != null) {
            LOGGER.debug("Completing request '{}' :", request.getRequestURI(), t);
            rc.end(Exceptions.wrap(t));
         }
      } else if (DispatcherServlet.REQUEST_CONTEXT_ATTRIB.equals(event.getName())) {
         // The context was just stored; it is ended only if an error was already recorded on the
         // request.
         Throwable t = (Throwable) request.getAttribute("javax.servlet.error.exception");
         if (t == null) {
            return;
         }
         LOGGER.debug("Completing request '{}' :", request.getRequestURI(), t);
         RequestContext<?> rc = (RequestContext<?>) event.getValue();
         rc.end(Exceptions.wrap(t));
      }
   }
}
