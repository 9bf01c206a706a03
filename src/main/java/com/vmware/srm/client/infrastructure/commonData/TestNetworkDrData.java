/*
 * Carries one test-network mapping between the recovery API's mapping objects and the client's
 * DrData layer. Two static factories copy the key and test-network references out of either the
 * recovery-plan TestNetworkMapping or the inventory mapper's nested TestNetworkMapping, and wrap
 * each reference in a new MoRefData. toTestNetworkMapping goes the other way. The object is a
 * mutable holder with no checks, so callers may set and read the two references in any order.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class TestNetworkDrData implements DrData {

   private MoRefData _key;
   private MoRefData _testNetwork;

   /**
    * The argument must not be null, because its getters are called at once; the same holds for the
    * inventory-mapper factory below.
    */
   public static TestNetworkDrData fromTestNetworkPlanMapping(TestNetworkMapping data) {
      TestNetworkDrData ret = new TestNetworkDrData();
      ret.setKey(new MoRefData(data.getKey()));
      ret.setTestNetwork(new MoRefData(data.getTestNetwork()));
      return ret;
   }

   public static TestNetworkDrData fromTestNetworkInventoryMapping(
         InventoryMapperBase.TestNetworkMapping data) {
      TestNetworkDrData ret = new TestNetworkDrData();
      ret.setKey(new MoRefData(data.getKey()));
      ret.setTestNetwork(new MoRefData(data.getTestNetwork()));
      return ret;
   }

   /**
    * @return the _testNetwork
    */
   public MoRefData getTestNetwork() {
      return _testNetwork;
   }

   /**
    * @param testNetwork
    *           the _testNetwork to set
    */
   public void setTestNetwork(MoRefData testNetwork) {
      this._testNetwork = testNetwork;
   }

   /**
    * @return the _key
    */
   public MoRefData getKey() {
      return _key;
   }

   /**
    * @param key
    *           the _key to set
    */
   public void setKey(MoRefData key) {
      this._key = key;
   }

   /**
    * Passes the key first and the test network second to the TestNetworkMapping constructor.
    * Either one is null if its setter was never called and the object did not come from a factory.
    */
   public TestNetworkMapping toTestNetworkMapping() {
      return new TestNetworkMapping(getKey(), getTestNetwork());
   }

   /**
    * Lists both fields between "TestNetworkDrData {" and "}". Each field sits on its own
    * newline-prefixed, indented line, and the two are separated by a comma.
    */
   @Override
   public String toString() {
      return "TestNetworkDrData {"
            + StringUtil.indent(
                  "\n"
                        + StringUtils.toStringMemberObject("_key = ",
                              _key),
                  false)
            + ","
            + StringUtil.indent(
                  "\n"
                        + StringUtils.toStringMemberObject("_testNetwork = ",
                              _testNetwork),
                  false)
            + "\n"
            + "}";
   }
}
