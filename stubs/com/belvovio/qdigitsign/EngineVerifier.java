/*
 * Part of the stand-in for the maker's native signing engine (qdigitsign): the verify action. It
 * checks for real the signatures of the input file (CMS with SpongyCastle; PDF signatures through
 * PDFBox and SpongyCastle; XML signatures with the JDK's XML signature API) and the timestamp
 * tokens (in signatures, .tsr, .tst, .tsd, .m7m; a detached one against the DIGITSIGN_OPT_DETACHED
 * file, else the file beside it named without the timestamp's extension), opening nested
 * envelopes, and writes the XML report that the app's controller.Verifier reads: one "signature"
 * or "timestamp" element per item (attributes filetype, legalReference, legalReferenceValid;
 * children issuer, subject, text, error, timestamp, countersigner). Dates are yyMMddHHmmss UTC.
 * The check is done here, in place of the online verification service: volHttpStatusCode is 200
 * once it has run. No trust list, revocation or legal reference is known here: legalReference is
 * "-1", valid when the signature is intact and its certificate was valid at the signing time.
 */
package com.belvovio.qdigitsign;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.DigestCalculator;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.tsp.cms.CMSTimeStampedData;
import org.spongycastle.util.Store;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

final class EngineVerifier {

    private EngineVerifier() {}

    /** One signature or timestamp of the report. */
    private static final class Node {
        final String tag;
        final String filetype;
        X509Certificate certificate;
        Date time;
        final Map<String, String> texts = new LinkedHashMap<>();
        final Map<String, String> errors = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();

        Node(String tag, String filetype) {
            this.tag = tag;
            this.filetype = filetype;
        }
    }

