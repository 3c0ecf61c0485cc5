/*
 * Shows a file chosen for signing and then signs it. onCreate copies the incoming EXTRA_STREAM URI
 * into the cache on a background task, unwrapping nested P7M envelopes to get a preview.
 * prepareLayout then draws a PDF page by page with MuPDF, or loads any other file into a WebView.
 * For PAdES with a graphic signature, a draggable placeholder lies over the page, and its screen
 * position is later mapped into page coordinates. The sign button opens AuthActivity; its
 * PIN_SUBMITTED result drives doSign, which chooses the type and output path and starts the ECC,
 * NFC-wait or plain sign task. Location lookup runs alongside through permission requests, a
 * geocoding service and AddressResultReceiver, whose address fills a placeholder line and the
 * signature configuration.
 */
package com.belvovio.ddna.view;

import dagger.hilt.android.AndroidEntryPoint;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.artifex.mupdf.fitz.Context;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.PDFDocument;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.bit4signtool.models.FileInfo;
import com.belvovio.bit4signtool.selectors.CertificateSelector;
import com.belvovio.bit4signtool.sign.models.GraphicSignatureLineModel;
import com.belvovio.bit4signtool.sign.models.GraphicSignatureLinesModel;
import com.belvovio.bit4signtool.sign.models.SignatureConfiguration;
import com.belvovio.bit4signtool.sign.models.SignatureImageType;
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel;
import com.belvovio.bms.bit4locationmanager.Bit4LocationManager;
import com.belvovio.bms.core.tasks.OnFailureListener;
import com.belvovio.bms.core.tasks.OnSuccessListener;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.PreferencesManager;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.extensions.BitmapExtensionsKt;
import com.belvovio.ddna.controller.extensions.ProfilesUtils;
import com.belvovio.ddna.controller.security.Bit4idWebClient;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.ECCSignFileTask;
import com.belvovio.ddna.controller.task.SignFileTask;
import com.belvovio.ddna.controller.task.WaitForNFCTask;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.FetchAddressIntentService;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.controller.utils.GraphicUtils;
import com.belvovio.ddna.controller.utils.LocationSettingHelper;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.controller.utils.SwipeGesturesListeners;
import com.belvovio.ddna.core.CoreWidgetsNotifier;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.belvovio.ddna.model.GraphicSignatureModel;
import com.belvovio.ddna.model.ImageFileModel;
import com.belvovio.ddna.model.NFCProfile;
import com.belvovio.ddna.model.Profile;
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepository;
import com.belvovio.ddna.timestamp.data.repository.TimestampProviderRepositoryImpl;
import com.belvovio.ddna.view.auth.AuthActivity;
import com.belvovio.ddna.view.graphicsignature.utils.GraphicSignatureImageGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.spongycastle.asn1.x500.AttributeTypeAndValue;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cms.CMSSignedData;

/**
 * Extends the generated Hilt base, so locationService is injected during super.onCreate. The
 * OnClickListener interface serves only the next and previous page buttons of the PDF viewer.
 */
@AndroidEntryPoint(NFCActivity.class)
public class FileSignerActivity extends Hilt_FileSignerActivity implements View.OnClickListener {
	/**
	 * Intent extra keys read in onCreate. EXTRA_SIGNATURE_TYPE must be present: onCreate calls
	 * equals on its value, so a missing key throws.
	 */
	public static final String EXTRA_SIGNATURE_TYPE = "signature_type";

	public static final String EXTRA_GRAPHIC_SIGNATURE = "graphic_signature";

	public static final String EXTRA_GRAPHIC_SIGNATURE_WITH_LOGO = "graphic_signature_with_logo";

	public static final String EXTRA_TIMESTAMP_PROVIDER = "timestamp_provider";

	/**
	 * Supplies the last known location and the enable-location popup. Both uses chain listeners on
	 * the returned task and then call execute on it.
	 */
	@Inject protected Bit4LocationManager locationService;

	/**
	 * Key of the raw location extra. A non-null value turns on location lines in the non-editable
	 * layout and lets AddressResultReceiver keep the address.
	 */
	private static final String GEOCODING_EXTRA = "LOCATION";

	/**
	 * Limits the tutorial dialog to one showing per activity instance, even if showTutorial is
	 * reached again.
	 */
	private boolean didShowTutorial = false;

	static {
		// Loads MuPDF's native library when the class is first initialised, before any Document,
		// Page or AndroidDrawDevice call; a load failure throws UnsatisfiedLinkError.
		System.loadLibrary("mupdf_java");
	}

	private enum VisualizationTypes {
		PDF,
		WEBVIEW
	}

