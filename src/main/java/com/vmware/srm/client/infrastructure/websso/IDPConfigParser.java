/*
 * Turns SAML 2.0 identity provider metadata, given as a DOM document, into an IDPConfiguration.
 * create walks the document in a fixed order: the first EntityDescriptor, an expiry check on its
 * validUntil, the first IDPSSODescriptor, and the first KeyDescriptor marked for signing with its
 * KeyInfo. It then reads the certificates, the name ID formats and the single sign-on and logout
 * services. Every lookup goes through getChildren, which throws when a required element is absent,
 * so malformed metadata fails with a runtime exception instead of producing a partial
 * configuration.
 */
package com.vmware.srm.client.infrastructure.websso;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.IDPConfigurationFactory;
import com.vmware.identity.websso.client.SingleLogoutService;
import com.vmware.identity.websso.client.SingleSignOnService;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.Validate;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for IDPConfiguration.
 */
class IDPConfigParser {

    /**
     * Adapts a DOM NodeList to an Enumeration so Collections.list can copy it into a List; it
     * reads the nodes by index from 0 up to getLength.
     */
    private static final class EnumImpl implements Enumeration<Node> {
        private final NodeList _nodes;
        private int _current = 0;

        EnumImpl(NodeList nodes) {
            Validate.notNull(nodes, "nodes");

            _nodes = nodes;
        }

        @Override
        public boolean hasMoreElements() {
            return _current < _nodes.getLength();
        }

        @Override
        public Node nextElement() {
            return _nodes.item(_current++);
        }
    }

    /**
     * getElementsByTagNameNS matches all descendants in document order, not only direct children,
     * so "first" in the callers means first anywhere under parent. Only Document and Element
     * parents are accepted, and with checkNotEmpty an empty result throws naming the missing
     * element.
     */
    private static List<Node> getChildren(Node parent, String namespace, String localName, boolean checkNotEmpty) {
        NodeList nodes;
        if (parent instanceof Document) {
            nodes = ((Document)parent).getElementsByTagNameNS(namespace, localName);
        } else if (parent instanceof Element) {
            nodes = ((Element)parent).getElementsByTagNameNS(namespace, localName);
        } else {
            throw new IllegalArgumentException("parent: " + parent);
        }

        if (nodes.getLength() == 0 && checkNotEmpty) {
            throw new RuntimeException("No '" + localName + "' elements found.");
        }
        // The nodes are copied so callers get an ordinary List.
        return Collections.list(new EnumImpl(nodes));
    }

    private static List<Node> getChildren(Node parent, String namespace, String localName) {
        return getChildren(parent, namespace, localName, true);
    }

    IDPConfiguration create(Document doc) throws ParseException, CertificateException, UnsupportedEncodingException, DOMException {
        Element entityDescriptor = getEntityDescriptorNode(doc);
        checkIfExpired(entityDescriptor);
        Element idpSSODescriptor = getIDPSSODescriptor(entityDescriptor);
        String entityID = entityDescriptor.getAttribute("entityID");
        Element signingKeyDescriptor = getSigningKeyDescriptor(idpSSODescriptor);
        Element keyInfo = getKeyInfo(signingKeyDescriptor);
        List<X509Certificate> certificates = parseCertificates(keyInfo);
        List<String> nameIDFormats = parseNameIDFormats(idpSSODescriptor);
        List<SingleSignOnService> ssos = parseSsoServices(idpSSODescriptor);
        List<SingleLogoutService> slos = parseSloServices(idpSSODescriptor);
        // Only the first certificate is passed on, and entityID fills both of the first two
        // arguments.
        return IDPConfigurationFactory.createIDPConfigurationWithoutSiteAffinity(
                entityID,
                entityID,
                certificates.get(0),
                nameIDFormats,
                ssos,
                slos);
    }

    private Element getEntityDescriptorNode(Document doc) {
        return (Element) getChildren(doc, "urn:oasis:names:tc:SAML:2.0:metadata", "EntityDescriptor").get(0);
    }

    private Element getIDPSSODescriptor(Element entityDescriptor) {
        return (Element) getChildren(entityDescriptor, "urn:oasis:names:tc:SAML:2.0:metadata", "IDPSSODescriptor").get(0);
    }

