/*
 * Holds a request outcome built by static factories: one for success carrying data, two for
 * failure carrying a fault. The factories keep data and fault apart, so a successful response from
 * them has no fault and a failed one has no data.
 */
package com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrResponse;

public class DrResponseImpl implements DrResponse {

   /**
    * Rejects null data with IllegalArgumentException, so this factory never yields a success
    * without a payload; DrData.EMPTY serves when there is nothing to return.
    */
   public static DrResponseImpl create(DrData data) {

      if (data == null) {
         throw new IllegalArgumentException("No data.");
      }

      DrResponseImpl result = new DrResponseImpl();
      result.setData(data);
      result.setIsSuccessful(true);
      return result;
   }

   /**
    * Failure built from an exception; the fault's message and detail come from
    * DrFaultImpl.from(Exception).
    */
   public static DrResponseImpl create(Exception ex) {

      DrResponseImpl result = new DrResponseImpl();
      result.setIsSuccessful(false);

      DrFaultImpl fault = DrFaultImpl.from(ex);
      result.setFault(fault);
      return result;
   }

   /**
    * Failure built from plain text; neither argument is checked for null, and the fault still gets
    * the current op id from its constructor.
    */
   public static DrResponseImpl create(String faultMsg, String faultDetail) {
      DrResponseImpl result = new DrResponseImpl();
      result.setIsSuccessful(false);
      DrFaultImpl fault = new DrFaultImpl();
      fault.setMessage(faultMsg);
      fault.setDetail(faultDetail);
      result.setFault(fault);
      return result;
   }

   private boolean _isSuccessful;

   private DrData _data;

   private DrFault _fault;

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrResponse#isSuccessful()
    */
   @Override
   public boolean isSuccessful() {
      return _isSuccessful;
   }

   public void setIsSuccessful(boolean isSuccessful) {
      this._isSuccessful = isSuccessful;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrResponse#getData()
    */
   @Override
   public DrData getData() {
      return _data;
   }

   public void setData(DrData data) {
      this._data = data;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrResponse#getFault()
    */
   @Override
   public DrFault getFault() {
      return _fault;
   }

   public void setFault(DrFault fault) {
      this._fault = fault;
   }

}
