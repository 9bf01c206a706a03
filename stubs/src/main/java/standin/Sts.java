// Stand-in program: a site's security token service.
package standin;

import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Issues SAML tokens signed with the stand-in's key, to a solution user that proves it holds the
 * key of a certificate the site knows; validates the tokens it issued.
 */
final class Sts {

   private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
   private static final long MAX_CLOCK_SKEW_MS = 5 * 60 * 1000;

   private final World.Site _site;
   private final PrivateKey _key;
   private final X509Certificate _cert;
   private final String _issuer;

   Sts(World.Site site, PrivateKey key, X509Certificate cert, String issuer) {
      _site = site;
      _key = key;
      _cert = cert;
      _issuer = issuer;
   }

   /**
    * A token for the solution user whose certificate this is, when the signature of the timestamp
    * is its key's and the timestamp is recent.
    */
   @Rpc.Open
   public String issueByCertificate(byte[] certificate, long timestamp, byte[] signature,
         long lifetimeSeconds) throws AuthenticationFailedException {
      String cert = Base64.getEncoder().encodeToString(certificate);
      for (World.SolutionUser su : _site.solutionUsers) {
         if (su.certificate.equals(cert) && signedBy(certificate, timestamp, signature)) {
            return issue(su.name + "@" + _site.domain, lifetimeSeconds);
         }
      }
      throw new AuthenticationFailedException("Unknown solution user certificate or bad signature.");
   }

   /**
    * A token for the user of the site whose password this is.
    */
   @Rpc.Open
   public String issueByPassword(String user, String password, long lifetimeSeconds)
         throws AuthenticationFailedException {
      for (World.User u : _site.users) {
         if (u.name.equalsIgnoreCase(user) && u.password.equals(password)) {
            return issue(u.name, lifetimeSeconds);
         }
      }
      throw new AuthenticationFailedException("Wrong user name or password.");
   }

   @Rpc.Open
   public boolean validate(String token) {
      return subjectOf(token) != null;
   }

   /**
    * The subject of a valid token of this STS, or null.
    */
   String subjectOf(String token) {
      try {
         return DefaultTokenFactory.createToken(token, new X509Certificate[] {_cert}, 0)
               .getSubjectNameId().getValue();
      } catch (InvalidTokenException e) {
         return null;
      }
   }

   private static boolean signedBy(byte[] certificate, long timestamp, byte[] signature) {
      if (Math.abs(System.currentTimeMillis() - timestamp) > MAX_CLOCK_SKEW_MS) {
         return false;
      }
      try {
         Signature verifier = Signature.getInstance("SHA256withRSA");
         verifier.initVerify(CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey());
         verifier.update(Long.toString(timestamp).getBytes(StandardCharsets.UTF_8));
         return verifier.verify(signature);
      } catch (GeneralSecurityException e) {
         return false;
      }
   }

   /**
    * A SAML 2 assertion for the subject, valid from now for the lifetime, with an enveloped
    * signature of the stand-in's key over its ID.
    */
   String issue(String subject, long lifetimeSeconds) {
      return issue(subject, lifetimeSeconds, null);
   }

   /**
    * The same, with an authentication statement of the session index when it is not null.
    */
   String issue(String subject, long lifetimeSeconds, String sessionIndex) {
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setNamespaceAware(true);
         Document doc = dbf.newDocumentBuilder().newDocument();
         Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
         String id = "_" + UUID.randomUUID();
         Element assertion = element(doc, doc, "Assertion", null);
         assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml2", SAML);
         assertion.setAttribute("ID", id);
         assertion.setIdAttribute("ID", true);
         assertion.setAttribute("Version", "2.0");
         assertion.setAttribute("IssueInstant", now.toString());
         element(doc, assertion, "Issuer", _issuer);
         Element subjectElement = element(doc, assertion, "Subject", null);
         element(doc, subjectElement, "NameID", subject)
               .setAttribute("Format", "http://schemas.xmlsoap.org/claims/UPN");
         Element conditions = element(doc, assertion, "Conditions", null);
         conditions.setAttribute("NotBefore", now.toString());
         conditions.setAttribute("NotOnOrAfter", now.plusSeconds(lifetimeSeconds).toString());
         if (sessionIndex != null) {
            Element authn = element(doc, assertion, "AuthnStatement", null);
            authn.setAttribute("AuthnInstant", now.toString());
            authn.setAttribute("SessionIndex", sessionIndex);
         }

         XMLSignatureFactory xsf = XMLSignatureFactory.getInstance("DOM");
         Reference ref = xsf.newReference("#" + id, xsf.newDigestMethod(DigestMethod.SHA256, null),
               List.of(xsf.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                     xsf.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
               null, null);
         SignedInfo signedInfo = xsf.newSignedInfo(
               xsf.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
               xsf.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
         KeyInfoFactory kif = xsf.getKeyInfoFactory();
         xsf.newXMLSignature(signedInfo, kif.newKeyInfo(List.of(kif.newX509Data(List.of(_cert)))))
               .sign(new DOMSignContext(_key, assertion, subjectElement));

         StringWriter out = new StringWriter();
         var transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.transform(new DOMSource(doc), new StreamResult(out));
         return out.toString();
      } catch (Exception e) {
         throw new IllegalStateException("Cannot issue a token.", e);
      }
   }

   private static Element element(Document doc, Node parent, String name, String text) {
      Element e = doc.createElementNS(SAML, "saml2:" + name);
      if (text != null) {
         e.setTextContent(text);
      }
      parent.appendChild(e);
      return e;
   }
}
