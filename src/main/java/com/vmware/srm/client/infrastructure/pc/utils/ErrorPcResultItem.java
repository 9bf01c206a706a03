/*
 * Records a failure for one guid: applying this item to a PcResultImpl adds the stored exception
 * there as a general error.
 */
package com.vmware.srm.client.infrastructure.pc.utils;

public class ErrorPcResultItem extends PcResultItem {
   private final Exception _error;

   public ErrorPcResultItem(String guid, Exception error) {
      super(guid);
      _error = error;
   }

   public Exception getError() {
      return _error;
   }

   @Override
   public PcResultImpl applyResult(PcResultImpl pcResult) {
      pcResult.addGeneralError(getGuid(), getError());
      // Returns the same PcResultImpl it was given, now holding the error.
      return pcResult;
   }
}
