/*
 * Shows the game's info text from the shared FixPointState as HTML in a zoomable WebView. The
 * toolbar becomes the action bar with an up arrow and, when available, the game's name as its
 * title.
 */
package su.peldelia;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

public class GameInfoActivity extends AppCompatActivity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_game_info);
		WebView gameInfoView = findViewById(R.id.gameInfoWebView);
        gameInfoView.getSettings().setBuiltInZoomControls(true);
        String gameInfoText = FixPointState.state.gameInfo;
        // A null info text is replaced by a fixed message, so the WebView always gets some content
        // to load.
        if(gameInfoText == null) gameInfoText = "Нет информации";
        // With a null base URL and history URL, the HTML is loaded as UTF-8 data.
        gameInfoView.loadDataWithBaseURL(null, gameInfoText, "text/html", "UTF-8", null);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            
            String t = FixPointState.state.gameName;
            // The title is set only when gameName is not null; otherwise the toolbar keeps its
            // default title.
            if (t != null) ab.setTitle(t);
        }
    }

}
