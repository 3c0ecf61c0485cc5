/*
 * Checks a file's signatures and timestamps and turns the engine's XML report into a QDigitSign
 * tree. verifyFile makes the input a local file, records its display name and digest, then sets
 * options on a verifier one at a time, stopping at the first nonzero status. If every step returns
 * 0 it runs the engine into a temporary report and parses it. readReport walks the top-level
 * elements, readSignature recurses into countersigners, and readNode fills the fields that
 * signatures and timestamps share. A later call overwrites origFilename and filedigest.
 */
package com.belvovio.ddna.controller;

import android.app.Activity;
import android.net.Uri;

import com.belvovio.bit4signtool.verifiers.nodes.QDigitSign;
import com.belvovio.bit4signtool.verifiers.nodes.SignatureNode;
import com.belvovio.bit4signtool.verifiers.nodes.TimeStamp;
import com.belvovio.bit4signtool.verifiers.nodes.XMLNode;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.qdigitsign.DigitSign;
import com.belvovio.qdigitsign.DigitSignAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Verifies the signatures and timestamps of a file with the engine's verifier and reads its XML
 * report into a QDigitSign. After verifyFile, origFilename and filedigest describe the file just
 * checked (its name and SHA-256 in hex), for the report.
 *
 * The report holds one element per signature ("signature") or standalone timestamp ("timestamp");
 * each carries the attributes filetype, legalReference and legalReferenceValid, and the children
 * issuer and subject (attributes = certificate name fields), text (name, value), error (name, then
 * any details as attributes), a signature's own timestamp and its countersigner elements.
 */
public class Verifier {
    private static final String LOG_TAG = "Verifier";

    private final Activity activity;
    /**
     * Set before the engine runs, so after a null result it may already name the file that failed,
     * or still name the previous file if the Uri could not be read.
     */
    public String origFilename;
    public String filedigest;

