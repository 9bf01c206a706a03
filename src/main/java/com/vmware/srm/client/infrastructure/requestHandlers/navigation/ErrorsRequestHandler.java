package com.vmware.srm.client.infrastructure.requestHandlers.navigation;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.navigation.data.ErrorData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

@DrInputType
public class ErrorsRequestHandler implements FreeRequestHandler {

   @Override
   public Promise<? extends DrData> handle(DrData input, FreeRequestContext context) {

      // Only extension servers are checked; VC errors come in through each extension's vc(), so
      // extensions on the same VC each report that VC's errors.
      return context.view()
         .getLocalServers()
         .filter(ExtensionServer.class::isInstance)
         .map(server -> (ExtensionServer<?>) server)
         .flatMap(this::checkServer)
         .map(this::convert)
         .collect()
         .thenApply(DrDataList::new);
   }

   /**
    * Check VC for connectivity errors
    * @param vc VC to check
    * @return any connectivity error for VC
    */
   private Stream<Exception> checkServer(VcServer vc) {

      // materialize turns a failed time query into a value, so a VC failure becomes one stream
      // item instead of failing the whole collect; success yields no items.
      return vc.service().getServiceInstance()
         .thenCompose(si -> {
            // query current time from VC and check result
            FuturePromise<Calendar> timePromise = new FuturePromise<>();
            si.currentTime(timePromise);
            return timePromise;
         })
         .materialize()
         .thenApply(result -> result.isSuccessful() ? null : result.getError())
         .toStream()
         .flatMap(exc -> exc == null ? Streams.empty() : Streams.just(exc));
   }

   /**
    * Check extension server for connectivity and paring errors
    * @param ext extension server to check
    * @return any Connectivity or Pairing error for the server,
    * including errors of the VC on which this extension reside
    */
   @SuppressWarnings("unchecked")
   private Stream<Exception> checkServer(ExtensionServer<?> ext) {

      // Pairing, VC and certificate errors are merged into one stream, with certificate issues
      // read synchronously.
      Stream<Exception> vcStream = checkServer(ext.vc());
      List<Exception> certExceptions = checkServerCertificates(ext);

      return ext.getPairs()
         .materialize()
         .flatMap(event -> {
            // Only error events of the pairs stream are reported; values and completion are
            // dropped.
            switch (event.type) {
               case error: return Streams.just(event.error);
               default: return Streams.empty();
            }
         })
         .merge(vcStream, Streams.from(certExceptions));
   }

   /**
    * Check extension server and Vc server for bad certificate.
    * @param ext Extension server to check.
    * @return exeptions list if certificate check failed. <br>
    * Otherwise - empty list.
    */
   private List<Exception> checkServerCertificates(ExtensionServer<?> ext) {
      String extKey;

      // VC certificate errors are listed before the extension's own.
      List<Exception> vcExceptions = checkServerCertificates(ext.vc(), "certificate.error.vc");

      if (ext instanceof HmsServer) {
         extKey = "certificate.error.vr";
      } else if (ext instanceof SrmServer) {
         extKey = "certificate.error.srm";
      } else {
         extKey = "certificate.error.unknown";
      }

      List<Exception> extExceptions = checkServerCertificates(ext, extKey);

      return java.util.stream.Stream.of(vcExceptions, extExceptions)
         .flatMap(List::stream)
         .collect(Collectors.toList());
   }

   /**
    * Check server for bad certificate.
    * @param server Server to check.
    * @param errKey Localization key with server name placeholder.
    * @return expeptions list if certificate check failed. <br>
    * Otherwise - empty list.
    */
   private List<Exception> checkServerCertificates(Server<?> server, String errKey) {

      // A null or empty issue list yields no exceptions.
      if (CollectionUtils.isEmpty(server.certificateIssues())) {
         return Collections.emptyList();
      }

      // Only issues reported as bad become exceptions, which keeps the precondition of
      // getCertificateException.
      return server.certificateIssues()
         .stream()
         .filter(CertificateValidityInfo::isBad)
         .map(certificateValidityInfo -> getCertificateException(errKey,
                  server.service().getServerUrl().toString(), certificateValidityInfo))
         .collect(Collectors.toList());
   }

   /**
    * Create exception for bad certificate.
    * @param serverNameKey Localization key with server name placeholder.
    * @param serverUrl Server url.
    * @param info Certificate validation info.
    * @return Exception for bad certificate.
    */
   private Exception getCertificateException(String serverNameKey,
            String serverUrl, CertificateValidityInfo info) {

      Validate.isTrue(info.isBad());

      // Expired certificates get their own message; every other bad status shares the generic one.
      String msgKey = info.getStatus() == CertificateValidityInfo.Status.Expired ?
         "certificate.error.expired" : "certificate.error.bad";

      // The server kind is localized first and then passed with the URL into the message.
      String serverName = L10N.localize(serverNameKey);

      return new CertificateIssueException(
            L10N.localize(msgKey, serverName, serverUrl),
            info.getError());
   }

   /**
    * Convert Exception with cause to ErrorData with detail
    * @param exc Exception to convert
    * @return ErrorData converted from Exception
    */
   private ErrorData convert(Throwable exc) {

      ErrorData fault = new ErrorData();

      // A null or empty message falls back to toString so the error text is never blank.
      String msg = exc.getLocalizedMessage();
      if (StringUtils.isEmpty(msg)) {
         msg = exc.toString();
      }
      fault.setMessage(msg);

      // Only the direct cause becomes the detail; deeper causes are not read.
      Throwable cause = exc.getCause();
      if (cause == null) {
         return fault;
      }

      msg = cause.getLocalizedMessage();
      if (StringUtils.isEmpty(msg)) {
         msg = cause.toString();
      }
      fault.setDetail(msg);

      return fault;
   }
}
