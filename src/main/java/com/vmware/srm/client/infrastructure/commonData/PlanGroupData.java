/*
 * Extends RelatedGroupData with the inclusion status of a group within a plan.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class PlanGroupData extends RelatedGroupData {

   public GroupInclusionStatus groupInclusionStatus;

   /**
    * Copies only data, name, moRef, description and status from the source. Site names,
    * replication type, recovery status and all labels stay null, and groupInclusionStatus stays
    * null until it is assigned.
    */
   public PlanGroupData(RelatedGroupData data) {
      setData(data.getData());
      setName(data.getName());
      setMoRef(data.getMoRef());
      setDescription(data.getDescription());
      setStatus(data.getStatus());
   }

   @Override
   public String toString() {
      return "PlanGroupData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("groupInclusionStatus = ", groupInclusionStatus), false)
            + StringUtil.indent("\nsuper = " + (super.toString()), false) + "\n}";
   }
}
