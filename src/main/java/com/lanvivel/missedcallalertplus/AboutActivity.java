/*
 * Shows a centered text view with the app name and, on the next line, the build's version name,
 * under the about title.
 */
package com.lanvivel.missedcallalertplus;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_about);

        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        // The version name comes from BuildConfig, so it follows the build settings.
        textView.setText(getString(R.string.app_name) + "\n" + BuildConfig.VERSION_NAME);
        setContentView(textView);
    }
}
