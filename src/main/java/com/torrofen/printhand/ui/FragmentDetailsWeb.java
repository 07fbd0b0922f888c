/*
 * Shows a web page or shared content inside an embedded WebView, with an address field, a Go
 * button, a progress bar and a print button. onCreateView inflates the layout and stores the views
 * through the setters. It then wires the chrome and navigation clients and reads the fragment
 * arguments ("intentAction", "intentType", "intentData" and EXTRA_TEXT) to choose what to load
 * first. Plain text is escaped and wrapped in a preformatted HTML page, and some content is read
 * or polled on background threads, then handed back to the WebView with post. A geolocation prompt
 * that needs a runtime permission keeps its origin and callback in fields until
 * onRequestPermissionsResult answers it.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hammermill.premium.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import logging.ErrorLogger;

public class FragmentDetailsWeb extends FragmentDetails {

	private HostActivity host;
	private Button goButton;
	private EditText urlField;
	private WebView webView;
	View rootView;
	/**
	 * Computed once in onCreateView; when true, the print button no longer depends on orientation,
	 * so onConfigurationChanged leaves it alone.
	 */
	boolean tablet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
		// With no container there is no UI to build, and none of the view fields get set.
		if (container == null) {
			return null;
		}

		host = (HostActivity) getActivity();
		rootView = inflater.inflate(R.layout.fragment_web, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tablet = isTablet();
		int orientation = this.getResources().getConfiguration().orientation;
		// updatePrintButton reads rootView and tablet, so it has to run after both are assigned.
		updatePrintButton(orientation);
		setGoButton((Button) rootView.findViewById(R.id.button_go));
		setUrlField((EditText) rootView.findViewById(R.id.enter_url));
		setWebView((WebView) rootView.findViewById(R.id.web_view));
		// When the address field gains focus, the WebView drops its own focus but is told its
		// window still has focus.
		urlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					webView.clearFocus();
					webView.onWindowFocusChanged(true);
				}
			}
		});
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		final TextView captionView = (TextView) rootView.findViewById(R.id.text_web_caption);
		final TextView loadingView = (TextView) rootView.findViewById(R.id.text_web_loading);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Without coarse location, the origin and callback are parked in fields and
				// request code 4566 goes out, and onRequestPermissionsResult completes the prompt.
				// With it already granted, the origin is allowed at once and the decision is not
				// retained.
				if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingOrigin = origin;
					pendingCallback = callback;
					requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 4566);
				} else {
					callback.invoke(origin, true, false);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar reappears only when a new load starts while it is hidden. Progress 40
				// shows "40%", and at 100 both views are hidden again.
				if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
				loadingView.setText(newProgress + "%");
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				captionView.setText(title);
			}

		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				String username = null;
				String password = null;
				// Stored credentials are used only when the handler allows them and WebView
				// returns a pair of exactly two strings; otherwise this method gives the handler
				// no answer.
				if (handler.useHttpAuthUsernamePassword()) {
					String[] up = view.getHttpAuthUsernamePassword(host, realm);
					if (up != null && up.length == 2) {
						username = up[0];
						password = up[1];
					}
				}

				if (username != null && password != null) {
					handler.proceed(username, password);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Each certificate error opens a dialog that can't be dismissed, and the load
				// waits until the user picks continue (proceed) or cancel.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.trust_server).setMessage(R.string.ask_trust_certificate_text).setCancelable(false)
					.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							handler.proceed();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							handler.cancel();
						}
					});
				builder.create().show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				webview.loadUrl(url);
				return true;
			}

		});
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setSupportZoom(false);

		final Bundle bundle = getArguments();
		// The fragment must be created with arguments, because the bundle is used without a null
		// check.
		String intentAction = bundle.getString("intentAction");
		if (intentAction != null && intentAction.equals("ACTION_SEND")) {
			Object data = null;
			// EXTRA_TEXT takes priority over "intentData", and whatever object it holds is turned
			// into text with toString.
			data = bundle.get(Intent.EXTRA_TEXT);
			String dataString = null;
			if (data != null) {
				dataString = data.toString();
			} else {
				dataString = bundle.getString("intentData");
			}
			if (dataString != null) {
				String intentType = bundle.getString("intentType");
				urlField.setText(dataString);
				// For plain text, http, https and file addresses load as pages; any other text is
				// shown inside a pre block with angle brackets escaped, so "a<b" becomes "a&lt;b".
				if ("text/plain".equals(intentType)) {
					if (dataString.startsWith("http:") || dataString.startsWith("https:")) {
						webView.loadUrl(dataString);
					} else if (dataString.startsWith("file:")) {
						webView.loadUrl(dataString);
					} else {
						webView.loadDataWithBaseURL(null, "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><pre style=\"font-size:12pt; white-space:pre-wrap\">" + dataString.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
								+ "</pre></body></html>" , "text/html", "UTF-8", null);
					}
				} else if ("text/html".equals(intentType) && (dataString.startsWith("content:") || dataString.startsWith("http:") || dataString.startsWith("https:"))) {
					// HTML is loaded as a URL only for content, http or https addresses.
					webView.loadUrl(dataString);
				} else {
					// Any other type is handed to the WebView as raw data with its own MIME type.
					webView.loadDataWithBaseURL(null, dataString, intentType, "UTF-8", null);
				}
			}
		}
		if (intentAction != null && intentAction.equals("ACTION_VIEW")) {
			Uri intentData = null;
			if (bundle.getString("intentData") != null) {
				String dataString = bundle.getString("intentData");
				intentData = Uri.parse(dataString);
			}
			String intentType = bundle.getString("intentType");
			if (intentData != null) {
				// The resolver's type is used only when the arguments gave no "intentType".
				String mimeType = host.getContentResolver().getType(intentData);
				if (intentType == null) {
					intentType = mimeType;
				}
				// The field shows only the encoded path, without scheme or host.
				urlField.setText(intentData.getEncodedPath());
				if ("text/plain".equals(intentType)) {
					final Uri fileUri = intentData;
					// The file is read on a background thread and decoded as UTF-8. The page is
					// built inside a Runnable posted to the WebView, because WebView calls belong
					// on the UI thread. loadThread is cleared in finally whether the read succeeds
					// or fails.
					loadThread = new Thread() {
						@Override
						public void run() {
							try {
								sleep(500);
								ParcelFileDescriptor fd = host.getContentResolver().openFileDescriptor(fileUri, "r");
								FileInputStream fstream = new FileInputStream(fd.getFileDescriptor());
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								byte[] buffer = new byte[8192];
								// read returns -1 at the end of the stream, which ends the loop.
								for (int n; (n = fstream.read(buffer)) > 0; ) {
									bytes.write(buffer, 0, n);
								}
								fstream.close();
								String dataString = new String(bytes.toByteArray(), "UTF-8");
								webView.post(new Runnable() {
									public void run() {
										webView.loadDataWithBaseURL(null, "<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><pre style=\"font-size:12pt; white-space:pre-wrap\">" + dataString.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
												+ "</pre></body></html>" , "text/html", "UTF-8", null);
									}
								});
							} catch (Exception e) {
								ErrorLogger.log(e);
							} finally {
								loadThread = null;
							}
						}
					};
					loadThread.start();
				} else if ("file".equals(intentData.getScheme())) {
					webView.loadUrl(intentData.toString());
				} else {
					final String urlString = intentData.toString();
					// The one special host checked here is polled for a download status before
					// loading, unless the type is HTML.
					if ("gmail-ls".equals(intentData.getHost())) {
						if (!"text/html".equals(intentType)) {
							new Thread() {
								@Override
								public void run() {
									// "BEST" in the URL becomes "SIMPLE", and that rewritten URL
									// is both polled (with "/download" added) and loaded.
									String url = urlString.replace("BEST", "SIMPLE");
									ContentResolver resolver = host.getContentResolver();
									Cursor cursor = resolver.query(Uri.parse(url + "/download"), new String[] { "status" }, null, null, null);
									int statusCode = 0;
									if (cursor != null) {
										// poll while the download status stays 192
										for (int i = 0; i < 1000; i++) {
											cursor.moveToFirst();
											statusCode = cursor.getInt(0);
											if (statusCode == 192) {
												try {
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													ErrorLogger.log(e);
												}
												cursor = host.getContentResolver().query(Uri.parse(url + "/download"), new String[] { "status" }, null, null, null);
												if (cursor == null) {
													break;
												}
											} else {
												break;
											}
										}
										if (cursor != null) {
											cursor.close();
										}
									}
									// Only a final status of 200 loads the page; any other status,
									// or no cursor at all, leaves the WebView as it was.
									if (statusCode == 200) {
										webView.post(new Runnable() {
											public void run() {
												webView.loadUrl(url);
											}
										});
									}
								}
							}.start();
						} else {
							webView.loadUrl(urlString);
						}
					} else {
						webView.loadUrl(urlString);
					}
				}
			}
		}
		goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caption shows the loading text until onReceivedTitle replaces it with the
				// page title.
				captionView.setText(R.string.loading__please_wait);
				goToEnteredUrl();
			}
		});
		urlField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed on both key down and up so the field never gets a newline,
				// while loading runs only on up, once per press.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						goToEnteredUrl();
					}
					return true;
				}
				return false;
			}
		});
		return rootView;
	}

	/**
	 * Non-null only while the text-file reader thread is running.
	 */
	Thread loadThread;
	private String pendingOrigin;
	private GeolocationPermissions.Callback pendingCallback;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingCallback must already have been set by a geolocation prompt. An empty
		// grantResults, as after a cancelled request, counts as denied.
		if (requestCode == 4566) {
			boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			pendingCallback.invoke(pendingOrigin, allowed, false);
			Log.i("testest", allowed + "");
		}
	}

	/** Shows the page at {@code url} (a bookmark's): it goes in the address field and is loaded. */
	public void openUrl(String url) {
		urlField.setText(url);
		goToEnteredUrl();
	}

	private void goToEnteredUrl() {
		String url = urlField.getText().toString();
		if (url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		if (url.length() > 0) {
			webView.loadUrl(url);
		}
		try {
			View focusedView = getView().findFocus();
			if (focusedView != null) {
				InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public Button getGoButton() {
		return this.goButton;
	}

	public EditText getUrlField() {
		return this.urlField;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Tablets always use the same print button, so only phones re-pick it on rotation.
		if (!tablet) {
			updatePrintButton(orientation);
		}
	}

	public void setGoButton(Button button) {
		this.goButton = button;
	}

	public void setUrlField(EditText urlEdit) {
		this.urlField = urlEdit;
	}

	public void setWebView(WebView webV) {
		this.webView = webV;
	}
	/**
	 * Tablets and landscape phones use button_print, portrait phones use button_print_2, and the
	 * other button is hidden. The click listener is set again on each call and passes the current
	 * WebView and getType2() to renderWebPage.
	 */
	private void updatePrintButton(int orientation) {
		boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		View printButton = null;
		if (tablet || isLandscape) {
			printButton = rootView.findViewById(R.id.button_print);
			rootView.findViewById(R.id.button_print_2).setVisibility(View.GONE);
		} else {
			printButton = rootView.findViewById(R.id.button_print_2);
			rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
		}
		printButton.setVisibility(View.VISIBLE);
		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityPreviewWebPages.renderWebPage(requireContext(), webView, getType2(), null, null, null);
			}
		});
	}

}
