/*
 * Answers every request itself with a JSON object holding the request locale as a language tag,
 * for example {"locale":"en-US"}. It never calls the chain, so processing stops at this filter.
 */
package com.vmware.srm.client.infrastructure.localization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class LocalizationFilter implements Filter {

   @Override
   public void init(FilterConfig filterConfig) throws ServletException {
   }

   @Override
   public void doFilter(
          ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain
   ) throws IOException, ServletException {

      // getLocale falls back to the server default when the client sends no Accept-Language, so
      // this is never empty of a locale.
      String localeString = servletRequest.getLocale().toLanguageTag();

      ObjectMapper mapper = new ObjectMapper();
      ObjectNode rootNode = mapper.createObjectNode();
      rootNode.put("locale", localeString);
      String response = mapper.writeValueAsString(rootNode);

      servletResponse.setContentType("application/json");
      PrintWriter writer = servletResponse.getWriter();

      writer.print(response);
      writer.flush();
      // Closing the writer completes the response body.
      writer.close();
   }

   @Override
   public void destroy() {
   }
}
