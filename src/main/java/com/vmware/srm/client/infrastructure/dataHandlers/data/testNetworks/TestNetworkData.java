/*
 * Bundles three arrays, of TestNetwork entries, DatacenterNetwork entries and TestNetworkDrData
 * mappings, into one DrData value, and offers a static helper that turns a collection of mappings
 * into the array form the setter takes. Arrays are stored and returned by reference, not copied.
 */
package com.vmware.srm.client.infrastructure.dataHandlers.data.testNetworks;

import com.vmware.srm.client.infrastructure.commonData.TestNetworkDrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class TestNetworkData implements DrData {
   private TestNetwork[] _testNetworks;
   private DatacenterNetwork[] _datacenterNetworks;
   private TestNetworkDrData[] _testNetworkMappings;


   /**
    * @return the testNetworks
    */
   public TestNetwork[] getTestNetworks() {
      return _testNetworks;
   }

   /**
    * @param testNetworks
    *           the testNetworks to set
    */
   public void setTestNetworks(final TestNetwork[] testNetworks) {
      this._testNetworks = testNetworks;
   }

   /**
    * @return the datacenterNetworks
    */
   public DatacenterNetwork[] getDatacenterNetworks() {
      return _datacenterNetworks;
   }

   /**
    * @param datacenterNetworks
    *           the datacenterNetworks to set
    */
   public void setDatacenterNetworks(final DatacenterNetwork[] datacenterNetworks) {
      this._datacenterNetworks = datacenterNetworks;
   }

   /**
    * @return the test network mappings
    */
   public TestNetworkDrData[] getTestNetworkMappings() {
      return _testNetworkMappings;
   }

   /**
    * @param testNetworkMappings
    *           the test network mappings to set
    */
   public void setTestNetworkMappings(final TestNetworkDrData[] testNetworkMappings) {
      this._testNetworkMappings = testNetworkMappings;
   }

   /**
    * Never returns null: a null or empty collection gives a new zero-length array, so callers can
    * pass the result straight to setTestNetworkMappings and loop over it.
    */
   public static TestNetworkDrData[] convertTestNetworkMapping(final Collection<TestNetworkDrData> testNetworkMappings) {
      if (CollectionUtils.isEmpty(testNetworkMappings)) {
         return new TestNetworkDrData[0];
      }

      // Elements keep the collection's iteration order and null elements are kept; the array is
      // sized to size(), so a collection of three mappings gives an array of length three.
      return testNetworkMappings.stream().collect(Collectors.toList()).
            toArray(new TestNetworkDrData[testNetworkMappings.size()]);
   }

   @Override
   public String toString() {
      // Prints the three arrays one per labeled line, in field order, through the same
      // toStringMemberObject and indent helpers as the element classes.
      return "TestNetworkData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_testNetworks = ", this._testNetworks), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_datacenterNetworks = ", this._datacenterNetworks), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_testNetworkMappings = ", this._testNetworkMappings), false)
            + "\n}";
   }
}
