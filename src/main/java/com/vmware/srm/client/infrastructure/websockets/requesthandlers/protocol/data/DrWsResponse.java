package com.vmware.srm.client.infrastructure.websockets.requesthandlers.protocol.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;

/**
 * Top level class holding a response from the backend.
 *
 * <p>This class encapsulates {@link DrData} and {@link DrFault} objects. Data object is provided when the
 * request for data completed successfully, whereas error object is provided when the request has completed
 * but with errors.
 */

public class DrWsResponse {
   private final long _sequence;
   private final boolean _isSuccessful;
   private final DrData _data;
   private final DrFault _fault;
   private final boolean _last;

   /**
    * No check ties data and fault to isSuccessful; the shorter constructors keep them consistent.
    */
   public DrWsResponse(long sequence,
                       boolean isSuccessful,
                       DrData data,
                       DrFault fault,
                       boolean last) {
      this._sequence = sequence;
      this._isSuccessful = isSuccessful;
      this._data = data;
      this._fault = fault;
      this._last = last;
   }

   /**
    * Not last, so more responses may follow for the same sequence.
    */
   public DrWsResponse(long sequence, DrData data) {
      this(sequence, true, data, null, false);
   }

   public DrWsResponse(long sequence, DrData data, boolean last) {
      this(sequence, true, data, null, last);
   }

   /**
    * A fault always ends the stream: last is true, success false and data null.
    */
   public DrWsResponse(long sequence, DrFault fault) {
      this(sequence, false, null, fault, true);
   }

   public long getSequence() {
      return this._sequence;
   }

   public boolean isSuccessful() {
      return _isSuccessful;
   }

   public DrData getData() {
      return _data;
   }

   public DrFault getFault() {
      return this._fault;
   }

   public boolean isLast() {
      return this._last;
   }
}
