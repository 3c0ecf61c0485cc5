/*
 * Lays out the verification report as lines of text on A4 PDF pages. render opens the document and
 * its first page, then writes the header. For each top-level node it writes a numbered heading and
 * then calls writeNode, which writes the node's fields and recurses into a signature's timestamp
 * and countersigners. Every line goes through write, which moves the running y position and
 * finishes the page, then starts a new one, when the next line would pass the bottom margin. The
 * document, page and y fields hold this layout state, and each render call resets them.
 */
package com.belvovio.ddna.controller;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import androidx.core.content.ContextCompat;

import com.belvovio.bit4signtool.verifiers.nodes.QDigitSign;
import com.belvovio.bit4signtool.verifiers.nodes.SignatureNode;
import com.belvovio.bit4signtool.verifiers.nodes.TimeStamp;
import com.belvovio.bit4signtool.verifiers.nodes.XMLNode;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.verifiers.extensions.SignatureUtils;
import com.belvovio.ddna.controller.verifiers.extensions.XMLNodeListUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Pair;

/**
 * Writes the verification report of a file as a PDF document (A4 pages): the file's name and
 * digest, then each signature (with its timestamp and countersigners) and each standalone
 * timestamp: type, signer, issuer, outcome, algorithm and the certificate's validity.
 */
public class VerifyPDFRenderer {
    /**
     * 595 by 842 points is the A4 page size at 72 points per inch.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int MARGIN = 40;
    /**
     * The smallest line advance; write uses size + 4 when that is larger, e.g. the 18-point title
     * advances 22.
     */
    private static final int LINE = 16;

    private final Activity activity;
    private final String origFilename;
    private final String filedigest;

    private PdfDocument document;
    private PdfDocument.Page page;
    /**
     * Baseline of the last line drawn on the current page; newPage sets it back to MARGIN.
     */
    private int y;

    public VerifyPDFRenderer(Activity activity, String origFilename, String filedigest) {
        this.activity = activity;
        this.origFilename = origFilename;
        this.filedigest = filedigest;
    }

    /**
     * Throws ParseException when a certificate date of the report is not in the engine's
     * yyMMddHHmmss form.
     */
    public PdfDocument render(QDigitSign qDigitSign) throws ParseException {
        document = new PdfDocument();
        newPage();
        write(activity.getString(R.string.verify_report_title), 18, Color.BLACK);
        write(activity.getString(R.string.verify_file_label, origFilename), 11, Color.BLACK);
        write(activity.getString(R.string.verify_digest_label, filedigest), 9, Color.DKGRAY);
        // Separate counters, so signatures and timestamps are each numbered from 1.
        int signatures = 0;
        int timestamps = 0;
        for (XMLNode node : qDigitSign.nodes) {
            // A gap before each node, added straight to y; the next write makes the page-break
            // check.
            y += LINE;
            if (node instanceof TimeStamp) {
                write(activity.getString(R.string.verify_timestamp_number, ++timestamps), 14, Color.BLACK);
            } else {
                write(activity.getString(R.string.verify_signature_number, ++signatures), 14, Color.BLACK);
            }
            writeNode(node, 0);
        }
        // An empty nodes list still gives one page, with the header and the no-signature line.
        if (signatures + timestamps == 0) {
            write(activity.getString(R.string.verify_no_signature, origFilename), 11, Color.BLACK);
        }
        // Only the page that is open at the end is finished here; write finished the earlier ones.
        document.finishPage(page);
        return document;
    }

    private void writeNode(XMLNode node, int depth) throws ParseException {
        // Every depth above 0 gets the same four spaces, so deeper levels are not indented
        // further.
        String indent = depth > 0 ? "    " : "";
        String type = XMLNodeListUtils.getSignatureType(node);
        if (type != null) write(indent + activity.getString(R.string.verify_type_label, type), 11, Color.BLACK);
        write(indent + activity.getString(R.string.name_Label) + " " + XMLNodeListUtils.getSubjectFullName(node), 11, Color.BLACK);
        String issuer = XMLNodeListUtils.getIssuerFullName(node);
        write(indent + activity.getString(R.string.issuer_Label) + " " + (issuer != null ? issuer : activity.getString(R.string.not_available)), 11, Color.BLACK);
        // The first value is a string resource for the outcome text, the second a colour resource
        // for it.
        Pair<Integer, Integer> status = XMLNodeListUtils.getSignatureStatusPair(node);
        write(indent + activity.getString(status.getFirst()), 12, ContextCompat.getColor(activity, status.getSecond()));
        if (node instanceof SignatureNode) {
            String algorithm = SignatureUtils.getSignatureAlgorithm((SignatureNode) node);
            if (algorithm != null) write(indent + activity.getString(R.string.verify_algorithm_label, algorithm), 11, Color.BLACK);
        }
        String notBefore = node.textnodes.get("certNotBefore");
        String notAfter = node.textnodes.get("certNotAfter");
        // The validity line is written only when both dates exist; a ParseException from
        // formatDate ends the whole render.
        if (notBefore != null && notAfter != null) {
            write(indent + activity.getString(R.string.verify_validity_label, formatDate(notBefore), formatDate(notAfter)), 11, Color.BLACK);
        }
        if (node instanceof SignatureNode) {
            SignatureNode signature = (SignatureNode) node;
            if (signature.signatureTimeStamp != null) {
                // Always numbered 1, because a signature holds at most one signatureTimeStamp.
                write(indent + activity.getString(R.string.verify_timestamp_number, 1), 11, Color.BLACK);
                writeNode(signature.signatureTimeStamp, depth + 1);
            }
            for (XMLNode countersigner : signature.countersigners) {
                writeNode(countersigner, depth + 1);
            }
        }
    }

    /**
     * The engine's date is read as UTC, then shown in the device's default time zone and locale.
     */
    private static String formatDate(String engineDate) throws ParseException {
        SimpleDateFormat engineFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT);
        engineFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = engineFormat.parse(engineDate);
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    private void newPage() {
        // getPages counts the pages already written, so the pages are numbered 1, 2 and so on.
        page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, document.getPages().size() + 1).create());
        y = MARGIN;
    }

    private void write(String text, int size, int color) {
        if (y + LINE > PAGE_HEIGHT - MARGIN) {
            document.finishPage(page);
            newPage();
        }
        // A new Paint for each line, so a size or colour never carries over to the next line.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(color);
        Canvas canvas = page.getCanvas();
        // y moves down before drawing because drawText takes the text's baseline.
        y += Math.max(LINE, size + 4);
        canvas.drawText(text, MARGIN, y, paint);
    }
}
