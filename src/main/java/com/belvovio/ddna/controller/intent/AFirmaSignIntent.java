/*
 * Carries out a signing request given as URL-escaped JSON. When the JSON has a file id but no
 * data, it downloads DES-encrypted XML parameters from the rtservlet address. In
 * onDownloadingDataSuccess it decrypts and parses them into a new JSON request that re-enters
 * signDocument. Otherwise it Base64-decodes the data, writes it to a temporary file and signs it
 * as CAdES, PAdES or XAdES through SignFileTask, after an NFC card wait when one applies. It then
 * pads and DES-encrypts the signed file with the request key and passes the URL-safe Base64 text
 * to SendDataTask. Static fields carry the activity, listener, PIN and download key between these
 * steps.
 */
package com.belvovio.ddna.controller.intent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.belvovio.bit4signtool.models.FileInfo;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.exception.ParameterException;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.DownloadFileTask;
import com.belvovio.ddna.controller.task.SendDataTask;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.task.WaitForNFCTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.view.NFCActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the listener of its own DownloadFileTask, so the two download callbacks below continue a
 * request that signDocument started.
 */
public class AFirmaSignIntent implements SignIntent, DownloadFileTask.DownloadDataListener {
    /**
     * Keys looked up in the request JSON. For downloaded parameters the k attributes become these
     * keys unchanged, so they must use the same names.
     */
    private final String FORMAT = "format";
    private final String CIPHER_KEY = "key";
    private final String SESSION_ID = "id";
    private final String OPERATION_TYPE = "op";
    private final String DATA = "dat";
    private final String FILE_ID = "fileid";
    private final String STSERVLET = "stservlet";
    private final String RTSERVLET = "rtservlet";
    private final String PROPERTIES = "properties";
    private final String ALGORITHM = "algorithm";
    /**
     * Static, so shared by every instance. Each signDocument call overwrites ctx, listener and
     * _pin, and the download callbacks read these and key_param from whichever call set them last.
     */
    private static String INPUT_DATA;
    private static String key_param;
    private static Map<String, String> parsedXMLValues;
    private static OnIntentCompleteListener listener;
    private static Activity ctx;
    private static String fNIF = "";
    private static String fNOMBRE = "";
    private static String _pin;
    /**
     * Returns after starting either a download or a background task; only invalid input and a
     * non-sign operation are reported before it returns.
     */
    @Override
    public void signDocument(final Activity context, String inputData, final String pin, OnIntentCompleteListener listener) {
        INPUT_DATA = inputData;
        ctx = context;
        AFirmaSignIntent.listener = listener;
        _pin = pin;

        String result = null;
        try {
            // Decoding runs before JSON parsing so that escaped quotes, braces and colons become
            // JSON syntax; text still escaped makes the JSONObject constructor throw and ends as
            // invalid input.
            inputData = decodeUrl(inputData);

            JSONObject inputJson = new JSONObject(inputData);

            // With no inline data but a file id, only the key is kept. onDownloadingDataSuccess
            // decrypts the fetched parameters with key_param and calls signDocument again, and
            // result stays null, so nothing is reported yet.
            if (!inputJson.has(DATA) && inputJson.has(FILE_ID)) {
                key_param = inputJson.getString(CIPHER_KEY);

                new DownloadFileTask(
                        inputJson.getString(FILE_ID),
                        new URL(inputJson.getString(RTSERVLET)),
                        this
                ).execute();
            }
            else {
                String signtype = inputJson.getString(FORMAT);
                // The key string's bytes in the platform default charset become the DES key that
                // later encrypts the signed file.
                final byte[] cipherKey = inputJson.getString(CIPHER_KEY).getBytes();

                final String sessionid = inputJson.getString(SESSION_ID);
                final String servlet;
                byte[] buffer;
                final String operation;
                final String tempFileName;
                final String tempSignedFileName;
                String format = "";

                // Optional; when absent the operation is sign, and any other value, in any letter
                // case, is rejected below.
                if( inputJson.has(OPERATION_TYPE ) )
                    operation = inputJson.getString(OPERATION_TYPE);
                else
                    operation = "sign";

                // Both keys are required: a missing one throws JSONException, and the request ends
                // as invalid input.
                final String properties = inputJson.getString(PROPERTIES);
                final String algorithm = inputJson.getString(ALGORITHM);

                servlet = inputJson.getString(STSERVLET);
                final String dataBase64 = inputJson.getString(DATA);
                // The URL-safe alphabet is mapped back to standard Base64 first. Text that
                // Base64.decode cannot read throws IllegalArgumentException, which is caught below
                // as invalid input.
                buffer = Base64.decode(dataBase64.replace('-', '+').replace('_', '/').getBytes(), Base64.DEFAULT );

                //Get data decoded
                String dataDecoded = new String(buffer, Charset.forName("UTF-8"));

                Logger.error("SignFormatAfirma", signtype);
                Logger.error("DecodedStringAfirma", "Decoded data length: " + dataDecoded.length());

                // Takes the first two &-separated fields as fNif and fNombre, so they must come in
                // that order; fNif=X&fNombre=Y%20Z gives X and Y Z.
                if (dataDecoded.contains("fNif=") && dataDecoded.contains("fNombre=")) {
                    fNIF = decodeUrl(dataDecoded.split("&")[0].replace("fNif=", ""));
                    fNOMBRE = decodeUrl(dataDecoded.split("&")[1].replace("fNombre=", ""));
                }

                // Case-insensitive match, where every other value, including an empty one, falls
                // back to XADES: cades gives CADES and xml gives XADES.
                if ("CADES".toLowerCase().equals(signtype.toLowerCase()))
                    format = "CADES";
                else if ("PADES".toLowerCase().equals(signtype.toLowerCase()))
                    format = "PADES";
                else format = "XADES";

                // A rejected operation is reported, and the method returns before any file is
                // written.
                if (!operation.toLowerCase().equals("sign")) {
                    listener.onComplete(context.getString(R.string.invalid_input_json));
                    return;
                }
                if (format.toLowerCase().equals("XADES".toLowerCase())) {
                    // XAdES needs XML, so text that is neither XML nor PDF is wrapped in a node
                    // element and buffer is re-encoded. For example, hello becomes an XML
                    // declaration, then <node>, hello and </node> on separate lines.
                    if (!dataDecoded.contains("<?xml") && !dataDecoded.contains("%PDF-1.")) {
                        dataDecoded = "<?xml version=\"1.0\"?>\n<node>\n" + dataDecoded + "\n</node>";

                        buffer = dataDecoded.getBytes(Charset.forName("UTF-8"));
                    }
                }

                // The unsigned copy has a fixed name in the storage directory, so each request
                // overwrites the last one; .pdf is added only when the %PDF-1. marker is present.
                tempFileName = FileUtils.getStorageDir(context.getApplicationContext()).getAbsolutePath() + "/afirma" + (dataDecoded.contains("%PDF-1.") ? ".pdf" : "");

                // createTempFile gives each signed output a unique file that already exists, with
                // an extension matching the format.
                if (format.equals("CADES")){
                    tempSignedFileName = File.createTempFile("afirma-", "-signed.p7m", FileUtils.getStorageDir(context.getApplicationContext())).getAbsolutePath();
                }
                else if (format.equals("PADES")){
                    tempSignedFileName = File.createTempFile("afirma-", "-signed.pdf", FileUtils.getStorageDir(context.getApplicationContext())).getAbsolutePath();
                }
                else {
                    tempSignedFileName = File.createTempFile("afirma-", "-signed.xml", FileUtils.getStorageDir(context.getApplicationContext())).getAbsolutePath();
                }

                FileOutputStream fos = new FileOutputStream(tempFileName);
                fos.write(buffer); //Write the data into the temporal file to sign
                fos.close();
                File fileToSign = new File(tempFileName);
                File signedFile = new File(tempSignedFileName);

                // The MIME type is derived from the file name alone, so the .pdf suffix chosen
                // above is what marks PDF input.
                String mimeType = FileUtils.getMimeType(fileToSign.getName());
                FileInfo fileInfo = new FileInfo(fileToSign.getPath(), fileToSign.getName(), mimeType, 0L);

                // format is always one of the three values, so CADES remains only when format is
                // CADES.
                SignatureConfiguration.SignatureType signatureType = SignatureConfiguration.SignatureType.CADES;
                if (format.toLowerCase().equals("pades"))
                    signatureType = SignatureConfiguration.SignatureType.PADES;
                else if (format.toLowerCase().equals("xades"))
                    signatureType = SignatureConfiguration.SignatureType.XADES;


                final SignatureConfiguration configuration = new SignatureConfiguration();
                configuration.setType(signatureType);
                configuration.setFileToSign(fileInfo);
                configuration.setSignedFilePath(signedFile.getPath());
                configuration.setPin(pin);
                if (signatureType.equals(SignatureConfiguration.SignatureType.PADES))
                    configuration.setSignedByAppName(context.getString(R.string.app_name));

                // With an NFC profile, wait for the card before signing
                if (PrefUtils.getCurrentProfile() instanceof NFCProfile && context instanceof NFCActivity) {
                    // The card wait needs the NFCActivity. Once the card is found, signing starts
                    // with the NFC progress message; otherwise the no-token error is reported.
                    // Other profiles sign at once with the plain signing message.
                    WaitForNFCTask task = new WaitForNFCTask((NFCActivity) context);
                    task.setSmartcardDetectedListener(new WaitForNFCTask.OnSmartcardDetectedListener() {
                        @Override
                        public void onSmartcardDetected(boolean detected) {
                            if (detected) {
                                performSignFileTask(context, tempFileName, tempSignedFileName, cipherKey, sessionid, servlet, configuration, context.getString(R.string.nfc_operation_loading));
                            } else {
                                listener.onComplete(context.getString(R.string.cryptoki_notoken_error));
                            }
                        }
                    });

                    task.execute();
                } else {
                    performSignFileTask(context, tempFileName, tempSignedFileName, cipherKey, sessionid, servlet, configuration, context.getString(R.string.signing_file));
                }
            }
        } catch (IllegalArgumentException | JSONException | IOException e) {
            // Missing keys, bad Base64 and file errors all become the same invalid-input message.
            // result is set only here, so the check below reports only this case.
            result = context.getString(R.string.invalid_input_json);
        }

        if (result != null)
            listener.onComplete(result, null);
    }

