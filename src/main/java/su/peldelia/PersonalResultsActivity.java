/*
 * Shows the crew's personal results as HTML in a WebView with JavaScript and zoom enabled. On
 * creation it shows the copy kept by the tracker. If there is no such copy, it asks the API client
 * to fetch one. A swipe down on the page fetches the results again. Both fetch callbacks switch to
 * the UI thread before they touch any views.
 */
package su.peldelia;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.appcompat.app.AppCompatActivity;

public class PersonalResultsActivity  extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout refreshLayout;
	private WebView webView;

	/**
	 * Used for the first load only: an empty reply becomes a notice, so the page is never left
	 * blank.
	 */
	private void showResults(String html) {
		if (html.isEmpty())
			html="Не удалось загрузить результаты, попробуйте позже";
		loadHtml(html);
	}

	private void showResultsOnUi(String html) {
		runOnUiThread(()->showResults(html));
	}

	/**
	 * On refresh, an empty reply keeps the page already shown and only shows a warning. The
	 * spinner stops in both cases.
	 */
	private void onResultsUpdated(String html) {
		if (html.isEmpty()) {
			Toast toast=Toast.makeText(this,"Не удалось обновить результаты",Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
			toast.show();
		} else
			loadHtml(html);
		refreshLayout.setRefreshing(false);
	}

	private void updateResultsOnUi(String html) {
		runOnUiThread(()->onResultsUpdated(html));
	}

	private void loadHtml(String html) {
		// The page is loaded straight from the string as UTF-8 text/html.
		webView.loadDataWithBaseURL(null,html,"text/html","UTF-8",null);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FixPointApplication app=(FixPointApplication)getApplication();
		setContentView(R.layout.activity_personal_results);
		webView=findViewById(R.id.personalResultsWebView);

		WebSettings webSettings=webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		Toolbar toolbar=findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar=getSupportActionBar();
		if (actionBar!=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			String gameName=FixPointState.state.gameName;
			if (gameName!=null)
				actionBar.setTitle(gameName);
		}

		// настроим поведение свайпа страницы вниз как рефреша
		refreshLayout=findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(this);		

		String html=app.getTracker().getPersonalResults();
		// A null or empty cached copy counts as missing.
		if ((html==null)||html.isEmpty())
			// получаем текущие результаты с сервера
			app.apiClient.fetchPersonalResults(this::showResultsOnUi);
		else
			loadHtml(html);
	}

	@Override public void onRefresh() {
		// вызывается при swipe-refresh
		// обновим все с сервера
		((FixPointApplication)getApplication()).apiClient.fetchPersonalResults(this::updateResultsOnUi);
	}
}
