/*
 * Shows one remote help page in a WebView, picked by the page number and model code from the
 * launching intent. Page 4 always loads a default document; pages 1 to 3 load a model-specific one
 * built from fw, the app language string and the page number. Links inside the page open in the
 * same WebView. When a page title looks like a server error, the view is blanked and a default
 * document is loaded instead.
 */
package com.lanratra.ibraceletplus.smartwristband2.theme.premier;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.R;

public class HtmlContentHelpActivity extends BleFragmentActivity {
    private WebView wvContent;
    private int type = 1;
    private String fw = "S1__";

    @SuppressLint({"DefaultLocale", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bStopService = false;

        setContentView(R.layout.activity_html_content_help);

        ((LinearLayout) findViewById(R.id.llBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        wvContent = (WebView) findViewById(R.id.wvContent);
        WebSettings webSettings = wvContent.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(false);

        Bundle extras = getIntent().getExtras();
        type = extras.getInt("type");
        // The caller must supply "fw"; a missing key gives null and the toUpperCase call below
        // would throw.
        fw = extras.getString("fw");
        // Any number outside 1 to 4 leaves the title as set in the layout.
        switch (type) {
            case 1:
                tvTitle.setText(getResources().getString(R.string.user_manual));
                break;

            case 2:
                tvTitle.setText(getResources().getString(R.string.Solution_Text1));
                break;

            case 3:
                tvTitle.setText(getResources().getString(R.string.Solution_Text2));
                break;

            case 4:
                tvTitle.setText(getResources().getString(R.string.Solution_Text3));
                break;

        }

        if (type == 4) {
            wvContent.loadUrl("http://download.vendor.example:8181/docs/smartwristband/swan_DEFAULT_" + getString(R.string.app_lang) + type);
        } else {
            // The model is upper-cased with "+" spelled out, e.g. fw "s1+x", language "eng" and
            // page 2 end the path with "S1PLUSX_eng2".
            wvContent.loadUrl("http://download.vendor.example:8181/docs/smartwristband/swan_" + fw.toUpperCase().replace("+", "PLUS") + "_" + getString(R.string.app_lang) + type);
        }
        wvContent.setWebViewClient(new WebViewClient(){
            // Loading the URL here and returning true keeps clicked links inside this WebView
            // instead of handing them to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        wvContent.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.i("onReceivedTitle", "onReceivedTitle=" + title);

                // Matching is by substring, so any title that merely contains "Error", "404" or
                // "500" also triggers the fallback.
                if (title.contains("服务器异常") || title.contains("Error") || title.contains("404") || title.contains("500")) {
                    wvContent.loadUrl("about:blank");//避免出现默认的错误界面
                    // Pages 2 and 3 fall back to the default in the app language; pages 1 and 4
                    // fall back to the "eng" default.
                    if (type == 2 || type == 3) {
                        wvContent.loadUrl("http://download.vendor.example:8181/docs/smartwristband/swan_DEFAULT_" + getString(R.string.app_lang) + type);
                        Log.i("onReceivedTitle", "type=" + type);
                    } else {
                        wvContent.loadUrl("http://download.vendor.example:8181/docs/smartwristband/swan_DEFAULT_" + "eng" + type);
                        Log.i("onReceivedTitle", "type=" + type);
                    }
                }
                super.onReceivedTitle(view, title);
            }
        });



    }
}
