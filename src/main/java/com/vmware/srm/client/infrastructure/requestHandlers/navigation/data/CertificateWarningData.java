/*
 * Captures one server's certificate expiry warning as a DrData value. The constructor copies the
 * expiry date and thumbprint out of a CertificateValidityInfo, then validates the required fields
 * at once. An invalid object therefore fails at construction time instead of being built and used
 * later.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.navigation.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.WarnServerType;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Date;

import org.apache.commons.lang.Validate;

public class CertificateWarningData implements DrData {

   private WarnServerType _serverType;
   private String _serverGuid;
   private String _serverUrl;
   private Date _validTo;
   private String _thumbprint;

   public CertificateWarningData(WarnServerType serverType, String serverGuid, String serverUrl,
         CertificateValidityInfo validityInfo) {
      // Checked first because the next lines dereference validityInfo. A null would otherwise
      // surface as a NullPointerException instead of an IllegalArgumentException naming the
      // argument.
      Validate.notNull(validityInfo, "validityInfo");

      _serverType = serverType;
      _serverGuid = serverGuid;
      _serverUrl = serverUrl;
      _validTo = validityInfo.getValidTo();
      _thumbprint = validityInfo.getThumbprint();

      // Runs only after every field is assigned, since it reads the copied fields. Server type and
      // URL may be null; the GUID, expiry date and thumbprint may not.
      validate();
   }

   @Override
   public void validate() {
      Validate.notEmpty(_serverGuid, "serverGuid");
      Validate.notNull(_validTo, "validTo");
      Validate.notEmpty(_thumbprint, "thumbprint");
   }

   public WarnServerType getServerType() {
      return _serverType;
   }

   public String getServerUrl() {
      return _serverUrl;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   public Date getValidTo() {
      return _validTo;
   }

   public String getThumbprint() {
      return _thumbprint;
   }



   @Override
   public String toString()
   {
      // Each member goes on its own line, indented inside the braces, and members are separated by
      // commas.
      return "CertificateWarningData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_serverType = ", _serverType), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_serverGuid = ", _serverGuid), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_serverUrl = ", _serverUrl), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_validTo = ", _validTo), false)
            + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_thumbprint = ", _thumbprint), false)
            + "\n}";
   }
}
