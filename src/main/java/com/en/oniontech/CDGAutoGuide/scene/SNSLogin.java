/*
 * Hosts a web login page whose URL arrives in the LOAD_UI extra, then reads the PIN shown on the
 * result page and hands it to SNSManager as a TWITTER login. After each page load, the
 * WebViewClient injects script that sends the innerHTML of the oauth_pin element to
 * MyJavaScriptInterface, registered as HTMLOUT. That callback always closes the activity.
 */
package com.en.oniontech.CDGAutoGuide.scene;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSContext;
import com.en.oniontech.CDGAutoGuide.module.sns.SNSManager;
import com.en.oniontech.common.lang.LOG;
import com.en.oniontech.common.ui.DefaultActivity;

import twitter4j.TwitterException;

public class SNSLogin extends DefaultActivity implements SNSContext {

    public SNSLogin() {
        super(SNSLogin.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scene_twitter_login);

        setUI();
    }

    private void setUI() {
        WebView web = (WebView) findViewById(R.id.webview_twitter_login);
        // JavaScript must be enabled for the script injected in onPageFinished to run and reach
        // the HTMLOUT bridge.
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        web.loadUrl(getIntent().getStringExtra("LOAD_UI"));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LOG.Log_DEV(TAG, "shouldOverrideUrlLoading url : " + url);
                // Returning true stops the WebView from following any link or redirect, so only
                // the page from the first URL is ever shown.
                return true;
            }

            // Hands the PIN element's contents to the JavaScript interface once the page is loaded
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:window.HTMLOUT.showHTML(document.getElementById('oauth_pin').innerHTML);");
                super.onPageFinished(view, url);
            }
        });
    }

    private boolean pinOkFlag = false;

    public class MyJavaScriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showHTML(String html) throws TwitterException {
            // The PIN is the text between the first <code> and the last </code>; for
            // "<code>1234</code>" istart is 6 and iend is 10, giving "1234". With no closing tag,
            // iend is -1, which is below istart, so the PIN is empty.
            int istart = html.indexOf("<code>") + 6;
            int iend = html.lastIndexOf("</code>");

            String pin = iend >= istart ? html.substring(istart, iend) : "";

            if (pin.length() > 0) {
                pinOkFlag = true;
            }
            else {
                pinOkFlag = false;
            }

            if (pinOkFlag) {
                SNSManager.getInstance().loginSNSEnd("TWITTER", pin);
            }

            // The activity closes after the first report from a loaded page, whether or not a PIN
            // was found.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
