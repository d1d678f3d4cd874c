/*
 * Fills the about screen's single text view with the app name and, on a second line, the installed
 * package's version name.
 */
package su.peldelia;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the application name and version.
 */
public class AboutActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the package manager cannot find this app's own package, so the
            // screen shows "?" as the version.
            version = "?";
        }
        ((TextView) findViewById(R.id.aboutText)).setText(getString(R.string.app_name) + "\nВерсия " + version);
    }
}
