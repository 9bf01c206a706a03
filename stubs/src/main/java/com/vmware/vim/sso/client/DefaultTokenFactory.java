// Stand-in for the SDK class of the same name.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.StringReader;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads SAML 2 assertions: checks their enveloped XML signature, which must reference the
 * assertion's ID, against the given certificates and their validity times against the clock.
 */
public final class DefaultTokenFactory {

   static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

   /**
    * @param clockTolerance milliseconds the times may be off
    */
   public static SamlToken createTokenFromDom(Element assertion, X509Certificate[] signingCerts,
         long clockTolerance) throws InvalidTokenException {
      checkSignature(assertion, signingCerts);
      SamlToken token = read(assertion);
      Instant now = Instant.now();
      Element conditions = child(assertion, "Conditions");
      if (now.plusMillis(clockTolerance).isBefore(Instant.parse(conditions.getAttribute("NotBefore")))
            || !now.minusMillis(clockTolerance).isBefore(token.getExpirationTime().toInstant())) {
         throw new InvalidTokenException("The token is not valid at " + now + ".");
      }
      return token;
   }

   public static SamlToken createToken(String xml, X509Certificate[] signingCerts, long clockTolerance)
         throws InvalidTokenException {
      return createTokenFromDom(parse(xml), signingCerts, clockTolerance);
   }

   /**
    * Reads a token without checking it, for a token the STS has just sent.
    */
   static SamlToken read(Element assertion) throws InvalidTokenException {
      try {
         String nameId = child(child(assertion, "Subject"), "NameID").getTextContent().trim();
         Instant expires = Instant.parse(child(assertion, "Conditions").getAttribute("NotOnOrAfter"));
         return new SamlToken(assertion, nameId, Date.from(expires));
      } catch (RuntimeException e) {
         throw new InvalidTokenException("Malformed token.", e);
      }
   }

   static Element parse(String xml) throws InvalidTokenException {
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setNamespaceAware(true);
         return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
      } catch (Exception e) {
         throw new InvalidTokenException("Malformed token.", e);
      }
   }

   private static void checkSignature(Element assertion, X509Certificate[] certs)
         throws InvalidTokenException {
      assertion.setIdAttributeNS(null, "ID", true);
      NodeList signatures = assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      if (signatures.getLength() == 0) {
         throw new InvalidTokenException("The token is not signed.");
      }
      XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
      for (X509Certificate cert : certs) {
         try {
            DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signatures.item(0));
            XMLSignature signature = factory.unmarshalXMLSignature(context);
            String uri = signature.getSignedInfo().getReferences().get(0).getURI();
            if (("#" + assertion.getAttribute("ID")).equals(uri) && signature.validate(context)) {
               return;
            }
         } catch (Exception e) {
            throw new InvalidTokenException("The token's signature cannot be checked.", e);
         }
      }
      throw new InvalidTokenException("The token's signature is not valid.");
   }

   private static Element child(Element parent, String localName) {
      NodeList nodes = parent.getElementsByTagNameNS(SAML, localName);
      if (nodes.getLength() == 0) {
         throw new IllegalArgumentException("No " + localName + " in the token.");
      }
      return (Element) nodes.item(0);
   }

   private DefaultTokenFactory() {
   }
}
