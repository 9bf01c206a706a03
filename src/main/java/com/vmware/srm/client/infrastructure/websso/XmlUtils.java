/*
 * Builds namespace-aware XML DOM parsers through one static method; the class holds no state.
 */
package com.vmware.srm.client.infrastructure.websso;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

final class XmlUtils {

   /**
    * A namespace-aware builder, as IDPConfigParser looks elements up by namespace.
    */
   static DocumentBuilder createBuiler() throws ParserConfigurationException {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Each call creates a new factory and builder, so callers do not share one parser instance.
      return factory.newDocumentBuilder();
   }

   /**
    * The private constructor keeps other classes from creating instances.
    */
   private XmlUtils() {
   }
}
