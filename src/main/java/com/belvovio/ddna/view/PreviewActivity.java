/*
 * Shows a file received as the EXTRA_STREAM uri. A background PrepareFileTask copies it into the
 * cache directory and extracts CMS-signed content into a separate preview file. prepareLayout then
 * picks the PDF viewer or a WebView; containers still ending in .tsd, .m7m or .p7m first pass
 * through UnwrapContentFileTask. The static fileUri is reassigned along the way: first the
 * incoming uri, then the preview file, then any unwrapped content. originalFileUri keeps the
 * incoming uri, and sharing works from it.
 */
package com.belvovio.ddna.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belvovio.ddna.BuildConfig;
import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.adapter.MenuOptionsAdapter;
import com.belvovio.ddna.controller.exception.UnwrapContentFileException;
import com.belvovio.ddna.controller.security.Bit4idWebClient;
import com.belvovio.ddna.controller.task.AsyncTaskResult;
import com.belvovio.ddna.controller.task.CryptokiAsyncTask;
import com.belvovio.ddna.controller.task.UnwrapContentFileTask;
import com.belvovio.ddna.controller.utils.FileUtils;
import com.belvovio.ddna.controller.utils.FontUtils;
import com.belvovio.ddna.core.Logger;
import com.belvovio.ddna.core.helpers.ShareActivityHelper;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.cms.CMSSignedData;

public class PreviewActivity extends TaskActivity implements OnPageChangeListener, OnLoadCompleteListener {
	
	private static final String LOG_TAG = "PreviewActivity";
	private String fileName;
	private String absPath;
	private PDFView pdfView;
	private WebView webView;
	/**
	 * Updated by onPageChanged and passed as defaultPage whenever the PDF is loaded again, so a
	 * reload keeps the reader's page.
	 */
	private int currentPage = 0;
	/**
	 * Static, so the value is shared by every instance of this activity; the preview, open and
	 * title code all read whichever uri was assigned last.
	 */
	private static Uri fileUri;
	private Uri intentUri;
	private static Uri originalFileUri;
	private static String mimeType;
	private String previewFilePath;
	private String originalFilePath;
	private String originalFileName;
	
