package com.vmware.srm.client.reactive.impl;

import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.vim.vmomi.core.Future;

/**
 * A promise to hand to an asynchronous vmomi call as its callback; the call completes it.
 */
public class FuturePromise<T> extends PromiseImpl<T> implements Future<T> {

   @Override
   public void set(T result) {
      setResult(result);
   }

   @Override
   public void setException(Exception error) {
      setError(error);
   }
}
