/*
 * Groups a recovery site reference, a plan reference and a local-server flag as a DrData value,
 * with only getters, setters and a labeled toString.
 */
package com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class TestNetworkRequestData implements DrData {
   /**
    * Both references start null and are not checked, so code reading them must handle an object
    * where either was never set.
    */
   private MoRefData _recoverySiteRef;
   private MoRefData _planRef;
   /**
    * Primitive, so it reads false unless setLocalServer(true) was called.
    */
   private boolean _localServer;

   /**
    * @return the recoverySiteRef
    */
   public MoRefData getRecoverySiteRef() {
      return _recoverySiteRef;
   }

   /**
    * @param recoverySiteRef
    *           the recoverySiteRef to set
    */
   public void setRecoverySiteRef(final MoRefData recoverySiteRef) {
      this._recoverySiteRef = recoverySiteRef;
   }

   /**
    * @return the planRef
    */
   public MoRefData getPlanRef() {
      return _planRef;
   }

   /**
    * @param planRef
    *           the planRef to set
    */
   public void setPlanRef(final MoRefData planRef) {
      this._planRef = planRef;
   }

   /**
    * @return the localServer
    */
   public boolean isLocalServer() {
      return _localServer;
   }

   /**
    * @param localServer
    *           the localServer to set
    */
   public void setLocalServer(final boolean localServer) {
      this._localServer = localServer;
   }

   @Override
   public String toString() {
      // Unlike the other classes here, each label matches its field name exactly, including
      // _localServer.
      return "TestNetworkRequestData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoverySiteRef = ", this._recoverySiteRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_planRef = ", this._planRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localServer = ", this._localServer), false)
            + "\n}";
   }
}
