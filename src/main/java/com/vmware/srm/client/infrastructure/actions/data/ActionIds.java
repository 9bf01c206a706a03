package com.vmware.srm.client.infrastructure.actions.data;

/**
 * Action id strings used in ActionsRequestData.getActionIds and
 * ActionAvailabilityData.getActionId. ActionsRequestHandler compares these ids by exact string
 * equality, so a requested id counts as answered only if an entry carries the identical string.
 * Changing a value breaks matching with any side that still uses the old string. Several constant
 * names differ from their values: ADD_RECOVERY_PLAN is "createRecoveryPlan", DELETE_PLAN is
 * "deleteRecoveryPlan", and the VR replication constants drop "Vr" in their values. Always go by
 * the value, not the name, when matching ids.
 */
public class ActionIds {
   // New recovery plan
   public static final String ADD_RECOVERY_PLAN = "createRecoveryPlan";

   // Edit recovery plan
   public static final String EDIT_RECOVERY_PLAN = "editRecoveryPlan";

   // Move recovery plan
   public static final String MOVE_RECOVERY_PLAN = "moveRecoveryPlan";

   // Export recovery steps
   public static final String EXPORT_RECOVERY_STEPS = "exportRecoverySteps";

   // Run test recovery
   public static final String RUN_TEST_RECOVERY = "runTestRecovery";

   // Run cleanup recovery
   public static final String RUN_CLEANUP_RECOVERY = "runCleanupRecovery";

   // Run failover
   public static final String RUN_FAILOVER = "runFailover";

   // Run reprotect
   public static final String RUN_REPROTECT = "runReprotect";

   // Cancel plan
   public static final String CANCEL_PLAN = "cancelPlan";

   // Delete plan
   public static final String DELETE_PLAN = "deleteRecoveryPlan";

   // Add vm to suspend
   public static final String ADD_VM_TO_SUSPEND = "addVmToSuspend";

   // Add Step Before
   public static final String ADD_STEP_BEFORE = "addStepBefore";

   // Add Step After
   public static final String ADD_STEP_AFTER = "addStepAfter";

   // Edit Step
   public static final String EDIT_STEP = "editStep";

   // Delete Step
   public static final String DELETE_STEP = "deleteStep";

   // View plan history
   public static final String VIEW_PLAN_HISTORY = "viewPlanHistory";

   // View recovery steps
   public static final String VIEW_RECOVERY_STEPS = "viewRecoverySteps";

   // View vmpg vms
   public static final String VIEW_VMPG_VMS = "viewVmpgVms";

   // View vvol vms
   public static final String VIEW_VVOL_VMS = "viewVvolVms";

   // View vvol replication groups
   public static final String VIEW_VVOL_REPLICATION_GROUPS = "viewVvolReplicationGroups";

   // View site pairs
   public static final String VIEW_SITE_PAIRS = "viewSitePairs";

   // View placeholder datastores
   public static final String VIEW_PLACEHOLDER_DATASTORES = "viewPlaceholderDatastores";

   // Configure recovery
   public static final String CONFIGURE_RECOVERY = "configureRecovery";

   // Login site
   public static final String LOGIN_SITE = "loginSite";

   // Rename site
   public static final String RENAME_SITE = "renameSite";

   // Export logs
   public static final String EXPORT_LOGS = "exportLogs";

   // Export vr logs
   public static final String EXPORT_VR_LOGS = "exportVrLogs";

   // Create protection group
   public static final String CREATE_PROTECTION_GROUP = "createProtectionGroup";

   // Edit protection group
   public static final String EDIT_PROTECTION_GROUP = "editProtectionGroup";

   // Delete protection group
   public static final String DELETE_PROTECTION_GROUP = "deleteProtectionGroup";

   // Move protection group
   public static final String MOVE_PROTECTION_GROUP = "moveProtectionGroup";

   // Configure all vms
   public static final String CONFIGURE_ALL_VMS = "configureAllVms";

   // Restore all placeholder vms
   public static final String RESTORE_ALL_PLACEHOLDER_VMS = "restoreAllPlaceholderVms";

   // Remove protection
   public static final String REMOVE_PROTECTION = "removeProtection";

   // Remove vm
   public static final String REMOVE_VM = "removeVm";

