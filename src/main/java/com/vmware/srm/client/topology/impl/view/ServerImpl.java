/*
 * Base of the topology's servers. It holds a server's GUID and service, checks the endpoint
 * certificates once when built, and tracks one log-in promise. login() stores the service's log-in
 * promise. loggedIn() returns that promise, or a NotAuthenticated rejection until login() has run.
 * getStatus() turns that outcome into a Status by walking the error's cause chain. Subclasses base
 * their own calls on loggedIn().
 */
package com.vmware.srm.client.topology.impl.view;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server of a lookup service registration, called through its service (a VmomiServiceImpl),
 * which login() logs in once.
 */
public abstract class ServerImpl<S extends Service<?, ?>> implements Server<S>, Disposable {

   private static final Logger LOGGER = LoggerFactory.getLogger(ServerImpl.class);
   /**
    * Thirty days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is beyond int range, so the
    * 30L makes the product long.
    */
   private static final long ABOUT_TO_EXPIRE_MS = 30L * 24 * 60 * 60 * 1000;

   private final String _guid;
   private final S _service;
   private final List<CertificateValidityInfo> _certificateIssues;
   /**
    * Null until login() first runs, and replaced on each call. It is volatile so that a log-in
    * stored by one thread is seen by loggedIn() on others.
    */
   private volatile Promise<Void> _login;

   /**
    * @param certificates the certificates of the server's endpoint (Base64 DER)
    */
   protected ServerImpl(String guid, S service, List<String> certificates) {
      _guid = guid;
      _service = service;
      // checkCertificates logs _guid, so _guid must be assigned first. The issues reflect validity
      // at construction time only, and a null certificate list throws NullPointerException in the
      // loop.
      _certificateIssues = Collections.unmodifiableList(checkCertificates(certificates));
   }

   @Override
   public String guid() {
      return _guid;
   }

   @Override
   public URI url() {
      return _service.getServerUrl();
   }

   @Override
   public S service() {
      return _service;
   }

   /**
    * ok once logged in; else what the log-in failed with (not_authenticated before it ends).
    */
   @Override
   public Promise<Status> getStatus() {
      // The outcome is wrapped as a result, so a failed log-in still yields a status instead of a
      // rejection.
      return loggedIn().materialize()
            .thenApply(pr -> pr.isSuccessful() ? Status.ok : getStatus(pr.getError()));
   }

   @Override
   public List<CertificateValidityInfo> certificateIssues() {
      return _certificateIssues;
   }

   /**
    * Logs the service in; resolves when it is.
    */
   public Promise<Void> login() {
      // Any earlier log-in promise is dropped, so loggedIn() and getStatus() follow the latest
      // attempt.
      _login = ((VmomiServiceImpl<?, ?>) _service).login();
      return _login;
   }

   /**
    * Logs out and releases the connection.
    */
   @Override
   public void dispose() {
      ((VmomiServiceImpl<?, ?>) _service).dispose();
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + " " + _guid + " " + url();
   }

   /**
    * Resolves once the server is logged in; rejects with why it is not.
    */
   protected Promise<Void> loggedIn() {
      Promise<Void> login = _login;
      // Before login() there is no promise, so callers get a rejection that getStatus maps to
      // not_authenticated.
      return login == null ? Promises.reject(new NotAuthenticated()) : login;
   }

   private static Status getStatus(Exception error) {
      // The chain is walked from the outermost error inward, and the first match wins.
      // SSLException is an IOException, so it must be tested before IOException. For example, a
      // RuntimeException caused by an SSLException gives ssl_error, while an IOException wrapping
      // a NotAuthenticated gives no_connection.
      for (Throwable t = error; t != null; t = t.getCause()) {
         if (t instanceof NotAuthenticated || t instanceof TokenProvider.AuthenticationTokenNotAvailable) {
            return Status.not_authenticated;
         } else if (t instanceof SSLException) {
            return Status.ssl_error;
         } else if (t instanceof IOException) {
            return Status.no_connection;
         }
      }
      // Reached when no error in the chain matches, including when the error is null.
      return Status.internal_error;
   }

   private List<CertificateValidityInfo> checkCertificates(List<String> certificates) {
      List<CertificateValidityInfo> issues = new ArrayList<>();
      for (String text : certificates) {
         try {
            X509Certificate cert = (X509Certificate) CertificateUtils.getCertificate(text);
            String thumbprint = ThumbprintTrustManager.getThumbprint(cert);
            try {
               cert.checkValidity();
               // A certificate that is valid now but ends within 30 days is flagged. One ending in
               // 10 days gives AboutToExpire, and one ending in 40 days gives no issue.
               if (cert.getNotAfter().getTime() - System.currentTimeMillis() < ABOUT_TO_EXPIRE_MS) {
                  issues.add(new CertificateValidityInfo(CertificateValidityInfo.Status.AboutToExpire, null,
                        cert.getNotAfter(), thumbprint));
               }
            } catch (CertificateExpiredException e) {
               // Expired and not-yet-valid certificates keep checkValidity's exception as the
               // cause, while AboutToExpire passes null.
               issues.add(new CertificateValidityInfo(CertificateValidityInfo.Status.Expired, e,
                     cert.getNotAfter(), thumbprint));
            } catch (CertificateNotYetValidException e) {
               issues.add(new CertificateValidityInfo(CertificateValidityInfo.Status.NotYetValid, e,
                     cert.getNotAfter(), thumbprint));
            }
         } catch (CertificateException e) {
            // A CertificateException from parsing or thumbprinting is only logged, and that
            // certificate adds no issue, so the list can be shorter than the input.
            LOGGER.warn("Unreadable certificate of server {}.", _guid, e);
         }
      }
      return issues;
   }
}
