/*
 * Shared string constants: type names used for references to recovery and replication folders,
 * their root folders and datastore groups, and one key name used for HTTP request path data.
 */
package com.vmware.srm.client.infrastructure;

public class Constants {

   // Morefs related constants.
   //
   public static final String FAKE_PLAN_ROOT_FOLDER_MOREF_TYPE   = "DrRecoveryRootFolder";
   public static final String FAKE_PLAN_FOLDER_MOREF_TYPE        = "DrRecoveryFolder";
   public static final String FAKE_GROUP_ROOT_FOLDER_MOREF_TYPE  = "DrReplicationRootFolder";
   public static final String FAKE_GROUP_FOLDER_MOREF_TYPE       = "DrReplicationFolder";
   public static final String DATASTORE_GROUP_MOREF_TYPE         = "DatastoreGroup";

   // HTTP Related constants.
   //
   public static final String DR_REQ_PATH_KEY = "drRequestPath";

}
