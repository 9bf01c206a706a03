package com.vmware.dr.ui.tools.utilities;

/**
 * An object holding resources (connections, threads) that its owner frees explicitly.
 */
public interface Disposable {

   void dispose();
}
