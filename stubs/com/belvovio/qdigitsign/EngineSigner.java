/*
 * Part of the stand-in for the maker's native signing engine (qdigitsign): the sign action. It
 * signs for real, handing on to served packages: PAdES with Apache PDFBox (a visible signature with
 * the image and the lines when the PDF options place one), CAdES as an attached CMS (.p7m) with
 * SpongyCastle, XAdES with the JDK's XML digital signature API (enveloped in an XML file, enveloping
 * for any other file). The private-key operation goes back to the app through the
 * Utils.SignCallback that the Signer was given: the engine hands it the DER DigestInfo of the
 * SHA-256 digest and gets the RSA PKCS#1 v1.5 signature. The certificate comes as
 * DIGITSIGN_OPT_X509 (Base64 DER). With a TSA URL the signature carries an RFC 3161 timestamp of
 * its value (EngineTimestamps). LTV (revocation data) is not added.
 */
package com.belvovio.qdigitsign;

import com.belvovio.digitsign.Utils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.ess.ESSCertIDv2;
import org.spongycastle.asn1.ess.SigningCertificateV2;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

final class EngineSigner {

    static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    /** The JDK XML signature API takes its java.security.Signature from this provider. */
    static final String SIGNATURE_PROVIDER = "org.jcp.xml.dsig.internal.dom.SignatureProvider";

    private EngineSigner() {}

