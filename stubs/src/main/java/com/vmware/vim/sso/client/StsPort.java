// Stand-in for the SDK's STS wire calls, made over the vmomi client's RPC.
package com.vmware.vim.sso.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.sso.client.exception.SsoException;

import java.io.IOException;

/**
 * The calls of the STS: a token for a certificate whose key signed the timestamp, and a
 * token's validation. Tokens travel as XML.
 */
interface StsPort extends ManagedObject {

   String issueByCertificate(byte[] certificate, long timestamp, byte[] signature, long lifetimeSeconds)
         throws SsoException, IOException;

   boolean validate(String token) throws SsoException, IOException;

   String issueByPassword(String user, String password, long lifetimeSeconds) throws SsoException, IOException;
}
