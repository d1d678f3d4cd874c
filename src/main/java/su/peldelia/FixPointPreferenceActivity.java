package su.peldelia;

import android.os.Bundle;
import android.view.MenuItem;

public class FixPointPreferenceActivity extends base.BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTheme(R.style.PreferenceFixTheme);

        this.J().s(true);
        
        // The settings fragment fills android.R.id.content, so no layout file is inflated.
        this.A().l().m(android.R.id.content, new SettingsFragment()).f();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // The home arrow in the action bar acts like the back button.
        case android.R.id.home:
        	this.onBackPressed();
        	return true;
    	default:
    		return super.onOptionsItemSelected(item);
    }}

    /**
     * Preferences come from R.xml.simpl_pref.
     */
    public static class SettingsFragment extends androidx.preference.c_2 {

        @Override
        public void P1(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            this.X1(R.xml.simpl_pref, rootKey);
        }
    }
	
}
