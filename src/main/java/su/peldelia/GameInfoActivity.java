package su.peldelia;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;

public class GameInfoActivity extends BaseActivity {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_game_info);
		WebView gameInfoView = (WebView) findViewById(R.id.gameInfoWebView);
        gameInfoView.getSettings().setBuiltInZoomControls(true);
        String gameInfoText = FixPointState.state.gameInfo;
        // gameInfo is loaded as HTML. When it is null, a plain placeholder message is shown
        // instead.
        if(gameInfoText == null) gameInfoText = "Нет информации";
        gameInfoView.loadData(gameInfoText, "text/html; charset=UTF-8", null);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.R(toolbar);
        androidx.appcompat.app.a_2 ab = this.J();
        if (ab != null) {
            ab.s(true);
            
            String t = FixPointState.state.gameTitle;
            // The title is set only when gameTitle is not null; otherwise the toolbar keeps its
            // default title.
            if (t != null) ab.w(t);
        }
    }

}