    /**
     * Builds the SignFileTask and its completion handler. The handler tears down any NFC
     * connection and deletes the unsigned copy on every outcome, then reports the error or
     * encrypts and sends the signed file.
     */
    private void performSignFileTask(final Activity context, final String tempFileName, final String tempSignedFileName, final byte[] cipherKey, final String sessionid, final String servlet, final SignatureConfiguration configuration, String message) {
        final SignFileTask task = new SignFileTask(context, message);
        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
            @Override
            public void taskCompleted(AsyncTaskResult result) {
                // Destroy NFC connection
                if (PrefUtils.getCurrentProfile() instanceof NFCProfile && context instanceof NFCActivity)
                    ((NFCActivity) context).tearDown();

                //Delete unsigned file
                File fileToSign = new File(tempFileName);
                fileToSign.delete();

                // An exception is reported with its localized message. A non-zero Long is an error
                // code, reported through ErrorMessageManager after the signed file is deleted. Any
                // other value takes the success path.
                if (result.getException() != null) {
                    listener.onComplete(result.getException().getLocalizedMessage());
                } else if (result.getValue() != null && result.getValue() instanceof Long) {
                    Long error = (Long) result.getValue();
                    if (error != 0L) {

                        //Delete signed file in case of error
                        File signedFile = new File(tempSignedFileName);
                        signedFile.delete();

                        listener.onComplete(context.getString(R.string.file_signing_failed) + ": " + ErrorMessageManager.getErrorMessage(error));
                    }
                } else {
                    String result_param = "";

                    File file = new File(tempSignedFileName);

                    int size = (int) file.length();
                    byte[] bytes = new byte[size];

                    // DES/ECB/NoPadding only takes whole 8-byte blocks, so the buffer is rounded
                    // up with zero bytes. For example, 13 bytes gives padding (8-5)%8 = 3 and a
                    // 16-byte buffer, while 16 bytes gives padding 0.
                    int padding = (8-(size%8))%8;
                    byte[] bytesWithPadding = new byte[size+padding];

                    try {
                        FileInputStream fis = new FileInputStream(file);
                        fis.read(bytesWithPadding, 0, size);
                        fis.close();

                        for(int j=size;j<size+padding;j++){
                            bytesWithPadding[j] = (byte) 0;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();

                        listener.onComplete(e.getLocalizedMessage(), null);
                    }

                    try {
                        byte[] encryptedbytes = des_encrypt(cipherKey, bytesWithPadding);

                        // Base64-encoded and then switched to the URL-safe alphabet, the reverse
                        // of the mapping applied to incoming data.
                        encryptedbytes = Base64.encodeToString(encryptedbytes, Base64.DEFAULT).replace('/', '_').replace('+', '-').getBytes();
                        result_param = new String(encryptedbytes);

                        try {
                            new SendDataTask(sessionid, servlet, result_param, listener).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onComplete(e.getLocalizedMessage());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Posting to the main looper makes execute run on the UI thread whichever thread calls
        // this method, including the NFC detection callback. The current profile is read when the
        // post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.execute(configuration, PrefUtils.getCurrentProfile());
            }
        });
    }
    /**
     * Turns a fixed set of uppercase percent escapes into their characters, one replace after
     * another. Lowercase escapes and unlisted codes stay as text, and + is not turned into a
     * space.
     */
    private static String decodeUrl(String value){
        return value.replace("%24", "$").replace("%26", "&").replace("%2B", "+").replace("%2C", ",").replace("%2F", "/").replace("%3A", ":").replace("%3D", "=").replace("%3F", "?").replace("%40", "@").replace("%20", " ").replace("%22", "\"").replace("%3C", "<").replace("%3E", ">").replace("%23", "#").replace("%25", "%").replace("%7B", "{").replace("%7D", "}").replace("%7C", "|").replace("%5C", "\\").replace("%5E", "^").replace("%7E", "~").replace("%5B", "[").replace("%5D", "]").replace("%60", "`");
    }

    /**
     * ECB without padding: the input length must be a multiple of 8, which the caller ensures by
     * zero padding, or doFinal throws IllegalBlockSizeException.
     */
    private static byte[] des_encrypt(byte[] key, byte[] plainInfo) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "DES");

        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        return cipher.doFinal(plainInfo);
    }

