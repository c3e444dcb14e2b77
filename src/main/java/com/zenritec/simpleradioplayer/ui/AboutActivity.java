/*
 * Shows a screen with the app's name and the version string read at creation from the package
 * manager's record of this package; other activities open it through show(), which needs only the
 * calling activity as context.
 */
package com.zenritec.simpleradioplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.zenritec.simpleradioplayer.R;

/**
 * Shows the app's name and its version from the manifest.
 */
public class AboutActivity extends ActionBarActivity {

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            // Flag 0 asks for no optional package details; versionName is the manifest's version
            // string.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tvAboutVersion)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
    }
}
