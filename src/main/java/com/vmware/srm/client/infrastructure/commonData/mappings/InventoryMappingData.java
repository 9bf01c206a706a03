/*
 * Holds one inventory mapping pair: a primary object and its secondary counterpart. It also holds
 * their parents, display names, parent-name flags, reverse-mapping state and optional extra DrData
 * for each object. The constructors fill at most the two references and the two names; every other
 * field is set afterwards through setters, in any order, and nothing is validated. The nested
 * ReverseMappingType turns an integer code into a reverse-mapping state, and hasReverseMapping
 * reads only that state. toString dumps every field in declaration order.
 */
package com.vmware.srm.client.infrastructure.commonData.mappings;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * StorageProfileMappingData extends this class: it reuses the name fields and adds string profile
 * and site ids.
 */
public class InventoryMappingData implements DrData {
  /**
   * Together with _secondaryObject, these are the two ends of the mapping; both are null under the
   * no-argument constructor.
   */
  private MoRefData _primaryObject;
  private MoRefData _secondaryObject;
  private MoRefData _parentPrimaryObject;
  /**
   * Both parent-name flags start false. In this class they are only stored, returned and printed.
   */
  private boolean _primaryParentNameUsed = false;
  private boolean _secondaryParentNameUsed = false;
  private MoRefData _parentSecondaryObject;
  /**
   * Defaults to false and changes only through setPreserveExistingMapping; no method here acts on
   * it.
   */
  private boolean preserveExistingMapping;
  private String _primaryObjectName;
  private String _secondaryObjectName;
  /**
   * A text form of the reverse-mapping state, kept apart from _hasReverseMappingType. Setting one
   * never updates the other, and hasReverseMapping ignores this string.
   */
  private String hasReverseMappingString;
  /**
   * Starts at No, so a new mapping reports no reverse mapping until setHasReverseMappingType
   * changes it.
   */
  private ReverseMappingType _hasReverseMappingType = ReverseMappingType.No;
  private MoRefData _reverseRecoveryObject;
  /**
   * The extra data fields are typed only as DrData, so any DrData implementation fits; all stay
   * null unless set.
   */
  private DrData _primaryObjectAdditionalData;
  private DrData _secondaryObjectAdditionalData;
  private DrData _primaryParentObjectAdditionalData;
  private DrData _secondaryParentObjectAdditionalData;
  private DrData _reverseRecoveryObjectAdditionalData;
  /**
   * Starts false and is only stored, returned and printed here.
   */
  private boolean _placeholderMapping = false;

  /**
   * fromInteger maps codes in declaration order: 0 gives Yes, 1 gives Different and 2 gives No.
   */
  public enum ReverseMappingType {
    Yes,
    Different,
    No;

    /**
     * Returns null both for a null code and for any code outside 0 to 2, such as 3 or -1, so a
     * null result does not tell the caller which case occurred.
     */
    public static ReverseMappingType fromInteger(Integer x) {
      if (x == null) {
        return null;
      }

      // Switching on an Integer unboxes it, so the null check above is what keeps a null code from
      // throwing NullPointerException.
      switch (x) {
          case 0:
              return Yes;
          case 1:
              return Different;
          case 2:
              return No;
      }
      return null;
    }

    /**
     * Wraps the constant name, so Yes prints as a braced block holding name=Yes; use name() for
     * the bare name.
     */
    @Override
    public String toString() {
      return "ReverseMappingType {"
              + StringUtil.indent(
                      "\nname=" + super.toString(),
                      false)
              + "\n"
              + "}";
    }
  }

  /**
   * Sets both references and both display names; the parents, flags, reverse data and additional
   * data stay at their defaults.
   */
  public InventoryMappingData(
          MoRefData primaryObject, String primaryObjectName,
          MoRefData secondaryObject, String secondaryObjectName) {
    this._primaryObjectName = primaryObjectName;
    this._secondaryObjectName = secondaryObjectName;
    this._primaryObject = primaryObject;
    this._secondaryObject = secondaryObject;
  }

