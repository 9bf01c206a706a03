/*
 * Servlet filter that stamps each response with Referrer-Policy and Content-Security-Policy
 * headers taken from SecurityPolicyConfig, then passes the request on unchanged.
 */
package com.vmware.srm.client.infrastructure.security;

import com.vmware.srm.client.topology.impl.init.SecurityPolicyConfig;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class SecurityHeadersFilter implements Filter {

   @SuppressWarnings("unused")
   @Override
   public void init(
            FilterConfig filterConfig)
            throws ServletException {
   }

   private static final String REFERRER_POLICY = "Referrer-Policy";
   private static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";

   @Override
   public void doFilter(
            ServletRequest request,
            ServletResponse response,
            FilterChain filterChain)
            throws IOException, ServletException {
      // The cast assumes an HTTP response; any other ServletResponse throws ClassCastException.
      HttpServletResponse servletResponse = (HttpServletResponse) response;
      // The config is read on every request, and the headers are added before the chain runs
      // because they cannot be added once the response is committed.
      servletResponse.addHeader(REFERRER_POLICY, SecurityPolicyConfig.get().getReferrerPolicy());
      servletResponse.addHeader(CONTENT_SECURITY_POLICY, SecurityPolicyConfig.get().getCsp());
      filterChain.doFilter(request, response);

   }

   @Override
   public void destroy() {
   }

}
