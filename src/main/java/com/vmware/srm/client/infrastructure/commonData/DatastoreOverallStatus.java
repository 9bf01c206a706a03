/*
 * Lists the four overall status colours a datastore row can carry.
 */
package com.vmware.srm.client.infrastructure.commonData;

public enum DatastoreOverallStatus {
   gray, green, yellow, red
}