    /**
     * Base64-decodes and then decrypts. trim drops leading and trailing characters up to U+0020,
     * which includes the NUL bytes that zero padding leaves at the end.
     */
    private static String decrypt_data(byte[] responseData, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "DES");

        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        byte[] decrypted = cipher.doFinal(Base64.decode(responseData, Base64.DEFAULT));

        return new String(decrypted).trim();
    }

    @Override
    public synchronized void onDownloadingDataSuccess(byte[] data) {
        Logger.error("onDownloadingDataSucc", "Data Length: " + (data == null ? -1 : data.length));
        try {
            // Restores the standard Base64 alphabet from the URL-safe one in the downloaded text.
            String stringData = new String(data).replace("_", "/").replace("-", "+");

            // An optional N. prefix gives a count of NUL characters to append before decoding;
            // 2.abcd becomes abcd followed by two NULs.
            int separator = stringData.indexOf('.');
            if (separator != -1) {
                int spaces = Integer.parseInt(stringData.substring(0, separator));

                stringData = stringData.substring(separator + 1);
                for (int i = 0; i < spaces; i++)
                    stringData += '\0';
            }

            // key_param was stored by the signDocument call that started this download.
            String xmlParameters = decrypt_data(stringData.getBytes(), key_param.getBytes());
            Logger.debug("DECInfo", "Decrypted parameters length: " + xmlParameters.length());

            try {

                // The parameter map becomes a new request JSON and re-enters signDocument with the
                // stored activity, PIN and listener, going through the same decoding and key
                // checks as a direct request.
                parsedXMLValues = parseXml(xmlParameters.getBytes());

                JSONObject json = new JSONObject(parsedXMLValues);
                Logger.debug("onDownloadingDataSucc", "Signing begins");
                signDocument(ctx, json.toString(), _pin, listener);
            } catch ( Exception e ) {
                Logger.error("onDownloadingDataSucc", e.toString());
                listener.onComplete(e.getLocalizedMessage(), null);
            } catch (Throwable throwable) {
                Logger.error("onDownloadingDataSucc", throwable.getLocalizedMessage());
                listener.onComplete(throwable.getLocalizedMessage(), null);
            }

        } catch (GeneralSecurityException e) {
            Logger.error("onDownloadingDataSucc", "Unable to decode data.");
            listener.onComplete(e.getLocalizedMessage(), null);
        }
    }

    @Override
    public synchronized void onDownloadingDataError(String reason, Throwable error) {
        // Only the reason reaches the listener; the Throwable is just logged.
        Logger.error("onDownloadingDataErr", reason + ( error != null ? ": " + error.toString() : "" ));
        listener.onComplete(reason, null);
    }


    /** Utility method to convert the XML parameters into a key-value map.
     */
    private static Map<String, String> parseXml(byte[] params) throws ParameterException {
        // Collects the root operation and the k and v attributes of each e element. Any parse or
        // structure error becomes a ParameterException carrying its message.
        Map<String, String> ret = new HashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The parameters come from a remote server: refuse DTDs and entity expansion
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            factory.setExpandEntityReferences(false);
            Element base = factory.newDocumentBuilder().parse(new ByteArrayInputStream(params)).getDocumentElement();
            // A root named op, in any letter case, maps to SIGN, which signDocument accepts as
            // sign. Any other root name is stored as the operation and rejected there unless it is
            // sign.
            ret.put("op",
                    "op".equalsIgnoreCase(base.getNodeName()) ?
                            Operation.SIGN.toString() :
                            base.getNodeName());
            NodeList baseChildrens = base.getChildNodes();
            for (int n = 0; n < baseChildrens.getLength(); n++) {
                Node item = baseChildrens.item(n);
                // Every child node must be an e element. A text node, including whitespace between
                // elements, is named #text and fails this check.
                if (!"e".equals(item.getNodeName()))
                    throw new ParameterException("Unknown XML structure.");
                NamedNodeMap attributes = item.getAttributes();
                Node keyNode = attributes.getNamedItem("k");
                Node valueNode = attributes.getNamedItem("v");
                if (keyNode == null || valueNode == null)
                    throw new ParameterException("Unknown XML structure.");
                try {
                    // Values are URL-decoded as UTF-8, so + becomes a space. A later e with the
                    // same k, including op, replaces the earlier value.
                    ret.put(keyNode.getNodeValue(),
                            URLDecoder.decode(valueNode.getNodeValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    ret.put(keyNode.getNodeValue(),
                            valueNode.getNodeValue());
                }
            }
            return ret;
        } catch (Throwable e) {
            // Catching Throwable also wraps the ParameterExceptions thrown above, keeping only
            // their messages.
            throw new ParameterException(e.getLocalizedMessage());
        }
    }

    /**
     * Indicates the operation to perform.
     */
    public enum Operation {
        /**
         * Signature operation.
         */
        SIGN
    }



}