  /**
   * Leaves both display names null.
   */
  public InventoryMappingData(MoRefData primaryObject,
                              MoRefData secondaryObject) {
    this._primaryObject = primaryObject;
    this._secondaryObject = secondaryObject;
  }

  /**
   * Both StorageProfileMappingData constructors rely on this one through their implicit super()
   * call.
   */
  public InventoryMappingData() {
   // intentionally left blank
  }

  /**
   * @return the _primaryObject
   */
  public MoRefData getPrimaryObject() {
    return _primaryObject;
  }

  /**
   * @param primaryObject the _primaryObject to set
   */
  public void setPrimaryObject(MoRefData primaryObject) {
    this._primaryObject = primaryObject;
  }

  /**
   * @return the _secondaryObject
   */
  public MoRefData getSecondaryObject() {
    return _secondaryObject;
  }

  /**
   * @param secondaryObject the _secondaryObject to set
   */
  public void setSecondaryObject(MoRefData secondaryObject) {
    this._secondaryObject = secondaryObject;
  }

  /**
   * @return the parent primary object
   */
  public MoRefData getParentPrimaryObject() {
    return _parentPrimaryObject;
  }

  /**
   * @param parentPrimaryObject parent of the primary object
   */
  public void setParentPrimaryObject(MoRefData parentPrimaryObject) {
    this._parentPrimaryObject = parentPrimaryObject;
  }

  public boolean isPrimaryParentNameUsed() {
    return _primaryParentNameUsed;
  }

  public boolean isPlaceholderMapping() {
    return _placeholderMapping;
  }

  public void setPlaceholderMapping(boolean placeholderMapping) {
    this._placeholderMapping = placeholderMapping;
  }

  public void setPrimaryParentNameUsed(boolean primaryParentNameUsed) {
    this._primaryParentNameUsed = primaryParentNameUsed;
  }

  /**
   * @return the _secondaryParentNameUsed
   */
  public boolean isSecondaryParentNameUsed() {
    return _secondaryParentNameUsed;
  }

  /**
   * @param secondaryParentNameUsed the _secondaryParentNameUsed to set
   */
  public void setSecondaryParentNameUsed(boolean secondaryParentNameUsed) {
    this._secondaryParentNameUsed = secondaryParentNameUsed;
  }

  /**
   * @return the _parentSecondaryObject
   */
  public MoRefData getParentSecondaryObject() {
    return _parentSecondaryObject;
  }

  /**
   * @param parentSecondaryObject the _parentSecondaryObject to set
   */
  public void setParentSecondaryObject(MoRefData parentSecondaryObject) {
    this._parentSecondaryObject = parentSecondaryObject;
  }

  /**
   * @return the preserveExistingMapping
   */
  public boolean isPreserveExistingMapping() {
    return preserveExistingMapping;
  }

  public String getPrimaryObjectName() {
    return _primaryObjectName;
  }

  /**
   * Changes only the display name; the referenced object is left as it was.
   */
  public void setPrimaryObjectName(String primaryObjectName) {
    this._primaryObjectName = primaryObjectName;
  }

  public String getSecondaryObjectName() {
    return _secondaryObjectName;
  }

  public void setSecondaryObjectName(String secondaryObjectName) {
    this._secondaryObjectName = secondaryObjectName;
  }

  /**
   * @param preserveExistingMapping the preserveExistingMapping to set
   */
  public void setPreserveExistingMapping(boolean preserveExistingMapping) {
    this.preserveExistingMapping = preserveExistingMapping;
  }

  /**
   * True for Yes and Different, and false only for No. A type set to null through the setter also
   * yields true, since null differs from No.
   */
  public boolean hasReverseMapping() {
    return this._hasReverseMappingType != ReverseMappingType.No;
  }

  public String getHasReverseMappingString() {
    return hasReverseMappingString;
  }

  public void setHasReverseMappingString(String hasReverseMappingString) {
    this.hasReverseMappingString = hasReverseMappingString;
  }

  public ReverseMappingType getHasReverseMappingType() {
    return _hasReverseMappingType;
  }

