package com.vmware.srm.client.topology.client.view;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.vmomi.Service;

import java.net.URI;
import java.util.List;

/**
 * A server and the service that calls it.
 */
public interface Server<S extends Service<?, ?>> {

   /**
    * Whether the server is logged in, and why not.
    */
   enum Status {
      ok, not_authenticated, no_connection, ssl_error, internal_error
   }

   String guid();

   URI url();

   S service();

   Promise<String> getName();

   Promise<Status> getStatus();

   /**
    * The problems of the server's certificates: expired, not yet valid or about to expire.
    */
   List<CertificateValidityInfo> certificateIssues();
}
