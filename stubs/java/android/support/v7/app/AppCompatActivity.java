/*
 * Stand-in for appcompat's AppCompatActivity (appcompat is not served): a framework Activity
 * that hands its action bar on through getSupportActionBar.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
