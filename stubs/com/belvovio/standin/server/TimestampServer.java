/*
 * Answers RFC 3161 time-stamp requests over HTTP: the constructor builds a SHA256withRSA token
 * generator around a new key pair and certificate, and handle parses each POST body, stamps it
 * under a lock with the next clock-seeded serial, and replies 405, 400 or 200.
 */
package com.belvovio.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampResponseGenerator;
import org.spongycastle.tsp.TimeStampTokenGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an RFC 3161 timestamp authority over HTTP: POST an application/timestamp-query,
 * get an application/timestamp-reply whose token is signed with this authority's own key; its
 * self-signed time-stamping certificate (created at start) is {@link #certificate}.
 */
public class TimestampServer implements HttpHandler {

    /** The stand-in's policy, used when a request names none. */
    public static final String POLICY = "1.2.3.4.1";

    public final X509Certificate certificate;
    private final TimeStampResponseGenerator generator;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    TimestampServer() throws Exception {
        KeyPair pair = Accounts.newKeyPair("RSA");
        certificate = Accounts.certificate(pair, "CN=Stand-in Timestamp Authority", true);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pair.getPrivate(), certificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier(POLICY));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServers.send(exchange, 405, null, null);
            return;
        }
        byte[] reply;
        try {
            TimeStampRequest request = new TimeStampRequest(StandInServers.body(exchange));
            synchronized (generator) {
                reply = generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
            }
        } catch (Exception e) {
            StandInServers.send(exchange, 400, null, null);
            return;
        }
        StandInServers.send(exchange, 200, "application/timestamp-reply", reply);
    }
}
