/*
 * Shows a first-launch consent screen that either forwards straight to MainActivity when consent
 * is already stored, or waits for the user to decide. Agreeing persists consent through
 * ConsentStorage, initializes SDKs, marks consent in SolarEngineer, then opens MainActivity and
 * finishes this activity. Declining switches the same layout into a decline state, and declining
 * again or pressing back there closes every activity in the task. Links inside the intro and
 * decline text open a lazily built bottom sheet whose WebView keeps every navigation, including
 * new-window requests, inside itself.
 */
package com.evbevio.app.consent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evbevio.app.MainActivity;
import com.evbevio.app.R;
import com.evbevio.app.plugins.SdkInitializer;
import com.evbevio.app.solarengine.SolarEngineer;

/**
 * 首启隐私同意页
 */
public class ConsentGateActivity extends AppCompatActivity {

    /**
     * Each URL is loaded into the agreement sheet when its clickable span is tapped, and the same
     * constant backs the link in both the intro line and the decline line.
     */
    private static final String USER_AGREEMENT_URL =
            "https://www.app.example/activities/468ad794ccc7408d81757fd91be003ec?noHeader=1";
    private static final String PRIVACY_POLICY_URL =
            "https://www.app.example/activities/7a354f41ead34f719eb49576e5292d00?noHeader=1";

