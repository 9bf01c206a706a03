/*
 * Read-only view of a failure: message, detail text and operation id.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol;

public interface DrFault {

   public String getMessage();

   public String getDetail();

   public String getOpId();

}
