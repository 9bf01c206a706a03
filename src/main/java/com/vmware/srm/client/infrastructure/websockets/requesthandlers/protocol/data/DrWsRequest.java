/*
 * Holds one incoming WebSocket request. It is filled through its custom JSON deserializer, which
 * picks the class of the data from the handler registered for the path.
 */
package com.vmware.srm.client.infrastructure.websockets.requesthandlers.protocol.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.websockets.requesthandlers.protocol.codec.DrWsRequestDeserializer;

/**
 * Web Sockets request: sequence number, handler path, request data and stop flag.
 */
@JsonDeserialize(using = DrWsRequestDeserializer.class)
public class DrWsRequest {
   private long _sequence;
   private String _path;
   /**
    * Null for stop requests, for handlers without an input type and for unknown paths.
    */
   private DrData _drData;
   /**
    * Set only on requests built without data; a request carrying drData always has it false.
    */
   private boolean _stop;

   public long getSequence() {
      return _sequence;
   }

   public void setSequence(long sequence) {
      this._sequence = sequence;
   }

   public String getPath() {
      return _path;
   }

   public void setPath(String path) {
      this._path = path;
   }

   public DrData getDrData() {
      return _drData;
   }

   public void setDrData(DrData data) {
      _drData = data;
   }

   public boolean isStop() {
      return this._stop;
   }

   public void setStop(boolean stop) {
      this._stop = stop;
   }
}
