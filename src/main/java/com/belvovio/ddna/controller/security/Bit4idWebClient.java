/*
 * Answers a WebView's TLS client-certificate requests with a key backed by a smart card, after
 * asking the user for a PIN, and reports page-load events and errors. A background AsyncTask posts
 * the PIN dialog to the UI thread and blocks on a static lock and condition until the nested
 * listener signals accept or cancel. The static lastHost and toIgnore carry that outcome across
 * requests and instances. Once a certificate is chosen, a serial-number check task decides between
 * proceed and cancel, in some cases after waiting for an NFC card. Load events and errors go to an
 * optional OnPageLoadListener, and some network errors are retried a bounded number of times.
 */
package com.belvovio.ddna.controller.security;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.exception.DigitalSignatureException;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CheckSerialNumberTaskForClientAuth;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.WaitForNFCTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.model.GAnalyticsEvent;
import com.belvovio.ddna.model.HistoryElement;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.model.RemoteProfile;
import com.belvovio.ddna.view.CustomProgressDialog;
import com.belvovio.ddna.view.NFCActivity;
import com.belvovio.ddna.view.ShowMessageActivity;
import com.belvovio.ddna.view.TaskActivity;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.ddna.view.auth.AuthDialogFragment;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance serves one TaskActivity, whose UI thread hosts every dialog and message screen
 * opened here. The lock, condition, lastHost and toIgnore are static, so all instances share one
 * PIN exchange.
 */
public class Bit4idWebClient extends WebViewClient {

    private static String TAG = "Bit4idWebClient";

    /**
     * Host of the last request that reached certificate selection; a later request for the same
     * host skips the PIN dialog. It is emptied on the home page and on a client-auth signature
     * failure, so the dialog shows again.
     */
    private static String lastHost = "";

    /**
     * Runs once at class load. The NONEwithRSA Signature is fetched before the provider is
     * inserted, so it comes from a provider already installed rather than from
     * Bit4idSecurityProvider, which then takes position 1, the highest priority, for later
     * lookups.
     */
    static
    {
        try {
            Signature signature = Signature.getInstance("NONEwithRSA");
            Bit4idSecurityProvider.setSignature(signature);
            Security.insertProviderAt(new Bit4idSecurityProvider(), 1);
        } catch (NoSuchAlgorithmException e) {
            // If no installed provider offers NONEwithRSA, the provider is never inserted and only
            // the message is logged.
            Logger.error(TAG, e.getMessage());
        }
    }
    private TaskActivity context;
    private OnPageLoadListener pageLoadListener;
    /**
     * Reloads attempted by the deprecated onReceivedError; reset to 0 only when a PIN dialog is
     * shown.
     */
    private int retryCount;
    /**
     * Static pair shared by the background auth task, which waits on ready, and
     * OnRequestPinListenerImpl, which signals it.
     */
    final private static Lock lock = new ReentrantLock();
    final private static Condition ready = lock.newCondition();
    /**
     * Set by a dialog cancel, then read and cleared by the waiting task to choose between ignoring
     * the request and continuing.
     */
    private static Boolean toIgnore = false;
    /**
     * Errors seen with retryCount 0 to 4 trigger a reload, so there are at most five reloads
     * between PIN dialogs.
     */
    private static final int MAX_RETRY = 5;
    boolean canProceed = false;

