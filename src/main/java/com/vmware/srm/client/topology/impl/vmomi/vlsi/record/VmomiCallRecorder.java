package com.vmware.srm.client.topology.impl.vmomi.vlsi.record;

/**
 * Recording of the calls a request makes, for diagnostics: on when the system property
 * dr.record.path names the folder that receives one sub-folder per operation id.
 */
public final class VmomiCallRecorder {

   public static final String RECORD_PATH_PROPERTY = "dr.record.path";

   public static boolean isEnabled() {
      return getRecordPath() != null;
   }

   public static String getRecordPath() {
      return System.getProperty(RECORD_PATH_PROPERTY);
   }

   private VmomiCallRecorder() {
   }
}
