/*
 * Robolectric tests of InterstitialActivity: starting it through show() from an Activity or a
 * support Fragment, the full-screen window that shows the ad HTML, the result each way of leaving
 * sets, the screen-off receiver across the lifecycle, and the debug panel. Robolectric only
 * records the start, so showInterstitial() takes the intent the host started for a result and
 * builds the activity from it by hand. adView() then finds the InterstitialView inside the content
 * frame. The debug panel test needs the local AdServer running and the debug_mode preference set
 * before the activity is shown.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velneza.sdk.TestSupport;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.utils.GlobalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {
    private static final String HTML = "<html><body>ad</body></html>";
    private Activity mHost;

    @Before
    public void setUp() {
        GlobalSettings.with(RuntimeEnvironment.getApplication());
        // The host is fully set up because show() starts the interstitial for a result from it.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ActivityController<InterstitialActivity> showInterstitial() {
        // The debug reload test later finds "platform: phone, rewarded: 1" in the server page, so
        // these arguments become the view's settings.
        assertTrue(InterstitialActivity.show(mHost, HTML, DeviceInfo.PHONE, "unit-a", true, false));
        // This takes the next recorded start, so each call consumes exactly the one start its
        // show() made.
        IntentForResult started = shadowOf(mHost).getNextStartedActivityForResult();
        assertEquals(InterstitialActivity.ACTIVITY_REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(InterstitialActivity.class, started.intent).setup();
    }

    private static InterstitialView adView(Activity activity) {
        // This relies on the layout: the content view's first child is a frame holding the ad view
        // at index 0 and, in debug mode, the panel at index 1.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (InterstitialView) frame.getChildAt(0);
    }

    private static int screenOffReceivers() {
        // This counts across the whole application, so tests compare counts before and after
        // rather than absolute values.
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)).count();
    }

    @Test
    public void showDisplaysTheAdFullScreenAndEndsWithItsResult() {
        ActivityController<InterstitialActivity> controller = showInterstitial();
        InterstitialActivity activity = controller.get();
        InterstitialView view = adView(activity);
        assertEquals(HTML, shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data);
        // Child 1 of the InterstitialView is the close button, and in the activity it is visible
        // at once.
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        view.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(InterstitialActivity.RESULT_CLOSED, shadowOf(activity).getResultCode());
        // The count is taken after finishing but before destroy, so the activity's own receiver is
        // still included.
        int receivers = screenOffReceivers();
        // A stop and restart cycle must neither add nor drop a screen-off receiver.
        controller.pause().stop().restart().start().resume();
        assertEquals(receivers, screenOffReceivers());
        controller.pause().stop().destroy();
        // Destroy removes exactly one, so the activity holds one receiver for as long as it lives.
        assertEquals(receivers - 1, screenOffReceivers());

        // Each call shows a fresh activity, and opening the encoded offer link through the page's
        // WebViewClient sets RESULT_CLICKED.
        activity = showInterstitial().get();
        view = adView(activity);
        shadowOf(view.getWebView()).getWebViewClient().shouldOverrideUrlLoading(view.getWebView(),
                "mraid://open?url=http%3A%2F%2Flocalhost%2Foffer");
        assertEquals(InterstitialActivity.RESULT_CLICKED, shadowOf(activity).getResultCode());

        activity = showInterstitial().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back gives the platform's RESULT_CANCELED, which is distinct from RESULT_CLOSED after
        // the close button.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    public static class HostFragment extends Fragment {
        int mResultCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only results carrying the interstitial request code are kept, so other codes leave
            // 0.
            if (requestCode == InterstitialActivity.ACTIVITY_REQUEST_CODE) { mResultCode = resultCode; }
        }
    }

    @Test
    public void showFromAFragmentReturnsTheResultToIt() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HostFragment fragment = new HostFragment();
        // commitNow attaches the fragment synchronously, so show() can start for a result from it
        // straight away.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();
        InterstitialActivity.show(fragment, HTML, null, "unit-f", false, false);
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The support FragmentActivity puts the requesting fragment's index in the upper 16 bits,
        // so only the low 16 bits equal ACTIVITY_REQUEST_CODE.
        assertEquals(InterstitialActivity.ACTIVITY_REQUEST_CODE, started.requestCode & 0xffff);
        assertEquals(HTML, started.intent.getStringExtra(InterstitialActivity.INTENT_PARAM_AD_HTML_CONTENT));
        // The host routes the result to the fragment by those upper bits and passes it the low
        // 16-bit code.
        shadowOf(host).receiveResult(started.intent, InterstitialActivity.RESULT_CLOSED, null);
        assertEquals(InterstitialActivity.RESULT_CLOSED, fragment.mResultCode);
    }

    @Test
    public void theDebugPanelRotatesAndReloadsWithTheViewsSettings() throws Exception {
        // The server is stopped in finally, so a failing assertion does not leave it bound to its
        // port for later tests.
        AdServer server = TestSupport.startAdServer();
        try {
            // Set before showing, because the panel is looked up right after the activity is
            // built.
            TestSupport.setPreference("debug_mode", true);
            InterstitialActivity activity = showInterstitial().get();
            ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            ViewGroup panel = (ViewGroup) frame.getChildAt(1);
            InterstitialView view = adView(activity);

            shadowOf(view.getWebView()).performSuccessfulPageLoadClientCallbacks(); // pages finish, as on a device
            panel.getChildAt(0).performClick();
            // Panel child 0 rotates by evaluating this script in the page.
            assertEquals("toggleOrientation();", shadowOf(view.getWebView()).getLastEvaluatedJavascript());

            // Child 1 reloads the ad off the main thread, so the test polls the label at child 2
            // until it shows a number of milliseconds, such as "153 ms".
            panel.getChildAt(1).performClick();
            TextView loadingTime = (TextView) panel.getChildAt(2);
            TestSupport.waitFor(() -> loadingTime.getText().toString().matches("\\d+ ms"));
            // The server echoes unit, platform and rewarded from the request, so this shows that
            // the reload used unit-a, phone and rewarded.
            assertTrue(shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data
                    .contains("unit: unit-a, platform: phone, rewarded: 1"));
        } finally {
            server.stop();
        }
    }
}