    public Bit4idWebClient(TaskActivity context)
    {
        this.context = context;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Each branch below ends with ignore, cancel or proceed on the request, some of them from
     * callbacks that run after this method returns.
     */
    @Override
    public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request)
    {
        final AsyncTask<ClientCertRequest, String, Integer> authTask = new AsyncTask<ClientCertRequest, String, Integer>()
        {
            // Created in onPreExecute and dismissed in onPostExecute or, on the NFC wait path,
            // earlier from doInBackground.
            CustomProgressDialog pd = null;

            @Override
            protected void onPreExecute()
            {
                // onPreExecute already runs on the UI thread, so runOnUiThread runs this at once
                // and pd is set before doInBackground starts.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd = new CustomProgressDialog(context);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setMessage(context.getString(R.string.reading_certificates));
                        pd.setCancelable(false);
                        pd.show();
                    }
                });
            }

            @Override
            protected Integer doInBackground(ClientCertRequest... params)
            {
                try
                {
                    // The one execute call passes the request, so this guard only answers an empty
                    // call.
                    if (params.length == 0)
                    {
                        request.ignore();
                        return -1;
                    }
                    // A new host needs a PIN. The lock is taken before the dialog is posted, so
                    // onAccept or onCancel cannot signal until await has released it, and the
                    // signal cannot arrive before the wait. A host equal to lastHost goes straight
                    // to certificate selection.
                    if(!params[0].getHost().equals(lastHost))
                    {
                        toIgnore = false;
                        lock.lock();

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // retryCount restarts from 0 with every dialog.
                                retryCount = 0;
                                Bit4idWebClient.OnRequestPinListenerImpl pinListener = new Bit4idWebClient.OnRequestPinListenerImpl();
                                AuthDialogFragment authFragment = new AuthDialogFragment();
                                authFragment.setRequestPinListener(pinListener);
                                authFragment.show(context.getSupportFragmentManager(), "AuthDialogFragment");
                            }
                        });

                        // wait until the PIN dialog is accepted or cancelled
                        try {
                            // Blocks this background thread, releasing the lock, until a listener
                            // method signals; an interrupt also ends the wait and falls through
                            // with toIgnore unchanged.
                            ready.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            lock.unlock();
                        }
                    }

                    // Example: a cancel sets toIgnore true, the request is ignored and lastHost
                    // keeps its old value, so a retry for the same host shows the dialog again.
                    if (toIgnore)
                    {
                        // A cancel answers only the request its dialog was shown for.
                        toIgnore = false;
                        request.ignore();
                    }
                    else
                    {
                        // lastHost is stored before a certificate is found, so a host whose
                        // selection fails below still counts as seen and its next request skips
                        // the dialog.
                        lastHost = params[0].getHost();
                        // A null result becomes a DigitalSignatureException, handled by the outer
                        // catch like any other failure.
                        final CryptokiCertificate cryptokiCertificate = CertificateSelector.select(CertificateSelector.CertificateUsage.AUTHENTICATION);
                        DigitalSignatureException ex = null;
                        if (cryptokiCertificate == null) {
                            ex = new DigitalSignatureException(context, DigitalSignatureException.ERROR_CERT_NOT_FOUND);
                        }

                        if (ex != null)
                        {
                            throw ex;
                        }

                        // The history entry is written once a certificate exists, before the
                        // serial check decides whether to proceed.
                        PrefUtils.saveHistoryElement(new HistoryElement(Constants.Type.SSLAUTH, params[0].getHost(), new Date()));

                        final X509Certificate x509 = cryptokiCertificate.getX509Certificate();

                        // The NFC path applies only when the activity is an NFCActivity and the
                        // current profile is an NFCProfile; otherwise no card wait happens.
                        boolean nfc = context instanceof NFCActivity && PrefUtils.getCurrentProfile() instanceof NFCProfile;

                        final String message = nfc ? context.getString(R.string.nfc_operation_loading) :
                                context.getString(R.string.authenticating);

                        // The key gets the certificate's RSA modulus and the value of getCkaId. A
                        // non-RSA public key fails the cast with ClassCastException, which the
                        // outer catch turns into ignore plus an error screen.
                        final Bit4idPrivateKey bit4IdPrivateKey = new Bit4idPrivateKey(context, ((RSAKey) x509.getPublicKey()).getModulus(), cryptokiCertificate.getCkaId(), message);

                        // With no card present, the progress dialog is closed so the user can
                        // present the card, and the serial check runs only after WaitForNFCTask
                        // reports one.
                        if (nfc && !((NFCActivity) context).isCardPresent())
                        {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                }
                            });
                            final WaitForNFCTask t = new WaitForNFCTask((NFCActivity) context, false);
                            t.setSmartcardDetectedListener(new WaitForNFCTask.OnSmartcardDetectedListener()
                            {
                                @Override
                                public void onSmartcardDetected(boolean isPresent)
                                {
                                    // No card reported: the request is cancelled without any
                                    // serial check.
                                    if(isPresent)
                                    {
                                        final Profile currentProfile = PrefUtils.getCurrentProfile();
                                        final CheckSerialNumberTaskForClientAuth task = new CheckSerialNumberTaskForClientAuth(context, message);
                                        task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                                            @Override
                                            public void taskCompleted(AsyncTaskResult result)
                                            {
                                                // The check's result value is a Boolean. True sends
                                                // the card-backed key with the single certificate;
                                                // false cancels and shows the wrong-serial message.
                                                canProceed = (boolean) result.getValue();
                                                if(canProceed)
                                                {
                                                    request.proceed(bit4IdPrivateKey, new X509Certificate[]{x509});
                                                }
                                                else
                                                {
                                                    request.cancel();

                                                    context.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(context, ShowMessageActivity.class);
                                                            intent.putExtra("ERROR", true);
                                                            intent.putExtra("MESSAGE", context.getString(R.string.serial_number_wrong) );
                                                            context.startActivity(intent);
                                                        }
                                                    });

                                                }
                                                try {
                                                    // The analytics event is logged on both outcomes; a
                                                    // remote profile is reported by a fixed string
                                                    // resource instead of its name.
                                                    Bit4Application.log(GAnalyticsEvent.authentication("com.belvovio.uanataca", (currentProfile instanceof RemoteProfile ? context.getString(R.string.analitics_remote_provider) : currentProfile.getName()), cryptokiCertificate.getIssuerName(), lastHost, true));
                                                } catch (CertificateEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        task.execute(currentProfile);
                                    }
                                    else
                                    {
                                        request.cancel();
                                    }
                                }
                            });
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // AsyncTask.execute is meant to be called on the UI thread, so
                                    // the wait task is started there rather than from this
                                    // background thread.
                                    t.execute();
                                }
                            });

                        }
                        else
                        {
                            // Same serial check and outcome handling as the NFC branch, started at
                            // once because the card is already reachable.
                            final Profile currentProfile = PrefUtils.getCurrentProfile();
                            final CheckSerialNumberTaskForClientAuth task = new CheckSerialNumberTaskForClientAuth(context, message);
                            task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
                                @Override
                                public void taskCompleted(AsyncTaskResult result)
                                {
                                    canProceed = (boolean) result.getValue();
                                    if(canProceed)
                                    {
                                        request.proceed(bit4IdPrivateKey, new X509Certificate[]{x509});
                                    }
                                    else
                                    {
                                        request.cancel();

                                        context.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(context, ShowMessageActivity.class);
                                                intent.putExtra("ERROR", true);
                                                intent.putExtra("MESSAGE", context.getString(R.string.serial_number_wrong) );
                                                context.startActivity(intent);
                                            }
                                        });

                                    }
                                    try {
                                        Bit4Application.log(GAnalyticsEvent.authentication("com.belvovio.uanataca", (currentProfile instanceof RemoteProfile ? context.getString(R.string.analitics_remote_provider) : currentProfile.getName()), cryptokiCertificate.getIssuerName(), lastHost, true));
                                    } catch (CertificateEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The check finishes after doInBackground has returned, so
                                    // onPostExecute may close pd while the check is still running.
                                    task.execute(currentProfile);
                                }
                            });
                        }
                    }
                } catch (final Exception ex) {
                    // Any exception from selection, key building or history saving ends here: the
                    // request is ignored, not cancelled, and the exception message is shown on an
                    // error screen.
                    CrashHandler.logException(ex);
                    ex.printStackTrace();
                    request.ignore();

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, ShowMessageActivity.class);
                            intent.putExtra("ERROR", true);
                            intent.putExtra("MESSAGE", ex.getMessage() );
                            context.startActivity(intent);
                        }
                    });
                }
                // 0 marks a handled request and -1 an empty call; onPostExecute only dismisses the
                // dialog and never reads the value.
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                // pd may already be dismissed on the NFC path, hence the isShowing check.
                if (pd != null && pd.isShowing())
                    pd.dismiss();
            }
        };

        if (ConfigurationManager.isECCSignSupported(context))
        {
            request.ignore();

            Intent intent = new Intent(context, ShowMessageActivity.class);
            intent.putExtra("ERROR", true);
            intent.putExtra("MESSAGE", context.getString(R.string.cryptoki_general_error) );
            context.startActivity(intent);
        }
        else if (PrefUtils.hasProfilesWithAuthCertificate())
        {
            // The background flow starts only when some profile holds an authentication
            // certificate.
            authTask.execute(request);
        }
        else
        {
            // No such profile: the request is ignored and the user is told no profile was found.
            request.ignore();

            Intent intent = new Intent(context, ShowMessageActivity.class);

            intent.putExtra("ERROR", true);
            intent.putExtra("MESSAGE", context.getString(R.string.no_profile_found) );
            context.startActivity(intent);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (pageLoadListener != null)
            pageLoadListener.onPageLoadEnd(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Returning to the bundled home page clears WebView's remembered client-certificate
        // choices and lastHost, so the next authenticated site asks for a PIN again.
        if (url.equalsIgnoreCase("file:///android_asset/homepage/home.html"))
        {
            WebView.clearClientCertPreferences(null);
            lastHost = "";
        }

        if (pageLoadListener != null)
            pageLoadListener.onPageLoadStart(url);
    }

    @Override
    public void onReceivedHttpError(final WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        super.onReceivedHttpError(view, request, errorResponse);
        Logger.error(TAG, "onReceivedHttpError");
        Logger.error("request:", String.valueOf(request.getRequestHeaders()));
        Logger.error("errorResponse:", String.valueOf(errorResponse.getStatusCode()));

        // HTTP error statuses reach the listener with the page's current URL, not the failing
        // resource's, and the boolean argument is always false.
        if (pageLoadListener != null)
            pageLoadListener.onPageLoadError(view.getUrl(), errorResponse.getStatusCode(), false);
    }

    @Override
    public void onReceivedError(WebView view, final WebResourceRequest request, WebResourceError error)
    {
        super.onReceivedError(view, request, error);
        Logger.error(TAG, "onReceivedError");
        Logger.error(TAG, request.getMethod());
        Logger.error(TAG, request.getRequestHeaders().toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Logger.error(TAG, String.valueOf(error.getErrorCode()));

        if (pageLoadListener != null)
        {
            // The boolean argument is true only when the description is exactly the client-auth
            // signature failure text. Below API 23 the error object is not read and -1 is
            // reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pageLoadListener.onPageLoadError(view.getUrl(), error.getErrorCode(), error.getDescription().equals("net::ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED"));
            else
                pageLoadListener.onPageLoadError(view.getUrl(), -1, false);
        }
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.error(TAG, "onReceivedError");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Logger.error(TAG, String.valueOf(errorCode));

        // A -1 code with a generic failure or a client-auth signature failure stops loading with
        // no retry and no listener call. The signature failure also drops the remembered
        // certificate choices and lastHost, so the next load asks for a PIN.
        if (errorCode == -1 &&
                (description.equals("net::ERR_FAILED") || description.equals("net::ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED")))
        {
            view.stopLoading();

            if (description.equals("net::ERR_SSL_CLIENT_AUTH_SIGNATURE_FAILED"))
            {
                WebView.clearClientCertPreferences(null);
                lastHost = "";
            }
        }
        else if (retryCount < MAX_RETRY)
        {
            // Other errors reload: a blank page first, then the failing URL after 100 ms.
            // retryCount rises inside the delayed runnable, so with MAX_RETRY 5 the sixth error in
            // a row, seen with retryCount 5, goes to the listener.
            view.stopLoading();
            view.loadUrl( "about:blank" );

            // new Handler() binds to the calling thread's looper, which for WebView callbacks is
            // the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                public void run() {
                    Logger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ errorCode: " + errorCode + " retry count: " + retryCount + " url: " + failingUrl);
                    view.loadUrl(failingUrl);

                    retryCount++;
                }

            }, 100);
        }
        else
        {
            // Retries used up: the listener gets the failing URL and code.
            if (pageLoadListener != null)
                pageLoadListener.onPageLoadError(failingUrl, errorCode, false);
        }
    }

    @Override
    @Deprecated
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        // Only plain http URLs are passed to forceHttpsRequest; a non-null response replaces the
        // network load, while null lets WebView load the URL itself.
        if(url.startsWith("http://"))
        {
            WebResourceResponse response = forceHttpsRequest(url);
            if(response != null)
                return response;
        }

        return super.shouldInterceptRequest(view, url);
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        return super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse forceHttpsRequest(String resource)
    {
        return null;
    }

    public void setPageLoadListener(OnPageLoadListener pageLoadListener)
    {
        this.pageLoadListener = pageLoadListener;
    }

    /**
     * Set through setPageLoadListener. The boolean in onPageLoadError is true only for a
     * client-auth signature failure reported by the newer onReceivedError.
     */
    public interface OnPageLoadListener {
        void onPageLoadStart(String url);
        void onPageLoadEnd(String url);
        void onPageLoadError(String url, int errorCode, boolean needsAuthFix);
    }


    /**
     * Static, so it holds no client instance; it reaches the waiting task only through the static
     * lock, ready and toIgnore.
     */
    private static class OnRequestPinListenerImpl implements AuthActivity.OnRequestPinListener
    {
        public OnRequestPinListenerImpl ()
        {
        }

        @Override
        public void onAccept(String pin)
        {
            // The PIN goes to the CryptokiProvider singleton before the signal, so it is already
            // set when the waiting task resumes and selects a certificate.
            lock.lock();
            CryptokiProvider.getInstance().setPin(pin);
            ready.signal();
            lock.unlock();
        }

        @Override
        public void onCancel()
        {
            // Signalling under the lock wakes the task only after unlock; the task then sees
            // toIgnore true and ignores the request.
            lock.lock();
            toIgnore = true;
            ready.signal();
            lock.unlock();
        }
    }
}
