// Stand-in for the SDK interface of the same name.
package com.vmware.vapi.bindings;

/**
 * A vAPI service: the binding interfaces that StubFactory makes stubs of extend it.
 */
public interface Service {
}
