/*
 * Describes one row of a datastore listing: name, managed-object reference, capacity and free
 * space, file system type, whether it is a plain datastore or a storage pod, overall status,
 * maintenance mode and accessibility. The first six setters return this, so a row can be built in
 * one chained expression. The status, maintenance mode and accessible setters return void and must
 * be called as separate statements. toString prints every field, including the nested type, for
 * logging.
 */
package com.vmware.srm.client.infrastructure.commonData;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class DatastoreListItemData implements DrData {
   private String _name;
   private MoRefData _ref;
   private long _capacity;
   private long _freeSpace;
   private FileSystemVolume.FileSystemType _fileSystemType;
   /**
    * Unlike the other fields this one has no leading underscore, and toString labels it "type = "
    * to match.
    */
   private StorageItemType type;
   private DatastoreOverallStatus _overallStatus;
   private String _maintenanceMode;
   /**
    * Stays false until setAccessible is called.
    */
   private boolean _accessible;

   public DatastoreListItemData() {
   }

   public String getName() {
      return _name;
   }

   /**
    * Returns this so calls can chain, for example new
    * DatastoreListItemData().setName(n).setRef(r).setCapacity(c).
    */
   public DatastoreListItemData setName(String _name) {
      this._name = _name;
      return this;
   }

   public MoRefData getRef() {
      return _ref;
   }

   public DatastoreListItemData setRef(MoRefData _ref) {
      this._ref = _ref;
      return this;
   }

   public long getCapacity() {
      return _capacity;
   }

   public DatastoreListItemData setCapacity(long _capacity) {
      this._capacity = _capacity;
      return this;
   }

   public long getFreeSpace() {
      return _freeSpace;
   }

   public DatastoreListItemData setFreeSpace(long _freeSpace) {
      this._freeSpace = _freeSpace;
      return this;
   }

   public FileSystemVolume.FileSystemType getFileSystemType() {
      return _fileSystemType;
   }

   public DatastoreListItemData setFileSystemType(FileSystemVolume.FileSystemType _fileSystemType) {
      this._fileSystemType = _fileSystemType;
      return this;
   }

   public StorageItemType getType() {
      return this.type;
   }

   public DatastoreListItemData setType(StorageItemType type) {
      this.type = type;
      return this;
   }

   public DatastoreOverallStatus getOverallStatus() {
      return _overallStatus;
   }

   /**
    * Returns void, so it cannot sit inside a setter chain; call it after the chain ends.
    */
   public void setOverallStatus(DatastoreOverallStatus ds) {
      _overallStatus = ds;
   }

   public String getMaintenanceMode() {
      return _maintenanceMode;
   }

   public void setMaintenanceMode(String maintMode) {
      _maintenanceMode = maintMode;
   }

   public boolean isAccessible() {
      return _accessible;
   }

   public void setAccessible(boolean accessible) {
      this._accessible = accessible;
   }

   /**
    * Tells a single datastore apart from a storage pod; DATASTORE and STORAGE_POD are its only
    * values.
    */
   public enum StorageItemType {
      DATASTORE, STORAGE_POD;

      @Override
      public String toString() {
         // Wraps the constant name from Enum.toString in a block, so STORAGE_POD prints as
         // "StorageItemType {", a "name=STORAGE_POD" line and "}"; name() still returns the bare
         // constant.
         return "StorageItemType {"
               + StringUtil.indent("\nname=" + super.toString(), false) + "\n}";
      }
   }

   @Override
   public String toString() {
      return "DatastoreListItemData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_ref = ", _ref), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_capacity = ", _capacity), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_freeSpace = ", _freeSpace), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_fileSystemType = ", _fileSystemType), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("type = ", type), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_overallStatus = ", _overallStatus), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_maintenanceMode = ", _maintenanceMode), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_accessible = ", _accessible), false) + "\n}";
   }
}