	private LinearLayout mainLayout;
	private View layout;
	private LayoutInflater inflater;
	private BottomSheetDialog actionsModalDialog;
	private CustomProgressDialog _pd = null;
	private enum VisualizationTypes {PDF,WEBVIEW};
	/**
	 * Must be set before prepareForPreview runs, because that method inflates its layout based on
	 * this value.
	 */
	private VisualizationTypes visualizationType;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_view);

		setupHeader(true);


        mainLayout = (LinearLayout) findViewById(R.id.content_view);
        inflater =(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		intent = getIntent();

		// Kept so prepareLayout can force the PDF viewer when the sender declared application/pdf,
		// even if FileUtils does not detect a PDF.
		mimeType = (String) intent.getExtras().get("mime_type");
		
		intentUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
		fileUri = intentUri;
		originalFileUri = intentUri;
		// With no stream there is nothing to copy, so a message is shown and no task is started.
		if (fileUri == null) {
			Logger.error("FileUriPreview","fileUri is null");
			showMessage(getString(R.string.preview_not_available), true, true);
			return;
		}
		
		final PrepareFileTask task = new PrepareFileTask(PreviewActivity.this, getString(R.string.loading_file));
		task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Boolean>() {
			@Override
			public void taskCompleted(AsyncTaskResult<Boolean> result) {
				// On success the task's three paths are copied into the activity before any layout
				// work reads previewFilePath.
				if (result.getValue()) {
					previewFilePath = task.getPreviewFilePath();
					originalFilePath = task.getOriginalFilePath();
					originalFileName = task.getOriginalFileName();
					// Views may only be touched on the UI thread; runOnUiThread posts the layout
					// work there, or runs it at once if already on it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PreviewActivity.this.prepareLayout();
							PreviewActivity.this.hideNavigationBar();
						}
					});
				} else {
					showMessage(getString(R.string.unable_to_read_file), true);
				}
			}
		});
		task.execute(intentUri);

		FontUtils.setAllTextView(this.findViewById(R.id.fullscreen_content_controls),getApplicationContext());
	}

	private void prepareLayout() {
		// From here on fileUri names the local preview file, not the incoming uri, so later steps
		// read the cached copy.
		fileUri = Uri.fromFile(new File(previewFilePath));
		absPath = fileUri.toString();
		if(fileName == null) fileName = FileUtils.getFileName(this, fileUri);

		//Setting layout for pdf files
		if(FileUtils.isPDF(fileUri,this) || mimeType.equals("application/pdf")) {
			visualizationType = VisualizationTypes.PDF;
			prepareForPreview();

		} else {
			//WEBVIEW, unwrapping signed containers first
			if(fileUri.getPath().endsWith(".tsd")|| fileUri.getPath().endsWith(".m7m") || fileUri.getPath().endsWith(".p7m")){
				getOriginalContent();
			}
			else{
				visualizationType = VisualizationTypes.WEBVIEW;
				prepareForPreview();
			}

		}
	}

	/**
	 * The viewer is chosen only after unwrapping finishes. Any failure shows a message and closes
	 * the activity; an UnwrapContentFileException supplies its own message when it has one.
	 */
	private void getOriginalContent(){
		final UnwrapContentFileTask task = new UnwrapContentFileTask(this, getString(R.string.loading_file));
		task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Uri>(){
			@Override
			public void taskCompleted(AsyncTaskResult<Uri> result) {
				if (result.getException() instanceof UnwrapContentFileException) {
					UnwrapContentFileException exception = (UnwrapContentFileException)result.getException();
					showMessage(exception.getMessage() != null? exception.getMessage() : String.format(getString(R.string.file_access_error_generic), fileUri), true);
					finish();
				} else if (result.getException() != null) {
					showMessage(String.format(getString(R.string.file_access_error_generic), fileUri), true);
					finish();
				} else {

					Uri uri = result.getValue();
					fileUri = uri;

					// The extension keeps its leading dot and the comparison is case-sensitive:
					// "doc.pdf" gives ".pdf" and opens the PDF viewer, while ".PDF" falls through
					// to the WebView.
					String extension = FileUtils.getFileExtension(fileUri.getPath());


					if (extension.equals(".pdf")) {
						visualizationType = VisualizationTypes.PDF;
					}
					else {
						visualizationType = VisualizationTypes.WEBVIEW;
					}
					prepareForPreview();
				}
			}
		});

		task.execute(fileUri);
	}

	
	/**
	 * Copies the current fileUri content into a file, exposes it through this package's
	 * FileProvider and hands it to whichever app handles ACTION_VIEW for its MIME type.
	 */
	public void openPreview(View view) {
		try {
			InputStream stream = getContentResolver().openInputStream(fileUri);
			File handler = FileUtils.getFileHandler(stream, FileUtils.getFileName(this, fileUri), getApplicationContext());

			String tmpFilePath = handler.getPath();

			MimeTypeMap myMime = MimeTypeMap.getSingleton();
			Intent newIntent = new Intent(Intent.ACTION_VIEW);

			String fileName = FileUtils.getFileName(this, fileUri);
			String fileExtension = FileUtils.getFileExtension(fileName);

			//Remove information about duplicate filename: ".docx(1)" => ".docx"
			if(fileExtension.endsWith(")")) {
				fileExtension = fileExtension.substring(0,fileExtension.lastIndexOf("(")).trim();
			}

			// MimeTypeMap expects an extension without a dot, so ".docx" is looked up as "docx";
			// an unknown extension yields a null type.
			String mimeType = myMime.getMimeTypeFromExtension(fileExtension.replaceFirst("^\\.", ""));
			String tmpFileUri = FileProvider.getUriForFile(
					PreviewActivity.this,
					(getPackageName() + ".fileprovider"),
					new File(tmpFilePath)).toString();

			// Encoded spaces in the provider uri are turned back into literal spaces before the
			// intent is built.
			newIntent.setDataAndType(Uri.parse(tmpFileUri.replace("%20"," ")), mimeType);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The read grant lets the receiving app open the provider uri without other
			// permission.
			newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );


			startActivity(newIntent);

		} catch (IOException e) {
			CrashHandler.logException(e);
			PreviewActivity.this.showMessage(e.getMessage(), true);
		}
				
	}
	
	public void share(View view) {
		// Shares from the uri the activity was started with, not from the preview or unwrapped
		// file.
		openShareDialog(originalFileUri);
	}
	
	private void openShareDialog(final Uri uri) {
		try {
			final String signedFilePath = FileUtils.saveTemporaryFileWithUriData(PreviewActivity.this, uri);
			// The saved copy is classified by suffix alone: containers are unwrapped so the user
			// can choose what to share, and anything else is shared directly.
			if (signedFilePath.endsWith(".tsd") || signedFilePath.endsWith(".m7m") || signedFilePath.endsWith(".p7m")) {

				final UnwrapContentFileTask task = new UnwrapContentFileTask(PreviewActivity.this, getString(R.string.loading_file));
				task.setTaskCompletedListener(new CryptokiAsyncTask.OnTaskCompletedListener<Uri>() {
					@Override
					public void taskCompleted(AsyncTaskResult<Uri> result) {
						if (result.getException() != null) {
							result.getException().printStackTrace();
							showMessage(String.format(getString(R.string.file_access_error_generic), uri), true);
						} else {

								Uri fileUri = result.getValue();

								// file is the saved signed container and tempFile the content
								// unwrapped from it; showSharingFilesDialog offers both.
								File file = com.belvovio.bit4utils.io.FileUtils.getFileForUri(PreviewActivity.this, Uri.parse(signedFilePath));
								File tempFile = com.belvovio.bit4utils.io.FileUtils.getFileForUri(PreviewActivity.this, fileUri);
								showSharingFilesDialog(file, tempFile);
						}
					}
				});
				task.execute(Uri.parse(signedFilePath));
			}
			else{
                try {
                    ShareActivityHelper.share(this, com.belvovio.bit4utils.io.FileUtils.getFileForUri(this, Uri.parse(signedFilePath)).getPath());
                }catch (Exception e){
                    showMessage(e.getMessage(),true);
                }
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void showSharingFilesDialog(final File file, final File tempFile) {
		// The adapter reports a tap by the option's string resource id, which handleSharingAction
		// matches; Cancel matches neither branch, so it only dismisses the dialog.
		int[] options = {R.string.share_original_file, R.string.share_signed_file, R.string.action_cancel};
		actionsModalDialog = showModalDialog(getString(R.string.share), options, null, new MenuOptionsAdapter.OnOptionClickedListener() {
			@Override
			public void onOptionClicked(View view, int which_option_clicked) {
				try {
					handleSharingAction(which_option_clicked, file, tempFile);
					// Reached only when sharing did not throw; after an exception the dialog stays
					// open.
					actionsModalDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		actionsModalDialog.show();
	}

	private void handleSharingAction(int which_option_clicked, File file, File tempFile) throws Exception {
		// The original option shares the unwrapped content and the signed option shares the
		// container.
		if (which_option_clicked == R.string.share_original_file) {
			ShareActivityHelper.share(this, tempFile.getAbsolutePath());
		} else if (which_option_clicked == R.string.share_signed_file) {
			ShareActivityHelper.share(this, file.getAbsolutePath());
		}
	}

	
	@Override
	public void onPageChanged(int page, int pageCount) {
		currentPage = page;
		setTitle(String.format("%s %s / %s", fileUri, page + 1, pageCount));
	}

	/**
	 * Runs off the UI thread and writes its results into its own fields; the activity reads them
	 * through the getters only once taskCompleted reports success.
	 */
	class PrepareFileTask extends CryptokiAsyncTask<Uri, Boolean> {
		private String previewFilePath;
		private String originalFilePath;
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

		PrepareFileTask(Activity activity, String description) {
			super(activity, description);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Uri... params) {
			boolean success = false;

			// Called with no uri, the task reports failure without touching any file.
			if (params.length == 0) {
				return new AsyncTaskResult<Boolean>(success);
			}

			Uri uri = params[0];
			// For content uris the file name comes from the provider's DISPLAY_NAME column and the
			// bytes are copied from an opened file descriptor.
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				ContentResolver cr = getContentResolver();
				try {
					ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
					if (pfd != null) {
						Cursor cursor = cr.query(uri, null, null, null, null);

						cursor.moveToFirst();
						originalFileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
						originalFilePath = getCacheDir() + "/"+getOriginalFileName();

						// The display name comes from another app; a name such as "../x" resolves
						// outside the cache directory, so the copy is skipped and success stays
						// false.
						if (isInsideCacheDir(new File(originalFilePath))) {
							success = FileUtils.copyFile(pfd.getFileDescriptor(), new File(originalFilePath));
						}
					}

				} catch (IOException e) {
					CrashHandler.logException(e);
					e.printStackTrace();
				}
			} else {
				// Any other scheme is read as a plain file path; a path that does not exist leaves
				// success false.
				File uriFile = new File(uri.getPath());
				if (uriFile.exists()) {
					originalFileName = uriFile.getName();
					originalFilePath = getCacheDir() + "/"+originalFileName;

					success = FileUtils.copyFile(uri.getPath(), originalFilePath);
				}
			}

			// originalFilePath is only dependable after a successful copy, so the file object is
			// built only then.
			File f = success ? new File(originalFilePath) : null;
			if (success && f.exists()) {
				// Signed files are replaced by their extracted content for preview; if extraction
				// throws, the whole task reports failure.
				if (FileUtils.isP7M(f, getContext())) {

					try {

						previewFilePath = extractContentFromP7M(f);
						success = true;
					} catch (Exception e) {
						success = false;
						CrashHandler.logException(e);
						e.printStackTrace();
					}

				}
				else {
					// Unsigned files are previewed from the cached copy itself.
					previewFilePath = originalFilePath;
				}
			}
			return new AsyncTaskResult<Boolean>(success);
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			super.onPostExecute(result);
		}

		/**
		 * Both paths are canonicalised so "..", "." and links are resolved before comparing. The
		 * separator is appended so a sibling such as ".../cache2/a" is not taken for a file under
		 * ".../cache".
		 */
		private boolean isInsideCacheDir(File file) throws IOException {
			String basePath = getCacheDir().getCanonicalPath();
			return file.getCanonicalPath().startsWith(basePath + File.separator);
		}
		
		/**
		 * Writes the signed content to "temp7m-" plus the name with one trailing .p7m removed
		 * (matched case-insensitively), so "contract.pdf.p7m" becomes "temp7m-contract.pdf". If
		 * the output is itself signed it is unwrapped again, each level adding another prefix.
		 */
		private String extractContentFromP7M(File p7mFile) throws Exception {
			FileInputStream fis = new FileInputStream(p7mFile);
			CMSSignedData cmsSignedData = new CMSSignedData(fis);
			String fileName = p7mFile.getName();
			if (fileName.toLowerCase().endsWith(".p7m")) {
				fileName = fileName.substring(0, fileName.length() - 4);
			}
			File destFile = new File(getCacheDir() + "/temp7m-"+fileName);
			// An output left by an earlier preview of the same name is removed before writing.
			if (destFile.exists()) {
				destFile.delete();
			}
			FileOutputStream fos = new FileOutputStream(destFile);
			cmsSignedData.getSignedContent().write(fos);
			fos.close();
			// Nested signatures are unwrapped recursively
			if (FileUtils.isP7M(destFile, getContext())) {
				return extractContentFromP7M(destFile);
			}
			return destFile.getPath();
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}

	
	/**
	 * Shows the file name, replaces the content area with the viewer layout for visualizationType
	 * and loads fileUri into it. It may run again for the same activity, so each time it clears
	 * what was shown before.
	 */
	private void prepareForPreview() {
		TextView fileNameView = (TextView) findViewById(R.id.fileNameView);
		fileNameView.setText(FileUtils.getFileNameAndExtensionOnly(fileName));

		layout = null;

		if(visualizationType == VisualizationTypes.PDF) {
			layout = inflater.inflate(R.layout.content_previewer, null);
			mainLayout.removeAllViews();
			mainLayout.addView(layout);
			pdfView = (PDFView) findViewById(R.id.pdfViewreal);
			// Clears any document loaded by an earlier call before this load.
			pdfView.destroyDrawingCache();
			pdfView.recycle();
					
			pdfView.fromUri(fileUri)
					.enableSwipe(true) // allows to block changing pages using swipe
					.enableDoubletap(true)
					.defaultPage(currentPage)
					.onPageChange(this)
					.enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
					.onLoad(this)
					.scrollHandle(new DefaultScrollHandle(this))
					.load();
			
		} else {
			layout = inflater.inflate(R.layout.content_filesigner, null);
			mainLayout.removeAllViews();
			mainLayout.addView(layout);
			webView = (WebView) findViewById(R.id.filewebview);
			FileUtils.isMSOfficeFile(FileUtils.getFileName(this,fileUri));
			// Remote WebView debugging is switched on only in debug builds.
			WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
			webView.loadUrl(fileUri.toString());
			webView.setInitialScale(50);
			webView.getSettings().setAllowFileAccess(true);
			// The document's own scripts don't run: scripts are on only for the checks once it is loaded
			webView.getSettings().setJavaScriptEnabled(false);
			webView.getSettings().setUseWideViewPort(true);
			webView.setBackgroundColor(0xffffffff);

			// The client turns scripts off as each page load starts and on when it ends, so only
			// the snippets injected in onPageLoadEnd run.
			Bit4idWebClient webViewClient = new Bit4idWebClient(this);
			webViewClient.setPageLoadListener(new Bit4idWebClient.OnPageLoadListener() {
				@Override
				public void onPageLoadStart(String url) {
					webView.getSettings().setJavaScriptEnabled(false);
				}
				
				@Override
				public void onPageLoadError(String url, int errorCode, boolean isMainFrame) {
				}
				
				@Override
				public void onPageLoadEnd(String url) {
					webView.getSettings().setJavaScriptEnabled(true);

					// Show a "preview not available" message when the page body is empty
					String message = getResources().getString(R.string.preview_not_available);
					// The snippet appends the preview_not_available message only when the body
					// exists and has no child nodes; otherwise it does nothing.
					String js_code = "javascript: var x = document.getElementsByTagName(\"BODY\")[0];";
					js_code += "javascript: if (x != undefined && x.hasChildNodes()==false) {";
					js_code += "para = document.createElement('P');";
					js_code += "para.setAttribute('style', 'font-size: 30px; color: #ffffff; text-align:center; margin: 0px auto; width:100%; font-weight:bold');";
					js_code += "var t = document.createTextNode('"+message+"');";
					js_code += "para.appendChild(t);";
					js_code += "x.appendChild(para);";
					js_code += "}else{}";
					webView.loadUrl(js_code);

					// Only image, video and audio types get the background from
					// preview_background. Masking with 0xffffff drops the alpha byte, so
					// 0xff336699 is written as "336699".
					String type = getContentResolver().getType(fileUri);
					if(type != null	&& (type.contains("image") || type.contains("video") || type.contains("audio")) )	{
						String jsonString = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var style = document.createElement('style');style.type = 'text/homepage.css';style.innerHTML = 'body {background:#"+
								Integer.toHexString(getResources().getColor(R.color.preview_background) & 0xffffff)+" !important}';"+
						"parent.appendChild(style)})()";
						webView.loadUrl(jsonString);
					}
				}
			});
			webView.setWebViewClient(webViewClient);
			// Pinch zoom works while the on-screen zoom buttons stay hidden.
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
		}
	}

	@Override
	public void loadComplete(int nbPages) {

	}

}
