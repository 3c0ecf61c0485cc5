package com.belvovio.standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for the ECC signing server that ECCSignApiService calls: POST signature
 * {username, password, pin, type, file (Base64)} signs the file with the account's key, "cades" as
 * an attached CMS (.p7m), "xades" as an enveloped XML signature, and answers {"signature"} (the
 * signed file in Base64). Errors answer 401 (credentials), 403 (PIN wrong or locked) or 400.
 */
public class EccSignServer implements HttpHandler {

    private final Accounts accounts;

    EccSignServer(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(StandInServers.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServers.send(exchange, 400, null, null);
            return;
        }
        Accounts.Account account = accounts.login(CloudTokenServer.text(request, "username"), CloudTokenServer.text(request, "password"));
        if (account == null) {
            StandInServers.send(exchange, 401, null, null);
            return;
        }
        if (account.checkPin(CloudTokenServer.text(request, "pin")) != 0) {
            StandInServers.send(exchange, 403, null, null);
            return;
        }
        byte[] signed;
        try {
            byte[] file = Base64.getMimeDecoder().decode(CloudTokenServer.text(request, "file"));
            String type = CloudTokenServer.text(request, "type");
            signed = "cades".equals(type) ? cades(account, file) : "xades".equals(type) ? xades(account, file) : null;
        } catch (Exception e) {
            signed = null;
        }
        if (signed == null) {
            StandInServers.send(exchange, 400, null, null);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("signature", Base64.getEncoder().encodeToString(signed));
        StandInServers.sendJson(exchange, 200, reply.toString());
    }

    private static byte[] cades(Accounts.Account account, byte[] file) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder(account.signatureAlgorithm("SHA256")).setProvider(Accounts.SC).build(account.key), account.certificate));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(account.certificate)));
        return generator.generate(new CMSProcessableByteArray(file), true).getEncoded();
    }

    private static byte[] xades(Accounts.Account account, byte[] file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(file));
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        String method = "EC".equals(account.key.getAlgorithm()) ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256;
        KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
        DOMSignContext context = new DOMSignContext(account.key, document.getDocumentElement());
        context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", Accounts.SC);
        signatures.newXMLSignature(
                signatures.newSignedInfo(
                        signatures.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        signatures.newSignatureMethod(method, null),
                        Collections.singletonList(signatures.newReference("", signatures.newDigestMethod(DigestMethod.SHA256, null),
                                Collections.singletonList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
                keyInfos.newKeyInfo(Collections.singletonList(keyInfos.newX509Data(Collections.singletonList(account.certificate)))))
                .sign(context);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }
}