    private Element getSigningKeyDescriptor(Element idpSSODescriptor) {
        List<Node> keyDescriptors = getChildren(
                idpSSODescriptor,
                "urn:oasis:names:tc:SAML:2.0:metadata",
                "KeyDescriptor");
        // A KeyDescriptor without a use attribute reads as an empty string and is skipped. The
        // first one with use="signing" wins, so for an encryption descriptor followed by a signing
        // one, the second is returned.
        for (int i = 0; i < keyDescriptors.size(); i++) {
            Element element = (Element) keyDescriptors.get(i);
            if ("signing".equals(element.getAttribute("use"))) {
                return element;
            }
        }
        throw new RuntimeException("No signing 'KeyDescriptor' element found.");
    }

    private Element getKeyInfo(Element keyDescriptor) {
        List<Node> nodes = getChildren(keyDescriptor, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
        return (Element) nodes.get(0);
    }

    private List<X509Certificate> parseCertificates(Element keyInfo)
                                        throws CertificateException,
                                        UnsupportedEncodingException,
                                        DOMException {
        List<Node> nodes = getChildren(keyInfo, "http://www.w3.org/2000/09/xmldsig#", "X509Data");
        // Only the first X509Data is read, and every X509Certificate inside it is decoded from its
        // text content.
        List<Node> certNodes = getChildren(nodes.get(0), "http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
        ArrayList<X509Certificate> result = new ArrayList<>(certNodes.size());
        for (Node node : certNodes) {
            result.add((X509Certificate) CertificateUtils.getCertificate(node.getTextContent()));
        }
        return result;
    }

    private List<String> parseNameIDFormats(Element idpSSODescriptor) {
        // Name ID formats are optional, so when none are present the result is an empty list
        // instead of an error.
        List<Node> nodes = getChildren(
                idpSSODescriptor,
                "urn:oasis:names:tc:SAML:2.0:metadata",
                "NameIDFormat",
                false);
        if (nodes.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<String> result = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            result.add(node.getTextContent());
        }
        return result;
    }

    private List<SingleSignOnService> parseSsoServices(Element idpSSODescriptor) {
        // At least one SingleSignOnService is required; a missing Location or Binding attribute
        // becomes an empty string.
        List<Node> nodes = getChildren(
                idpSSODescriptor,
                "urn:oasis:names:tc:SAML:2.0:metadata",
                "SingleSignOnService");
        ArrayList<SingleSignOnService> result = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            Element element = (Element) node;
            String location = element.getAttribute("Location");
            String binding = element.getAttribute("Binding");
            result.add(new SingleSignOnService(location, binding));
        }
        return result;
    }

    private List<SingleLogoutService> parseSloServices(Element idpSSODescriptor) {
        // Unlike name ID formats, at least one logout service is required.
        List<Node> nodes = getChildren(
                idpSSODescriptor,
                "urn:oasis:names:tc:SAML:2.0:metadata",
                "SingleLogoutService");
        ArrayList<SingleLogoutService> result = new ArrayList<>();
        for (Node node : nodes) {
            Element element = (Element) node;
            String location = element.getAttribute("Location");
            String binding = element.getAttribute("Binding");
            result.add(new SingleLogoutService(location, binding));
        }
        return result;
    }

    private void checkIfExpired(Element entity) throws ParseException {
        String expDateValue = entity.getAttribute("validUntil");
        // An absent validUntil reads as an empty string, and the metadata is then treated as never
        // expiring.
        if (expDateValue.isEmpty()) {
            return;
        }

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // A Date holds an instant, so the UTC calendar here does not affect the comparison; the
        // zone matters only for parsing.
        Date currentDate = Calendar.getInstance(timeZone).getTime();
        // The value must be UTC at second precision with a literal Z; fractional seconds or a
        // numeric offset make parse throw ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(timeZone);
        Date expDate = sdf.parse(expDateValue);
        // A time equal to now still passes; only a validUntil strictly before the current time
        // throws.
        if (!expDate.before(currentDate)) {
            return;
        }
        throw new RuntimeException("Expired IDP configuration.");
    }
}
