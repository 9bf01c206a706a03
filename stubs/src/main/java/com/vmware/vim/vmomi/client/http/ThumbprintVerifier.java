// Stand-in for the SDK interface of the same name.
package com.vmware.vim.vmomi.client.http;

/**
 * Decides whether a server certificate is trusted by its thumbprint.
 */
public interface ThumbprintVerifier {

   /**
    * @param thumbprint the SHA-256 digest of the certificate, as colon-separated upper-case hex
    */
   boolean verify(String thumbprint);
}