    static void verify(QDigitSignWrapper.Context context) throws Exception {
        String input = context.string(DigitSign.DIGITSIGN_OPT_INPUTFILE);
        String output = context.string(DigitSign.DIGITSIGN_OPT_OUTPUTFILE);
        if (input == null || output == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_UNEXPECTED);
        File file = new File(input);
        if (!file.isFile()) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_FILE_NOT_FOUND);
        String detached = context.string(DigitSign.DIGITSIGN_OPT_DETACHED);
        File original = detached != null ? new File(detached) : new File(input.replaceAll("\\.[^./]*$", ""));
        List<Node> nodes = nodes(Files.readAllBytes(file.toPath()), original.isFile() && !original.equals(file) ? original : null);
        if (nodes.isEmpty()) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_FILE);

        Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = report.createElement("report");
        report.appendChild(root);
        for (Node node : nodes) write(root, node);
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(report), new StreamResult(new File(output)));
    }

    /** The signatures and timestamps in the bytes, empty when they hold none. */
    private static List<Node> nodes(byte[] bytes, File original) throws Exception {
        List<Node> nodes = new ArrayList<>();
        if (startsWith(bytes, "%PDF")) return pdf(bytes);
        CMSSignedData signed = null;
        try {
            signed = new CMSSignedData(bytes);
        } catch (Exception notSigned) {
            // not CMS signed data
        }
        if (signed != null && PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(signed.getSignedContentTypeOID())) {
            nodes.add(token("timestamp", new TimeStampToken(signed), originalContent(original), null));
            return nodes;
        }
        if (signed != null) {
            if (signed.getSignedContent() == null)
                signed = new CMSSignedData(new CMSProcessableByteArray(originalContent(original)), bytes);
            for (SignerInformation signer : signed.getSignerInfos().getSigners())
                nodes.add(signer("signature", signer, signed.getCertificates(), "PKCS7 file"));
            nodes.addAll(inner((byte[]) signed.getSignedContent().getContent()));
            return nodes;
        }
        TimeStampResponse response = null;
        try {
            response = new TimeStampResponse(bytes);
        } catch (Exception notReply) {
            // not a timestamp reply
        }
        if (response != null && response.getTimeStampToken() != null) {
            nodes.add(token("timestamp", response.getTimeStampToken(), originalContent(original), null));
            return nodes;
        }
        CMSTimeStampedData timestamped = null;
        try {
            timestamped = new CMSTimeStampedData(bytes);
        } catch (Exception notTimestamped) {
            // not timestamped data
        }
        if (timestamped != null) {
            DigestCalculator calculator = timestamped.getMessageImprintDigestCalculator(new JcaDigestCalculatorProviderBuilder().build());
            calculator.getOutputStream().write(timestamped.getContent());
            byte[] digest = calculator.getDigest();
            for (TimeStampToken token : timestamped.getTimeStampTokens()) {
                Node node = token("timestamp", token, null, null);
                try {
                    timestamped.validate(new JcaDigestCalculatorProviderBuilder().build(), digest, token);
                } catch (Exception e) {
                    node.errors.put("ERROR_SIGNATURE", "imprint");
                }
                nodes.add(node);
            }
            nodes.addAll(inner(timestamped.getContent()));
            return nodes;
        }
        byte[][] m7m = EngineTimestamps.readM7m(bytes);
        if (m7m != null) {
            nodes.add(token("timestamp", new TimeStampResponse(m7m[1]).getTimeStampToken(), m7m[0], null));
            nodes.addAll(inner(m7m[0]));
            return nodes;
        }
        String text = new String(bytes, 0, Math.min(bytes.length, 64), StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
        return text.startsWith("<") ? xml(bytes) : nodes;
    }

    /** What a signed or timestamped content holds in turn; a plain document holds nothing. */
    private static List<Node> inner(byte[] content) {
        try {
            return nodes(content, null);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private static byte[] originalContent(File original) throws Exception {
        if (original == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_NO_DETACHED_FILE);
        return Files.readAllBytes(original.toPath());
    }

    private static boolean startsWith(byte[] bytes, String prefix) {
        return bytes.length >= prefix.length()
                && new String(bytes, 0, prefix.length(), StandardCharsets.ISO_8859_1).equals(prefix);
    }

    @SuppressWarnings("unchecked")
    private static Node signer(String tag, SignerInformation signer, Store<X509CertificateHolder> certificates, String filetype) throws Exception {
        Node node = new Node(tag, filetype);
        node.texts.put("digestAlgorithm", signer.getDigestAlgOID());
        node.texts.put("signatureAlgorithm", signer.getEncryptionAlgOID());
        Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
        X509CertificateHolder holder = matches.isEmpty() ? null : matches.iterator().next();
        boolean intact;
        try {
            intact = holder != null && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(EngineTimestamps.PROVIDER).build(holder));
        } catch (Exception e) {
            intact = false;
        }
        if (!intact) node.errors.put("ERROR_SIGNATURE", holder == null ? "certificate not found" : "signature");
        AttributeTable signedAttributes = signer.getSignedAttributes();
        Attribute signingTime = signedAttributes == null ? null : signedAttributes.get(CMSAttributes.signingTime);
        if (signingTime != null) node.time = Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate();
        AttributeTable unsigned = signer.getUnsignedAttributes();
        Attribute stamp = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (stamp != null) {
            TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(stamp.getAttrValues().getObjectAt(0)));
            Node timestamp = token("timestamp", token, signer.getSignature(), null);
            node.children.add(timestamp);
            if (timestamp.errors.isEmpty()) node.time = timestamp.time;
        }
        for (SignerInformation counter : signer.getCounterSignatures().getSigners())
            node.children.add(signer("countersigner", counter, certificates, filetype));
        describe(node, holder == null ? null : new JcaX509CertificateConverter().getCertificate(holder));
        return node;
    }

    /** A timestamp token, checked against the stamped data or its SHA-256 digest. */
    private static Node token(String tag, TimeStampToken token, byte[] data, byte[] sha256) throws Exception {
        Node node = new Node(tag, null);
        X509CertificateHolder holder = EngineTimestamps.tsaCertificate(token);
        ASN1ObjectIdentifier algorithm = token.getTimeStampInfo().getMessageImprintAlgOID();
        node.texts.put("digestAlgorithm", algorithm.getId());
        node.time = token.getTimeStampInfo().getGenTime();
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(EngineTimestamps.PROVIDER).build(holder));
        } catch (Exception e) {
            node.errors.put("ERROR_SIGNATURE", "token");
        }
        byte[] digest = sha256;
        if (data != null) {
            DigestCalculator calculator = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(algorithm));
            calculator.getOutputStream().write(data);
            digest = calculator.getDigest();
        }
        if (digest != null && !Arrays.equals(digest, token.getTimeStampInfo().getMessageImprintDigest()))
            node.errors.put("ERROR_SIGNATURE", "imprint");
        describe(node, holder == null ? null : new JcaX509CertificateConverter().getCertificate(holder));
        return node;
    }

    private static List<Node> pdf(byte[] bytes) throws Exception {
        List<Node> nodes = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(bytes)) {
            for (PDSignature signature : document.getSignatureDictionaries()) {
                CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
                for (SignerInformation signer : data.getSignerInfos().getSigners())
                    nodes.add(signer("signature", signer, data.getCertificates(), "PDF file"));
            }
        }
        return nodes;
    }

    private static final Map<String, String> DIGESTS = new LinkedHashMap<>();

    static {
        DIGESTS.put(DigestMethod.SHA1, "1.3.14.3.2.26");
        DIGESTS.put(DigestMethod.SHA256, "2.16.840.1.101.3.4.2.1");
        DIGESTS.put(DigestMethod.SHA512, "2.16.840.1.101.3.4.2.3");
    }

    private static List<Node> xml(byte[] bytes) throws Exception {
        List<Node> nodes = new ArrayList<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes));
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        XMLSignatureFactory xml = XMLSignatureFactory.getInstance("DOM");
        for (int i = 0; i < signatures.getLength(); i++) {
            Element element = (Element) signatures.item(i);
            Node node = new Node("signature", "XML file");
            final X509Certificate[] certificate = new X509Certificate[1];
            DOMValidateContext context = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
                    for (Object data : keyInfo == null ? Collections.emptyList() : keyInfo.getContent()) {
                        if (!(data instanceof X509Data)) continue;
                        for (Object value : ((X509Data) data).getContent()) {
                            if (value instanceof X509Certificate) certificate[0] = (X509Certificate) value;
                        }
                    }
                    final Key key = certificate[0] == null ? null : certificate[0].getPublicKey();
                    return () -> key;
                }
            }, element);
            registerIds(document.getDocumentElement(), context);
            boolean intact;
            try {
                XMLSignature signature = xml.unmarshalXMLSignature(context);
                intact = signature.validate(context);
                String digest = ((Reference) signature.getSignedInfo().getReferences().get(0)).getDigestMethod().getAlgorithm();
                node.texts.put("digestAlgorithm", DIGESTS.containsKey(digest) ? DIGESTS.get(digest) : digest);
            } catch (Exception e) {
                intact = false;
            }
            if (!intact) node.errors.put("ERROR_SIGNATURE", "signature");
            NodeList times = element.getElementsByTagNameNS(EngineSigner.XADES, "SigningTime");
            if (times.getLength() > 0) node.time = Date.from(java.time.OffsetDateTime.parse(times.item(0).getTextContent().trim()).toInstant());
            NodeList stamps = element.getElementsByTagNameNS(EngineSigner.XADES, "EncapsulatedTimeStamp");
            NodeList values = element.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue");
            if (stamps.getLength() > 0 && values.getLength() > 0) {
                TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(
                        Base64.getMimeDecoder().decode(stamps.item(0).getTextContent().trim())));
                Node timestamp = token("timestamp", token, null, canonicalDigest((Element) values.item(0)));
                node.children.add(timestamp);
                if (timestamp.errors.isEmpty()) node.time = timestamp.time;
            }
            describe(node, certificate[0]);
            nodes.add(node);
        }
        return nodes;
    }

    private static void registerIds(Element element, DOMValidateContext context) {
        if (element.hasAttribute("Id")) context.setIdAttributeNS(element, null, "Id");
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) registerIds((Element) child, context);
        }
    }

    /**
     * SHA-256 of the inclusive canonical form of an element with an Id (the XAdES signature
     * timestamp's input, the ds:SignatureValue), computed by the XML signature API itself: the
     * digest of a reference to it, in a probe signature put beside it and taken away again.
     */
    static byte[] canonicalDigest(Element element) throws Exception {
        XMLSignatureFactory xml = XMLSignatureFactory.getInstance("DOM");
        Reference reference = xml.newReference("#" + element.getAttribute("Id"), xml.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(xml.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)), null, null);
        XMLSignature probe = xml.newXMLSignature(xml.newSignedInfo(
                xml.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                xml.newSignatureMethod(SignatureMethod.HMAC_SHA256, null), Collections.singletonList(reference)), null);
        org.w3c.dom.Node parent = element.getParentNode();
        DOMSignContext context = new DOMSignContext(new SecretKeySpec(new byte[32], "HmacSHA256"), parent);
        context.setIdAttributeNS(element, null, "Id");
        probe.sign(context);
        parent.removeChild(parent.getLastChild());
        return reference.getDigestValue();
    }

    /** The certificate's names, dates and the errors it shows at the node's time. */
    private static void describe(Node node, X509Certificate certificate) {
        node.certificate = certificate;
        node.texts.put("volHttpStatusCode", "200");
        if (node.time != null) node.texts.put("time", date(node.time));
        if (certificate == null) {
            node.errors.put("ERROR_SIGNATURE", "certificate not found");
            return;
        }
        node.texts.put("certNotBefore", date(certificate.getNotBefore()));
        node.texts.put("certNotAfter", date(certificate.getNotAfter()));
        try {
            certificate.checkValidity(node.time != null ? node.time : new Date());
        } catch (Exception e) {
            node.errors.put("ERROR_CERT_VALIDITY", e.getClass().getSimpleName());
        }
        if (!certificate.getSigAlgName().toUpperCase(Locale.ROOT).contains("SHA256"))
            node.errors.put("ERROR_CERT_SHA256", certificate.getSigAlgName());
        // The QCStatements extension marks a qualified certificate.
        if (certificate.getExtensionValue("1.3.6.1.5.5.7.1.3") == null)
            node.errors.put("ERROR_CERT_QUALIFIED", "no QCStatements");
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static void write(Element parent, Node node) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElement(node.tag));
        if (node.filetype != null) element.setAttribute("filetype", node.filetype);
        element.setAttribute("legalReference", "-1");
        element.setAttribute("legalReferenceValid", String.valueOf(
                !node.errors.containsKey("ERROR_SIGNATURE") && !node.errors.containsKey("ERROR_CERT_VALIDITY")));
        if (node.certificate != null) {
            names(element, "issuer", node.certificate.getIssuerX500Principal().getEncoded());
            names(element, "subject", node.certificate.getSubjectX500Principal().getEncoded());
        }
        for (Map.Entry<String, String> text : node.texts.entrySet()) {
            Element child = (Element) element.appendChild(parent.getOwnerDocument().createElement("text"));
            child.setAttribute("name", text.getKey());
            child.setAttribute("value", text.getValue());
        }
        for (Map.Entry<String, String> error : node.errors.entrySet()) {
            Element child = (Element) element.appendChild(parent.getOwnerDocument().createElement("error"));
            child.setAttribute("name", error.getKey());
            child.setAttribute("reason", error.getValue());
        }
        for (Node child : node.children) write(element, child);
    }

    private static final Map<ASN1ObjectIdentifier, String> NAMES = new LinkedHashMap<>();

    static {
        NAMES.put(BCStyle.CN, "CN");
        NAMES.put(BCStyle.O, "O");
        NAMES.put(BCStyle.OU, "OU");
        NAMES.put(BCStyle.C, "C");
        NAMES.put(BCStyle.GIVENNAME, "GN");
        NAMES.put(BCStyle.SURNAME, "SN");
        NAMES.put(BCStyle.SERIALNUMBER, "serialNumber");
    }

    private static void names(Element parent, String tag, byte[] name) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
        X500Name x500 = X500Name.getInstance(name);
        for (Map.Entry<ASN1ObjectIdentifier, String> field : NAMES.entrySet()) {
            RDN[] rdns = x500.getRDNs(field.getKey());
            if (rdns.length > 0) element.setAttribute(field.getValue(), IETFUtils.valueToString(rdns[0].getFirst().getValue()));
        }
    }
}
