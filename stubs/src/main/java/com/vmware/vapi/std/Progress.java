// Stand-in for the SDK class of the same name.
package com.vmware.vapi.std;

/**
 * Progress of a call; the stand-in's calls report none.
 */
public class Progress {
}
