/*
 * Carries the parameters for creating a recovery plan: the context object it is created under, its
 * name and description, which site is the recovery site, and the groups and test networks to add
 * or remove. Callers fill it through setters, and validate rejects it unless the context object is
 * set. toString dumps every field for detailed logs, while toShortString gives a one-line summary
 * with group counts.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.Validate;

public class CreatePlanData implements DrData {
   // Context Object.
   private MoRefData _contextObject;

   // Parameters to create a new plan
   private String _name;
   private String _description;
   /**
    * True when the local site is the recovery site; toShortString reports it as local or remote.
    */
   private boolean _recoverySiteLocal;
   /**
    * Each of these four arrays may stay null; toShortString counts a null group array as zero, and
    * the test network arrays appear only in toString.
    */
   private MoRefData[] _groupsToAdd;
   private MoRefData[] _groupsToRemove;
   private TestNetworkDrData[] _testNetworksToAdd;
   private MoRefData[] _testNetworksToRemove;

   public MoRefData getContextObject() {
      return _contextObject;
   }

   public void setContextObject(MoRefData contextObject) {
      this._contextObject = contextObject;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String description) {
      _description = description;
   }

   public boolean isRecoverySiteLocal() {
      return _recoverySiteLocal;
   }

   public void setRecoverySiteLocal(boolean isRecoverySiteLocal) {
      _recoverySiteLocal = isRecoverySiteLocal;
   }

   public MoRefData[] getGroupsToAdd() {
      return _groupsToAdd;
   }

   public void setGroupsToAdd(MoRefData[] groupsToAdd) {
      _groupsToAdd = groupsToAdd;
   }

   public MoRefData[] getGroupsToRemove() {
      return _groupsToRemove;
   }

   public void setGroupsToRemove(MoRefData[] groupsToRemove) {
      _groupsToRemove = groupsToRemove;
   }

   public TestNetworkDrData[] getTestNetworksToAdd() {
      return _testNetworksToAdd;
   }

   public void setTestNetworksToAdd(TestNetworkDrData[] testNetworksToAdd) {
      _testNetworksToAdd = testNetworksToAdd;
   }

   public MoRefData[] getTestNetworksToRemove() {
      return _testNetworksToRemove;
   }

   public void setTestNetworksToRemove(MoRefData[] testNetworksToRemove) {
      _testNetworksToRemove = testNetworksToRemove;
   }

   @Override
   public void validate() {
      // Only the context object is required, and this message calls it the parent folder;
      // Validate.notNull throws IllegalArgumentException when it is null, while the name,
      // description and arrays are not checked.
      Validate.notNull(_contextObject, "Parent folder is not set");
   }

   @Override
   public String toString() {
      return "CreatePlanData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_contextObject = ", _contextObject), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_description = ", _description), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoverySiteLocal = ", _recoverySiteLocal), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupsToAdd = ", _groupsToAdd), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupsToRemove = ", _groupsToRemove), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_testNetworksToAdd = ", _testNetworksToAdd), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_testNetworksToRemove = ", _testNetworksToRemove), false)
            + "\n}";
   }

   @Override
   public String toShortString() {
      // For example, name P1, a remote recovery site, two groups to add and a null remove array
      // give "CreatePlanData: name 'P1', recovery site - remote, PGs to add - 2, PGs to remove -
      // 0."
      return String.format("CreatePlanData: name '%s', recovery site - %s, PGs to add - %s, PGs to remove - %s.",
            _name,
            _recoverySiteLocal ? "local" : "remote",
            _groupsToAdd != null ? _groupsToAdd.length : 0,
            _groupsToRemove != null ? _groupsToRemove.length : 0);
   }
}
