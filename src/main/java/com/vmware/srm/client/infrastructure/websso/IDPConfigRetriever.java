/*
 * Fetches identity provider metadata over HTTPS from the WebSSO endpoint of the given LsppService
 * and parses it into an IDPConfiguration. The connection is set up with a trust store built from
 * that endpoint's certificates. In the promise's mapping step, the response body is parsed into a
 * DOM document and passed to IDPConfigParser.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.srm.client.infrastructure.http.io.HttpResponseController;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppServiceEndpoint;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.SslTrust;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.Validate;
import org.apache.http.HttpEntity;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class IDPConfigRetriever {

    private final LsppService _ssoReg;
    private final IDPConfigParser _parser = new IDPConfigParser();

    IDPConfigRetriever(LsppService ssoReg) {
        // A service with no WebSSO endpoint is rejected at construction with
        // IllegalArgumentException.
        Validate.notNull(LsppUtils.getEndpoint(ssoReg, LsppUtils.WEBSSO));

        _ssoReg = ssoReg;
    }

    /**
     * Gets the identity provider configuration.
     *
     * @return IDP config.
     */
    public Promise<IDPConfiguration> retrieve() throws GeneralSecurityException, IOException {

        // The endpoint is looked up again on each call instead of being stored.
        LsppServiceEndpoint se = LsppUtils.getEndpoint(_ssoReg, LsppUtils.WEBSSO);
        if (se == null) {
            throw new IllegalArgumentException("No WebSSO endpoint in: " + _ssoReg);
        }

        // The trust store is built from the endpoint's own certificates and passed, through
        // SslTrust, to the GET request.
        KeyStore store = CertificateUtils.createTrustStore(se.getCertificates());

        SslTrust.TrustData td = SslTrust.get(store);

        return HttpResponseController
                .doGet(se.url, td.second(), td.first())
                .thenApply(httpResponse -> {
                    HttpEntity entity = httpResponse.getEntity();
                    // A response with no body cannot be parsed, so it fails with a runtime
                    // exception naming the URL.
                    if (entity == null) {
                        throw new RuntimeException("No http entity in response from " + se.url);
                    }

                    InputStream input;
                    try {
                        input = entity.getContent();
                    } catch (IOException e) {
                        // Checked exceptions from reading the body and from parsing are converted
                        // into runtime exceptions with Exceptions.getRuntimeException before they
                        // leave the mapping.
                        throw Exceptions.getRuntimeException(e);
                    }
                    try {
                        Document doc = parse(input);
                        return _parser.create(doc);
                    } catch (Exception e) {
                        throw Exceptions.getRuntimeException(e);
                    } finally {
                        // The stream is closed whether parsing succeeds or fails, and a close
                        // error is ignored so that it does not replace the parse result or its
                        // exception.
                        try {
                            input.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                });
    }

    private Document parse(InputStream idpStream)
                                        throws SAXException,
                                        IOException,
                                        ParserConfigurationException {
        DocumentBuilder docBuilder = XmlUtils.createBuiler();
        return docBuilder.parse(idpStream);
    }
}