	/**
	 * Drags the signature placeholder. ACTION_DOWN stores the finger's offset from the
	 * placeholder's top-left margins in _xDelta and _yDelta, and each ACTION_MOVE keeps that
	 * offset. Example: margins (100, 300) and a touch at raw (130, 320) give deltas (30, 20);
	 * moving to (180, 420) requests margins (150, 400) before clamping.
	 */
	public class ScaleGestures implements View.OnTouchListener {
		private View view;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The outer rawX and rawY fields are refreshed on every event because
			// calculateSignaturePlaceholderMargins reads them instead of receiving the event.
			view = v;
			rawX = (int) event.getRawX();
			rawY = (int) event.getRawY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					// Getting margins of the view
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					// Computing delta from placeholder top left angle to touch coordinates
					_xDelta = rawX - lParams.leftMargin;
					_yDelta = rawY - lParams.topMargin;
					break;
				}
				// A second finger starts nothing here; later moves still follow getRawX, which
				// reports the first pointer.
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_MOVE: {
					calculateSignaturePlaceholderMargins(view);
					break;
				}
			}
			// Consuming every event keeps this view receiving the MOVE and UP events of the same
			// gesture.
			return true;
		}
	}

	/**
	 * Static, so every instance shares it. Each onCreate overwrites it from the tab_bar extra, and
	 * it is forwarded to AuthActivity and SignedActivity.
	 */
	static boolean tab_bar_enabled;


	private static final String LOG_TAG = FileSignerActivity.class.getSimpleName();
	private TextView next;
	private TextView previous;
	/**
	 * Replaced in showPage after the old page is destroyed. Its bounds give mCurrentPageWidth and
	 * mCurrentPageHeight in PDF units, which calculateSizeAndCoordForGraphicSign uses to turn
	 * screen pixels into page coordinates.
	 */
	private Page mCurrentPage;
	private int mCurrentPageWidth;
	private int mCurrentPageHeight;
	private LinearLayout readLayout;
	/**
	 * currentPage is the page that navigation moves to; mCurrentPageIndex is set only once
	 * showPage has loaded a page, and that page is recorded in the signature.
	 */
	private int currentPage = 0;
	private int mCurrentPageIndex;
	/**
	 * Opened in openRenderer; it stays null in WebView mode, where showPage returns at once.
	 */
	private Document pdfDocument;
	private TouchImageView pdfView;
	private WebView webView;
	private SignatureConfiguration signatureConfiguration;
	private Profile profile;
	private VisualizationTypes visualizationType;
	/**
	 * originalFilePath is the cache copy that gets signed and that performSignFileTask deletes
	 * afterwards. previewFilePath is that same file or the content unwrapped from a P7M.
	 * originalFileName is the display name used for the header and for the output name.
	 */
	private String originalFilePath;
	private String previewFilePath;
	private String originalFileName;
	private String signature_type;
	/**
	 * backToHome is only forwarded to SignedActivity. externalActivityCalled makes errors and
	 * success return a result code to the caller and finish, instead of showing dialogs or opening
	 * SignedActivity.
	 */
	private boolean backToHome;
	private boolean externalActivityCalled;
	private LinearLayout sign;
	/**
	 * Set in openRenderer to one of four layout views; it stays null in WebView mode, so onResume
	 * and the address receiver check it first.
	 */
	private ViewGroup signaturePlaceholder;
	ScaleGestures scaleGestures;
	/**
	 * _xDelta and _yDelta hold the finger's offset from the placeholder origin, taken at
	 * ACTION_DOWN; rawX and rawY hold the latest raw screen coordinates.
	 */
	private int _xDelta;
	private int _yDelta;
	private int rawX;
	private int rawY;
	/**
	 * Cleared in onActivityResult, which runs before onResume. Coming back from AuthActivity or a
	 * location screen therefore doesn't re-centre a placeholder the user has already moved.
	 */
	boolean refreshSignaturePlaceholderOnResume = true;
	/**
	 * Chosen in doSign so that it doesn't collide with an existing file; the ECC task replaces it
	 * with the path it returns.
	 */
	private File outputFile;
	/**
	 * Used only by the WebView page-load callbacks, which recreate it at every load start.
	 */
	private CustomProgressDialog progressDialog = null;
	/**
	 * Forced to false in onCreate unless the type is pades; it decides whether the placeholder is
	 * shown, dragged and measured.
	 */
	private boolean graphic_signature = false;
	private boolean graphicSignatureWithLogo = true;
	/**
	 * When a provider came in the extras, it is stored as the last used one after a successful
	 * SignFileTask. The repository is created only when timestamps are supported.
	 */
	private TimestampProviderModel timestampProviderModel;
	private TimestampProviderRepository timestampProviderRepository;

	/**
	 * locationInfo is the raw location extra. addressFound is null until AddressResultReceiver
	 * gets a geocoding result, and then it is never empty.
	 */
	private String locationInfo;
	private String addressFound;
	private AddressResultReceiver mResultReceiver;

	/**
	 * Reads the extras, checks free space and starts PrepareFileTask. The layout is built only in
	 * the task callback, so no PDF or WebView state exists before then. On a space or IO failure
	 * it returns before the task starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_skeleton);
		setupHeader(true);
		// The first stored profile is used for the preview until AuthActivity returns the profile
		// chosen for signing; the list must not be empty.
		List<Profile> profiles = PrefUtils.loadProfiles();
		profile = profiles.get(0);

		Intent sourceIntent = getIntent();
		backToHome = sourceIntent.getBooleanExtra("backtohome", false);
		externalActivityCalled = sourceIntent.getBooleanExtra("external_activity_called", false);
		signature_type = (String) sourceIntent.getExtras().get(EXTRA_SIGNATURE_TYPE);
		locationInfo = sourceIntent.getStringExtra(GEOCODING_EXTRA);
		signatureConfiguration = (SignatureConfiguration) sourceIntent.getSerializableExtra("signature_configuration");

		graphic_signature = sourceIntent.getExtras().getBoolean(EXTRA_GRAPHIC_SIGNATURE, false);
		// A graphic signature exists only for PAdES, so the flag is dropped for any other type.
		if (!signature_type.equals("pades") && graphic_signature) {
			graphic_signature = false;
		}

		graphicSignatureWithLogo = sourceIntent.getExtras().getBoolean(
				EXTRA_GRAPHIC_SIGNATURE_WITH_LOGO, true);

		timestampProviderModel = (TimestampProviderModel) sourceIntent.getExtras().getSerializable(EXTRA_TIMESTAMP_PROVIDER);

		// Without timestamp support the repository stays null.
		if (ConfigurationManager.isTimestampSupported(this)) {
			timestampProviderRepository = new TimestampProviderRepositoryImpl(
					new TimestampProviderDataSourceImpl(this)
			);
		}
		// A Handler created on the main thread binds to its looper, so onReceiveResult runs on the
		// UI thread and can update the placeholder TextViews.
		mResultReceiver = new AddressResultReceiver(new Handler());

		tab_bar_enabled = sourceIntent.getBooleanExtra("tab_bar", false);

		// The bottom navigation is injected only when the tab_bar extra is false.
		if (!tab_bar_enabled) this.injectTabBar(R.id.bottom_navigation, true);

		findViewById(R.id.buttonSign)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The result arrives in onActivityResult under SIGN_GETPIN, where a
						// PIN_SUBMITTED code leads to doSign.
						Bit4Application.setSignActivity(FileSignerActivity.this);
						Intent intent = new Intent(FileSignerActivity.this, AuthActivity.class);
						intent.putExtra("tab_bar", tab_bar_enabled);
						startActivityForResult(intent, Constants.SIGN_GETPIN);
					}
				});


		// The same EXTRA_STREAM URI is read again later by prepareLayout, openPreview and share.
		Uri fileUri = sourceIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		try {
			// Twice the file size plus a 200 MB reserve must be free
			if ((FileUtils.getFileLength(fileUri, FileSignerActivity.this) * 2) + Constants.MINIMUM_FREE_SPACE >= FileUtils.getFreeSpace(getApplicationContext())) {
				// Example: a 50 MB file needs more than 300 MB free, and exactly 300 MB already
				// fails because the test is >=.
				showMessage(getString(R.string.low_free_space), true, true, Constants.LOW_SPACE_ERROR);
				return;
			}
		} catch (IOException e) {
			CrashHandler.logException(e);
			e.printStackTrace();
			showMessage(e.getLocalizedMessage(), true, true, Constants.UNKNOWN_ERROR);
			return;
		}

		PrepareFileTask task = new PrepareFileTask(this, getString(R.string.loading_file));
		task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
			@Override
			public void taskCompleted(AsyncTaskResult result) {
				// The Boolean is unboxed directly; doInBackground starts from false and returns a
				// value on every path, so it is never null.
				if ((Boolean) result.getValue()) {
					previewFilePath = task.getPreviewFilePath();
					originalFilePath = task.getOriginalFilePath();
					originalFileName = task.getOriginalFileName();
					// Posting to the UI thread keeps the view work there, whatever thread invokes
					// the listener.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							prepareLayout();
							hideNavigationBar();
						}
					});
				} else {
					showMessage(getString(R.string.unable_to_read_file), true);
				}
			}
		});
		task.execute(fileUri);
	}

	/**
	 * Hands the location and the receiver to FetchAddressIntentService; the address comes back
	 * later through AddressResultReceiver. The extra keys are plain strings, so renaming one here
	 * must be matched in the service.
	 */
	private void startIntentService(@NonNull Location location) {
		Intent intent = new Intent(this, FetchAddressIntentService.class);
		intent.putExtra("com.belvovio.ddna.RECEIVER", mResultReceiver);
		intent.putExtra("com.belvovio.ddna.LOCATION_DATA_EXTRA", location);
		startService(intent);
	}

	private boolean checkLocationPermissions()
	{
		return ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocationPermissions() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				Constants.REQUEST_PERMISSIONS_REQUEST_CODE);
	}

	/**
	 * Only a grant of the location request goes on to getAddress; a denial is silent, and no line
	 * gets an address.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Constants.REQUEST_PERMISSIONS_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getAddress();
			}
		}
	}

	/**
	 * Goes on only when the device location setting is on. A null last location, or a disabled
	 * setting, opens the enable popup, whose result returns under GET_GEOLOCALIZATION_PERMISSION.
	 * Without a Geocoder backend no service starts and addressFound stays null; a failed lookup is
	 * ignored.
	 */
	private void getAddress() {
		if (LocationSettingHelper.isLocationEnabled(this)) {
			locationService.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							if (location == null) {
								showEnableGeolocationPopup();
							} else {

								if (Geocoder.isPresent()) {
									startIntentService(location);
								}
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Throwable error) {

						}
					})
					.execute();
		} else {
			showEnableGeolocationPopup();
		}
	}

	/**
	 * The popup's outcome reaches onActivityResult with GET_GEOLOCALIZATION_PERMISSION; a refusal
	 * there opens the location settings dialog.
	 */
	private void showEnableGeolocationPopup() {
		locationService.showEnableGeolocationPopup(this, Constants.GET_GEOLOCALIZATION_PERMISSION)
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Throwable throwable) {
						throwable.printStackTrace();
					}
				})
				.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Runs on the UI thread once PrepareFileTask has set previewFilePath. The viewer is PDF when
	 * the type is pades or the preview's MIME type is PDF, so a PDF signed as CAdES, or a P7M that
	 * wraps a PDF, still gets the page viewer. Anything else goes to the WebView.
	 */
	private void prepareLayout() {
		String contentType = FileUtils.getMimeType(new File(previewFilePath));
		visualizationType = (signature_type.equals("pades")) ? VisualizationTypes.PDF : VisualizationTypes.WEBVIEW;

		if (contentType.equals(FileUtils.PDF_MIMETYPE)) {
			visualizationType = VisualizationTypes.PDF;
		}

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.content_view);
		LayoutInflater inflater = (LayoutInflater) getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		TextView file_name = (TextView) findViewById(R.id.fileNameView);
		file_name.setText(originalFileName);
		sign = (LinearLayout) findViewById(R.id.buttonSignlayout);
		sign.setVisibility(View.VISIBLE);
		if (visualizationType == VisualizationTypes.PDF) {
			// The page viewer replaces whatever content_view held, and currentPage resets so the
			// view opens at the first page.
			View v = inflater.inflate(R.layout.content_pdfsignernativeviewer, null);
			relativeLayout.removeAllViews();
			relativeLayout.addView(v);
			currentPage = 0;
			readLayout = (LinearLayout) findViewById(R.id.readLayout);
			pdfView = (TouchImageView) readLayout.findViewById(R.id.pdfView);
			// Zooming hides the placeholder, the sign bar and the header; returning to the fitted
			// view shows them again.
			pdfView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
				@Override
				public void onMove() {
					setViewsVisibility(pdfView.isZoomed());
				}
			});
			next = (TextView) readLayout.findViewById(R.id.next);
			next.setOnClickListener(this);
			previous = (TextView) readLayout.findViewById(R.id.previous);
			previous.setOnClickListener(this);

			// Swipes turn pages only when the page isn't zoomed, so a drag on a zoomed page pans
			// instead. Both directions update the button states the same way onClick does.
			pdfView.setOnTouchListener(new SwipeGesturesListeners(this) {
				public void onSwipeRight() {
					if (!pdfView.isZoomed()) {
						if (currentPage == 0) return;
						currentPage--;
						showPage(currentPage);
						if (currentPage == 0) previous.setEnabled(false);
						next.setEnabled(true);
					}
				}

				public void onSwipeLeft() {
					if (!pdfView.isZoomed()) {
						if (currentPage == pdfDocument.countPages() - 1) return;
						currentPage++;
						showPage(currentPage);
						if (currentPage == pdfDocument.countPages() - 1) next.setEnabled(false);
						previous.setEnabled(true);
					}

				}

			});
			openRenderer();
		} else {
			View v = inflater.inflate(R.layout.content_filesigner, null);
			relativeLayout.removeAllViews();
			relativeLayout.addView(v);
			View topbar = v.findViewById(R.id.shareButton);
			topbar.setVisibility(View.GONE);
			webView = (WebView) findViewById(R.id.filewebview);
			Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			String fileName = FileUtils.getFileName(FileSignerActivity.this, uri);
			FileUtils.isMSOfficeFile(fileName);

			WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
			webView.getSettings().setAllowFileAccess(true);
			webView.loadUrl("file://" + previewFilePath);
			// An initial scale of 30 means 30 percent, used together with the wide viewport below.
			webView.setInitialScale(30);
			// The document's own scripts don't run: scripts are on only for the checks once it is loaded
			webView.getSettings().setJavaScriptEnabled(false);
			webView.getSettings().setUseWideViewPort(true);
			webView.setBackgroundColor(Color.WHITE);

			Bit4idWebClient webClient = new Bit4idWebClient(this);
			webClient.setPageLoadListener(
					new Bit4idWebClient.OnPageLoadListener() {
						@Override
						public void onPageLoadStart(String url) {
							webView.getSettings().setJavaScriptEnabled(false);
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							progressDialog = new CustomProgressDialog(FileSignerActivity.this);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									hideNavigationBar();
								}
							});
							progressDialog.setMessage(getString(R.string.loading_file));
							progressDialog.setCancelable(false);
							progressDialog.show();
						}

						@Override
						public void onPageLoadEnd(String url) {
							// Scripts are enabled only now, after the document has loaded, so the
							// injected javascript: URLs can run. The first one adds a
							// preview-not-available paragraph to an empty body.
							webView.getSettings().setJavaScriptEnabled(true);
							String javascript = "javascript: var x = document.getElementsByTagName(\"BODY\")[0];" +
									"javascript: if (x != undefined && x.hasChildNodes()==false) {" +
									"para = document.createElement('P');" +
									"para.setAttribute('style', 'font-size: 30px; color: #ffffff; text-align:center; margin: 0px auto; width:100%; font-weight:bold');" +
									"var t = document.createTextNode('" + getResources().getString(R.string.preview_not_available) + "');" +
									"para.appendChild(t);" +
									"x.appendChild(para);" +
									"}else{}";
							webView.loadUrl(javascript);
							String mime = FileUtils.getMimeType(new File(previewFilePath));
							// For image, video and audio previews the page background is forced to
							// preview_background. Masking with 0x00ffffff drops the alpha byte, so
							// 0xFF202020 becomes 202020.
							if ((mime != null) && (mime.contains("image") || mime.contains("video") || mime.contains("audio"))) {
								String js = "javascript:(function() {" +
										"var parent = document.getElementsByTagName('head').item(0);" +
										"var style = document.createElement('style');" +
										"style.type = 'text/homepage.css';" +
										"style.innerHTML = 'body {background:#" + Integer.toHexString(getResources().getColor(R.color.preview_background) & 0x00ffffff) + " !important}';" +
										"parent.appendChild(style)" +
										"})()";
								webView.loadUrl(js);
							}
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}

						@Override
						public void onPageLoadError(String description, int errorCode, boolean shouldOverrideUrlLoading) {
							// A load error only closes the dialog, leaving whatever the WebView
							// shows.
							Logger.error("OnPageLoadError", "errore");
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					}
			);
			webView.setWebViewClient(webClient);

			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
		}
		FontUtils.setAllTextView(findViewById(R.id.fullscreen_content_controls), getApplicationContext());
	}

	public void calculateSignaturePlaceholderMargins(View v) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
		// Moving view with finger pointer in the document
		layoutParams.leftMargin = rawX - _xDelta;
		layoutParams.topMargin = rawY - _yDelta;
		// Computing page dimension adapted to placeholder actual dimensions
		int topDisplacement = (int) pdfView.getTopDisplacement();
		int leftDisplacement = (int) pdfView.getLeftDisplacement();
		// Example: leftDisplacement 40, matchViewWidth 600, padding 0 and width 200 give a content
		// edge of 640. A requested margin of 10 clamps to 40, and one of 500 (500+200 > 640)
		// clamps to 440.
		float viewContentWidth = leftDisplacement + pdfView.getMatchViewWidth();
		float viewContentHeight = topDisplacement + pdfView.getMatchViewHeight();
		// Setting placeholder movement limits
		// Left margin limiting
		if (v.getPaddingStart() + layoutParams.leftMargin < leftDisplacement)
			layoutParams.leftMargin = leftDisplacement - v.getPaddingStart();
		else if (layoutParams.leftMargin + layoutParams.width > viewContentWidth + v.getPaddingStart())
			layoutParams.leftMargin = (int) viewContentWidth - layoutParams.width + v.getPaddingStart();
		// Top margin limiting
		if (v.getPaddingTop() + layoutParams.topMargin < topDisplacement)
			layoutParams.topMargin = topDisplacement - v.getPaddingTop();
		else if (layoutParams.topMargin + layoutParams.height > viewContentHeight + v.getPaddingTop())
			layoutParams.topMargin = (int) viewContentHeight - layoutParams.height + v.getPaddingTop();

		// Negative right and bottom margins as large as the view let it sit near the parent's
		// right or bottom edge without RelativeLayout squeezing its size.
		layoutParams.rightMargin = layoutParams.width * -1;
		layoutParams.bottomMargin = layoutParams.height * -1;
		v.setLayoutParams(layoutParams);
	}

	/**
	 * Handles only the page buttons. The end checks keep currentPage within 0 to countPages-1 and
	 * disable the button at each end.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.next:
				if (currentPage == pdfDocument.countPages() - 1) return;
				currentPage++;
				showPage(currentPage);
				if (currentPage == pdfDocument.countPages() - 1) next.setEnabled(false);
				previous.setEnabled(true);
				break;

			case R.id.previous:

				if (currentPage == 0) return;
				currentPage--;
				showPage(currentPage);
				if (currentPage == 0) previous.setEnabled(false);
				next.setEnabled(true);
				break;
		}
	}

	/**
	 * Replaces mCurrentPage with the page at index, records its size in PDF units and draws a
	 * bitmap scaled for screen density into pdfView. An index out of range, or no document,
	 * returns with no change. A drawing error shows the read error, but the page counter is still
	 * updated.
	 */
	private void showPage(int index) {
		if (pdfDocument == null || pdfDocument.countPages() <= index || index < 0) return;

		try {
			if (null != mCurrentPage) {
				mCurrentPage.destroy();
			}
		} catch (Exception e) {
			CrashHandler.logException(e);
			e.printStackTrace();
		}
		// Open page with specified index
		mCurrentPage = pdfDocument.loadPage(index);
		mCurrentPageIndex = index;
		Rect pageDimension = mCurrentPage.getBounds();
		// Example: an A4 page with bounds 0,0 to 595,842 gives a width of 595 and a height of 842.
		mCurrentPageWidth = (int) Math.abs(pageDimension.x1 - pageDimension.x0);
		mCurrentPageHeight = (int) Math.abs(pageDimension.y1 - pageDimension.y0);
		try {
			float bitmapScale = GraphicUtils.calculateBitmapScaleByScreenDensity(this, mCurrentPageWidth, mCurrentPageHeight);
			// A zero scale would give a zero-size bitmap, so half size is used instead.
			if (bitmapScale == 0) bitmapScale = 0.5f; // Default scale
			Matrix mCtmBitmapScale = Matrix.Identity();
			mCtmBitmapScale.scale(bitmapScale, bitmapScale);
			Logger.error("Bitmap Scale X", String.valueOf(bitmapScale));
			Logger.error("Bitmap Scale Y", String.valueOf(bitmapScale));
			Context.init();
			PDFDocument pdf = (PDFDocument) PDFDocument.openDocument(previewFilePath.replace("file://", ""));
			Page page = pdf.loadPage(currentPage);
			Bitmap bm = AndroidDrawDevice.drawPage(page, mCtmBitmapScale);
			pdfView.setImageBitmap(bm);
		} catch (Exception e) {
			CrashHandler.logException(e);
			showMessage(getString(R.string.unable_to_read_file), true, true, Constants.FILE_READ_ERROR);
		}
		TextView currentPageView = (TextView) findViewById(R.id.currentPage);
		currentPageView.setText(String.format(getString(R.string.page_of), mCurrentPageIndex + 1, pdfDocument.countPages()));
		// Hiding navigation buttons for single page documents
		if (pdfDocument.countPages() < 2) {
			previous.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// centerPlaceholder runs at every resume until onActivityResult clears the flag.
		if (signaturePlaceholder != null && refreshSignaturePlaceholderOnResume) {
			// Scaling placeholder AFTER are instanced it's layout parameters
			signaturePlaceholder.postDelayed(new Runnable() {
				@Override
				public void run() {
					centerPlaceholder();
				}
			}, 200);
		}
		super.onResume();
	}


	/**
	 * Converts the placeholder's layout size using density and the physical xdpi, then centres it
	 * on pdfView. Example: width 300 at density 2.0 and xdpi 400 gives 300/2*(400/160)=375 px;
	 * with pdfView 1080 wide, the left margin is 540-187=353.
	 */
	private void centerPlaceholder() {
		int newHeightPhysicalPx = Math.round(signaturePlaceholder.getLayoutParams().width / getResources().getDisplayMetrics().density * (getResources().getDisplayMetrics().xdpi / 160.0F));
		int newWeightPhysicalPx = Math.round(signaturePlaceholder.getLayoutParams().height / getResources().getDisplayMetrics().density * (getResources().getDisplayMetrics().xdpi / 160.0F));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newHeightPhysicalPx, newWeightPhysicalPx);
		layoutParams.leftMargin = pdfView.getWidth() / 2 - newHeightPhysicalPx / 2;
		layoutParams.topMargin = pdfView.getHeight() / 2 - newWeightPhysicalPx / 2;
		// Negative margins equal to the size let the centred view reach past the parent's edges
		// without being squeezed, as in calculateSignaturePlaceholderMargins.
		layoutParams.bottomMargin = layoutParams.height * -1;
		layoutParams.rightMargin = layoutParams.width * -1;
		signaturePlaceholder.setLayoutParams(layoutParams);
	}


	/**
	 * Handles three request codes: the PIN screen, the enable-location popup and the location
	 * settings screen. The flag is cleared first for each of them, so the next onResume leaves the
	 * placeholder where it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshSignaturePlaceholderOnResume = false;
		if (requestCode == Constants.SIGN_GETPIN) {
			if (resultCode == Constants.PIN_SUBMITTED) {
				try {
					FileInputStream fileStream = new FileInputStream(originalFilePath);
					// Signing needs the file size plus the reserve to be free, which is less than
					// the doubled size onCreate requires.
					long fileSize = (FileUtils.getFileLength(fileStream, getApplicationContext())) + Constants.MINIMUM_FREE_SPACE;
					if (fileSize >= FileUtils.getFreeSpace(getApplicationContext())) {
						showMessage(getString(R.string.low_free_space), true, true, Constants.LOW_SPACE_ERROR);
						return;
					}

				} catch (IOException e) {
					CrashHandler.logException(e);
					showMessage(e.getLocalizedMessage(), true, true, Constants.UNKNOWN_ERROR);
					return;
				}
				profile = null;
				// The profile returned by AuthActivity replaces the preview profile; a missing
				// extra, or one of another type, ends in the invalid-profile message.
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("profile")) {
						if (extras.get("profile") instanceof Profile) {
							profile = (Profile) data.getExtras()
									.get("profile");
						}
					}
				}

				if (profile == null) {
					showMessage(getString(R.string.invalid_profile), true, true, Constants.UNKNOWN_ERROR);
				} else {
					signatureConfiguration.setPin(profile.getPin());

					// In the editable layout, the address goes into the signature only when the
					// profile shows location. Otherwise any geocoded address is used while the
					// location extra is present, and the image type follows the logo setting.
					if (ConfigurationManager.isPdfGraphicSignEditableEnabled(FileSignerActivity.this)) {
						if (profile != null && profile.getGraphicSignatureConfig().getShowLocation() && locationInfo != null && addressFound != null && !addressFound.isEmpty()) {
							signatureConfiguration.getGraphicSignatureInfo().setGeofenceInfo(new SignatureConfiguration.GeofenceInfo(addressFound));
						}

						PrefUtils.configureGraphicSignature(profile, FileSignerActivity.this);
					} else {
						if (locationInfo != null && addressFound != null && !addressFound.isEmpty()) {

							signatureConfiguration.getGraphicSignatureInfo().setGeofenceInfo(new SignatureConfiguration.GeofenceInfo(addressFound));
						}
						PrefUtils.setSignatureImageTypeForGraphicSign(ConfigurationManager.isGraphicSignatureWithLogo(this) ? SignatureImageType.LOGO : SignatureImageType.NONE, this);
					}
					doSign(profile);
				}
			}
		}else if(requestCode == Constants.GET_GEOLOCALIZATION_PERMISSION){
			if(resultCode == Activity.RESULT_OK){
				getAddress();
			}else{
				LocationSettingHelper.showLocationSettingDialog(this, Constants.REQUEST_CODE_LOCATION_SETTING);
			}
		}
		else if (requestCode == Constants.REQUEST_CODE_LOCATION_SETTING) {
			if (LocationSettingHelper.isLocationEnabled(this)) {
				getAddress();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps signature_type to a type, CAdES by default, and builds a sanitized output name in app
	 * storage. It then fills the configuration and picks one of three graphic preparations, each
	 * ending in startSignTask.
	 */
	private void doSign(Profile profile) {
		File fileToSign = new File(originalFilePath);
		FileInfo fileToSignInfo = new FileInfo(fileToSign.getPath(), fileToSign.getName(), FileUtils.getMimeType(fileToSign.getName()), 0L);
		SignatureConfiguration.SignatureType type = SignatureConfiguration.SignatureType.CADES;
		if (signature_type.toLowerCase().equals("pades")) {
			type = SignatureConfiguration.SignatureType.PADES;
		} else if (signature_type.toLowerCase().equals("xades")) {
			type = SignatureConfiguration.SignatureType.XADES;
		}
		File destinationFile;
		if (signature_type.equals("pades")) {
			signatureConfiguration.setSignedByAppName(getString(R.string.app_name));
			// Forcing output file name to prevent a double "-signed" suffix
			destinationFile = FileUtils.getFilePathFromStorage(FileUtils.getFilePathWithoutExtension(originalFileName.replace("-signed", "").replaceAll("[^a-zA-Z0-9\\.\\-() ]", "_")) + "-signed" + FileUtils.getSignedFileExtension(originalFileName.replaceAll("[^a-zA-Z0-9\\.\\-()]", "_")), getApplicationContext());
		} else if (signature_type.equals("xades")) {
			// Characters outside letters, digits, dot, dash, brackets and space become
			// underscores. Example: 'data.txt' becomes 'data.txt.xml' here and 'data.txt.p7m' in
			// the CAdES branch, and 'résumé.txt' becomes 'r_sum_.txt'.
			String xmlFileDestinationName = originalFileName.replaceAll("[^a-zA-Z0-9\\.\\-() ]", "_");
			if (!xmlFileDestinationName.toLowerCase().endsWith(".xml")) xmlFileDestinationName += ".xml";
			destinationFile = FileUtils.getFilePathFromStorage(xmlFileDestinationName, getApplicationContext());
		} else {
			destinationFile = FileUtils.getFilePathFromStorage(originalFileName.replaceAll("[^a-zA-Z0-9\\.\\-() ]", "_") + ".p7m", getApplicationContext());
		}
		String destinationPath = destinationFile.getAbsolutePath();
		outputFile = new File(destinationPath);
		int counter = 1;
		// Adds a counter before the last dot until no file has that name. Example: if 'a.pdf.p7m'
		// exists, it tries 'a.pdf (1).p7m' and then 'a.pdf (2).p7m'.
		while (outputFile.exists()) {
			String filePath = destinationFile.getAbsolutePath();
			int lastIndexOfDot = filePath.lastIndexOf(".");
			destinationPath = String.format(
					Locale.getDefault(),
					"%s (%d)%s",
					filePath.substring(0, lastIndexOfDot),
					counter,
					filePath.substring(lastIndexOfDot));
			outputFile = new File(destinationPath);
			counter++;
		}


		signatureConfiguration.setType(type);
		signatureConfiguration.setFileToSign(fileToSignInfo);
		signatureConfiguration.setSignedFilePath(outputFile.getPath());

		final File finalFileToSign = fileToSign;

		// Large names with a PAdES graphic signature render the hidden snapshot layout to a PNG.
		// The non-editable graphic case passes the lines as a model, plus a logo when enabled.
		// Otherwise only a graphic signature is measured.
		if (ConfigurationManager.areLargeNamesSupportedForGraphicSign(this) &&
				signatureConfiguration.isGraphicSignatureEnabled() &&
				signatureConfiguration.getType() == SignatureConfiguration.SignatureType.PADES) {
			final ViewGroup snapshotView = getSnapshotView(getGraphicSignLinesArray(profile));
			// Posting defers the measurement and bitmap capture until the snapshot view has run
			// its pending layout with the new texts.
			snapshotView.post(
					new Runnable() {
						@Override
						public void run() {
							// Measuring placeholder to compute its size in the pdf page
							calculateSizeAndCoordForGraphicSign(true, snapshotView);
							Bitmap pdfFullImage = GraphicSignatureImageGenerator.convertViewToBitmap(snapshotView);
							String pdfFullMemFilePath = GraphicSignatureImageGenerator.writeFileAndGetPath(pdfFullImage, FileSignerActivity.this, "temp-graphicsign-image.png");
							signatureConfiguration.setPdfFullImagePath(pdfFullMemFilePath);
							startSignTask(profile, finalFileToSign);
						}
					}

			);

		} else if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(this) && graphic_signature && signatureConfiguration.getType() == SignatureConfiguration.SignatureType.PADES) {
			// Measuring placeholder to compute its size in the pdf page
			calculateSizeAndCoordForGraphicSign(false, null);
			ArrayList<Pair<String, String>> signLinesArray = getGraphicSignLinesArray(profile);
			GraphicSignatureLinesModel graphicSignatureLines = getGraphicSignatureLinesModel(signLinesArray);
			signatureConfiguration.getGraphicSignatureInfo().setGraphicSignatureLinesModel(graphicSignatureLines);

			if (ConfigurationManager.isGraphicSignatureWithLogo(this)) {
				Bitmap logoBitmap = PrefUtils.getBitmapFromAssetsFile(this, "logo.png");
				// A missing asset leaves the stored custom logo as it was.
				if (logoBitmap != null)
					PreferencesManager.setCustomLogoBitmap(logoBitmap);
			}
			startSignTask(profile, finalFileToSign);
		} else {
			if (graphic_signature) {
				// Measuring placeholder to compute its size in the pdf page
				calculateSizeAndCoordForGraphicSign(false, null);
			}
			startSignTask(profile, finalFileToSign);
		}
	}

	/**
	 * Maps the placeholder's screen rectangle to PDF page units with a bottom-left origin, as if
	 * the page were shown fitted in pdfView. The page fills pdfView's width, or its height when
	 * the width would overflow, and is centred on the other axis. pdfPageTopOffset ends up as the
	 * page's left edge on screen and pdfPageLeftOffset as its bottom edge.
	 */
	private void calculateSizeAndCoordForGraphicSign(boolean largeNames, ViewGroup viewGroup) {
		// Measuring placeholder to compute its size in the pdf page
		LinearLayout containerView = signaturePlaceholder.findViewById(R.id.graphicSignInfoContainer);
		int pdfPageTopOffset = pdfView.getLeft();
		int pdfPageLeftOffset = pdfView.getBottom();
		int actualDocumentWidth = pdfView.getWidth();
		int actualDocumentHeight = actualDocumentWidth * mCurrentPageHeight / mCurrentPageWidth;
		if (actualDocumentHeight > pdfView.getHeight()) {
			actualDocumentHeight = pdfView.getHeight();
			actualDocumentWidth = actualDocumentHeight * mCurrentPageWidth / mCurrentPageHeight;
			pdfPageTopOffset += (pdfView.getWidth() - actualDocumentWidth) / 2;
		}
		// Example: pdfView at left 0 with bottom 1600, 1000x1600, and a 595x842 page gives a
		// height of 1415 and a bottom edge of 1600-92=1508. A placeholder at (200, 1000) with a
		// 300x100 container maps to x 119, y (1508-1100)*842/1415=242, size 178x59.
		pdfPageLeftOffset -= ((pdfView.getHeight() - actualDocumentHeight) / 2);
		int signatureXCoord = (int) ((signaturePlaceholder.getX() - pdfPageTopOffset) * mCurrentPageWidth / actualDocumentWidth);
		int signatureYCoord = (int) (pdfPageLeftOffset - (signaturePlaceholder.getY() + containerView.getHeight())) * mCurrentPageHeight / actualDocumentHeight;
		int mCurrentPageHeightForThisPlaceholder = containerView.getHeight() * mCurrentPageHeight / actualDocumentHeight;
		int mCurrentPageWidthForThisPlaceholder = containerView.getWidth() * mCurrentPageWidth / actualDocumentWidth;
		// With large names, the width follows the snapshot's aspect ratio at the mapped height;
		// for example, a 600x150 snapshot at height 59 gives 236.
		if (largeNames && viewGroup != null) {
			mCurrentPageWidthForThisPlaceholder = viewGroup.getWidth() * mCurrentPageHeightForThisPlaceholder / viewGroup.getHeight();
		}

		signatureConfiguration.getGraphicSignatureInfo().getSignatureRect().setBottomLeft(new Point(signatureXCoord, signatureYCoord));
		signatureConfiguration.getGraphicSignatureInfo().getSignatureRect().setSize(new Size(mCurrentPageWidthForThisPlaceholder, mCurrentPageHeightForThisPlaceholder));
		// The page shown when signing starts is the page that receives the signature.
		signatureConfiguration.getGraphicSignatureInfo().setPage(mCurrentPageIndex);
	}

	/**
	 * Deletes the cached input copy after the task, whatever the outcome. A failure is either an
	 * exception or a non-zero Long code turned into text by ErrorMessageManager; any other result
	 * counts as success.
	 */
	private void performSignFileTask(Profile profile, final File fileToSign, String taskDescription) {
		SignFileTask task = new SignFileTask(this, taskDescription);

		task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
			@Override
			public void taskCompleted(AsyncTaskResult result) {
				tearDown();
				if (fileToSign.exists()) {
					boolean deleted = fileToSign.delete();
					if (deleted) {
						Logger.debug(LOG_TAG, "File di input cancellato correttamente");
					} else {
						Logger.debug(LOG_TAG, "Errore cancellazione file di input");
					}
				}
				if (result.getException() != null) {
					showMessage(getString(R.string.file_signing_failed) + " - " + result.getException().getMessage(), true, true, Constants.SIGN_ERROR);
				} else {
					if (result.getValue() != null && result.getValue() instanceof Long && (Long) result.getValue() != 0) {
						showMessage(getString(R.string.file_signing_failed) + " - " + ErrorMessageManager.getErrorMessage((Long) result.getValue()), true, true, Constants.SIGN_ERROR);
					} else {
						CoreWidgetsNotifier.notifyToForceRefresh(FileSignerActivity.this);
						if (timestampProviderModel != null) {
							timestampProviderRepository.setLastUsedProvider(timestampProviderModel);
						}
						// An external caller gets the signed path and a success code; otherwise
						// SignedActivity opens with the output file.
						if (externalActivityCalled) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("signed_file_path", outputFile.getAbsolutePath());
							setResult(Constants.OPERATION_SUCCESS, returnIntent);
							finish();
						} else {
							Intent intent = new Intent(FileSignerActivity.this, com.belvovio.ddna.view.SignedActivity.class);
							intent.putExtra("file", outputFile);
							intent.putExtra("tab_bar", tab_bar_enabled);
							intent.putExtra("backtohome", backToHome);
							startActivity(intent);
						}
					}
				}
			}

		});
		task.execute(signatureConfiguration, profile);
	}

	/**
	 * Chooses the signing route: ECC support first, then an NFC profile, which waits for a card
	 * before SignFileTask, and otherwise SignFileTask directly.
	 */
	private void startSignTask(final Profile profile, final File fileToSign) {
		if (ConfigurationManager.isECCSignSupported(this)) {
			ECCSignFileTask task = new ECCSignFileTask(this, getString(R.string.signing_file));
			task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener() {
				@Override
				public void taskCompleted(AsyncTaskResult result) {
					if (result.getException() != null) {
						// On an ECC failure the profile's auth method is restored from its old
						// value and saved.
						profile.setAuthMethod(profile.getOldAuthMethod());
						PrefUtils.saveProfile(profile);
						showMessage(getString(R.string.file_signing_failed) + " - " + result.getException().getMessage(), true, true, Constants.SIGN_ERROR);
					} else {
						// The ECC task returns the signed file's path, which replaces the
						// outputFile chosen in doSign.
						outputFile = new File((String) result.getValue());
						if (profile.getAuthMethod().equals("touch")) {
							// With touch authentication, the PIN is stored under the profile's
							// string form.
							PrefUtils.storePin(profile.toString(), signatureConfiguration.getPin(), Bit4Application.getAppContext());
						}
						if (externalActivityCalled) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("signed_file_path", outputFile.getAbsolutePath());
							setResult(Constants.OPERATION_SUCCESS, returnIntent);
							finish();
						} else {
							Intent intent = new Intent(FileSignerActivity.this, SignedActivity.class);
							intent.putExtra("file", outputFile);
							intent.putExtra("tab_bar", tab_bar_enabled);
							intent.putExtra("backtohome", backToHome);
							startActivity(intent);
						}
					}
				}
			});
			task.execute(
					profile,
					signatureConfiguration.getPin(),
					signatureConfiguration.getType().toString().toLowerCase(),
					fileToSign
			);
		} else if (profile instanceof NFCProfile) {
			WaitForNFCTask task = new WaitForNFCTask(this);
			task.setSmartcardDetectedListener(new WaitForNFCTask.OnSmartcardDetectedListener() {
				@Override
				public void onSmartcardDetected(boolean waitComplete) {
					// Signing starts only when the wait completed; otherwise nothing follows.
					if (waitComplete)
						performSignFileTask(
								profile,
								fileToSign,
								getString(R.string.nfc_operation_loading)
						);
				}
			});
			task.execute();
		} else {
			performSignFileTask(profile, fileToSign, getString(R.string.signing_file));
		}
	}




	/**
	 * Hides the sign bar, the header and, for a PAdES graphic signature, the placeholder while the
	 * page is zoomed. The placeholder's position is mapped only against the fitted page.
	 */
	private void setViewsVisibility(Boolean isZoomed) {
		int visibility = !isZoomed ? View.VISIBLE : View.GONE;
		if (graphic_signature && signature_type.equals("pades")) {
			signaturePlaceholder.setVisibility(visibility);
		}
		sign.setVisibility(visibility);

		View header = findViewById(R.id.header);
		header.setVisibility(visibility);
	}

	/**
	 * Shown while the stored preference allows it. Checking the switch before confirming turns the
	 * preference off.
	 */
	private void showTutorial() {
		if (!PrefUtils.tutorialIsToBeShown())
			return;
		if (!didShowTutorial) {
			didShowTutorial = true;
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_signing_tutorial);
			if(dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			}
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			FontUtils.setAllTextView(findViewById(R.id.tutorial), getApplicationContext());

			final SwitchCompat showTutoAgain = (SwitchCompat) dialog.findViewById(R.id.switchTutorial);
			Button confirmSignTuto = (Button) dialog.findViewById(R.id.confirmSignTutorial);

			confirmSignTuto.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					if(showTutoAgain.isChecked()){
						PrefUtils.setTutorialIsToBeShown(false);
					}
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * For an external caller the message is dropped, and only resultCode is returned before
	 * finishing; otherwise the two-flag overload shows it.
	 */
	public void showMessage(String message, boolean dontCancelOnError, boolean finishOnError, Integer resultCode) {
		if (externalActivityCalled) {
			setResult(resultCode);
			finish();
		} else {
			showMessage(message, dontCancelOnError, finishOnError);
		}
	}

	/**
	 * Opens the preview with MuPDF, shows the first page, then picks and fills the signature
	 * placeholder. A password-protected PDF stops here with a message. Large-name support selects
	 * the snapshot placeholders, otherwise the plain ones; LOGO and NONE types use the logo
	 * variant, and any other type the graphometric one.
	 */
	private void openRenderer() {
		try {
			com.artifex.mupdf.fitz.Context.init();
			pdfDocument = PDFDocument.openDocument(previewFilePath);
			if (pdfDocument.needsPassword()) {
				showMessage(getString(R.string.DigitalSignatureEncryptedFile), true, true);
			} else {
				showPage(currentPage);
				readLayout.setVisibility(View.VISIBLE);
				if (ConfigurationManager.areLargeNamesSupportedForGraphicSign(this)) {

					// Without the editable option, any other image type is reset to LOGO or NONE
					// according to the logo setting, and the profile is saved.
					if (!ConfigurationManager.isPdfGraphicSignEditableEnabled(this) && profile.getGraphicSignatureConfig().getSignatureImageType() != SignatureImageType.LOGO && profile.getGraphicSignatureConfig().getSignatureImageType() != SignatureImageType.NONE) {
						if (ConfigurationManager.isGraphicSignatureWithLogo(this)) {
							profile.getGraphicSignatureConfig().setSignatureImageType(SignatureImageType.LOGO);
						} else {
							profile.getGraphicSignatureConfig().setSignatureImageType(SignatureImageType.NONE);
						}
						PrefUtils.saveProfile(profile);
					}

					if (profile.getGraphicSignatureConfig().getSignatureImageType() == SignatureImageType.LOGO || profile.getGraphicSignatureConfig().getSignatureImageType() == SignatureImageType.NONE) {
						signaturePlaceholder = (ViewGroup) findViewById(com.belvovio.uanataca.R.id.snapshot_logo_sign_placeholder);
					} else {
						signaturePlaceholder = (ViewGroup) findViewById(com.belvovio.uanataca.R.id.snapshot_graph_sign_placeholder);
					}
					TypedValue outValue = new TypedValue();
					getResources().getValue(R.dimen.graphic_signature_factor, outValue, true);
					// Example: a factor of 0.8 shrinks the placeholder's width, margins and text
					// to 80 percent; exactly 1.0 skips scaling.
					float factor = outValue.getFloat();
					if (factor != 1.0f) scalePlaceholderView(factor);
				} else {
					if (profile.getGraphicSignatureConfig().getSignatureImageType() == SignatureImageType.LOGO || profile.getGraphicSignatureConfig().getSignatureImageType() == SignatureImageType.NONE) {
						signaturePlaceholder = (ViewGroup) findViewById(com.belvovio.uanataca.R.id.logo_sign_placeholder);
					} else {
						signaturePlaceholder = (ViewGroup) findViewById(com.belvovio.uanataca.R.id.graph_sign_placeholder);
					}
				}

				// Preview lines are either fixed sample texts or the real signer values from
				// getGraphicSignLinesArray.
				if (ConfigurationManager.showPlaceholderLinesInSignPreview(this))
					fillPlaceholderView(getPlaceholderLinesArray(profile));
				else
					fillPlaceholderView(getGraphicSignLinesArray(profile));

				if (ConfigurationManager.isGraphicSignatureWithLogo(this) && SignatureImageType.NONE != profile.getGraphicSignatureConfig().getSignatureImageType()) {
					ImageView logoView = ((ImageView) signaturePlaceholder.findViewById(R.id.logo));
					// A LOGO type without a stored logo file falls back to the bundled logo.png,
					// stored as base64 in the config before getCurrentImage reads it.
					if (profile.getGraphicSignatureConfig().getSignatureImageType() == SignatureImageType.LOGO && (profile.getGraphicSignatureConfig().getCustomLogoBitmap() == null || !profile.getGraphicSignatureConfig().getCustomLogoBitmap().exists())) {
						Bitmap logoBitmap = PrefUtils.getBitmapFromAssetsFile(this, "logo.png");
						try {
							profile.getGraphicSignatureConfig().setCustomLogoBitmap(new ImageFileModel("", BitmapExtensionsKt.toBase64String(logoBitmap)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					logoView.setImageBitmap(profile.getGraphicSignatureConfig().getCurrentImage());
				} else {
					signaturePlaceholder.findViewById(R.id.logo).setVisibility(View.GONE);
				}
				signaturePlaceholder.findViewById(R.id.graphicSignInfoContainer).setVisibility(View.VISIBLE);
				signaturePlaceholder.findViewById(R.id.innerBox).setVisibility(View.GONE);
				if (graphic_signature && signature_type.equals("pades")) {
					showTutorial();
					// Location is requested from this delayed call; onResume only re-centres.
					// Before the call runs, the placeholder has no size to centre with.
					if (refreshSignaturePlaceholderOnResume) {
						signaturePlaceholder.postDelayed(new Runnable() {
							@Override
							public void run() {
								centerPlaceholder();
								signaturePlaceholder.setVisibility(View.VISIBLE);

								if(!checkLocationPermissions()){
									requestLocationPermissions();
								}else{
									getAddress();
								}

							}
						}, 200);
					}
					// The touch listener makes the placeholder draggable; without a PAdES graphic
					// signature it stays hidden.
					scaleGestures = new ScaleGestures();
					signaturePlaceholder.setOnTouchListener(scaleGestures);
				} else {
					signaturePlaceholder.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			CrashHandler.logException(e);
			showMessage(getString(R.string.unable_to_read_file), true, true);
		}
	}

	/**
	 * Copies the original stream to a file and opens it in an external viewer through the app's
	 * FileProvider, with read access granted. The MIME type comes from the extension after a
	 * trailing copy suffix is cut, so '.pdf (2)' becomes 'pdf'.
	 */
	public void openPreview(View v) {
		try {
			Uri fileUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			InputStream sourceFile = getContentResolver().openInputStream(fileUri);
			String fileName = FileUtils.getFileName(this, fileUri);
			File source = FileUtils.getFileHandler(sourceFile, fileName, getApplicationContext());
			String filepath = source.getPath();
			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);

			String fName = FileUtils.getFileName(this, fileUri);
			String extension = FileUtils.getFileExtension(fName);
			if (extension.endsWith(")")) {
				extension = extension.substring(0, extension.lastIndexOf("(")).trim();
			}
			String mimeType = myMime.getMimeTypeFromExtension(extension.replaceFirst("^\\.", ""));


			Uri uri = FileProvider.getUriForFile(
					this,
					getPackageName() + ".fileprovider",
					new File(filepath));

			newIntent.setDataAndType(uri, mimeType);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(newIntent);
		} catch (IOException e) {
			CrashHandler.logException(e);
			showMessage(e.getMessage(), true);
		}
	}


	/**
	 * Copies the original stream to a file and shares that path; any failure shows its message.
	 */
	public void share(View v) {
		Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		try {
			ShareActivityHelper.share(FileSignerActivity.this, FileUtils.getFileHandler(getContentResolver().openInputStream(uri), FileUtils.getFileName(FileSignerActivity.this, uri), getApplicationContext()).getPath());
		} catch (Exception e) {
			CrashHandler.logException(e);
			showMessage(e.getMessage(), true);
		}
	}


	/**
	 * Copies the incoming URI into the cache in the background, so signing works on a private
	 * file. Content URIs are read through a file descriptor, with the provider's display name;
	 * other URIs are treated as file paths. The result is true only when the copy and any P7M
	 * unwrapping succeeded, and onCreate's listener then reads the three paths.
	 */
	class PrepareFileTask extends CryptokiAsyncTask<Uri, Boolean> {
		private String originalFilePath;
		private String previewFilePath;
		private String originalFileName;

		public String getOriginalFilePath() {
			return originalFilePath;
		}

		public String getPreviewFilePath() {
			return previewFilePath;
		}

		public String getOriginalFileName() {
			return originalFileName;
		}

		PrepareFileTask(Activity activity, String message) {
			super(activity, message);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Uri... fileUri) {
			Boolean success = false;
			int fileDescriptorsLength = fileUri.length;
			// An empty argument array fails with false instead of throwing.
			if (fileDescriptorsLength == 0) return new AsyncTaskResult<Boolean>(success);
			Uri uri = fileUri[0];
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				ContentResolver contentResolver = getContentResolver();
				try {
					ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(uri, "r");
					if (fileDescriptor != null) {
						Cursor returnCursor =
								contentResolver.query(uri, null, null, null, null);
						// The first row's DISPLAY_NAME becomes originalFileName, the base of the
						// header and the output name.
						returnCursor.moveToFirst();
						originalFileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						originalFilePath = cacheFileFor(getOriginalFileName()).getPath();
						// Make sure that the file to be signed is always a PDF...
						if (signature_type.equals("pades") && !originalFilePath.toLowerCase().endsWith(".pdf")) {
							// ...by appending the missing extension
							originalFilePath = originalFilePath + ".pdf";
						}
						// Example: a PAdES file named 'scan' is cached as 'scan.pdf', while
						// originalFileName stays 'scan'.
						success = FileUtils.copyFile(fileDescriptor.getFileDescriptor(), new File(originalFilePath));
					}
				} catch (IOException e) {
					CrashHandler.logException(e);
					e.printStackTrace();
				}
			} else {
				// Any other URI must point at an existing path, which is copied into the cache
				// under its own name.
				File f = new File(uri.getPath());
				success = (f.exists());
				if (success) {
					originalFileName = f.getName();
					originalFilePath = getCacheDir() + "/" + originalFileName;
					success = FileUtils.copyFile(uri.getPath(), originalFilePath);
				}
			}
			File originalFile = success ? new File(originalFilePath) : null;
			// A P7M is unwrapped only to get a viewable preview; the file that gets signed stays
			// the P7M itself.
			if (success && originalFile.exists()) {
				if (FileUtils.isP7M(originalFile, getContext())) {
					try {
						previewFilePath = extractContentFromP7M(originalFile);
					} catch (Exception e) {
						CrashHandler.logException(e);
						e.printStackTrace();
						success = false;
					}
				} else {
					previewFilePath = originalFilePath;
				}
			}
			return new AsyncTaskResult<Boolean>(success);
		}

		/**
		 * Keeps only the last path segment of name and rejects a result outside the cache
		 * directory. 'a/b.pdf' becomes cacheDir/b.pdf, '..' throws IOException, and a null name
		 * becomes the file 'null'.
		 */
		private File cacheFileFor(String name) throws IOException {
			File cacheDir = getCacheDir();
			File file = new File(cacheDir, new File(String.valueOf(name)).getName());
			if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + name);
			}
			return file;
		}

		/**
		 * Writes the signed content into cache/temp7m-<name without .p7m> and recurses while the
		 * output is still a P7M, returning the innermost file. Example: 'a.pdf.p7m.p7m' gives
		 * 'temp7m-a.pdf.p7m', then 'temp7m-temp7m-a.pdf'.
		 */
		private String extractContentFromP7M(File pkc7TempFile) throws Exception {
			FileInputStream pkcs7InputStream = new FileInputStream(pkc7TempFile);
			CMSSignedData signedData = new CMSSignedData(pkcs7InputStream);
			String originalFileName = pkc7TempFile.getName();
			// Extract original document inside p7m temp file
			String outputFilePath;
			if (originalFileName.toLowerCase().endsWith(".p7m")) {
				outputFilePath = originalFileName.substring(0, originalFileName.length() - 4);
			} else {
				outputFilePath = originalFileName;
			}
			File outputFile = new File(getCacheDir() + "/temp7m-" + outputFilePath);
			// A file left over from an earlier run is deleted before writing.
			if (outputFile.exists()) {
				outputFile.delete();
			}
			FileOutputStream outputStream = new FileOutputStream(outputFile);
			// A detached P7M has no signed content; the exception that follows is caught in
			// doInBackground and fails the task.
			signedData.getSignedContent().write(outputStream);
			outputStream.close();
			if (FileUtils.isP7M(outputFile, getContext())) {
				// The extracted content may itself be a P7M
				return extractContentFromP7M(outputFile);
			}
			return outputFile.getPath();
		}
	}


	/**
	 * Builds sample label and text pairs for the preview, in the order the lines are filled. The
	 * editable layout shows name and issuer, plus reason, location and date as the profile
	 * switches allow. Otherwise it shows name and reason, plus location when an address or the
	 * location extra exists.
	 */
	@SuppressWarnings("ConstantConditions")
	private ArrayList<Pair<String, String>> getPlaceholderLinesArray(Profile profile) {
		ArrayList<Pair<String, String>> lines = new ArrayList<>();
		boolean showLocation = (addressFound != null || locationInfo != null);

		if (ConfigurationManager.isPdfGraphicSignEditableEnabled(this)) {
			lines.add(new Pair<>(getString(R.string.name_Label), getString(R.string.name_sign_placeholder)));
			lines.add(new Pair<>(getString(R.string.issuer_Label), getString(R.string.issuer_sign_placeholder)));

			if (profile.getGraphicSignatureConfig().getShowSignatureReason()) {
				lines.add(new Pair<>(getString(R.string.reason_Label), getString(R.string.reason_sign_placeholder)));
			}

			if (profile.getGraphicSignatureConfig().getShowLocation()) {
				lines.add(new Pair<>(getString(R.string.location_Label), getString(R.string.location_sign_placeholder)));
			}

			if (profile.getGraphicSignatureConfig().getGraphicSignatureShowDate()) {
				lines.add(new Pair<>(getString(R.string.date_Label), getString(R.string.date_sign_placeholder)));
			}

		} else {
			lines.add(0, new Pair<>(getString(R.string.pades_graphic_signature_name_label), getString(R.string.name_sign_placeholder)));
			lines.add(1, new Pair<>(getString(R.string.pades_graphic_signature_reason_label), getString(R.string.reason_sign_placeholder)));
			if (showLocation)
				lines.add(2, new Pair<>(getString(R.string.location_Label), getString(R.string.location_sign_placeholder)));
		}
		return lines;
	}

	/**
	 * Same order and conditions as getPlaceholderLinesArray, but with real values. The editable
	 * layout reads subject and issuer names from the profile certificate, leaving null on error.
	 * The other layout uses the FILESIGN certificate's first CN and a fixed reason.
	 */
	private ArrayList<Pair<String, String>> getGraphicSignLinesArray(Profile profile) {

		ArrayList<Pair<String, String>> lines = new ArrayList<>();

		boolean showLocation = (addressFound != null || locationInfo != null);
		if (ConfigurationManager.isPdfGraphicSignEditableEnabled(this)) {
			String name = null;
			try {
				name = profile.getSignCertificate().getSubjectName();
			} catch (CertificateEncodingException | CryptokiException e) {
				e.printStackTrace();
			}

			String issuer = null;
			try {
				issuer = profile.getSignCertificate().getIssuerName();
			} catch (CertificateEncodingException | CryptokiException e) {
				e.printStackTrace();
			}

			lines.add(new Pair<>(getString(R.string.name_Label), name));
			lines.add(new Pair<>(getString(R.string.issuer_Label), issuer));


			if (profile.getGraphicSignatureConfig().getShowSignatureReason()) {
				String reason = profile.getGraphicSignatureConfig().getSignatureReason();
				// An empty or missing reason shows not_defined instead of a bare label.
				if (reason == null || reason.isEmpty()) reason = getString(R.string.not_defined);
				lines.add(new Pair<>(getString(R.string.reason_Label), reason));
			}

			if (profile.getGraphicSignatureConfig().getShowLocation()) {
				// Without an address yet, the line reads not_available; AddressResultReceiver may
				// overwrite it later.
				if (addressFound != null && !addressFound.isEmpty()) {
					lines.add(new Pair<>(getString(R.string.location_Label), addressFound));
				} else {
					lines.add(new Pair<>(getString(R.string.location_Label), getString(R.string.not_available)));
				}
			}


			if (profile.getGraphicSignatureConfig().getGraphicSignatureShowDate()) {
				lines.add(new Pair<>(getString(R.string.date_Label), DateFormat.getDateFormat(getApplicationContext()).format(new Date())));
			}
		} else {
			CertificateSelector certificateSelector = ProfilesUtils.getCertificateSelector(profile);
			X509Certificate signCertificate = null;
			CryptokiCertificate cryptokiCert = certificateSelector.getCertificate(CertificateSelector.CertificateUsage.FILESIGN);
			if(cryptokiCert != null){
				signCertificate = cryptokiCert.getX509Certificate();
			}
			String name = "";
			if (cryptokiCert != null) {
				String surname = "";
				try {
					JcaX509CertificateHolder x509Certificate = new JcaX509CertificateHolder(signCertificate);
					RDN rdn = x509Certificate.getSubject().getRDNs(BCStyle.SURNAME)[0];
					AttributeTypeAndValue typeAndValue = rdn.getFirst();
					surname = IETFUtils.valueToString(typeAndValue.getValue());
				} catch (CertificateEncodingException | ArrayIndexOutOfBoundsException e) {
					Logger.error(e);
				}
				String givenName = "";
				try {
					JcaX509CertificateHolder x509Certificate = new JcaX509CertificateHolder(signCertificate);
					RDN rdn = x509Certificate.getSubject().getRDNs(BCStyle.GIVENNAME)[0];
					AttributeTypeAndValue typeAndValue = rdn.getFirst();
					givenName = IETFUtils.valueToString(typeAndValue.getValue());
				} catch (CertificateEncodingException | ArrayIndexOutOfBoundsException e) {
					Logger.error(e);
				}
				// Only the first CN value becomes the name; a subject without CN leaves it empty
				// through the caught index error.
				try {
					JcaX509CertificateHolder x509Certificate = new JcaX509CertificateHolder(signCertificate);
					RDN rdn = x509Certificate.getSubject().getRDNs(BCStyle.CN)[0];
					AttributeTypeAndValue typeAndValue = rdn.getFirst();
					name = IETFUtils.valueToString(typeAndValue.getValue());


				} catch (CertificateEncodingException | ArrayIndexOutOfBoundsException e) {
					Logger.error(e);
				}
			}
			String reason = getString(R.string.pades_graphic_signature_reason);
			lines.add(0, new Pair<>(getString(R.string.pades_graphic_signature_name_label), name));
			lines.add(1, new Pair<>(getString(R.string.pades_graphic_signature_reason_label), reason));
			// The fixed reason is also stored in PreferencesManager.
			PreferencesManager.setGraphicSignatureReason(reason);
			if (showLocation) {
				if (addressFound != null && !addressFound.isEmpty()) {
					lines.add(2, new Pair<>(getString(R.string.location_Label), addressFound));
				} else {
					lines.add(2, new Pair<>(getString(R.string.location_Label), getString(R.string.not_available)));
				}
			}
		}
		return lines;
	}

	/**
	 * Maps list positions 0 to 4 to the first through fifth line. Pairs past the fifth are
	 * dropped, and lines without a pair are not set here.
	 */
	private GraphicSignatureLinesModel getGraphicSignatureLinesModel(ArrayList<Pair<String, String>> lines) {
		GraphicSignatureLinesModel linesModel = new GraphicSignatureLinesModel();
		for (int i = 0; i < lines.size(); i++) {
			switch (i) {
				case 0: {
					linesModel.setFirstLine(new GraphicSignatureLineModel(lines.get(i).first, lines.get(i).second));
					break;
				}
				case 1: {
					linesModel.setSecondLine(new GraphicSignatureLineModel(lines.get(i).first, lines.get(i).second));
					break;
				}
				case 2: {
					linesModel.setThirdLine(new GraphicSignatureLineModel(lines.get(i).first, lines.get(i).second));
					break;
				}
				case 3: {
					linesModel.setFourthLine(new GraphicSignatureLineModel(lines.get(i).first, lines.get(i).second));
					break;
				}
				case 4: {
					linesModel.setFifthLine(new GraphicSignatureLineModel(lines.get(i).first, lines.get(i).second));
					break;
				}
			}

		}
		return linesModel;
	}

	/**
	 * Fills the hidden snapshot layout that doSign turns into the PNG. The id is looked up by
	 * name: graphometric for drawn image types, logo for LOGO or NONE. If no view is found,
	 * nothing is filled and null is returned.
	 */
	private ViewGroup getSnapshotView(ArrayList<Pair<String, String>> lines) {
		GraphicSignatureModel config = profile.getGraphicSignatureConfig();
		SignatureImageType type = config.getSignatureImageType();
		Resources resources = getResources();
		@IdRes final int viewId = (type != SignatureImageType.LOGO && type != SignatureImageType.NONE) ? resources.getIdentifier("snapshot_with_graphometric_image", "id", getPackageName()) : resources.getIdentifier("snapshot_with_logo_image", "id", getPackageName());
		final ViewGroup rootView = findViewById(viewId);
		if (rootView != null) {
			ImageView logoView = rootView.findViewById(R.id.logo);
			if (type != SignatureImageType.NONE && ConfigurationManager.isGraphicSignatureWithLogo(this)) {
					if (profile.getGraphicSignatureConfig().getSignatureImageType() == SignatureImageType.LOGO && (profile.getGraphicSignatureConfig().getCustomLogoBitmap() == null || !profile.getGraphicSignatureConfig().getCustomLogoBitmap().exists())) {
						Bitmap logoBitmap = PrefUtils.getBitmapFromAssetsFile(this, "logo.png");
						try {
							profile.getGraphicSignatureConfig().setCustomLogoBitmap(new ImageFileModel("", BitmapExtensionsKt.toBase64String(logoBitmap)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				logoView.setImageBitmap(profile.getGraphicSignatureConfig().getCurrentImage());
			} else {
				logoView.setVisibility(View.GONE);
			}
			for (int i = 0; i < lines.size(); i++) {
				switch (i) {
					case 0: {
						TextView textView = rootView.findViewById(R.id.line1);
						textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
						textView.setVisibility(View.VISIBLE);
						break;
					}
					case 1: {
						TextView textView = rootView.findViewById(R.id.line2);
						textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
						textView.setVisibility(View.VISIBLE);
						break;
					}
					case 2: {
						TextView textView = rootView.findViewById(R.id.line3);
						textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
						textView.setVisibility(View.VISIBLE);
						break;
					}
					case 3: {
						TextView textView = rootView.findViewById(R.id.line4);
						textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
						textView.setVisibility(View.VISIBLE);
						break;
					}
					case 4: {
						TextView textView = rootView.findViewById(R.id.line5);
						textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
						textView.setVisibility(View.VISIBLE);
						break;
					}

				}
			}
			// A layout pass is requested after the texts change, so the snapshot is measured
			// again.
			rootView.post(new Runnable() {
				@Override
				public void run() {
					rootView.requestLayout();
				}
			});
		}

		return rootView;
	}

	/**
	 * Scales the placeholder's width and the margins and text of its logo, line container and
	 * lines by the factor. The placeholder's height and the logo's width are left as they are.
	 */
	private void scalePlaceholderView(float scaleFactor) {
		ImageView logoImageView = ((ImageView) signaturePlaceholder.findViewById(R.id.logo));
		LinearLayout linesContainerView = ((LinearLayout) signaturePlaceholder.findViewById(R.id.containerLines));
		TextView line1 = ((TextView) signaturePlaceholder.findViewById(R.id.line1));
		TextView line2 = ((TextView) signaturePlaceholder.findViewById(R.id.line2));
		TextView line3 = ((TextView) signaturePlaceholder.findViewById(R.id.line3));
		TextView line4 = ((TextView) signaturePlaceholder.findViewById(R.id.line4));
		TextView line5 = ((TextView) signaturePlaceholder.findViewById(R.id.line5));
		// Opportunely scaled view
		// Placeholder container
		RelativeLayout.LayoutParams placeholderLayoutParams = (RelativeLayout.LayoutParams) signaturePlaceholder.getLayoutParams();
		placeholderLayoutParams.width = (int) (placeholderLayoutParams.width * scaleFactor);
		signaturePlaceholder.setLayoutParams(placeholderLayoutParams);
		// Logo view
		LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams) logoImageView.getLayoutParams();
		logoLayoutParams.height = (int) (logoLayoutParams.height * scaleFactor);
		logoLayoutParams.leftMargin = (int) (logoLayoutParams.leftMargin * scaleFactor);
		logoLayoutParams.topMargin = (int) (logoLayoutParams.topMargin * scaleFactor);
		logoLayoutParams.rightMargin = (int) (logoLayoutParams.rightMargin * scaleFactor);
		logoLayoutParams.bottomMargin = (int) (logoLayoutParams.bottomMargin * scaleFactor);
		logoImageView.setLayoutParams(logoLayoutParams);
		// Lines
		if (linesContainerView != null) {
			LinearLayout.LayoutParams linesContainerLayoutParams = (LinearLayout.LayoutParams) linesContainerView.getLayoutParams();
			linesContainerLayoutParams.leftMargin = (int) (linesContainerLayoutParams.leftMargin * scaleFactor);
			linesContainerLayoutParams.topMargin = (int) (linesContainerLayoutParams.topMargin * scaleFactor);
			linesContainerLayoutParams.rightMargin = (int) (linesContainerLayoutParams.rightMargin * scaleFactor);
			linesContainerLayoutParams.bottomMargin = (int) (linesContainerLayoutParams.bottomMargin * scaleFactor);
			linesContainerView.setLayoutParams(linesContainerLayoutParams);
		}

		// One LayoutParams object, scaled once from line1, is set on all five lines, so they all
		// take line1's margins.
		LinearLayout.LayoutParams textViewlayoutParams = (LinearLayout.LayoutParams) line1.getLayoutParams();
		textViewlayoutParams.leftMargin = (int) (textViewlayoutParams.leftMargin * scaleFactor);
		textViewlayoutParams.topMargin = (int) (textViewlayoutParams.topMargin * scaleFactor);
		textViewlayoutParams.rightMargin = (int) (textViewlayoutParams.rightMargin * scaleFactor);
		textViewlayoutParams.bottomMargin = (int) (textViewlayoutParams.bottomMargin * scaleFactor);
		line1.setLayoutParams(textViewlayoutParams);
		line2.setLayoutParams(textViewlayoutParams);
		line3.setLayoutParams(textViewlayoutParams);
		line4.setLayoutParams(textViewlayoutParams);
		line5.setLayoutParams(textViewlayoutParams);

		// Example: 14 sp at scaledDensity 3 is 42 px, and 42/3*0.8 gives 11.2 sp for every line.
		float textSize = (line1.getTextSize() / getResources().getDisplayMetrics().scaledDensity) * scaleFactor;
		line1.setTextSize(textSize);
		line2.setTextSize(textSize);
		line3.setTextSize(textSize);
		line4.setTextSize(textSize);
		line5.setTextSize(textSize);
	}

	/**
	 * Writes 'label value' into line1 to line5 in list order and shows them. Extra pairs are
	 * ignored, and lines without a pair keep their layout state.
	 */
	private void fillPlaceholderView(ArrayList<Pair<String, String>> lines) {
		for (int i = 0; i < lines.size(); i++) {
			switch (i) {
				case 0: {
					TextView textView = (TextView) signaturePlaceholder.findViewById(R.id.line1);
					textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
					textView.setVisibility(View.VISIBLE);
					break;
				}
				case 1: {
					TextView textView = ((TextView) signaturePlaceholder.findViewById(R.id.line2));
					textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
					textView.setVisibility(View.VISIBLE);
					break;
				}
				case 2: {
					TextView textView = ((TextView) signaturePlaceholder.findViewById(R.id.line3));
					textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
					textView.setVisibility(View.VISIBLE);
					break;
				}
				case 3: {
					TextView textView = ((TextView) signaturePlaceholder.findViewById(R.id.line4));
					textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
					textView.setVisibility(View.VISIBLE);
					break;
				}
				case 4: {
					TextView textView = ((TextView) signaturePlaceholder.findViewById(R.id.line5));
					textView.setText(String.format(Locale.getDefault(), "%s %s", lines.get(i).first, lines.get(i).second));
					textView.setVisibility(View.VISIBLE);
					break;
				}
			}

		}
	}

	/**
	 * Receives the geocoded address on the main handler. It keeps the address only when the
	 * location extra is present or the editable option is on; an empty or missing result becomes
	 * country_not_available.
	 */
	private class AddressResultReceiver extends ResultReceiver {
		AddressResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if (locationInfo != null || ConfigurationManager.isPdfGraphicSignEditableEnabled(FileSignerActivity.this)) {
				addressFound = resultData.getString("com.belvovio.ddna.RESULT_DATA_KEY");

				if (addressFound == null || addressFound.isEmpty()) {
					addressFound = getString(R.string.country_not_available);
				}

				// The preview is patched only when it shows real lines; sample placeholder texts
				// are left as they are.
				if (signaturePlaceholder != null && !ConfigurationManager.showPlaceholderLinesInSignPreview(FileSignerActivity.this)) {
					TextView textView = null;
					// The first line that is empty or already holds the location receives the address
					if (((TextView) signaturePlaceholder.findViewById(R.id.line1)).getText().toString().contains(getString(R.string.location_Label)) || ((TextView) signaturePlaceholder.findViewById(R.id.line1)).getText().toString().isEmpty()) {
						textView = ((TextView) signaturePlaceholder.findViewById(R.id.line1));
					} else if (((TextView) signaturePlaceholder.findViewById(R.id.line2)).getText().toString().contains(getString(R.string.location_Label)) || ((TextView) signaturePlaceholder.findViewById(R.id.line2)).getText().toString().isEmpty()) {
						textView = ((TextView) signaturePlaceholder.findViewById(R.id.line2));
					} else if (((TextView) signaturePlaceholder.findViewById(R.id.line3)).getText().toString().contains(getString(R.string.location_Label)) || ((TextView) signaturePlaceholder.findViewById(R.id.line3)).getText().toString().isEmpty()) {
						textView = ((TextView) signaturePlaceholder.findViewById(R.id.line3));
					} else if (((TextView) signaturePlaceholder.findViewById(R.id.line4)).getText().toString().contains(getString(R.string.location_Label)) || ((TextView) signaturePlaceholder.findViewById(R.id.line4)).getText().toString().isEmpty()) {
						textView = ((TextView) signaturePlaceholder.findViewById(R.id.line4));
					} else {
						textView = ((TextView) signaturePlaceholder.findViewById(R.id.line5));
					}

					if (textView != null) {
						// In the editable layout the line changes only when the profile shows
						// location, matching getGraphicSignLinesArray.
						if (ConfigurationManager.isPdfGraphicSignEditableEnabled(FileSignerActivity.this)) {
							if (profile != null && profile.getGraphicSignatureConfig().getShowLocation()) {
								textView.setVisibility(View.VISIBLE);
								textView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.location_Label), addressFound));
							}
						} else {
							textView.setVisibility(View.VISIBLE);
							textView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.location_Label), addressFound));
						}
					}
				}
			}
		}
	}
}
