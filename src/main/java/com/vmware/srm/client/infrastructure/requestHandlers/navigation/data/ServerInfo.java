/*
 * Describes one server by GUID and display name, with a mutable status and certificate warning
 * list. Identity rests on the GUID alone: equals compares GUIDs, and hashCode hashes only the GUID
 * and caches the result. Two instances with the same GUID but different names or statuses are
 * therefore interchangeable as set members or map keys.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation.data;

import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

public class ServerInfo implements DrData {

   private final String _guid;
   private final String _name;
   private ServerStatus _status;
   private List<CertificateWarningData> _certificateWarnings;
   /**
    * Lazily cached hash. It is null until the first hashCode call and is derived from _guid only.
    */
   private Integer _hashCode;

   /**
    * Leaves status and warnings null until their setters are called.
    */
   public ServerInfo(String guid, String name) {
      _guid = guid;
      _name = name;
   }

   public ServerInfo(String guid, String name, ServerStatus status,
         List<CertificateWarningData> certificateWarnings) {
      _guid = guid;
      _name = name;
      _status = status;
      _certificateWarnings = certificateWarnings;
   }

   public String getGuid() {
      return _guid;
   }

   public String getName() {
      return _name;
   }

   public ServerStatus getStatus() {
      return _status;
   }

   public List<CertificateWarningData> getCertificateWarnings() {
      return _certificateWarnings;
   }

   public void setStatus(ServerStatus status) {
      _status = status;
   }

   public void setCertificateWarnings(List<CertificateWarningData> certificateWarnings) {
      _certificateWarnings = certificateWarnings;
   }

   @Override
   public int hashCode() {
      // Caching is valid because _guid is final. Status and warnings can change freely without
      // affecting the hash.
      if (_hashCode == null) {
         _hashCode = HashUtils.getHashCode(new Object[]{_guid});
      }

      return _hashCode;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (obj == null) {
         return false;
      }

      // An exact class check, so a subclass instance never equals a plain ServerInfo even with the
      // same GUID.
      if (getClass() != obj.getClass()) {
         return false;
      }

      ServerInfo other = (ServerInfo) obj;
      // Name, status and warnings are ignored; only the GUIDs decide equality, matching hashCode.
      return HashUtils.areEqual(_guid, other._guid);
   }

   @Override
   public String toString() {
      // Includes the cached hash, which prints as null before hashCode has first been called.
      return "ServerInfo {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_guid = ", _guid), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = ", _status), false)
            + ","
            + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_certificateWarnings = ", _certificateWarnings), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hashCode = ", _hashCode), false)
            + "\n}";
   }

}
