/*
 * Holds a total count kept as a string rather than a number, with a braced toString for the DrData
 * layer.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class TotalCountData implements DrData {

   private String _totalCount = "";

   /**
    * Stores the argument as given, so the empty-string default is replaced even by null.
    */
   public TotalCountData(String totalCount) {
      this._totalCount = totalCount;
   }

   public String getTotalCount() {
      return _totalCount;
   }

   public void setTotalCount(String _totalCount) {
      this._totalCount = _totalCount;
   }

   /**
    * Renders the single field on one indented line between braces.
    */
   @Override
   public String toString() {
      return "TotalCountData {"
            + StringUtil.indent(
                  "\n"
                        + StringUtils.toStringMemberObject("_totalCount = ",
                              _totalCount),
                  false)
            + "\n"
            + "}";
   }

}
