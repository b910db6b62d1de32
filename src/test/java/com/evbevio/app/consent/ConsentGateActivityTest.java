/*
 * Drives the consent gate under Robolectric: each test launches the app through AppHarness and
 * checks the activity it gets back. The tests cover the first-launch consent view, and agreeing,
 * which stores consent with a timestamp, starts the SDKs and opens MainActivity. They also cover
 * the decline view, reached by the exit button or by back, where a second exit or back closes the
 * app without storing consent. A stored consent skips the views entirely, and the agreement links
 * open a bottom sheet.
 */
package com.evbevio.app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evbevio.app.AppHarness;
import com.evbevio.app.MainActivity;
import com.evbevio.app.R;
import com.evbevio.app.plugins.SdkInitializer;
import com.evbevio.app.solarengine.SolarEngineer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.reyun.solar.engine.core.SolarEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentGateActivityTest {

    /**
     * Each test starts from AppHarness.newProcess(). The first-launch tests expect no stored
     * consent, while returningUserGoesStraightToTheMainScreen stores one.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.newProcess();
    }

    /**
     * Works only for ids in the current layout. A missing view makes getText throw a
     * NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Casts the text to Spanned, so the view must hold styled text. A plain String here would
     * throw ClassCastException instead of giving zero links.
     */
    private static ClickableSpan[] links(Activity activity, int id) {
        CharSequence text = ((TextView) activity.findViewById(id)).getText();
        return ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void firstLaunchShowsTheConsentView() throws Exception {
        Activity gate = AppHarness.launch().get();

        assertTrue(gate instanceof ConsentGateActivity);
        assertEquals("欢迎使用示例应用", text(gate, R.id.tv_consent_title));
        assertTrue(text(gate, R.id.tv_consent_intro).contains("《用户协议》 《隐私政策》"));
        // One clickable span per agreement title. The sheet test relies on their order: index 0
        // opens the user agreement and index 1 opens the privacy policy.
        assertEquals(2, links(gate, R.id.tv_consent_intro).length);
        assertEquals("同意并继续", text(gate, R.id.btn_consent_confirm));
        assertEquals("不同意", text(gate, R.id.btn_consent_exit));
        // The main group is shown and the decline group hidden. The exit test checks that the two
        // swap.
        assertEquals(View.VISIBLE, gate.findViewById(R.id.group_consent_main).getVisibility());
        assertEquals(View.GONE, gate.findViewById(R.id.group_consent_decline).getVisibility());
    }

    @Test
    public void agreeStoresConsentStartsTheSdksAndOpensTheMainScreen() throws Exception {
        Activity gate = AppHarness.launch().get();

        // Consent, SDK startup and the next activity are all asserted right after this click, so
        // the test expects them to happen within the click handling.
        gate.findViewById(R.id.btn_consent_confirm).performClick();

        assertTrue(ConsentStorage.isConfirmed(gate));
        // A timestamp above zero shows the time of agreement was recorded, not just a flag.
        assertTrue(ConsentStorage.getConfirmedAt(gate) > 0);
        assertTrue(SdkInitializer.isAlipayInitialized());
        assertTrue(SolarEngineer.getInstance().isInitialized());
        // Report-ID permission is turned on only by agreeing, so this shows the confirm path
        // switched it on.
        assertTrue(SolarEngine.getInstance().isCanReportIDs());
        // Returns the next intent the activity started, or null when it started none. The exit
        // test relies on that null.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The mask compares only the two required flags, so other flags on the intent don't fail
        // the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void exitShowsTheDeclineViewWhosePositiveButtonAgrees() throws Exception {
        Activity gate = AppHarness.launch().get();

        // The first exit click doesn't finish the activity. It swaps in the decline view and
        // reuses the same two button ids with new labels.
        gate.findViewById(R.id.btn_consent_exit).performClick();

        assertEquals("温馨提示", text(gate, R.id.tv_consent_title));
        assertEquals(View.VISIBLE, gate.findViewById(R.id.group_consent_decline).getVisibility());
        assertEquals(View.GONE, gate.findViewById(R.id.group_consent_main).getVisibility());
        assertEquals("如果您不同意示例应用《用户协议》《隐私政策》，很遗憾您将无法继续使用我们的产品。",
                text(gate, R.id.tv_consent_decline_line_two));
        assertEquals(2, links(gate, R.id.tv_consent_decline_line_two).length);
        assertEquals("同意并继续", text(gate, R.id.btn_consent_confirm));
        assertEquals("退出应用", text(gate, R.id.btn_consent_exit));
        assertFalse(gate.isFinishing());

        // The confirm button in the decline view agrees exactly as it does in the main view.
        gate.findViewById(R.id.btn_consent_confirm).performClick();

        assertTrue(ConsentStorage.isConfirmed(gate));
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceAndExitOnTheDeclineViewCloseTheApp() throws Exception {
        // The first back press shows the decline view and the second finishes the activity.
        Activity byBack = AppHarness.launch().get();
        byBack.onBackPressed();
        assertEquals("温馨提示", text(byBack, R.id.tv_consent_title));
        assertFalse(byBack.isFinishing());
        byBack.onBackPressed();
        assertTrue(byBack.isFinishing());

        // A second launch inside the same test checks the exit-button path. Nothing is stored and
        // no activity is started.
        Activity byExit = AppHarness.launch().get();
        byExit.findViewById(R.id.btn_consent_exit).performClick();
        byExit.findViewById(R.id.btn_consent_exit).performClick();
        assertTrue(byExit.isFinishing());
        assertFalse(ConsentStorage.isConfirmed(byExit));
        assertNull(shadowOf(byExit).getNextStartedActivity());
    }

    @Test
    public void returningUserGoesStraightToTheMainScreen() throws Exception {
        // Storing consent before launch makes this launch look like a returning user's.
        ConsentStorage.markConfirmed(RuntimeEnvironment.getApplication());

        Activity gate = AppHarness.launch().get();

        // Null because the consent layout is never inflated; the gate forwards straight away.
        assertNull(gate.findViewById(R.id.tv_consent_title));
        assertTrue(SdkInitializer.isInitialized());
        assertTrue(SolarEngineer.getInstance().isInitialized());
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void linksOpenTheAgreementSheetWhoseButtonsGoBackAndClose() throws Exception {
        Activity gate = AppHarness.launch().get();
        TextView intro = gate.findViewById(R.id.tv_consent_intro);

        // Calls the span's handler directly with the TextView instead of simulating a touch.
        links(gate, R.id.tv_consent_intro)[1].onClick(intro);

        // getLatestDialog gives the most recently shown dialog, and the cast expects it to be the
        // agreement bottom sheet.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("《隐私政策》", ((TextView) sheet.findViewById(R.id.tv_agreement_title)).getText().toString());
        WebView web = sheet.findViewById(R.id.web_agreement);
        assertEquals("https://www.app.example/activities/7a354f41ead34f719eb49576e5292d00?noHeader=1",
                shadowOf(web).getLastLoadedUrl());

        // Two history entries let the WebView go back once. The first back click therefore calls
        // goBack and keeps the sheet open, and the second click, with no earlier page left,
        // dismisses it.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://www.app.example/next");
        sheet.findViewById(R.id.btn_agreement_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.btn_agreement_back).performClick();
        assertFalse(sheet.isShowing());

        // The same sheet object is shown again with a new title and URL, so the activity reuses
        // one dialog and reloads its WebView.
        links(gate, R.id.tv_consent_intro)[0].onClick(intro);
        assertTrue(sheet.isShowing());
        assertEquals("《用户协议》", ((TextView) sheet.findViewById(R.id.tv_agreement_title)).getText().toString());
        assertEquals("https://www.app.example/activities/468ad794ccc7408d81757fd91be003ec?noHeader=1",
                shadowOf(web).getLastLoadedUrl());
        // The close button dismisses the sheet without looking at the page history.
        sheet.findViewById(R.id.btn_agreement_close).performClick();
        assertFalse(sheet.isShowing());
    }
}
