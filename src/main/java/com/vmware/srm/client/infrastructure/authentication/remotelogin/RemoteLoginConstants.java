/*
 * Holds the names used by the remote login flow, in pairs. Each *_NAME value is a request
 * parameter name, and each *_ATTRIB value is an attribute key with the "h5dr.remotelogin." prefix.
 */
package com.vmware.srm.client.infrastructure.authentication.remotelogin;

public class RemoteLoginConstants {
   public static final String RESPONSE_ENDPOINT_ATTRIB = "h5dr.remotelogin.responseendpoint";

   public static final String REQ_ID_NAME = "requestid";
   public static final String REQ_ID_ATTRIB = "h5dr.remotelogin.requestid";

   public static final String SAML_TOKEN_NAME = "samltoken";
   public static final String SAML_TOKEN_ATTRIB = "h5dr.remotelogin.samltoken";

   public static final String REFRESH_TOKEN_ID_NAME = "refreshtoken";
   public static final String REFRESH_TOKEN_ID_ATTRIB = "h5dr.remotelogin.refreshtoken";
}
