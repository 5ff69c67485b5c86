package com.calravio.pickit.commonui;

import android.app.Activity;

/**
 * Base of every screen of the app.
 */
public class PickitActivity extends Activity {
}