  /**
   * Accepts null, which is what fromInteger returns for a null or unknown code.
   */
  public void setHasReverseMappingType(ReverseMappingType hasReverseMappingType) {
    this._hasReverseMappingType = hasReverseMappingType;
  }

  /**
   * Independent of the reverse-mapping type; hasReverseMapping does not check whether this object
   * is set.
   */
  public MoRefData getReverseRecoveryObject() {
    return _reverseRecoveryObject;
  }

  public void setReverseRecoveryObject(MoRefData reverseRecoveryObject) {
    this._reverseRecoveryObject = reverseRecoveryObject;
  }

  /**
   * The additional-data getters return the stored object itself, so changes to it are seen through
   * this mapping.
   */
  public DrData getPrimaryObjectAdditionalData() {
    return _primaryObjectAdditionalData;
  }

  public void setPrimaryObjectAdditionalData(DrData _primaryObjectAdditionalData) {
    this._primaryObjectAdditionalData = _primaryObjectAdditionalData;
  }

  public DrData getSecondaryObjectAdditionalData() {
    return _secondaryObjectAdditionalData;
  }

  public void setSecondaryObjectAdditionalData(DrData _secondaryObjectAdditionalData) {
    this._secondaryObjectAdditionalData = _secondaryObjectAdditionalData;
  }

  public DrData getPrimaryParentObjectAdditionalData() {
    return _primaryParentObjectAdditionalData;
  }

  public void setPrimaryParentObjectAdditionalData(DrData _primaryParentObjectAdditionalData) {
    this._primaryParentObjectAdditionalData = _primaryParentObjectAdditionalData;
  }

  public DrData getSecondaryParentObjectAdditionalData() {
    return _secondaryParentObjectAdditionalData;
  }

  public void setSecondaryParentObjectAdditionalData(DrData _secondaryParentObjectAdditionalData) {
    this._secondaryParentObjectAdditionalData = _secondaryParentObjectAdditionalData;
  }

  public DrData getReverseRecoveryObjectAdditionalData() {
    return _reverseRecoveryObjectAdditionalData;
  }

  public void setReverseRecoveryObjectAdditionalData(DrData _reverseRecoveryObjectAdditionalData) {
    this._reverseRecoveryObjectAdditionalData = _reverseRecoveryObjectAdditionalData;
  }

  /**
   * Prints all 18 fields in declaration order. Each value goes through
   * StringUtils.toStringMemberObject under its label, on a newline-prefixed indented line, with
   * commas between fields. StorageProfileMappingData embeds this whole block after its own fields.
   */
  @Override
  public String toString() {
      return "InventoryMappingData {"
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_primaryObject = ",
                              _primaryObject),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_secondaryObject = ",
                              _secondaryObject),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_parentPrimaryObject = ",
                              _parentPrimaryObject),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_primaryParentNameUsed = ",
                              _primaryParentNameUsed),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_secondaryParentNameUsed = ",
                              _secondaryParentNameUsed),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_parentSecondaryObject = ",
                              _parentSecondaryObject),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("preserveExistingMapping = ",
                              preserveExistingMapping),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_primaryObjectName = ",
                              _primaryObjectName),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_secondaryObjectName = ",
                              _secondaryObjectName),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("hasReverseMappingString = ",
                              hasReverseMappingString),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_hasReverseMappingType = ",
                              _hasReverseMappingType),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_reverseRecoveryObject = ",
                              _reverseRecoveryObject),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_primaryObjectAdditionalData = ",
                              _primaryObjectAdditionalData),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_secondaryObjectAdditionalData = ",
                              _secondaryObjectAdditionalData),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_primaryParentObjectAdditionalData = ",
                              _primaryParentObjectAdditionalData),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_secondaryParentObjectAdditionalData = ",
                              _secondaryParentObjectAdditionalData),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_reverseRecoveryObjectAdditionalData = ",
                              _reverseRecoveryObjectAdditionalData),
                      false)
              + ","
              + StringUtil.indent(
                      "\n"
                              + StringUtils.toStringMemberObject("_placeholderMapping = ",
                              _placeholderMapping),
                      false)
              + "\n"
              + "}";
  }
}
