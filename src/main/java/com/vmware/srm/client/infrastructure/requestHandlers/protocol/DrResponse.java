/*
 * Outcome of a request: a success flag with either payload data or a fault.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol;

public interface DrResponse {

   public boolean isSuccessful();

   public DrData getData();

   public DrFault getFault();

}
