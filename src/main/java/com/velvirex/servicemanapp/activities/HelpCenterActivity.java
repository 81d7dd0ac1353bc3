/*
 * Shows a help screen with three tabs (an FAQ list, a tutorials panel and a guides panel),
 * switched by chip-style text views, plus a tutorial video embedded in a WebView. onCreate colors
 * the status bar and inflates the layout. It must then run initViews before setupTutorialVideo and
 * showTab, because both use the view fields initViews fills. showTab is the single place that sets
 * chip styles and panel visibility, so every tab change goes through it. The WebView is paused,
 * resumed and destroyed along with the activity lifecycle.
 */
package com.velvirex.servicemanapp.activities;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvirex.servicemanapp.R;

public class HelpCenterActivity extends AppCompatActivity {

    // Views
    private RecyclerView rvFaq;
    private View layoutTutorials;
    private View layoutGuides;
    private WebView webViewTutorial;

    private TextView chipFaq, chipTutorials, chipGuides;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the window draw the status bar color
        Window window = getWindow();
        // The window only draws the status bar color when this flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#D84315"));

        setContentView(R.layout.activity_help_center);

        initViews();
        setupTutorialVideo();
        // Opening on the FAQ tab gives the chips and panels a defined first state, since showTab
        // is what hides the other panels.
        showTab("faq");
    }

    private void initViews() {
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        rvFaq = findViewById(R.id.rvFaq);
        layoutTutorials = findViewById(R.id.layoutTutorials);
        layoutGuides = findViewById(R.id.layoutGuides);
        webViewTutorial = findViewById(R.id.webViewTutorial);

        chipFaq = findViewById(R.id.chipFaq);
        chipTutorials = findViewById(R.id.chipTutorials);
        chipGuides = findViewById(R.id.chipGuides);

        // Tab Switching Logic
        chipFaq.setOnClickListener(v -> showTab("faq"));
        chipTutorials.setOnClickListener(v -> showTab("tutorials"));
        chipGuides.setOnClickListener(v -> showTab("guides"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupTutorialVideo() {
        WebSettings webSettings = webViewTutorial.getSettings();
        // The embedded player page inside the iframe needs JavaScript and DOM storage to run. The
        // plain WebViewClient keeps page loads inside this view instead of handing them to another
        // app.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webViewTutorial.setWebViewClient(new WebViewClient());
        webViewTutorial.setWebChromeClient(new WebChromeClient());

        // YouTube video embedded in the tutorials tab
        String videoId = "SYeLMu5aMnk";
        // The body has no margin or padding and the iframe is 100% wide and high, so the player
        // fills the whole WebView.
        String videoHtml = "<html><body style='margin:0;padding:0;'>" +
                "<iframe width=\"100%\" height=\"100%\" " +
                "src=\"https://www.youtube.com/embed/" + videoId + "\" " +
                "frameborder=\"0\" allowfullscreen></iframe>" +
                "</body></html>";

        // Loading the HTML string with an https base URL gives the inline page that site as its
        // base and origin, instead of an opaque data origin. The last argument leaves no history
        // URL.
        webViewTutorial.loadDataWithBaseURL("https://www.youtube.com", videoHtml, "text/html", "utf-8", null);
    }

    /**
     * Resets every chip and hides every panel, then highlights and shows only the one that
     * matches. A value other than "faq", "tutorials" or "guides" leaves all three panels hidden
     * and no chip highlighted.
     */
    private void showTab(String tab) {
        // Reset all chips with XML background + Tint list
        chipFaq.setBackgroundResource(R.drawable.circle_background_white);
        chipFaq.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F3F4F6")));
        chipFaq.setTextColor(Color.parseColor("#6B7280"));

        chipTutorials.setBackgroundResource(R.drawable.circle_background_white);
        chipTutorials.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F3F4F6")));
        chipTutorials.setTextColor(Color.parseColor("#6B7280"));

        chipGuides.setBackgroundResource(R.drawable.circle_background_white);
        chipGuides.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F3F4F6")));
        chipGuides.setTextColor(Color.parseColor("#6B7280"));

        // Hide all content
        rvFaq.setVisibility(View.GONE);
        layoutTutorials.setVisibility(View.GONE);
        layoutGuides.setVisibility(View.GONE);

        // Show selected
        switch (tab) {
            case "faq":
                chipFaq.setBackgroundResource(R.drawable.button_login_background);
                // The tint must be cleared here because the reset above put a grey tint on this
                // chip, and that tint would otherwise color over the selected drawable.
                chipFaq.setBackgroundTintList(null);
                chipFaq.setTextColor(Color.WHITE);
                rvFaq.setVisibility(View.VISIBLE);
                break;
            case "tutorials":
                chipTutorials.setBackgroundResource(R.drawable.button_login_background);
                chipTutorials.setBackgroundTintList(null);
                chipTutorials.setTextColor(Color.WHITE);
                layoutTutorials.setVisibility(View.VISIBLE);
                break;
            case "guides":
                chipGuides.setBackgroundResource(R.drawable.button_login_background);
                chipGuides.setBackgroundTintList(null);
                chipGuides.setTextColor(Color.WHITE);
                layoutGuides.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the WebView's extra processing together with the activity while the
        // screen is not in front.
        if (webViewTutorial != null)
            webViewTutorial.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webViewTutorial != null)
            webViewTutorial.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webViewTutorial != null) {
            // The WebView is destroyed before super.onDestroy, so it releases its resources while
            // the activity is still being torn down.
            webViewTutorial.destroy();
        }
        super.onDestroy();
    }
}
