package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.GlobalSettings;

/**
 * Full-screen host for one InterstitialView. It reports back to the starter under
 * ACTIVITY_REQUEST_CODE with RESULT_CLICKED or RESULT_CLOSED. A back press leaves the platform's
 * RESULT_CANCELED.
 */
public class InterstitialActivity extends BaseAdActivity implements AdView.Listener {

    public static final String INTENT_PARAM_AD_UNIT = "INTENT_PARAM_AD_UNIT";
    public static final String INTENT_PARAM_AD_HTML_CONTENT = "INTENT_PARAM_AD_HTML_CONTENT";
    public static final String INTENT_PARAM_DEBUG = "INTENT_PARAM_DEBUG";
    public static final String INTENT_PARAM_REWARDED = "INTENT_PARAM_REWARDED";
    public static final String INTENT_PARAM_PLATFORM = "INTENT_PARAM_PLATFORM";

    public static final int ACTIVITY_REQUEST_CODE = 8976;

    /**
     * These must stay distinct from RESULT_OK (-1) and RESULT_CANCELED (0) so callers can tell a
     * click from a plain dismissal.
     */
    public static final int RESULT_CLICKED = 4096;
    public static final int RESULT_CLOSED = 4097;

    private InterstitialView mInterstitialView;
    private Boolean statusBarVisible;
    private TextView mLabelLoadingTime;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is destroyed with the activity, so it still works when the user comes back
        // after a stop.
        mInterstitialView.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is built once per activity instance, entirely from the intent extras.
        if (mInterstitialView == null) {
            mInterstitialView = createView();
        }

        if (getIntent().getBooleanExtra(INTENT_PARAM_DEBUG, false)) {
            mInterstitialView.enableDebug();
        }
        setWebViewSize();

        // A window feature must be requested before content is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        FrameLayout frame = new FrameLayout(this);
        frame.addView(mInterstitialView);
        // Added after the ad view, so in the FrameLayout the panel draws on top of it.
        if (GlobalSettings.getInstance().isDebug()) {
            frame.addView(createDebugPanel());
        }
        setContentView(frame);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideStatusBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        restoreStatusBar();
    }

    @SuppressWarnings("deprecation")
    private void hideStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // This holds true when FLAG_FULLSCREEN was not set before it is added here.
            statusBarVisible = (getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // This is reapplied on every resume.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @SuppressWarnings("deprecation")
    private void restoreStatusBar() {
        // On API 16 and above statusBarVisible stays null. The SDK check comes first, so the null
        // is never unboxed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                && statusBarVisible) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private InterstitialView createView() {
        InterstitialView view = new InterstitialView(this);
        view.addAdListener(this);
        Intent i = getIntent();
        view.setAdUnitId(i.getStringExtra(INTENT_PARAM_AD_UNIT));
        view.setContent(i.getStringExtra(INTENT_PARAM_AD_HTML_CONTENT));
        view.setRewarded(i.getBooleanExtra(INTENT_PARAM_REWARDED, false));
        String platform = i.getStringExtra(INTENT_PARAM_PLATFORM);
        // A missing extra leaves the platform unset. A name that matches no DeviceInfo constant
        // makes valueOf throw IllegalArgumentException.
        if (platform != null)
            view.setPlatform(DeviceInfo.valueOf(platform));
        return view;
    }

    private ViewGroup createDebugPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.BOTTOM | Gravity.END);

        Button toggleOrientationBtn = new Button(this);
        Button reloadBtn = new Button(this);

        // setBackground only exists from API 16, so older releases use the deprecated setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            toggleOrientationBtn.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_device_screen_rotation));
            reloadBtn.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_av_replay));
        } else {
            toggleOrientationBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_device_screen_rotation));
            reloadBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_av_replay));
        }

        toggleOrientationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInterstitialView.mMraidBridge.injectJavascript("toggleOrientation();");
            }
        });
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInterstitialView.loadAd();
            }
        });
        // This is only created with the debug panel and otherwise stays null.
        mLabelLoadingTime = new TextView(this);
        panel.addView(toggleOrientationBtn);
        panel.addView(reloadBtn);
        panel.addView(mLabelLoadingTime);
        return panel;
    }

    private void setWebViewSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The view gets a fixed pixel size taken from the display at creation, not a match-parent
        // size.
        mInterstitialView.setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y));
    }

    /**
     * The Boolean arguments go in as Serializable extras. getBooleanExtra still reads them, and a
     * null reads back as false.
     */
    private static Intent createInterstitialIntent(@NonNull Context context,
                                                   @NonNull String html, @Nullable DeviceInfo device,
                                                   @Nullable String unit, Boolean rewarded, Boolean debug) {
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra(INTENT_PARAM_AD_HTML_CONTENT, html);
        if (unit != null)
            intent.putExtra(INTENT_PARAM_AD_UNIT, unit);
        // stored by name, read back with getStringExtra and DeviceInfo.valueOf
        if (device != null)
            intent.putExtra(INTENT_PARAM_PLATFORM, device.name());
        intent.putExtra(INTENT_PARAM_DEBUG, debug);
        intent.putExtra(INTENT_PARAM_REWARDED, rewarded);
        return intent;
    }

    /**
     * Utility method to show interstitial over the given activity
     *
     * @param context  activity that starts the interstitial and receives its result
     * @param html     HTML content of the ad
     * @param device   platform to set on the view, if any
     * @param unit     ad unit identifier
     * @param rewarded if true, the view is rewarded, if false, the view is non rewarded
     * @param debug    if true, debug mode is enabled on the view
     * @return always true
     */
    public static Boolean show(@NonNull Activity context,
                               @NonNull String html, @Nullable DeviceInfo device,
                               @Nullable String unit, Boolean rewarded, Boolean debug) {
        Intent intent = createInterstitialIntent(context, html, device, unit, rewarded, debug);
        // The result arrives in this activity's onActivityResult.
        context.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        return true;
    }

    /**
     * Utility method to show interstitial over the given fragment
     *
     * @param fragment fragment that starts the interstitial and receives its result
     * @param html     HTML content of the ad
     * @param device   platform to set on the view, if any
     * @param unit     ad unit identifier
     * @param rewarded if true, the view is rewarded, if false, the view is non rewarded
     * @param debug    if true, debug mode is enabled on the view
     * @return always true
     */
    public static Boolean show(@NonNull Fragment fragment,
                               @NonNull String html, @Nullable DeviceInfo device,
                               @Nullable String unit, Boolean rewarded, Boolean debug) {
        // The fragment must be attached, since its activity is the intent's context. Starting
        // through the fragment routes the result to the fragment's onActivityResult.
        Intent intent = createInterstitialIntent(fragment.getActivity(), html, device, unit, rewarded, debug);
        fragment.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        return true;
    }

    /**
     * Load success and failure leave the activity open. Only a click or close ends it.
     */
    @Override
    public void onAdLoaded(AdView sender) {
        if (mLabelLoadingTime != null) {
            mLabelLoadingTime.setText(sender.getRecentLoadingTime() + " ms");
        }
    }

    @Override
    public void onAdFailed(AdView sender, ErrorCode errorCode) {

    }

    @Override
    public void onAdClicked(AdView sender) {
        // The result is set before finish() so the starter receives it.
        setResult(RESULT_CLICKED);
        finish();
    }

    @Override
    public void onAdClose(AdView sender) {
        setResult(RESULT_CLOSED);
        finish();
    }
}
