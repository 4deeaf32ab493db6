package net.evvebex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Welcome screen, opened by the dialer on the first launch.
 */
public class FirstScreenActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_screen);
    }
}
