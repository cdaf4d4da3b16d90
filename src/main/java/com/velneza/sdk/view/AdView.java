/*
 * An abstract FrameLayout that shows ad HTML in a full-size WebView, with a close button drawn on
 * top of it. loadAd asks AdManager for an ad; its callback stores the returned AdController,
 * registers this view as its listener, and then either loads the HTML into the WebView or reports
 * the failure to the listeners. When the page finishes, the view measures the rendering time,
 * tells the MraidBridge the page is ready, schedules the close button and reports onAdLoaded.
 * WebView navigations go through handleShouldOverrideUrl, which sends mraid: URLs to the bridge;
 * the bridge's listener then drives close, open, expand and custom-close. The controller's refresh
 * is started and stopped by window visibility and by screen broadcasts, and destroy must be called
 * to unregister the receiver and shut the controller down.
 */
package com.velneza.sdk.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.AssetType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.mraid.MraidBridge;
import com.velneza.sdk.mraid.MraidException;
import com.velneza.sdk.mraid.MraidScreenMetrics;
import com.velneza.sdk.rewarded.RewardedManager;
import com.velneza.sdk.utils.AdManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base view, not intended to be used directly.
 * It provides common functionality to all views for showing ads.
 */
public abstract class AdView extends FrameLayout implements AdController.Listener {

    /**
     * Callbacks for hosts of the ad; each one is delivered by iterating mAdListeners in the order
     * the listeners were added.
     */
    public interface Listener
    {
        void onAdLoaded(AdView sender);

        void onAdFailed(AdView sender, ErrorCode reason);

        void onAdClicked(AdView sender);

        void onAdClose(AdView sender);
    }

    /**
     * A plain list, so duplicates are kept: a listener added twice gets every callback twice.
     * Adding or removing a listener from inside a callback would make the for-each loops throw
     * ConcurrentModificationException.
     */
    private List<Listener> mAdListeners = new ArrayList<>();
    private AdType mAdType;
    /**
     * Stays null until the first AdManager callback, success or failure. Every use is
     * null-checked, so refresh, visibility and setter calls made before then only affect local
     * fields.
     */
    @Nullable
    private AdController mAdController;

    /**
     * Measured from the moment the page finishes loading, not from construction.
     */
    private static final Integer CLOSE_BUTTON_DELAY_MS = 2000; // How many ms it takes to show the close button
    private static final Integer CLOSE_BUTTON_FADE_IN_DURATION_MS = 300; // How many ms it takes for the close button to fade in
    /**
     * Converted to pixels with applyDimension, so at a density of 2.0 the button is 50 by 50 px.
     */
    private static final Integer CLOSE_BUTTON_SIZE = 25; // Close button size (width & height) in dp.

    /**
     * Names of query parameters that adOpenUri reads from an opened URL to record a pending
     * rewarded ad.
     */
    private static final String QUERY_PARAM_REWARDED = "is_rewarded";
    private static final String QUERY_PARAM_RGUID = "rguid";
    private static final String QUERY_PARAM_OFFER_ID = "offer_id";

    private Button mCloseButton;
    public MraidBridge mMraidBridge;
    private WebView mWebView;

