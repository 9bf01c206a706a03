// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

import org.w3c.dom.Document;

/**
 * What a successful sign-in gives: the token (a document of the signed assertion) and its subject.
 */
public class AuthnData {

   private final Document _token;
   private final SubjectData _subjectData;

   public AuthnData(Document token, SubjectData subjectData) {
      _token = token;
      _subjectData = subjectData;
   }

   public Document getToken() {
      return _token;
   }

   public SubjectData getSubjectData() {
      return _subjectData;
   }
}
