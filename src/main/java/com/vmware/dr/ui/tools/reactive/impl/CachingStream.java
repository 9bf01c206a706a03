package com.vmware.dr.ui.tools.reactive.impl;

/**
 * A {@link StreamImpl} that gives every subscriber all the items published so far, then the
 * later ones.
 */
public class CachingStream<T> extends StreamImpl<T> {

   public CachingStream() {
      super(true);
   }
}
