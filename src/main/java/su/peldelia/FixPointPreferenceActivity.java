/*
 * Settings screen: it applies a preference theme, enables the up arrow, and puts a fragment filled
 * from an XML preference resource in place of the content view.
 */
package su.peldelia;

import android.os.Bundle;
import android.view.MenuItem;

public class FixPointPreferenceActivity extends androidx.appcompat.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTheme(R.style.PreferenceFixTheme);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // replace puts the fragment in the activity's root content container, so no layout file is
        // needed.
        this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	// The toolbar up arrow behaves like the back button, so it returns to the previous
        	// screen.
        	this.onBackPressed();
        	return true;
    	default:
    		return super.onOptionsItemSelected(item);
    }}

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            this.setPreferencesFromResource(R.xml.simpl_pref, rootKey);
        }
    }
	
}
