/*
 * Stand-in for the support library's AppCompatActivity, which only Google's repository serves and
 * this build can't reach. It is a plain Activity: every member the app's screens call is Activity's own.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the library's class, it requires no AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
