/*
 * Part of the stand-in for the maker's native signing engine (qdigitsign): the RFC 3161 client
 * (a SpongyCastle time-stamp query POSTed with java.net.HttpURLConnection to the TSA URL option,
 * with Basic authentication when a TSA username is set), the timestamp action that writes a file's
 * timestamp in the format its output name ends with (.tsr reply, .tst token, .tsd RFC 5544
 * timestamped data, .m7m MIME message holding the file and its .tsr), and the unwrap action that
 * takes the content out of p7m, tsd and m7m envelopes, layer after layer.
 */
package com.belvovio.qdigitsign;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;
import org.spongycastle.tsp.cms.CMSTimeStampedData;
import org.spongycastle.tsp.cms.CMSTimeStampedDataGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

final class EngineTimestamps {

    private EngineTimestamps() {}

    static TimeStampResponse stamp(QDigitSignWrapper.Context context, byte[] data) throws Exception {
        return stampDigest(context, MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** Asks the TSA of the context's options for a token over the SHA-256 digest, and checks it. */
    static TimeStampResponse stampDigest(QDigitSignWrapper.Context context, byte[] digest) throws Exception {
        String url = context.string(DigitSign.DIGITSIGN_OPT_TSA_URL);
        if (url == null || url.isEmpty()) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_TSOPT);
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        String policy = context.string(DigitSign.DIGITSIGN_OPT_TSA_OID);
        TimeStampRequest request;
        try {
            if (policy != null && !policy.isEmpty()) generator.setReqPolicy(new ASN1ObjectIdentifier(policy));
            request = generator.generate(TSPAlgorithms.SHA256, digest, new BigInteger(64, new SecureRandom()));
        } catch (IllegalArgumentException e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_TSOPT);
        }
        byte[] reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            String username = context.string(DigitSign.DIGITSIGN_OPT_TSA_USERNAME);
            if (username != null) {
                String password = context.string(DigitSign.DIGITSIGN_OPT_TSA_PASSWORD);
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (username + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_SERVER_ERROR);
            }
            try (InputStream in = connection.getInputStream()) {
                reply = readAll(in);
            }
        } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_TSOPT);
        } catch (IOException e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_NETWORK);
        }
        TimeStampResponse response;
        try {
            response = new TimeStampResponse(reply);
            response.validate(request);
        } catch (Exception e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_TS_RESPONSE);
        }
        TimeStampToken token = response.getTimeStampToken();
        if (token == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_TS_RESPONSE);
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(EngineTimestamps.PROVIDER).build(tsaCertificate(token)));
        } catch (Exception e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_TS_TOKEN);
        }
        return response;
    }

    /** Checks signatures whatever providers the app puts first (the card's JCA provider claims SHA256withRSA). */
    static final java.security.Provider PROVIDER = new org.spongycastle.jce.provider.BouncyCastleProvider();

    /** The certificate of the authority that signed the token, from the token; null if absent. */
    @SuppressWarnings("unchecked")
    static X509CertificateHolder tsaCertificate(TimeStampToken token) {
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        return matches.isEmpty() ? null : matches.iterator().next();
    }

    static void timestamp(QDigitSignWrapper.Context context) throws Exception {
        String input = context.string(DigitSign.DIGITSIGN_OPT_INPUTFILE);
        String output = context.string(DigitSign.DIGITSIGN_OPT_OUTPUTFILE);
        if (input == null || output == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_UNEXPECTED);
        File source = new File(input);
        if (!source.isFile()) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_FILE_NOT_FOUND);
        byte[] content = Files.readAllBytes(source.toPath());
        String name = output.toLowerCase(Locale.ROOT);
        if (!name.endsWith(".tsr") && !name.endsWith(".tst") && !name.endsWith(".tsd") && !name.endsWith(".m7m"))
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_FILE_TYPE);
        TimeStampResponse response = stamp(context, content);
        byte[] result;
        try {
            if (name.endsWith(".tsr")) result = response.getEncoded();
            else if (name.endsWith(".tst")) result = response.getTimeStampToken().getEncoded();
            else if (name.endsWith(".tsd"))
                result = new CMSTimeStampedDataGenerator().generate(response.getTimeStampToken(), content).getEncoded();
            else result = m7m(source.getName(), content, response.getEncoded());
        } catch (IOException | CMSException e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_TS_ENVELOPING);
        }
        try (OutputStream out = new FileOutputStream(output)) {
            out.write(result);
        } catch (IOException e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_TS_ENVELOPING);
        }
    }

    /** A MIME multipart/mixed message: the file, then its timestamp reply, both in Base64. */
    private static byte[] m7m(String fileName, byte[] content, byte[] reply) {
        String boundary = "----=_qdigitsign_" + UUID.randomUUID();
        String type = fileName.toLowerCase(Locale.ROOT).endsWith(".p7m") ? "application/pkcs7-mime" : "application/octet-stream";
        String stampName = fileName.replaceAll("\\.[^.]*$", "") + ".tsr";
        String text = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n"
                + part(boundary, type, fileName, content)
                + part(boundary, "application/timestamp-reply", stampName, reply)
                + "--" + boundary + "--\r\n";
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static String part(String boundary, String type, String name, byte[] body) {
        return "--" + boundary + "\r\nContent-Type: " + type + "; name=\"" + name + "\"\r\n"
                + "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"" + name + "\"\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(body) + "\r\n";
    }

    /** The parts of an m7m message: [0] the file, [1] the timestamp reply; null if it is not one. */
    static byte[][] readM7m(byte[] message) {
        String text = new String(message, StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher boundary = java.util.regex.Pattern
                .compile("(?i)content-type:\\s*multipart/[^\\r\\n]*boundary=\"?([^\"\\r\\n;]+)").matcher(text);
        if (!boundary.find()) return null;
        byte[] file = null;
        byte[] reply = null;
        String[] parts = text.split("--" + java.util.regex.Pattern.quote(boundary.group(1)));
        for (int i = 1; i < parts.length; i++) {
            int split = parts[i].indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = parts[i].substring(0, split).toLowerCase(Locale.ROOT);
            String body = parts[i].substring(split + 4);
            byte[] bytes = headers.contains("base64") ? Base64.getMimeDecoder().decode(body.trim())
                    : body.replaceAll("\\r\\n$", "").getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("timestamp-reply") || headers.contains(".tsr")) reply = bytes;
            else if (file == null) file = bytes;
        }
        return file != null && reply != null ? new byte[][]{file, reply} : null;
    }

    /** The content of one envelope layer (p7m, tsd or m7m); null if the bytes are none of them. */
    static byte[] content(byte[] envelope) throws QDigitSignWrapper.Failure {
        try {
            CMSSignedData signed = new CMSSignedData(envelope);
            // A timestamp token is signed data too, but no envelope.
            if (PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(signed.getSignedContentTypeOID())) return null;
            if (signed.getSignedContent() == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_DETACHED_PKCS7);
            return (byte[]) signed.getSignedContent().getContent();
        } catch (CMSException | RuntimeException notSigned) {
            try {
                return new CMSTimeStampedData(envelope).getContent();
            } catch (IOException | RuntimeException notTimestamped) {
                byte[][] m7m = readM7m(envelope);
                return m7m == null ? null : m7m[0];
            }
        }
    }

    static void unwrap(QDigitSignWrapper.Context context) throws Exception {
        String input = context.string(DigitSign.DIGITSIGN_OPT_INPUTFILE);
        String output = context.string(DigitSign.DIGITSIGN_OPT_OUTPUTFILE);
        if (input == null || output == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_UNEXPECTED);
        byte[] envelope;
        try {
            envelope = Files.readAllBytes(new File(input).toPath());
        } catch (IOException e) {
            throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_FILE_NOT_FOUND);
        }
        byte[] content = content(envelope);
        if (content == null) throw new QDigitSignWrapper.Failure(DigitSign.DIGITSIGN_ERROR_INVALID_FILE);
        // Nested envelopes (a p7m signed again, a timestamped p7m) are opened down to the document.
        for (byte[] inner = content; inner != null; inner = content(content)) content = inner;
        try (OutputStream out = new FileOutputStream(output)) {
            out.write(content);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