    static void sign(QDigitSignWrapper.Context context) throws Exception {
        String input = context.string(DigitSign.DIGITSIGN_OPT_INPUTFILE);
        String output = context.string(DigitSign.DIGITSIGN_OPT_OUTPUTFILE);
        if (input == null || output == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_UNEXPECTED);
        if (!new File(input).isFile()) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_FILE_NOT_FOUND);
        X509Certificate certificate = certificate(context.string(DigitSign.DIGITSIGN_OPT_X509));
        if (context.callback == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_UNEXPECTED);
        CallbackKey key = new CallbackKey(context.callback);
        Integer type = context.number(DigitSign.DIGITSIGN_OPT_INPUTFILE_TYPE);
        byte[] content = Files.readAllBytes(new File(input).toPath());
        byte[] signed;
        try {
            if (type != null && type == DigitSign.DIGITSIGN_FILETYPE_PDF) signed = pades(context, content, certificate, key);
            else if (type != null && type == DigitSign.DIGITSIGN_FILETYPE_XML) signed = xades(context, content, certificate, key);
            else signed = cms(context, content, true, certificate, key).getEncoded();
        } catch (Exception e) {
            // A refusal of the key (wrong PIN, locked token ...) is answered with its own code.
            if (key.status != 0) throw new QDigitSignWrapper.Failure(key.status);
            throw e;
        }
        try (OutputStream out = new FileOutputStream(output)) {
            out.write(signed);
        }
    }

    private static X509Certificate certificate(String base64) throws QDigitSignWrapper.Failure {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_X509);
        }
    }

    /** CMS signed data (CAdES-BES: signing certificate v2), with a signature timestamp when a TSA is set. */
    static CMSSignedData cms(QDigitSignWrapper.Context context, byte[] content, boolean attached, X509Certificate certificate, CallbackKey key) throws Exception {
        ESSCertIDv2 certId = new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2[]{certId}))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(CALLBACK_PROVIDER).build(key), certificate));
        generator.addCertificate(new JcaX509CertificateHolder(certificate));
        CMSSignedData data = generator.generate(new CMSProcessableByteArray(content), attached);
        if (context.string(DigitSign.DIGITSIGN_OPT_TSA_URL) == null) return data;
        List<SignerInformation> stamped = new ArrayList<>();
        for (SignerInformation signer : data.getSignerInfos().getSigners()) {
            TimeStampToken token = EngineTimestamps.stamp(context, signer.getSignature()).getTimeStampToken();
            ASN1EncodableVector unsigned = new ASN1EncodableVector();
            unsigned.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(ASN1Primitive.fromByteArray(token.getEncoded()))));
            stamped.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(unsigned)));
        }
        return CMSSignedData.replaceSigners(data, new SignerInformationStore(stamped));
    }

    private static byte[] pades(final QDigitSignWrapper.Context context, byte[] content, final X509Certificate certificate, final CallbackKey key) throws Exception {
        try (PDDocument document = Loader.loadPDF(content)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            String subFilter = context.string(DigitSign.DIGITSIGN_OPT_PDF_SUBFILTER);
            signature.setSubFilter(COSName.getPDFName(subFilter != null ? subFilter : DigitSign.DIGITSIGN_PDF_SUBFILTER_PKCS_DETACHED));
            signature.setName(certificate.getSubjectX500Principal().getName());
            signature.setReason(context.string(DigitSign.DIGITSIGN_OPT_PDF_REASON));
            signature.setLocation(context.string(DigitSign.DIGITSIGN_OPT_PDF_LOCATION));
            signature.setSignDate(Calendar.getInstance());
            String creator = context.string(DigitSign.DIGITSIGN_OPT_PDF_CREATOR);
            if (creator != null) {
                document.getDocumentInformation().setCreator(creator);
                document.getDocumentInformation().getCOSObject().setNeedToBeUpdated(true);
            }
            SignatureOptions options = new SignatureOptions();
            options.setPreferredSignatureSize(0x4000);
            Integer width = context.number(DigitSign.DIGITSIGN_OPT_PDF_WIDTH);
            Integer height = context.number(DigitSign.DIGITSIGN_OPT_PDF_HEIGHT);
            if (width != null && height != null && width > 0 && height > 0) {
                Integer page = context.number(DigitSign.DIGITSIGN_OPT_PDF_PAGE);
                int index = Math.max(0, Math.min(document.getNumberOfPages() - 1, page == null ? 0 : page - 1));
                PDRectangle rect = new PDRectangle(number(context, DigitSign.DIGITSIGN_OPT_PDF_LEFT),
                        number(context, DigitSign.DIGITSIGN_OPT_PDF_BOTTOM), width, height);
                options.setVisualSignature(new ByteArrayInputStream(appearance(context, document.getPage(index), rect)));
                options.setPage(index);
            }
            document.addSignature(signature, stream -> {
                try {
                    return cms(context, IOUtils.toByteArray(stream), false, certificate, key).getEncoded();
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }, options);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.saveIncremental(out);
            options.close();
            return out.toByteArray();
        }
    }

    private static int number(QDigitSignWrapper.Context context, int option) {
        Integer value = context.number(option);
        return value == null ? 0 : value;
    }

    /**
     * A one-page document whose signature field shows the appearance: the full image when one is
     * given, else the image (if any) at the left and the lines, "label value", at its right.
     */
    private static byte[] appearance(QDigitSignWrapper.Context context, PDPage target, PDRectangle rect) throws IOException {
        try (PDDocument template = new PDDocument()) {
            PDPage page = new PDPage(target.getMediaBox());
            page.setRotation(target.getRotation());
            template.addPage(page);
            PDAcroForm form = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(form);
            form.setSignaturesExist(true);
            form.setAppendOnly(true);
            form.getCOSObject().setDirect(true);
            PDSignatureField field = new PDSignatureField(form);
            form.getFields().add(field);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(rect);
            widget.setPage(page);
            page.getAnnotations().add(widget);

            PDFormXObject xObject = new PDFormXObject(new PDStream(template));
            xObject.setResources(new PDResources());
            xObject.setFormType(1);
            xObject.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            PDAppearanceStream stream = new PDAppearanceStream(xObject.getCOSObject());
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);

            float w = rect.getWidth();
            float h = rect.getHeight();
            try (PDPageContentStream canvas = new PDPageContentStream(template, stream)) {
                String fullImage = context.string(DigitSign.DIGITSIGN_OPT_PDF_FULL_IMAGEPATH);
                if (fullImage != null) {
                    canvas.drawImage(PDImageXObject.createFromFile(fullImage, template), 0, 0, w, h);
                } else {
                    float textLeft = 2;
                    String image = context.string(DigitSign.DIGITSIGN_OPT_PDF_IMAGEPATH);
                    if (image != null && new File(image).isFile()) {
                        PDImageXObject picture = PDImageXObject.createFromFile(image, template);
                        float side = Math.min(h, w / 3);
                        float pw = side * Math.min(1f, picture.getWidth() / (float) picture.getHeight());
                        canvas.drawImage(picture, 0, (h - side) / 2, pw, side);
                        textLeft = pw + 4;
                    }
                    List<String> lines = lines(context);
                    Integer size = context.number(DigitSign.DIGITSIGN_OPT_PDF_FONTSIZE);
                    float fontSize = size != null && size > 0 ? size : Math.min(10f, h / Math.max(1, lines.size()) / 1.2f);
                    canvas.beginText();
                    canvas.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), fontSize);
                    canvas.setLeading(fontSize * 1.2f);
                    canvas.newLineAtOffset(textLeft, h - fontSize);
                    for (String line : lines) {
                        canvas.showText(line);
                        canvas.newLine();
                    }
                    canvas.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.save(out);
            return out.toByteArray();
        }
    }

    private static final int[][] LINES = {
            {DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_FIRST_LINE_VALUE},
            {DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_SECOND_LINE_VALUE},
            {DigitSign.DIGITSIGN_OPT_PDF_THIRD_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_THIRD_LINE_VALUE},
            {DigitSign.DIGITSIGN_OPT_PDF_FOURTH_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_FOURTH_LINE_VALUE},
            {DigitSign.DIGITSIGN_OPT_PDF_FIFTH_LINE_LABEL, DigitSign.DIGITSIGN_OPT_PDF_FIFTH_LINE_VALUE}};

    /** The lines set, as "label value", in the characters the standard font can show. */
    private static List<String> lines(QDigitSignWrapper.Context context) {
        List<String> lines = new ArrayList<>();
        for (int[] line : LINES) {
            String label = context.string(line[0]);
            String value = context.string(line[1]);
            if (label == null && value == null) continue;
            String text = ((label != null ? label + " " : "") + (value != null ? value : "")).trim();
            lines.add(text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
        }
        return lines;
    }

    /**
     * XAdES-BES (signing time and certificate in the signed properties), enveloped in an XML
     * document, enveloping (the content in Base64 in a ds:Object) for any other file; with a TSA, a
     * signature timestamp of the canonical ds:SignatureValue in the unsigned properties.
     */
    private static byte[] xades(QDigitSignWrapper.Context context, byte[] content, X509Certificate certificate, CallbackKey key) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document;
        boolean enveloped = true;
        try {
            if (!new String(content, 0, Math.min(content.length, 64), "UTF-8").replace("\uFEFF", "").trim().startsWith("<"))
                throw new IOException("not XML");
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
        } catch (Exception notXml) {
            document = factory.newDocumentBuilder().newDocument();
            enveloped = false;
        }
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = signatures.newDigestMethod(DigestMethod.SHA256, null);
        String id = "Signature-" + UUID.randomUUID();

        Element qualifying = document.createElementNS(XADES, "xades:QualifyingProperties");
        qualifying.setAttribute("Target", "#" + id);
        Element signedProperties = child(qualifying, "xades:SignedProperties");
        signedProperties.setAttribute("Id", id + "-SignedProperties");
        Element signatureProperties = child(signedProperties, "xades:SignedSignatureProperties");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        child(signatureProperties, "xades:SigningTime").setTextContent(iso.format(new Date()));
        Element cert = child(child(signatureProperties, "xades:SigningCertificate"), "xades:Cert");
        Element digest = child(cert, "xades:CertDigest");
        Element method = (Element) digest.appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:DigestMethod"));
        method.setAttribute("Algorithm", DigestMethod.SHA256);
        digest.appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:DigestValue")).setTextContent(
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
        Element issuerSerial = child(cert, "xades:IssuerSerial");
        issuerSerial.appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:X509IssuerName"))
                .setTextContent(certificate.getIssuerX500Principal().getName());
        issuerSerial.appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:X509SerialNumber"))
                .setTextContent(certificate.getSerialNumber().toString());

        List<XMLObject> objects = new ArrayList<>();
        Reference contentReference;
        if (enveloped) {
            contentReference = signatures.newReference("", sha256,
                    Collections.singletonList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        } else {
            Element data = document.createElementNS(XMLSignature.XMLNS, "ds:Content");
            data.setTextContent(Base64.getEncoder().encodeToString(content));
            objects.add(signatures.newXMLObject(Collections.singletonList(new DOMStructure(data.getFirstChild())), id + "-Content", null, null));
            contentReference = signatures.newReference("#" + id + "-Content", sha256, Collections.singletonList(signatures.newTransform(
                    CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)), null, null);
        }
        objects.add(signatures.newXMLObject(Collections.singletonList(new DOMStructure(qualifying)), null, null, null));
        Reference propertiesReference = signatures.newReference("#" + id + "-SignedProperties", sha256,
                Collections.singletonList(signatures.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)),
                "http://uri.etsi.org/01903#SignedProperties", null);
        SignedInfo signedInfo = signatures.newSignedInfo(
                signatures.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Arrays.asList(contentReference, propertiesReference));
        KeyInfoFactory keys = signatures.getKeyInfoFactory();
        XMLSignature signature = signatures.newXMLSignature(signedInfo,
                keys.newKeyInfo(Collections.singletonList(keys.newX509Data(Collections.singletonList(certificate)))),
                objects, id, id + "-SignatureValue");

        DOMSignContext signContext = enveloped
                ? new DOMSignContext(key, document.getDocumentElement()) : new DOMSignContext(key, document);
        signContext.setDefaultNamespacePrefix("ds");
        signContext.setIdAttributeNS(signedProperties, null, "Id");
        signContext.setProperty(SIGNATURE_PROVIDER, CALLBACK_PROVIDER);
        signature.sign(signContext);

        if (context.string(DigitSign.DIGITSIGN_OPT_TSA_URL) != null) {
            Element signatureValue = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(
                    document.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").getLength() - 1);
            byte[] imprint = EngineVerifier.canonicalDigest(signatureValue);
            TimeStampToken token = EngineTimestamps.stampDigest(context, imprint).getTimeStampToken();
            Element stamp = child(child(child(qualifying, "xades:UnsignedProperties"), "xades:UnsignedSignatureProperties"), "xades:SignatureTimeStamp");
            Element c14n = (Element) stamp.appendChild(document.createElementNS(XMLSignature.XMLNS, "ds:CanonicalizationMethod"));
            c14n.setAttribute("Algorithm", CanonicalizationMethod.INCLUSIVE);
            child(stamp, "xades:EncapsulatedTimeStamp").setTextContent(Base64.getEncoder().encodeToString(token.getEncoded()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    private static Element child(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(XADES, name));
    }

    /** The signer's key as the engine holds it: the app's callback, and its error code once it refused. */
    static final class CallbackKey implements PrivateKey {
        final transient Utils.SignCallback callback;
        long status;

        CallbackKey(Utils.SignCallback callback) {
            this.callback = callback;
        }

        @Override public String getAlgorithm() { return "RSA"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    /** SHA256withRSA whose RSA operation is the callback's: it hands over the DigestInfo. */
    static final class CallbackSignature extends SignatureSpi {
        private CallbackKey key;
        private MessageDigest digest;

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof CallbackKey)) throw new InvalidKeyException("not a callback key");
            key = (CallbackKey) privateKey;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineUpdate(byte b) {
            digest.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            digest.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            Utils.SignCallbackResult result;
            try {
                byte[] info = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                        digest.digest()).getEncoded();
                result = key.callback.sign(info);
            } catch (IOException e) {
                throw new SignatureException(e);
            }
            if (result == null || result.errorCode != 0 || result.signedBuffer == null) {
                key.status = result == null || result.errorCode == 0 ? DigitSign.DIGITSIGN_ERROR_UNEXPECTED : result.errorCode;
                throw new SignatureException(result == null ? null : result.response);
            }
            return result.signedBuffer;
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            // Unlike a standard SHA256withRSA Signature, which can also verify with an RSA public
            // key, this service only signs. engineInitVerify refuses every public key, and
            // engineVerify always answers false.
            throw new InvalidKeyException("signing only");
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) {
            return false;
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @SuppressWarnings("deprecation")
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    @SuppressWarnings("deprecation")
    static final Provider CALLBACK_PROVIDER = new Provider("QDigitSignCallback", 1.0, "signing through the app's callback") {
        {
            putService(new Service(this, "Signature", "SHA256withRSA", CallbackSignature.class.getName(),
                    Arrays.asList("SHA256WITHRSA", "1.2.840.113549.1.1.11", "OID.1.2.840.113549.1.1.11"), null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new CallbackSignature();
                }
            });
        }
    };
}