   // Configure protection
   public static final String CONFIGURE_PROTECTION = "configureProtection";

   // Recreate placeholder
   public static final String RECREATE_PLACEHOLDER = "recreatePlaceholder";

   // Add datastore group
   public static final String ADD_DATASTORE_GROUP = "addDatastoreGroup";

   // Remove datastore group
   public static final String REMOVE_DATASTORE_GROUP = "removeDatastoreGroup";

   // New vr replication
   public static final String NEW_VR_REPLICATION = "newReplication";

   // Reconfigure vr replication
   public static final String RECONFIGURE_VR_REPLICATION = "reconfigureReplication";

   // Pause vr replication
   public static final String PAUSE_VR_REPLICATION = "pauseReplication";

   // Resume vr replication
   public static final String RESUME_VR_REPLICATION = "resumeReplication";

   // Remove vr replication
   public static final String REMOVE_VR_REPLICATION = "removeReplication";

   // Sync vr replication
   public static final String SYNC_VR_REPLICATION = "syncReplication";

   // Recover vm
   public static final String RECOVER_VM = "recoverVm";

   // Add ip customization rule
   public static final String ADD_IP_CUSTOMIZATION = "addIpCustomizationRule";

   // Edit ip customization rule
   public static final String EDIT_IP_CUSTOMIZATION = "editIpCustomizationRule";

   // Remove ip customization rule
   public static final String REMOVE_IP_CUSTOMIZATION = "removeIpCustomizationRule";

   // Remove test network mapping
   public static final String REMOVE_TEST_NETWORK_MAPPING = "removeTestNetworkMapping";

   // Create reverse network mapping
   public static final String CREATE_REVERSE_NETWORK_MAPPING = "createReverseNetworkMapping";

   // Create reverse folder mapping
   public static final String CREATE_REVERSE_FOLDER_MAPPING = "createReverseFolderMapping";

   // Create reverse resource mapping
   public static final String CREATE_REVERSE_RESOURCE_MAPPING = "createReverseResourceMapping";

   // Register hbr appliance
   public static final String REGISTER_HBR = "registerHbr";

   // Unregister hbr appliance
   public static final String UNREGISTER_HBR = "unregisterHbr";

   // Reconnect hbr appliance
   public static final String RECONNECT_HBR = "reconnectHbr";

   // Configure HBR
   public static final String CONFIGURE_HBR = "configureHbr";

   // Power On
   public static final String POWER_ON = "powerOn";

   // Do not power On
   public static final String DO_NOT_POWER_ON = "doNotPowerOn";

   // Priority 1
   public static final String PRIORITY_1 = "priority1";

   // Priority 2
   public static final String PRIORITY_2 = "priority2";

   // Priority 3
   public static final String PRIORITY_3 = "priority3";

   // Priority 4
   public static final String PRIORITY_4 = "priority4";

   // Priority 5
   public static final String PRIORITY_5 = "priority5";

   // Create group folder
   public static final String CREATE_GROUP_FOLDER = "createGroupFolder";

   // Rename group folder
   public static final String RENAME_GROUP_FOLDER = "renameGroupFolder";

   // Move group folder
   public static final String MOVE_GROUP_FOLDER = "moveGroupFolder";

   // Delete group folder
   public static final String DELETE_GROUP_FOLDER = "deleteGroupFolder";

   // Create plan folder
   public static final String CREATE_PLAN_FOLDER = "createPlanFolder";

   // Rename plan folder
   public static final String RENAME_PLAN_FOLDER = "renamePlanFolder";

   // Move plan folder
   public static final String MOVE_PLAN_FOLDER = "movePlanFolder";

   // Delete plan folder
   public static final String DELETE_PLAN_FOLDER = "deletePlanFolder";

   // Add array manager
   public static final String ADD_ARRAY_MANAGER = "addArrayManager";

   // Discover array pairs
   public static final String DISCOVER_ARRAY_PAIRS = "discoverArrayPairs";

   // Edit remote array manager
   public static final String EDIT_REMOTE_ARRAY_MANAGER = "editRemoteArrayManager";

   // Remove array managers
   public static final String REMOVE_ARRAY_MANAGERS = "removeArrayManagers";
}
