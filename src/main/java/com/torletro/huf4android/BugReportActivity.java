/*
 * Builds its screen in code, with no layout resource: a version line and two checkboxes bound to
 * AppPreferences. Each checkbox starts from the stored value and writes back on every change.
 * Turning the log file on also starts the logcat logger at once; turning it off only clears the
 * preference, and the logger is not stopped here.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.LogcatLogger;

/**
 * Debug settings, opened from the About page's debug button: the on-screen debug view
 * (MainPage's counters) and the log file kept under collected_data, which starts at once when
 * turned on and with every later app start.
 */
public class BugReportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppPreferences prefs = AppPreferences.getInstance(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; for example, density 2.0 gives 32 px of padding on every
        // side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView version = new TextView(this);
        version.setText("Version " + App.getVersionName() + " (" + App.getVersionCode() + ")");
        layout.addView(version);

        CheckBox debugView = new CheckBox(this);
        debugView.setText("Show debug view");
        // The stored value is set before the listener is attached, so restoring it writes nothing
        // back to the preferences.
        debugView.setChecked(prefs.isShowDebugView());
        debugView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.setShowDebugView(checked);
            }
        });
        layout.addView(debugView);

        CheckBox logCache = new CheckBox(this);
        logCache.setText("Keep log file");
        logCache.setChecked(prefs.isEnableLogCache());
        logCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.setEnableLogCache(checked);
                if (checked) {
                    // Passes the application context rather than this activity to the logger
                    // singleton, since the logger can outlive this screen.
                    LogcatLogger.getInstance(getApplicationContext()).startLogcat();
                }
            }
        });
        layout.addView(logCache);

        setContentView(layout);
    }
}