    public Verifier(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the report, or null when the file can't be read or the engine finds no valid
     * signed content in it.
     */
    public QDigitSign verifyFile(Uri uri, boolean checkRevocation) {
        // Passing null means DIGITSIGN_OPT_DETACHED is never set.
        return verifyFile(uri, null, checkRevocation);
    }

    /**
     * As above; detachedContent is the original file of a detached signature or timestamp.
     */
    public QDigitSign verifyFile(Uri uri, Uri detachedContent, boolean checkRevocation) {
        // Declared outside the try so that the finally block can release the engine and delete the
        // report on every path, including early returns and exceptions.
        DigitSignAction verifier = null;
        File report = null;
        try {
            File input = localFile(uri);
            origFilename = FileUtils.getFileName(activity, uri);
            if (origFilename == null) origFilename = input.getName();
            // The digest is read through its own stream, which is closed before the engine opens
            // the same path.
            try (FileInputStream stream = new FileInputStream(input)) {
                filedigest = FileUtils.doSHA256(stream);
            }

            // createTempFile gives each call a new name in the cache directory, and finally
            // deletes the file.
            report = File.createTempFile("verify-", ".xml", activity.getCacheDir());
            verifier = DigitSign.getVerifier(activity.getAssets());
            // Each later option is set only while status is still 0, so the first nonzero code
            // skips the remaining options and doAction, and that code is the one logged; e.g. if
            // setting the output file fails, the revocation and detached options are never set.
            long status = verifier.setOption(DigitSign.DIGITSIGN_OPT_INPUTFILE, input.getAbsolutePath());
            if (status == 0) status = verifier.setOption(DigitSign.DIGITSIGN_OPT_OUTPUTFILE, report.getAbsolutePath());
            if (status == 0) status = verifier.setOption(DigitSign.DIGITSIGN_OPT_VERIFY_REVOCATION, checkRevocation);
            if (status == 0 && detachedContent != null)
                status = verifier.setOption(DigitSign.DIGITSIGN_OPT_DETACHED, localFile(detachedContent).getAbsolutePath());
            if (status == 0) status = verifier.doAction();
            // Logged in hex, e.g. a status of 255 appears as "ff".
            if (status != 0) {
                Logger.error(LOG_TAG, "verification failed: " + Long.toHexString(status));
                return null;
            }
            // Parsed here, before the finally block deletes the report.
            return readReport(report);
        } catch (Exception e) {
            // Any exception from reading, copying, the engine or the XML parser also ends as a
            // null result.
            Logger.error(e);
            return null;
        } finally {
            if (verifier != null) verifier.deinit();
            if (report != null) report.delete();
        }
    }

    /**
     * A file or plain path is used where it is; any other Uri is copied into the cache first.
     */
    private File localFile(Uri uri) throws IOException {
        // A null scheme covers a bare path such as "/sdcard/a.p7m"; both cases use getPath with no
        // copy.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new File(uri.getPath());
        String name = FileUtils.getFileName(activity, uri);
        // Keeps the provider's display name, with its extension, when it is known; otherwise
        // "verify-input".
        File copy = new File(activity.getCacheDir(), name != null ? name : "verify-input");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // openInputStream can return null; throwing here sends that case to verifyFile's
            // catch.
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
        return copy;
    }

    private QDigitSign readReport(File report) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report);
        QDigitSign result = new QDigitSign();
        // Only direct children of the root are read here, and unknown tags are skipped; a
        // signature's own timestamp is read by readSignature.
        for (Element element : children(document.getDocumentElement())) {
            if ("signature".equals(element.getTagName())) result.nodes.add(readSignature(element));
            else if ("timestamp".equals(element.getTagName())) result.nodes.add(readNode(new TimeStamp(), element));
        }
        return result;
    }

    /**
     * Reads the shared fields first, then the children that only signatures have; countersigner
     * elements recurse, so countersigners of countersigners nest to any depth.
     */
    private SignatureNode readSignature(Element element) {
        SignatureNode node = readNode(new SignatureNode(), element);
        for (Element child : children(element)) {
            switch (child.getTagName()) {
                case "timestamp":
                    // With more than one timestamp child, the last one wins.
                    node.signatureTimeStamp = readNode(new TimeStamp(), child);
                    break;
                case "countersigner":
                    node.countersigners.add(readSignature(child));
                    break;
                default:
                    break;
            }
        }
        return node;
    }

    /**
     * Generic so that the caller gets back the subtype it passed in, e.g. new TimeStamp() comes
     * back as a TimeStamp.
     */
    private <T extends XMLNode> T readNode(T node, Element element) {
        node.filetype = attribute(element, "filetype");
        node.legalReference = attribute(element, "legalReference");
        // parseBoolean gives false for a missing attribute and for any value other than "true" in
        // any case.
        node.isLegalReferenceValid = Boolean.parseBoolean(element.getAttribute("legalReferenceValid"));
        for (Element child : children(element)) {
            switch (child.getTagName()) {
                case "issuer":
                    // putAll merges, so repeated issuer elements add fields, and a later value
                    // replaces an earlier one with the same name.
                    node.issuer.putAll(attributes(child));
                    break;
                case "subject":
                    node.subject.putAll(attributes(child));
                    break;
                case "text":
                    node.textnodes.put(child.getAttribute("name"), child.getAttribute("value"));
                    break;
                case "error":
                    // The name attribute becomes the key and is dropped from the details, e.g.
                    // <error name="expired" date="x"/> stores "expired" -> {date=x}.
                    HashMap<String, String> details = attributes(child);
                    details.remove("name");
                    node.detailedErrors.errors.put(child.getAttribute("name"), details);
                    break;
                default:
                    break;
            }
        }
        return node;
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static HashMap<String, String> attributes(Element element) {
        HashMap<String, String> values = new HashMap<>();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) values.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        return values;
    }

    /**
     * Keeps only element nodes, so whitespace text and comments between tags never reach the tag
     * switches.
     */
    private static List<Element> children(Element element) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) elements.add((Element) nodes.item(i));
        }
        return elements;
    }
}
