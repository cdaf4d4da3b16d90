package com.velneza.sdk.view;

import android.app.Activity;

/**
 * The Activity that the SDK's full-screen ad activities extend.
 */
public abstract class BaseAdActivity extends Activity {
}
