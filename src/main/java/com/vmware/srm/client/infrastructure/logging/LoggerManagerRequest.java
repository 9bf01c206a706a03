/*
 * Serializable carrier of a log category name and a log level name, read from the socket by the
 * listener's server; toString prints both fields, one per indented line, inside braces.
 */
package com.vmware.srm.client.infrastructure.logging;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.io.Serializable;

/**
 * A DTO that represents a request for updating the log level of the specified log category.
 */
public class LoggerManagerRequest implements Serializable {
   /**
    * Fixed version id; changing it, or the field names, stops streams written by clients with the
    * current class from deserializing.
    */
   private static final long serialVersionUID = 1L;

   private String _category;
   private String _logLevel;

   public String getCategory() {
      return _category;
   }

   public void setCategory(String category) {
      this._category = category;
   }

   public String getLogLevel() {
      return _logLevel;
   }

   public void setLogLevel(String logLevel) {
      this._logLevel = logLevel;
   }

   @Override
   public String toString() {
      return "LoggerManagerRequest {"
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_category = ", this._category), false)
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_logLevel = ", this._logLevel), false)
         + "\n"
         + "}";
   }
}
