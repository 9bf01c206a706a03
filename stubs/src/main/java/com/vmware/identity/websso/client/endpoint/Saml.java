// Stand-in for the SDK's SAML message encoding.
package com.vmware.identity.websso.client.endpoint;

import com.vmware.identity.websso.client.SPConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Encodes and reads SAML 2 messages: the HTTP-Redirect binding (deflated, Base64, signed in the
 * query) and the HTTP-POST binding (Base64).
 */
final class Saml {

   static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
   static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
   static final String METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
   static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
   static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
   static final String REQUESTER = "urn:oasis:names:tc:SAML:2.0:status:Requester";
   private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

   /**
    * The query that carries the message in the HTTP-Redirect binding, signed with the service
    * provider's key when both the request and the provider ask for it.
    *
    * @param param SAMLRequest or SAMLResponse
    */
   static String query(String param, String xml, String relayState, SPConfiguration sp, boolean signed)
         throws GeneralSecurityException, IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
         out.write(xml.getBytes(StandardCharsets.UTF_8));
      }
      String query = param + "=" + url(Base64.getEncoder().encodeToString(bytes.toByteArray()));
      if (relayState != null) {
         query += "&RelayState=" + url(relayState);
      }
      if (signed && sp.isSignRequests()) {
         if (!RSA_SHA256.equals(sp.getSigningAlgorithm())) {
            throw new GeneralSecurityException("Unsupported algorithm: " + sp.getSigningAlgorithm());
         }
         query += "&SigAlg=" + url(RSA_SHA256);
         Signature signature = Signature.getInstance("SHA256withRSA");
         signature.initSign(sp.getSigningPrivateKey());
         signature.update(query.getBytes(StandardCharsets.UTF_8));
         query += "&Signature=" + url(Base64.getEncoder().encodeToString(signature.sign()));
      }
      return query;
   }

   /**
    * The root element of a message in Base64, inflated first when it came by HTTP-Redirect.
    */
   static Element parse(String base64, boolean deflated) throws Exception {
      byte[] bytes = Base64.getMimeDecoder().decode(base64);
      if (deflated) {
         bytes = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true)).readAllBytes();
      }
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
   }

   /**
    * The first descendant of the element with the name, or null.
    */
   static Element child(Element parent, String namespace, String localName) {
      return (Element) parent.getElementsByTagNameNS(namespace, localName).item(0);
   }

   /**
    * {status, substatus} of a response; the substatus may be null.
    */
   static String[] status(Element response) {
      Element code = child(response, SAMLP, "StatusCode");
      Element subcode = code == null ? null : child(code, SAMLP, "StatusCode");
      return new String[] {code == null ? null : code.getAttribute("Value"),
            subcode == null ? null : subcode.getAttribute("Value")};
   }

   static String xml(String value) {
      return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }

   private static String url(String value) {
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }

   private Saml() {
   }
}