    private final Context mContext;
    private BroadcastReceiver mScreenStateReceiver;
    private MraidScreenMetrics mScreenMetrics;
    /**
     * Written by the MRAID useCustomClose command and read again when the delayed close-button
     * task runs.
     */
    private Boolean mUseCustomClose;
    private DeviceInfo mPlatform;
    private String mAdUnit;
    private Boolean mIsRewarded;
    private long mRecentLoadingTime;
    private long mRecentRenderingTime;
    /**
     * Set just before the HTML is posted to the WebView; handlePageFinished subtracts it from the
     * finish time.
     */
    private long mLastRenderingStartTime;

    
    /**
     * The order of steps matters. The WebView is added before the close button, so the button is
     * drawn above it, and the bridge can only be built once mWebView exists. Field initializers
     * such as mWebViewClient and mMraidBridgeListener have already run after super, so they are
     * not null here. The receiver registered below stays active until destroy is called.
     */
    public AdView(Context context, AttributeSet attrs, AdType adType,
			AssetType assetType, Boolean isRewarded) {
    	super(context, attrs);
    	
        mContext = context;
        mUseCustomClose = false;
        mAdType = adType;
        mIsRewarded = isRewarded;

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        mScreenMetrics = new MraidScreenMetrics(mContext, displayMetrics.density);            
        setupWebView(context, attrs);
        setupCloseButton(context);
                
        mMraidBridge = new MraidBridge(mWebView, mMraidBridgeListener);

        // Any touch on the view is registered as a click
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mAdController != null) {
                    mAdController.registerClick();
                }
                return false;
            }
        });

        // We don't want scrollbars:
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        registerBroadcastReceiverScreenState();

        // Sizes are sent after each layout pass. At this point the view has not been laid out yet.
        notifySizeAsync();
        // Only MPU is reported as MPU; every other ad type is announced to the creative as an
        // interstitial.
        mMraidBridge.notifyPlacementType((adType == AdType.MPU) ? AdType.MPU : AdType.INTERSTITIAL);
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {

	    	@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		AgLog.d("Error loading ad: " + description);
	    		super.onReceivedError(view, errorCode, description, failingUrl);
	    	}
	    	
	    	@Override
	    	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
	    	{
		    	return super.shouldInterceptRequest(view, request);
	    	}
	    	
	    	@Override
	    	public void onLoadResource(WebView view, String url)
	    	{
	    		super.onLoadResource(view, url);
	    	}
	    	
	        // This has no @Override. On newer platforms the default WebResourceRequest overload
	        // forwards to this String version, so both paths reach handleShouldOverrideUrl.
	        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {
	            return handleShouldOverrideUrl(url);
	        }

	        @Override
	        public void onPageFinished(@NonNull WebView view, @NonNull String url) {
	            AgLog.d("Finished loading ad from " + url);
	            AdView.this.handlePageFinished();
	        }
	        
	        @Override
	        public void onPageStarted(WebView view, String url,	Bitmap favicon) {
	        	AgLog.d("Starting loading ad from " + url);
	        	super.onPageStarted(view, url, favicon);
	        }
	    };

	    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
	        @Override
	        public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
	            return super.onConsoleMessage(consoleMessage);
	        }
	    };

	    /**
	     * Resources.getDrawable is used below API 21 because Context.getDrawable only exists from
	     * Lollipop onward. The method is protected, so subclasses can supply a different image.
	     */
	    protected Drawable getCloseButtonDrawable(Context context)
	    {
	    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	    		return context.getResources().getDrawable(R.drawable.ic_button_close);

	    	} else {
	    		return context.getDrawable(R.drawable.ic_button_close);
	    	}
	    }
	    
    protected void setupCloseButton(Context context) {
        int _sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CLOSE_BUTTON_SIZE, getResources().getDisplayMetrics());

        FrameLayout.LayoutParams _lp = new FrameLayout.LayoutParams(_sizePx, _sizePx);
        _lp.gravity = Gravity.END | Gravity.TOP;
        // These margins are raw pixels, not dp.
        _lp.setMargins(0, 5, 5, 0);

        mCloseButton = new Button(context);
        mCloseButton.setLayoutParams(_lp);
        // The button starts hidden. Only setupCloseButtonPostLoading, onUseCustomClose or
        // setCloseButtonShown make it visible.
        mCloseButton.setVisibility(GONE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	mCloseButton.setBackgroundDrawable(getCloseButtonDrawable(context));

        } else {
        	mCloseButton.setBackground(getCloseButtonDrawable(context));
        }

        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A tap on the button goes through the same onClose path as an MRAID close
            	// command, so both report onAdClose.
            	mMraidBridgeListener.onClose();
            }
        });

        addView(mCloseButton);
    }

    /**
     * Changes visibility at once and does not touch mUseCustomClose, so the delayed task can still
     * override it.
     */
    protected void setCloseButtonShown(Boolean show) {
        mCloseButton.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Runs on the UI thread 2000 ms after the page finishes. mUseCustomClose is checked when the
     * task runs, not when it is posted, so a useCustomClose(true) that arrives during the delay
     * keeps the button hidden. Otherwise the button fades from alpha 0 to 1 over 300 ms.
     */
    private void setupCloseButtonPostLoading()
    {
        mCloseButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCloseButton != null) {
                    if (mUseCustomClose) {
                        mCloseButton.setVisibility(GONE);

                    } else {
                        mCloseButton.setVisibility(VISIBLE);

                        Animation a = new AlphaAnimation(0.0f, 1.0f);
                        a.setDuration(CLOSE_BUTTON_FADE_IN_DURATION_MS);
                        mCloseButton.setAnimation(a);
                    }
                }
            }
        }, CLOSE_BUTTON_DELAY_MS);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView(Context context, AttributeSet attrs) {
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setLayoutParams(
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // File access is allowed, but on API 16 and later pages loaded from file URLs may not read
        // other file or cross-origin content.
        mWebView.getSettings().setAllowFileAccess(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        
        addView(mWebView);

        // attrs is non-null only when the view is inflated from XML. The TypedArray is recycled in
        // finally even if reading the debug flag throws.
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BannerView, 0, 0);
            try {
                if (array.getBoolean(R.styleable.BannerView_debug, false)) {
                    enableDebug();
                }
            }
            finally {
                array.recycle();
            }
        }
    }

    /**
     * To enable WebView inspection via chrome devtools
     * Note: not working on devices below API level 19
     */
    public void enableDebug() {
        // setWebContentsDebuggingEnabled is static, so it affects every WebView in the process,
        // not just this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AgLog.i("Enabling WebView debug");
            WebView.setWebContentsDebuggingEnabled(true);

        } else {
            AgLog.e(String.format("WebView debug mode cannot be enabled below SDK %d", Build.VERSION_CODES.KITKAT));
        }
    }

    /**
     * Get the most recent rendering time for an ad.
     * @return The rendering time for the recent ad
     */
    public long getRecentRenderingTime() {
        return mRecentRenderingTime;
    }

    /**
     * Get the most recent loading time for an ad request.
     * @return The loading time for the recent ad
     */
    public long getRecentLoadingTime() {
        return mRecentLoadingTime;
    }

    /**
     * Checks if the ad is ready to be shown.
     * @return A Boolean indicating whether the ad is ready
     */
    public Boolean isReady() {
        // Reports false until AdManager has delivered a controller.
        return mAdController != null ? mAdController.isReady() : false;
    }

    protected WebView getWebView()
    {
        return mWebView;
    }

    /**
     * is_rewarded counts as set when it equals "true" or "1", ignoring case. For example,
     * ?is_rewarded=TRUE&rguid=a&offer_id=b calls addPendingAd("a", "b"); a missing rguid or
     * offer_id is passed as null. The pending reward is recorded before the browser opens, and
     * onAdClicked is sent even when no activity can handle the URL.
     */
    private void adOpenUri(Uri uri)
    {
        String _isRewarded = uri.getQueryParameter(QUERY_PARAM_REWARDED);
        if (_isRewarded != null && (_isRewarded.compareToIgnoreCase("true") == 0 || _isRewarded.compareToIgnoreCase("1") == 0)) {
            String _guid = uri.getQueryParameter(QUERY_PARAM_RGUID);
            String _offerId = uri.getQueryParameter(QUERY_PARAM_OFFER_ID);
            RewardedManager.getInstance().addPendingAd(_guid, _offerId);
        }

        Intent _browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mContext.startActivity(_browserIntent);

        } catch (ActivityNotFoundException e) {
        	AgLog.e(String.format("Failed to open URL %s", uri), e);
        }

        for (Listener _listener : mAdListeners) {
            _listener.onAdClicked(AdView.this);
        }
    }

    /**
     * The listener is never removed, so metrics are sent to the creative after every layout for as
     * long as the view lives.
     */
    private void notifySizeAsync()
    {
		addOnLayoutChangeListener(new OnLayoutChangeListener() {
		    @Override
		    public void onLayoutChange(View v, int left, int top,
		    							int right, int bottom, int oldLeft, int oldTop,
		    							int oldRight, int oldBottom) {
		    	notifySize();
		    }
		});
    }

    /**
     * Collects four rectangles in screen coordinates: the display size, the root view, this view
     * (default position) and the WebView (current position). They differ, for example, while the
     * expand animation is still growing the WebView. One int[2] is reused, and each
     * getLocationOnScreen overwrites it before it is read.
     */
    private void notifySize()
    {
        DisplayMetrics _dm = mContext.getResources().getDisplayMetrics();
        mScreenMetrics.setScreenSize(_dm.widthPixels, _dm.heightPixels);

        int[] _location = new int[2];
        View _rootView = getRootView();
        _rootView.getLocationOnScreen(_location);

        mScreenMetrics.setRootViewPosition(_location[0], _location[1],
                _rootView.getWidth(), _rootView.getHeight());

        getLocationOnScreen(_location);
        mScreenMetrics.setDefaultAdPosition(_location[0], _location[1],
                getWidth(), getHeight());

        mWebView.getLocationOnScreen(_location);
        mScreenMetrics.setCurrentAdPosition(_location[0], _location[1],
                mWebView.getWidth(), mWebView.getHeight());

        mMraidBridge.notifyScreenMetrics(mScreenMetrics);
    }

    private void registerBroadcastReceiverScreenState()
    {
        mScreenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while this view is GONE or before a controller exists.
                if (getVisibility() == View.GONE || intent == null) {
                    return;
                }

                String action = intent.getAction();
                if (mAdController == null) {
                    return;
                }

                // Refresh resumes on USER_PRESENT, which means after unlock, not merely when the
                // screen turns on; SCREEN_ON is not in the filter.
                if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    mAdController.startRefresh();

                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mAdController.stopRefresh();
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        mContext.registerReceiver(mScreenStateReceiver, filter);
    }

    private void unregisterBroadcastReceiver()
    {
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered, so a second destroy call only logs the exception.
    	try {
    		mContext.unregisterReceiver(mScreenStateReceiver);

    	} catch (Exception ex) {
        	AgLog.d("Exception while unregistering broadcast receiver: " + ex.getMessage());
    	}
    }

    /**
     * Only close, open, expand and useCustomClose do any work. The other callbacks are empty, and
     * the alert and console hooks return false to report them as not handled.
     */
    private final MraidBridge.MraidBridgeListener mMraidBridgeListener = new MraidBridge.MraidBridgeListener() {
        @Override
        public void onPageLoaded() {

        }

        @Override
        public void onVisibilityChanged(boolean isVisible) {

        }

        @Override
        public void onClose() {
            for (Listener _listener : mAdListeners) {
                _listener.onAdClose(AdView.this);
            }
        }

        @Override
        public void onOpen(Uri uri) {
            adOpenUri(uri);
        }

        @Override
        public void onPlayVideo(URI uri) {

        }

        @Override
        public boolean onJsAlert(@NonNull String message, @NonNull JsResult result) {
            return false;
        }

        @Override
        public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
            return false;
        }

        @Override
        public void onResize(int width, int height, int offsetX, int offsetY) throws MraidException {

        }

        @Override
        public void onExpand(Map<String, String> properties) throws MraidException {
            // The controller is told about the expand before the WebView's height starts to
            // animate.
            if (mAdController != null)
                mAdController.expand(properties);

            Animation _expandAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The height is scaled by animation progress. With an AdView 250 px tall,
                    // progress 0.4 gives 100 px, and at exactly 1 the height becomes MATCH_PARENT
                    // so it follows later size changes.
                    mWebView.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.MATCH_PARENT : (int) (AdView.this.getHeight() * interpolatedTime);
                    mWebView.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            mWebView.startAnimation(_expandAnimation);
        }

        @Override
        public void onCollapse() throws MraidException {

        }

        @Override
        public void onUseCustomClose(boolean useCustomClose) {
            // Shows or hides the button at once, even during the post-load delay. The delayed task
            // later applies the same stored flag again.
            AdView.this.mUseCustomClose = useCustomClose;
            if (mCloseButton != null) {
                mCloseButton.setVisibility(useCustomClose ? GONE: VISIBLE);
            }
        }
    };

    /**
     * Returns true for every URL, so the WebView never navigates by itself. mraid: commands go to
     * the bridge, and any other URL, including one with no scheme where getScheme is null, is only
     * logged.
     */
    boolean handleShouldOverrideUrl(@NonNull String url) {
    	AgLog.i(String.format("Handling WebView URL: %s", url));

    	Uri uri = Uri.parse(url);
        String _scheme = uri.getScheme();

        if ("mraid".equals(_scheme)) {
            mMraidBridge.dispatchCommand(uri);
            return true;
        }
        else {
        	AgLog.d("Ad tried to open external page: " + url);
            return true;
        }
    }

    private void handlePageFinished()
    {
        // For example, a render start at 1000 and a finish at 1450 give 450 ms. This includes the
        // time the load waited in the WebView's post queue.
        mRecentRenderingTime = System.currentTimeMillis() - mLastRenderingStartTime;
        AgLog.d("Ad rendering time: " + mRecentRenderingTime + " [ms]");

        mMraidBridge.notifyPageReady();
        setupCloseButtonPostLoading();

        for (Listener _listener : mAdListeners) {
            _listener.onAdLoaded(this);
        }
    }

    /**
     * Initiates loading of an ad.
     */
    public void loadAd() {
        AdManager.getInstance().getAd(
                mContext,
                mAdType,
                mPlatform,
                mAdUnit,
                mIsRewarded,
                new AdManager.Listener() {
                    @Override
                    public void onAdReady(@NonNull AdController sender,
                                          @NonNull String html,
                                          Boolean fromCache,
                                          long loadingTime) {
                        mAdController = sender;
                        mAdController.setListener(AdView.this);

                        onAdLoadingComplete(sender, html, loadingTime);
                    }

                    @Override
                    public void onAdFailed(@NonNull AdController sender, ErrorCode errorCode) {
                        mAdController = sender;
                        mAdController.setListener(AdView.this);

                        onAdLoadingFailed(sender, errorCode);
                    }
                });
    }

    /**
     * Should be called when the view is no longer used to make sure all held resources are released.
     */
    public void destroy() {
        // The WebView itself is not released here; onDetachedFromWindow does that.
        unregisterBroadcastReceiver();

        if (mAdController != null) {
            mAdController.shutdown();
        }
    }

    /**
     * Adds a listener to receive notifications about the ad.
     * @param listener The listener to be added
     */
    protected void addAdListener(Listener listener) {
        // Protected, so only subclasses decide which listeners receive callbacks.
        mAdListeners.add(listener);
    }

    /**
     * Removes the listener from receiving notifications.
     * @param listener The listener to be removed.
     */
    protected void removeAdListener(Listener listener) {
        mAdListeners.remove(listener);
    }

    /**
     * Forces refresh of the ad.
     */
    public void refresh()
    {
        if (mAdController != null) {
            mAdController.forceRefresh();
        }
    }

    /**
     * Enables or disables auto-refresh of the ad.
     * @param enabled Pass 'true' to enable auto-refresh or 'false' to disable.
     */
    public void setAutoRefreshEnabled(Boolean enabled) {
        // Has no effect before a controller exists, and the value is not remembered for later.
        if (mAdController != null) {
            if (enabled) {
                mAdController.startRefresh();
            } else {
                mAdController.stopRefresh();
            }
        }
    }

    /**
     * Changes the ad unit id to the specified one.
     * @param adUnitId The ad unit id to be used.
     */
    public void setAdUnitId(String adUnitId) {
        // Stored for the next loadAd request and also passed to any existing controller.
        mAdUnit = adUnitId;

        if (mAdController != null) {
            mAdController.setAdUnitId(adUnitId);
        }
    }

    /**
     * Changes the platform identifier for the view. This value is used to determine what platform is the ad requested for.
     * @param platform The {@link DeviceInfo} of the ad request.
     */
    public void setPlatform(DeviceInfo platform) {
        mPlatform = platform;

        if (mAdController != null) {
            mAdController.setPlatform(platform);
        }
    }

    /**
     * Changes the rewarded flag to the specified one.
     * @param isRewarded The value of is_rewarded flag.
     */
    public void setRewarded(Boolean isRewarded) {
        mIsRewarded = isRewarded;

        if (mAdController != null) {
            mAdController.setRewarded(isRewarded);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Only GONE and VISIBLE change anything; INVISIBLE leaves refresh as it is.
        if (mAdController != null) {
            if (visibility == View.GONE) {
                mAdController.stopRefresh();

            } else if (visibility == View.VISIBLE) {
                mAdController.startRefresh();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mWebView.removeAllViews();
        // Once destroyed, this WebView cannot load again if the view is reattached.
        mWebView.destroy();
    }

    // region AdController.Listener implementation
    @Override
    public void onAdLoadingComplete(AdController sender, final String html, long loadingTime) {
        mRecentLoadingTime = loadingTime;
        mLastRenderingStartTime = System.currentTimeMillis();

        mWebView.post(new Runnable() {
            @Override
            public void run() {
            	// Posted so that the load runs on the WebView's UI thread whatever thread the
            	// controller calls from. The asset base URL makes relative links in the HTML
            	// resolve against the app's bundled assets.
            	mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
        });
    }

    @Override
    public void onAdLoadingFailed(AdController sender, ErrorCode error) {
        // Reset to 0 so that getRecentLoadingTime does not report the previous ad's time after a
        // failure. Listeners are called on the same thread as this callback.
        mRecentLoadingTime = 0;

        for (Listener _listener : mAdListeners) {

            _listener.onAdFailed(AdView.this, error);
        }
    }
    // endregion
}
