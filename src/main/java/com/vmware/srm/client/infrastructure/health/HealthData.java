/*
 * Holds the integer status code and message that form the serialized health check response, with a
 * no-arg constructor and setters alongside the two-field constructor.
 */
package com.vmware.srm.client.infrastructure.health;

public class HealthData {

   public HealthData() {
   }

   public HealthData(int status, String msg) {
      _status = status;
      _msg = msg;
   }

   private int _status;
   private String _msg;

   public int getStatus() {
      return _status;
   }

   public String getMsg() {
      return _msg;
   }

   public void setStatus(int status) {
      _status = status;
   }

   public void setMsg(String msg) {
      _msg = msg;
   }
}
