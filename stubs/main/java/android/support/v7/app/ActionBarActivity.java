package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for appcompat's ActionBarActivity, which no registry serves: a plain Activity.
 */
public class ActionBarActivity extends Activity {
}
