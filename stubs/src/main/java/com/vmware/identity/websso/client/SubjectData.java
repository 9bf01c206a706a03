// Stand-in for the SDK class of the same name.
package com.vmware.identity.websso.client;

/**
 * The subject of a token: its name id.
 */
public class SubjectData {

   private final String _subject;

   public SubjectData(String subject) {
      _subject = subject;
   }

   public String getSubject() {
      return _subject;
   }
}
