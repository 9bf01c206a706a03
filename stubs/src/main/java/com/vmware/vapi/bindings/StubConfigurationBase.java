// Stand-in for the SDK class of the same name.
package com.vmware.vapi.bindings;

/**
 * Settings of a stub; the stand-in's stubs have none.
 */
public class StubConfigurationBase {
}