    /**
     * Set on the first agree and never cleared, so repeated taps before finish() do not persist
     * consent or initialize SDKs a second time.
     */
    private boolean navigating = false;
    private TextView titleView;
    private TextView introView;
    private TextView declineLineTwoView;
    private TextView primaryButton;
    private TextView secondaryButton;
    private View consentGroup;
    private View declineGroup;
    private View primaryLoadingView;
    /**
     * Drives the title, group visibility and button texts, and onBackPressed and the secondary
     * button read it to choose between showing the decline state and exiting.
     */
    private ViewState currentState = ViewState.CONSENT;
    /**
     * Kept so switchState can reapply the loading look after a state change, because
     * setPrimaryLoading also picks the button text from the current state.
     */
    private boolean isPrimaryLoading = false;
    /**
     * Built on the first link tap and reused for every later tap, then torn down in onDestroy.
     */
    private BottomSheetDialog agreementDialog;
    private WebView agreementWebView;
    private TextView agreementTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning users never see the layout: the same SDK init and consent marking as
        // handleAgree run, and the method returns before setContentView.
        if (ConsentStorage.isConfirmed(this)) {
            SdkInitializer.initializeIfNeeded(getApplicationContext());
            SolarEngineer.getInstance().markConsentGranted(getApplicationContext());
            proceedToApp();
            return;
        }
        setContentView(R.layout.activity_consent_gate);
        setupViews();
    }

    private void setupViews() {
        consentGroup = findViewById(R.id.group_consent_main);
        declineGroup = findViewById(R.id.group_consent_decline);
        titleView = findViewById(R.id.tv_consent_title);
        introView = findViewById(R.id.tv_consent_intro);
        declineLineTwoView = findViewById(R.id.tv_consent_decline_line_two);
        primaryButton = findViewById(R.id.btn_consent_confirm);
        secondaryButton = findViewById(R.id.btn_consent_exit);
        primaryLoadingView = findViewById(R.id.progress_consent_confirm);

        // Both text lines get their spans up front, since switchState only toggles visibility and
        // never rebuilds this text.
        bindIntroLinks();
        bindDeclineLinks();

        primaryButton.setOnClickListener(v -> handlePrimaryAction());
        secondaryButton.setOnClickListener(v -> handleSecondaryAction());
        // Forces the CONSENT texts and visibility whatever the layout defaults are;
        // setPrimaryLoading(false) then sets the confirm text and hides the progress view.
        switchState(ViewState.CONSENT);
        setPrimaryLoading(false);
    }

    /**
     * Reached from the primary button in either state, so the positive button on the decline
     * screen also counts as agreeing.
     */
    private void handleAgree() {
        if (navigating) {
            return;
        }
        navigating = true;
        // Disables the button and shows the spinner before the initialization calls run on this
        // thread.
        setPrimaryLoading(true);
        ConsentStorage.markConfirmed(this);
        SdkInitializer.initializeIfNeeded(getApplicationContext());
        SolarEngineer.getInstance().markConsentGranted(getApplicationContext());
        proceedToApp();
    }

    private void proceedToApp() {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of stacking
        // a new one; finish() removes this gate and the zero transition suppresses the animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Each tap loads its own url and title into the one shared sheet, so switching between the two
     * documents replaces the previous page rather than opening a second sheet.
     */
    private void openAgreementSheet(String url, String title) {
        ensureAgreementSheet();
        if (agreementTitleView != null) {
            agreementTitleView.setText(title);
        }
        if (agreementWebView != null) {
            agreementWebView.loadUrl(url);
        }
        if (agreementDialog != null) {
            agreementDialog.show();
        }
    }

    /**
     * The non-null dialog is the guard, so views and WebView clients are wired only once per
     * activity instance.
     */
    private void ensureAgreementSheet() {
        if (agreementDialog != null) {
            return;
        }
        View sheetView = LayoutInflater.from(this).inflate(R.layout.layout_consent_agreement_sheet, null);
        agreementDialog = new BottomSheetDialog(this);
        agreementDialog.setContentView(sheetView);
        // Outside taps are ignored, leaving the sheet's back and close buttons to dismiss it.
        agreementDialog.setCanceledOnTouchOutside(false);
        // On show the sheet is forced fully expanded, and with collapse skipped and peek set to
        // its full height a downward drag hides it instead of leaving it half open.
        agreementDialog.setOnShowListener(dialogInterface -> {
            View bottomSheet = agreementDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
                behavior.setPeekHeight(bottomSheet.getHeight());
            }
        });

        agreementWebView = sheetView.findViewById(R.id.web_agreement);
        agreementTitleView = sheetView.findViewById(R.id.tv_agreement_title);
        TextView backButton = sheetView.findViewById(R.id.btn_agreement_back);
        TextView closeButton = sheetView.findViewById(R.id.btn_agreement_close);

        if (agreementWebView != null) {
            WebSettings settings = agreementWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadWithOverviewMode(true);
            // target="_blank" / window.open 兜底：
            // 优先把 hitTest extra 里的 URL 在同一个 WebView 里加载。
            agreementWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // For a tapped link the hit test extra holds the link URL, so it is loaded in
                    // place and false declines creating a new window.
                    WebView.HitTestResult hitTestResult = view.getHitTestResult();
                    String data = hitTestResult != null ? hitTestResult.getExtra() : null;
                    if (data != null && !data.isEmpty()) {
                        view.loadUrl(data);
                        return false;
                    }
                    // 没有 extra URL 时，用临时 WebView 接收一次 URL，然后在原 WebView 里加载
                    WebView transientWebView = new WebView(view.getContext());
                    transientWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView transientView, WebResourceRequest request) {
                            view.loadUrl(request.getUrl().toString());
                            transientView.destroy();
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView transientView, String url) {
                            view.loadUrl(url);
                            transientView.destroy();
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView transientView, String url) {
                            view.loadUrl(url);
                            transientView.destroy();
                        }
                    });
                    // The onCreateWindow handshake: the new WebView goes into the message's
                    // transport, the message must be sent, and true reports that a window was
                    // supplied.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(transientWebView);
                    resultMsg.sendToTarget();
                    return true;
                }
            });
            // Returning true after loadUrl keeps links inside this WebView; both overloads are
            // overridden because older platform versions call only the String one.
            agreementWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // 所有跳转都留在当前 WebView，不打开系统浏览器。
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }

        if (backButton != null) {
            backButton.setText(R.string.consent_sheet_back);
            backButton.setOnClickListener(v -> {
                // WebView 有历史时先 goBack()，否则关闭 sheet。
                if (agreementWebView != null && agreementWebView.canGoBack()) {
                    agreementWebView.goBack();
                } else if (agreementDialog != null) {
                    agreementDialog.dismiss();
                }
            });
        }
        if (closeButton != null) {
            closeButton.setText(R.string.consent_sheet_close);
            closeButton.setOnClickListener(v -> {
                if (agreementDialog != null) {
                    agreementDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the consent state shows the decline state instead of leaving; on the decline
        // state it closes every activity in the task, the same as the secondary button.
        if (currentState == ViewState.CONSENT) {
            switchState(ViewState.DECLINE);
            return;
        }
        finishAffinity();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sheet's WebView is destroyed explicitly and both references cleared, so nothing
        // keeps the destroyed views.
        if (agreementWebView != null) {
            agreementWebView.destroy();
            agreementWebView = null;
        }
        if (agreementDialog != null) {
            agreementDialog.dismiss();
            agreementDialog = null;
        }
    }

    /**
     * Builds prefix, user agreement link, a space, privacy policy link, then suffix; each link
     * opens the sheet titled with its own link text.
     */
    private void bindIntroLinks() {
        if (introView == null) {
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getString(R.string.consent_intro_prefix));
        appendAgreementLink(builder, getString(R.string.consent_user_agreement), USER_AGREEMENT_URL);
        builder.append(" ");
        appendAgreementLink(builder, getString(R.string.consent_privacy_policy), PRIVACY_POLICY_URL);
        builder.append(getString(R.string.consent_intro_suffix));
        introView.setText(builder);
        introView.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight color of 0 is transparent, so tapping a link leaves no selection tint.
        introView.setHighlightColor(0);
    }

    private void bindDeclineLinks() {
        if (declineLineTwoView == null) {
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Unlike the intro line, the two links here are appended with no separator between them.
        builder.append("如果您不同意示例应用");
        appendAgreementLink(builder, getString(R.string.consent_user_agreement), USER_AGREEMENT_URL);
        appendAgreementLink(builder, getString(R.string.consent_privacy_policy), PRIVACY_POLICY_URL);
        builder.append("，很遗憾您将无法继续使用我们的产品。");
        declineLineTwoView.setText(builder);
        declineLineTwoView.setMovementMethod(LinkMovementMethod.getInstance());
        declineLineTwoView.setHighlightColor(0);
    }

    /**
     * The span covers exactly the appended text: with a builder of length 10 and a 4-character
     * text, it spans 10 to 14. The click reuses text as the sheet title, and drawing keeps the
     * default link paint but sets the link color and removes the underline.
     */
    private void appendAgreementLink(SpannableStringBuilder builder, String text, String url) {
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openAgreementSheet(url, text);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(ConsentGateActivity.this, R.color.consent_link));
                ds.setUnderlineText(false);
            }
        }, start, start + text.length(), 0);
    }

    private void handlePrimaryAction() {
        handleAgree();
    }

    /**
     * The first press on the consent state only shows the decline state; pressing again on the
     * decline state exits the task.
     */
    private void handleSecondaryAction() {
        if (currentState == ViewState.CONSENT) {
            switchState(ViewState.DECLINE);
            return;
        }
        finishAffinity();
    }

    private void switchState(ViewState state) {
        currentState = state;
        if (titleView != null) {
            titleView.setText(state == ViewState.CONSENT
                    ? R.string.consent_title
                    : R.string.consent_decline_title);
        }
        if (consentGroup != null) {
            consentGroup.setVisibility(state == ViewState.CONSENT ? View.VISIBLE : View.GONE);
        }
        if (declineGroup != null) {
            declineGroup.setVisibility(state == ViewState.CONSENT ? View.GONE : View.VISIBLE);
        }
        // Reapplies the current loading flag so the primary button text follows the new state
        // unless loading has blanked it.
        setPrimaryLoading(isPrimaryLoading);
        if (secondaryButton != null) {
            secondaryButton.setText(state == ViewState.CONSENT
                    ? R.string.consent_exit
                    : R.string.consent_decline_negative);
        }
    }

    private void setPrimaryLoading(boolean loading) {
        // loading 时禁用按钮、清空文字并显示进度视图
        isPrimaryLoading = loading;
        if (primaryButton != null) {
            primaryButton.setEnabled(!loading);
            primaryButton.setClickable(!loading);
            // Text depends on currentState, so callers must update the state before calling this.
            primaryButton.setText(loading
                    ? ""
                    : (currentState == ViewState.CONSENT
                    ? getString(R.string.consent_confirm)
                    : getString(R.string.consent_decline_positive)));
        }
        if (primaryLoadingView != null) {
            primaryLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The two screens that share one layout: the consent prompt and the decline confirmation.
     */
    private enum ViewState {
        CONSENT,
        DECLINE
    }
}
