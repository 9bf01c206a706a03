// Stand-in for the SDK class of the same name.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.io.StringWriter;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * A SAML assertion that the STS signed, as DefaultTokenFactory read it.
 */
public final class SamlToken {

   private final Element _assertion;
   private final String _nameId;
   private final Date _expirationTime;

   SamlToken(Element assertion, String nameId, Date expirationTime) {
      _assertion = assertion;
      _nameId = nameId;
      _expirationTime = expirationTime;
   }

   /**
    * The subject, from its name id "name@domain".
    */
   public PrincipalId getSubject() {
      int at = _nameId.lastIndexOf('@');
      return at < 0 ? new PrincipalId(_nameId, "") : new PrincipalId(_nameId.substring(0, at), _nameId.substring(at + 1));
   }

   public SubjectNameId getSubjectNameId() {
      return new SubjectNameId(_nameId);
   }

   public Date getExpirationTime() {
      return _expirationTime;
   }

   public String toXml() {
      try {
         StringWriter out = new StringWriter();
         var transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.transform(new DOMSource(_assertion), new StreamResult(out));
         return out.toString();
      } catch (TransformerException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public String toString() {
      return "SamlToken[" + _nameId + ", expires " + _expirationTime + "]";
   }
}
