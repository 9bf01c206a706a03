/*
 * Base for one server's retrieval outcome, tagged by guid, which subclasses fold into a
 * PcResultImpl.
 */
package com.vmware.srm.client.infrastructure.pc.utils;

public abstract class PcResultItem
{
   private final String _guid;

   protected PcResultItem(String guid)
   {
      _guid = guid;
   }

   public String getGuid()
   {
      return _guid;
   }

   public abstract PcResultImpl applyResult(PcResultImpl pcResult);
}
