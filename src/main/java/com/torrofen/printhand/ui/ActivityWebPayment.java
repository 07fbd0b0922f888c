/*
 * Runs a payment in a WebView. onCreate configures the view, posts the request built by
 * PaymentUrlParser.Builder, and flushes PaymentRecorder. Every navigation goes through
 * handlePaymentUrl. When it recognises a result URL, it turns the status into the activity result,
 * records the transaction and finishes.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.billing.payment.PaymentRecorder;
import com.torrofen.printhand.billing.payment.PaymentUrlParser;
import com.torrofen.printhand.util.DeviceUtils;
import com.hammermill.premium.R;

public class ActivityWebPayment extends HostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suppressTitle = true;
        setContentView(R.layout.activity_paypal_payment);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        final TextView loadingText = (TextView) findViewById(R.id.text_web_loading);
        final WebView webView = (WebView) findViewById(R.id.web_view);
        setupWebView(progressBar, loadingText, webView);
        // If building or posting the request throws, the trace is printed and the page stays
        // empty. PaymentRecorder.flush runs in either case.
        try {
            PaymentUrlParser parser = buildPaymentRequest();
            webView.postUrl(parser.getUrl(), parser.getPostData().getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }
        PaymentRecorder.flush();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(final ProgressBar progressBar, final TextView loadingText, WebView webView) {
        webView.requestFocus(View.FOCUS_DOWN);
        //Fall back to software rendering when hardware layers are not supported
        if (!DeviceUtils.supportsHardwareLayers()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");
        //Show page loading progress
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                updateProgress(newProgress, progressBar, loadingText);
            }
        });
        // Hands every navigation to handlePaymentUrl; returning true there stops the WebView from
        // loading the URL.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handlePaymentUrl(url);
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void updateProgress(int progress, ProgressBar progressBar, TextView loadingText) {
        // The bar and its label are shown only below 100 and hidden again at exactly 100, so a
        // page that loads to 100 leaves neither on screen.
        if (progress < 100 && progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }

        progressBar.setProgress(progress);
        loadingText.setText(String.format("%d%%", progress));
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        }
    }

    private boolean handlePaymentUrl(String url) {
        if (PaymentUrlParser.isResultUrl(url)) {
            // The status is compared without regard to case. SUCCESS sets result code 2766; any
            // other status sets RESULT_CANCELED.
            if (PaymentUrlParser.getStatus(url).equalsIgnoreCase("SUCCESS")) {
                setResult(2766);
            } else {
                setResult(RESULT_CANCELED);
            }
            // The transaction id and status are recorded for every result URL, successful or not,
            // before the activity finishes.
            PaymentRecorder.record(PaymentUrlParser.getTransactionId(url), PaymentUrlParser.getStatus(url));
            finish();
            return true;
        }
        // Non-result URLs return false, so the WebView loads them itself.
        return false;
    }

    private PaymentUrlParser buildPaymentRequest() {
        return new PaymentUrlParser.Builder().build();
    }
}
