package com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl;

import java.util.ArrayList;
import java.util.Collection;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * A list of DrData that is itself DrData; Jackson reads and writes it as a JSON array.
 */
public class DrDataList<T extends DrData> extends ArrayList<T> implements DrData {

   private static final long serialVersionUID = 1L;

   public DrDataList() {
   }

   public DrDataList(Collection<? extends T> items) {
      super(items);
   }
}
