/*
 * Shows the list of points in a WebView running bundled web content, and implements PointsView by
 * calling named JavaScript functions in that page. A WebViewAssetLoader serves the content from
 * APK assets and resources over the appassets.androidplatform.net host. In the other direction,
 * PointsInfoInterface exposes each row's data and the theme colors to the page. It reads the
 * FixPointApplication store and converts display indices to store indices according to the sort
 * setting. The theme colors are resolved once in the constructor and kept in static fields for
 * that interface.
 */
package su.peldelia;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import androidx.webkit.WebViewAssetLoader;

class PointsWebView implements PointsView {
    /**
     * Shared by getPointTime; formats as HH:mm:ss in the device's default time zone.
     */
    private static final TimeFormat timeFormat = new TimeFormat();
    public WebView webView = null;
    /**
     * Static so the static nested interface can read them; the most recently built instance sets
     * them.
     */
    private static String backgroundColor;
    private static String fontColor;
    @SuppressLint("SetJavaScriptEnabled")
    PointsWebView(MainActivity activity, ViewGroup webViewContainer) {
        // Maps /assets/ and /res/ on the loader's default host to the app's assets and resources,
        // which is the host the page URL below uses.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(activity))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(activity))
                .build();
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        // A color-typed attribute keeps only its low 24 bits, so 0xFF303030 becomes "#303030"; any
        // other type falls back to "#000000".
        backgroundColor = '#' + (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT ? String.format("%06x", typedValue.data & 0xFFFFFF) : "000000");
        final TypedValue textTypedValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.textColor, textTypedValue, true);
        // Same conversion for the text color, with "#FFFFFF" as the fallback.
        fontColor = '#' + (textTypedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && textTypedValue.type <= TypedValue.TYPE_LAST_COLOR_INT ? String.format("%06x", textTypedValue.data & 0xFFFFFF) : "FFFFFF");
        webView = new WebView(activity);
        webView.setWebViewClient(new LocalAssetClient(loader));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webViewContainer.addView(webView);
        // Copies page console messages to Logcat along with their line and source.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("PointsViewOnWebView", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                return super.onConsoleMessage(cm);
            }
        });
        // Registered before loadUrl so the first page load already sees the object under this
        // name.
        webView.addJavascriptInterface(new PointsInfoInterface(), "PointsInfoInterface");
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
    }
    /**
     * evaluateJavascript exists from KitKat on; older releases run the code through a javascript:
     * URL.
     */
    private void runJavascript(String jsCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsCode, null);
        } else {
            webView.loadUrl("javascript:" + jsCode);
        }
    }

    public void onItemChanged(int index) {
        runJavascript("onItemChanged(" + index + ");");
    }

    public void loadAllData() {
        runJavascript("loadAllData();");
    }

    public void scrollToPoint(int index) {
        // The page must give each row an element id of the form point_N; index is an int, so only
        // digits are spliced in.
        runJavascript("document.getElementById('point_" + index + "').scrollIntoView();");
    }

    public boolean canScrollUp() {
        // Direction -1 asks whether the view can still scroll toward the top, so this returns
        // false when the view is already at the top.
        return webView.canScrollVertically(-1);
    }

    @Override
    public void onItemInserted(int index) {
        runJavascript("onItemInserted(" + index + ");");
    }

    /**
     * The time zone is taken from a fresh Calendar, which uses the default zone.
     */
    private static class TimeFormat extends SimpleDateFormat {
        TimeFormat() {
            super("HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            this.setTimeZone(calendar.getTimeZone());
        }
    }

    public static class PointsInfoInterface {
        public PointsInfoInterface() {
            app = FixPointApplication.getInstance();
        }
        private FixPointApplication app;
        /**
         * In the reversed case, indices past the end map below zero; for example, 5 points and
         * index 5 give -1. Each index getter below checks the result against the list bounds.
         */
        private int toInternalIndex(int index) {
            if (!app.sortNewestLast) {
                // index = 0 равен последнему (нижнему) элементу,
                // элемент хранится в списке под индексом points.size() - 1
                // points.size() - index - 1 = points.size() - 0 - 1 = points.size() - 1
                return app.store.points.size() - index - 1;
            } else {
                // index = 0 равен первому (нижнему) элементу,
                // элемент хранится в списке под индексом 0
                return index;
            }
        }
        /**
         * Out-of-range indices give placeholder answers instead of throwing; here the placeholder
         * is false.
         */
        @JavascriptInterface
        public boolean getNeedPhoto(final int index) {
            final int newIndex = toInternalIndex(index);
            return (newIndex >= 0 && newIndex < app.store.points.size()) ? (app.store.points.elementAt(newIndex).needBumperPhoto) : false;
        }
        @JavascriptInterface
        public int getPhotoTransferComplete(final int index) {
            final int newIndex = toInternalIndex(index);
            // Returns the stored imageStatus, or 5 when the index is out of range.
            return (newIndex >= 0 && newIndex < app.store.points.size()) ? (app.store.points.elementAt(newIndex).imageStatus) : 5;
        }
        @JavascriptInterface
        public String getPointInfo(final int index) {
            final int newIndex = toInternalIndex(index);
            // Out-of-range indices get a placeholder HTML paragraph instead of the stored info.
            return (newIndex < 0 || newIndex >= app.store.points.size()) ? "<p>Здесь будет информация со взятой точки</p>" : (app.store.points.elementAt(newIndex).info);
        }
        @JavascriptInterface
        public boolean getPointInfoTransferComplete(final int index) {
            final int newIndex = toInternalIndex(index);
            return (newIndex < 0 || newIndex >= app.store.points.size()) ? true : (app.store.points.elementAt(newIndex).completed);
        }
        @JavascriptInterface
        public String getPointName(final int index) {
            final int newIndex = toInternalIndex(index);
            return (newIndex >= 0 && newIndex < app.store.points.size()) ? (app.store.points.elementAt(newIndex).name) : "Имя точки";
        }
        @JavascriptInterface
        public String getPointTime(final int index) {
            final int newIndex = toInternalIndex(index);
            // Date reads timestamp as epoch milliseconds; the fallback "00:00" lacks the seconds
            // the formatter produces.
            return (newIndex >= 0 && newIndex < app.store.points.size()) ? (timeFormat.format(new Date(app.store.points.elementAt(newIndex).timestamp))) : "00:00";
        }
        @JavascriptInterface
        public int getPointsQnty() {
            // Never below 1. With an empty store the page still asks for row 0, which maps to -1
            // or 0, both out of range, so it gets the placeholder values.
            return Math.max(app.store.points.size(), 1);
        }
        @JavascriptInterface
        public String getBackgroundColor() {
            return backgroundColor;
        }
        @JavascriptInterface
        public String getFontColor() { return fontColor; }
    }

    private static class LocalAssetClient extends WebViewClient {
        private final WebViewAssetLoader loader;
        LocalAssetClient(WebViewAssetLoader loader) {
            this.loader = loader;
        }
        /**
         * Both overloads delegate to the loader, which returns null for URLs it does not handle,
         * so the WebView loads those normally; the String form serves older API levels.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return loader.shouldInterceptRequest(request.getUrl());
        }
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return loader.shouldInterceptRequest(Uri.parse(url));
        }
    }
}
