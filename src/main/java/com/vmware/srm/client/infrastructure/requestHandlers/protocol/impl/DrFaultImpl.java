/*
 * Mutable DrFault built by static factories from a message, an exception or both, with the
 * operation id captured at construction. Equality and hashing cover message, detail and op id, and
 * toString prints each field on its own indented line.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl;

import com.vmware.dr.ui.tools.utilities.OpIdAccessor;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class DrFaultImpl implements DrFault {

   public static DrFaultImpl from(String msg) {
      DrFaultImpl fault = new DrFaultImpl();
      fault.setMessage(msg);
      return fault;
   }

   /**
    * The message is the exception's localized message; the detail is whatever
    * ExceptionUtil.getDetailedMessage returns for it.
    */
   public static DrFaultImpl from(Exception ex) {
      DrFaultImpl fault = new DrFaultImpl();
      fault.setMessage(ex.getLocalizedMessage());

      String detailedMsg = ExceptionUtil.getDetailedMessage(ex);
      fault.setDetail(detailedMsg);
      return fault;
   }

   /**
    * Unlike from(Exception), the caller's text becomes the message and the exception's localized
    * message becomes the detail.
    */
   public static DrFaultImpl from(String msg, Exception ex) {
      DrFaultImpl fault = new DrFaultImpl();
      fault.setMessage(msg);
      fault.setDetail(ex.getLocalizedMessage());
      return fault;
   }

   private String _msg;
   private String _detail;
   private String _opId;

   /**
    * Takes the op id from OpIdAccessor when the fault is created; setOpId can replace it later.
    */
   public DrFaultImpl() {
      _opId = OpIdAccessor.get();
   }

   @Override
   public String getMessage() {
      return _msg;
   }

   public void setMessage(String msg) {
      _msg = msg;
   }

   @Override
   public String getDetail() {
      return _detail;
   }

   public void setDetail(String detail) {
      this._detail = detail;
   }

   @Override
   public String getOpId() {
      return this._opId;
   }

   public void setOpId(String val) {
      this._opId = val;
   }

   /**
    * Standard 31-multiplier hash over detail, message and op id, with null counting as 0; with all
    * three null the result is 31*31*31 = 29791.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result +
               ((_detail == null) ? 0 : _detail.hashCode());
      result = prime * result +
               ((_msg == null) ? 0 : _msg.hashCode());
      result = prime * result +
               ((getOpId() == null) ? 0 : getOpId().hashCode());
      return result;
   }

   /**
    * Equal only to an object of exactly this class whose three fields all match, nulls matching
    * nulls, which keeps it consistent with hashCode.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      DrFaultImpl other = (DrFaultImpl) obj;
      if (_detail == null) {
         if (other._detail != null)
            return false;
      } else if (!_detail.equals(other._detail))
         return false;
      if (_msg == null) {
         if (other._msg != null)
            return false;
      } else if (!_msg.equals(other._msg))
         return false;
      if (_opId == null) {
         if (other._opId != null)
            return false;
      } else if (!_opId.equals(other._opId))
         return false;
      return true;
   }

   @Override
   public String toString() {
      return "DrFaultImpl {" +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_detail = ", _detail), false) +
             "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_msg = ", _msg), false) +
             "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_opId = ", _opId), false) +
             "\n}";
   }

}
