/*
 * Shows a PDF from a URL inside a WebView by loading it through an online document viewer, under a
 * title bar with a close button. The caller passes the PDF address and an optional title as intent
 * extras under the two key constants. Without a PDF address the screen finishes at once. A
 * progress bar stays up until a page load finishes, and the back key steps back through the
 * WebView's own history before leaving the screen.
 */
package com.example.borrowersapp;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class EBookReaderActivity extends BaseActivity {

    /**
     * Intent extra keys; onCreate reads the values back under these same constants, so callers
     * must use them.
     */
    public static final String EXTRA_PDF_URL = "EBOOK_PDF_URL";
    public static final String EXTRA_TITLE = "EBOOK_TITLE";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook_reader);

        ImageView btnClose = findViewById(R.id.btnCloseReader);
        TextView tvTitle = findViewById(R.id.tvReaderTitle);
        WebView webView = findViewById(R.id.webViewReader);
        ProgressBar progress = findViewById(R.id.progressReader);

        btnClose.setOnClickListener(v -> finish());

        String pdfUrl = getIntent().getStringExtra(EXTRA_PDF_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // Without a usable title, the layout's default text stays.
        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
        }

        // finish() does not end the method, so the return is needed to skip the WebView setup and
        // loading.
        if (pdfUrl == null || pdfUrl.isEmpty()) {
            finish();
            return;
        }

        // Both settings are applied before loadUrl, so the first page load already has them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished load, including later navigations; hiding an already
                // hidden view does nothing.
                progress.setVisibility(View.GONE);
            }
        });

        // Render the hosted PDF through Google's viewer.
        String viewerUrl = "https://docs.google.com/viewer?embedded=true&url="
                + Uri.encode(pdfUrl);
        // The PDF address above was percent-encoded so its own '?' and '&' stay inside the url
        // parameter; e.g. a.pdf?x=1&y=2 becomes a.pdf%3Fx%3D1%26y%3D2.
        webView.loadUrl(viewerUrl);
    }

    @Override
    public void onBackPressed() {
        // Looked up again because onCreate keeps the WebView only in a local variable; if the view
        // is not found, back behaves normally.
        WebView webView = findViewById(R.id.webViewReader);
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
