// Stand-in for the SDK class of the same name.
package com.vmware.vim.binding.vim.host;

/**
 * A host's file system volume; only its type enumeration is used.
 */
public class FileSystemVolume {

   public enum FileSystemType {
   }
}
