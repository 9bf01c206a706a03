/*
 * Holds a proposed name, an edit-mode flag, two MoRefData references and a target type string,
 * read and written through plain accessors, as a DrData value. toString renders every field as a
 * labelled entry inside braces.
 */
package com.vmware.srm.client.infrastructure.validation.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class NameValidationData implements DrData {

   /**
    * Stays false until setEditMode is called, since a boolean field starts as false.
    */
   private boolean _isEditMode;
   private String _name;
   private MoRefData _moRef;
   private MoRefData _locationRef;
   private String _targetType;

   public MoRefData getLocationRef() {
      return _locationRef;
   }

   public void setLocationRef(final MoRefData locationRef) {
      _locationRef = locationRef;
   }

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(final MoRefData value) {
      _moRef = value;
   }

   public String getName() {
      return _name;
   }

   public void setName(final String value) {
      _name = value;
   }

   public boolean isEditMode() {
      return _isEditMode;
   }

   public void setEditMode(boolean isEditMode) {
      _isEditMode = isEditMode;
   }

   public String getTargetType() {
      return _targetType;
   }

   public void setTargetType(String targetType) {
      this._targetType = targetType;
   }

   @Override
   public String toString() {
      // Each entry is built as a newline followed by its label and value, then passed through
      // StringUtil.indent, so every field sits on its own indented line.
      StringBuilder sb = new StringBuilder();
      sb.append("NameValidationData {");
      sb.append(StringUtil.indent("\n" + StringUtils.toStringMemberObject("_isEditMode = ", _isEditMode), false))
            .append(",");
      sb.append(StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false)).append(",");
      sb.append(StringUtil.indent("\n" + StringUtils.toStringMemberObject("_moRef = ", _moRef), false))
            .append(",");
      sb.append(
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_locationRef = ", _locationRef), false))
            .append(",");
      // The last field gets no trailing comma, unlike the four entries before it.
      sb.append(
            StringUtil.indent("\n" + StringUtils.toStringMemberObject("_targetType = ", _targetType), false));
      // The closing brace sits on its own unindented line.
      sb.append("\n}");
      return sb.toString();
   }


}
