// Stand-in for the Android support library's AppCompatActivity, which no registry here serves:
// the app calls only members that the framework's own Activity has.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
