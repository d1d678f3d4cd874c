/*
 * Runs the login screen, where the user enters a server URL, a crew number and a four-character
 * password, then registers with that server and downloads the game's points. When the server field
 * loses focus, the server is asked for its game name and minimum client version. A sign-in passes
 * through attemptLogin, registerInGame and downloadPointsInfo, which stores each received point
 * through the application object, marks the game started and closes the screen. Static fields
 * carry the entered values between instances, and onDestroy persists the server and game names to
 * preferences for loadSavedFields to read back. Network callbacks post their view changes through
 * runOnUiThread.
 */
package su.peldelia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A login screen that offers login via server/group/password.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Static, so these values outlive a single activity instance in the same process; only
     * serverName and gameName are also written to preferences, while crewNumber and password stay
     * in memory.
     */
    private static String serverName;
    private static String crewNumber;
    private static String password;
    private static String gameName;
    /**
     * Set from the server's gameName reply, or in onCreate from a non-empty saved game name, and
     * shown in the game-name field.
     */
    public static String confirmedGameName;

    private FixPointApplication app = null;

    private EditText serverUrlInput;
    private EditText crewNumberInput;
    private EditText passwordInput;
    private View loginForm;
    private EditText gameNameInput;
    private Button pointsInfoButton, signInButton;

    /**
     * Kept so each request can be cancelled from its progress dialog's Cancel button and again in
     * onDestroy.
     */
    private Call pointsCall = null;
    private Call registerCall = null;
    private Call serverInfoCall = null;

    /**
     * IME_NULL also covers the Enter key of a hardware keyboard; returning true consumes the
     * action so the field does not handle it as well.
     */
    private boolean onPasswordEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
            attemptLogin();
            return true;
        }
        return false;
    }

    private void onSignInClick(View view) {
        attemptLogin();
    }

    private void onPointsInfoClick(View view) {
        startPointsDownload();
    }

    /**
     * Tapping the game-name field re-queries the server only when the server field is not focused;
     * otherwise the query waits until that field loses focus.
     */
    private void onGameNameClick(View view) {
        refreshServerInfo(!serverUrlInput.hasFocus());
    }

    /**
     * Leaving the server field queries the server, unless focus went to the sign-in button, so a
     * tap on the button does not also start a game check. Gaining focus reaches refreshServerInfo
     * with true, which does nothing.
     */
    private void onServerUrlFocusChange(View v, boolean hasFocus) {
        boolean controlHasFocus = signInButton.hasFocus();

        if (!controlHasFocus) { // чтобы при нажатии кнопки логин не требовалась проверка игры
            refreshServerInfo(hasFocus);
        }
    }

    /**
     * Giving the sign-in button focus, for example by keyboard navigation, counts as a sign-in
     * attempt; onCreate attaches this listener last, so the requestFocus it makes for launch data
     * does not fire it.
     */
    private void onSignInFocusChange(View view, boolean hasFocus) {
        if (hasFocus){
            attemptLogin();
        }
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Runs after fetchPointsInfo has returned. A null pointsCall means no download was started, so
     * the dialog is closed and an error snackbar is shown.
     */
    private void configureProgressDialog(final ProgressDialog progressDialog) {
        if (pointsCall != null) {   // the download call can be cancelled from the progress dialog
            progressDialog.setOnCancelListener(this::onPointsDownloadCancel);
            // The Cancel button only cancels the dialog; the cancel listener set above then
            // cancels the call and shows the points button again.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", LoginActivity::cancelDialog);
        } else {    // internal error - just close the dialog
            progressDialog.cancel();
            Snackbar.make(loginForm, "Внутренняя ошибка", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * @noinspection deprecation
     */
    private static void setPointsDownloadTitle(ProgressDialog progressDialog) {
        progressDialog.setTitle("Скачиваем точки...");
    }

    private void onPointsDownloadCancel(DialogInterface dialog) {
        if (pointsCall!=null) {
            pointsCall.cancel();
        }
        serverUrlInput.requestFocus();
        pointsInfoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only on focus loss. It stores the typed server name and runs an explicit server query,
     * which moves focus to the crew field on success.
     */
    private void refreshServerInfo(boolean hasFocus) {
        if (!hasFocus) {
            saveServerName();

            requestServerInfo(true);
        }
    }

    /**
     * Shared by the registration flow and by standalone downloads. Every change to the dialog goes
     * through runOnUiThread, so the method works whichever thread calls it.
     */
    private void downloadPointsInfo(final ProgressDialog progressDialog) {
        runOnUiThread(() -> setPointsDownloadTitle(progressDialog));

        pointsCall = app.apiClient.fetchPointsInfo(new PointsApi.ResponseCallback() {
            private static void setProcessingTitle(ProgressDialog progressDialog) {
                progressDialog.setTitle("обрабатываем скачанное...");
            }

            private void retryDownload(DialogInterface dialog, int id) {
                startPointsDownload();

            }

            private void showDownloadFailed(ProgressDialog progressDialog, String msg) {
                progressDialog.dismiss();

                AlertDialog.Builder b = new AlertDialog.Builder(LoginActivity.this);
                b.setTitle("Загрузка не удалась!")
                        .setMessage(msg + "\nПовторить попытку?")
                        .setCancelable(true)
                        .setPositiveButton("OK", this::retryDownload)
                        .setNegativeButton("Cancel", null);
                b.show();

                pointsInfoButton.setVisibility(View.VISIBLE);
            }

            private void reportDownloadError(String msg) {
                runOnUiThread(() -> showDownloadFailed(progressDialog, msg));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                reportDownloadError(e.getLocalizedMessage());

                Log.d("FixPointLoginActivity", "requestPointsInfo - failure points info response");
            }

            @Override
            public void onSuccess(Call call, Response response) {
                Log.d("FixPointLoginActivity", "requestPointsInfo - successful points info response");
                try {
                    // string() reads the whole body into memory before it is parsed as JSON.
                    JSONObject jsonResp = new JSONObject(response.body().string());

                    if (jsonResp.getBoolean("result")) {
                        runOnUiThread(() -> setProcessingTitle(progressDialog));

                        // Stored data is cleared before the new points are added, so the received
                        // list replaces the previous one rather than merging with it.
                        app.clearAllData();

                        JSONArray pointsInfo = jsonResp.getJSONArray("pointsInfo");
                        for (int i = 0; i < pointsInfo.length(); i++) {
                            // optJSONObject returns null for entries that are not objects, and
                            // those entries are skipped.
                            JSONObject pointInfo = pointsInfo.optJSONObject(i);
                            if (pointInfo != null) {
                                // The checksum arrives as a signed int; masking with 0xFFFFFFFFL
                                // reads it as unsigned 32-bit, so -1 becomes 4294967295.
                                long crc32 = 0xFFFFFFFFL & pointInfo.getInt("crc32");

                                FixPointApplication.ChecksummedBlock pi = new FixPointApplication.ChecksummedBlock(pointInfo.getString("info"), crc32);

                                app.addEncryptedPoint(pi);
                            }
                        }

                        // The state changes to started, and the screen closes, only after every
                        // object entry has been stored.
                        app.setGameState(FixPointApplication.STATE_STARTED);

                        finish();
                    } else {
                        String error = jsonResp.optString("error", "неизвестная ошибка");
                        reportDownloadError("Ошибка получения точек: " + error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    reportDownloadError(e.getLocalizedMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    reportDownloadError(e.getLocalizedMessage());
                } finally {
                    // The finally block dismisses the dialog on every path, success included; the
                    // failure paths have also queued showDownloadFailed, which dismisses it before
                    // showing the retry prompt.
                    runOnUiThread(progressDialog::dismiss);
                }
            }
        },new PointsApi.ProgressListener(){
            // Makes the expected total size get logged once, at the first progress report.
            boolean firstReport = true;

            private static void setProgressMessage(ProgressDialog progressDialog, String msg) {
                progressDialog.setMessage(msg);
            }

            @SuppressLint("DefaultLocale")
            private String formatBytes(long bytes) {
                String res;

                // The comparisons are strict. 2,500,000 bytes gives "2.4MB", 1536 gives "1.5KB",
                // and exactly 1024 stays "1024". String.format uses the default locale, so the
                // decimal separator may be a comma.
                if (bytes > 1024*1024) {
                    res = String.format("%.1fMB", ((float) bytes)/(1024*1024));
                } else if (bytes > 1024) {
                    res = String.format("%.1fKB", ((float) bytes)/1024);
                } else {
                    res = String.valueOf(bytes);
                }

                return res;
            }

            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done) {

                // 51,200 bytes read of 102,400 is reported as "50.0KB/100.0KB". With an unknown
                // length (-1) only the bytes read are shown, and once done is true a fixed
                // completion text replaces the numbers.
                String report = done ? "Точки получены!" : formatBytes(bytesRead);
                if (!done) {
                    if (firstReport) {
                        firstReport = false;
                        Log.d("FixPointLoginActivity", contentLength == -1 ? "Unknown size" : "Should be "+contentLength+" bytes");
                    }

                    if (contentLength >= 0) {
                        report += "/" + formatBytes(contentLength);
                    }
                }

                Log.d("FixPointLoginActivity", report);

                // report is reassigned above, so the lambda needs this effectively final copy.
                String reportCopy = report;
                runOnUiThread(() -> setProgressMessage(progressDialog, reportCopy));
            }
        });

        // Queued only after pointsCall has been assigned, so configureProgressDialog can tell
        // whether a download was actually started.
        runOnUiThread(() -> configureProgressDialog(progressDialog));
    }

    /**
     * Reads the values onDestroy saved. A missing key yields "", never null, so the null checks in
     * onCreate always pass for these two fields.
     */
    private void loadSavedFields() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        serverName = sp.getString("ServerName","");
        gameName = sp.getString("GameName","");
    }

    /**
     * Keeps the raw text, not the normalized URL. An empty field leaves the previous value in
     * place.
     */
    private void saveServerName() {
        String url = serverUrlInput.getText().toString();
        if (!url.isEmpty()) {
            serverName = url;
        }
    }

    public static String normalizeServerUrl(String url) {
        url = url.trim();
        if (!url.isEmpty()) {
            if (!url.endsWith("/")) {
                url = url + "/";
            }

            if (!url.toUpperCase().startsWith("HTTP")) {
                url = "http://" + url;
            }
        }
        return url;
    }

    /**
     * Attempts to register.  If there are form errors (missing fields, invalid password), the
     * errors are presented and no actual registration attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        serverUrlInput.setError(null);
        crewNumberInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String server = normalizeServerUrl(serverUrlInput.getText().toString());
        String crewNumber = crewNumberInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The checks stop at the first failure, in this order: empty password, empty crew number,
        // password length, empty server. Only that field gets an error and focus.
        View focusView = null;

        // Check that the required fields are filled and the password is valid.
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
        } else if (TextUtils.isEmpty(crewNumber)) {
            crewNumberInput.setError(getString(R.string.error_field_required));
            focusView = crewNumberInput;
        } else if (!isValidPassword(password)) {
            passwordInput.setError(getString(R.string.error_invalid_password));
            focusView = passwordInput;
        } else if (TextUtils.isEmpty(server)) {
            serverUrlInput.setError(getString(R.string.error_field_required));
            focusView = serverUrlInput;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // An existing registration is only replaced after the user confirms, and
            // resetAndRegister wipes the current game before registering again.
            if (FixPointApplication.isRegistered()) {    // ask before discarding the previous registration
                AlertDialog.Builder b = new AlertDialog.Builder(LoginActivity.this);
                b.setTitle("Удалить предыдущую регистрацию?!")
                        .setCancelable(true)
                        .setPositiveButton("OK",(dialog, id) -> resetAndRegister(server, crewNumber, password, dialog, id))
                        .setNegativeButton("Cancel",null);
                b.show();
            } else {
                // Hides the soft keyboard so it does not cover the progress dialog; this step runs
                // only on API 23 and later.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    View focusView_local = getCurrentFocus();
                    if (focusView_local != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusView_local.getWindowToken(), 0);
                    }
                }

                registerInGame(server, crewNumber, password);
            }
        }
    }

    /**
     * One progress dialog covers registration and the points download that follows, since
     * downloadPointsInfo reuses and retitles it. Its Cancel button cancels only the registration
     * call.
     */
    private void registerInGame(String server, String crewNumber, String password) {
        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Регистрируемся...");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", this::cancelRegistration);

        registerCall = app.registerInGame(server, crewNumber, password, new FixPointApplication.ResultCallback() {
            private void showRegisterError(String error) {
                signInButton.requestFocus();
                signInButton.setError(error);
            }

            @Override
            public void onFailure(String cause) {
                Log.d("FixPointLoginActivity", "registerInGame - failure register response");

                // Dismissed directly here, while the error display goes through runOnUiThread.
                progressDialog.dismiss();

                runOnUiThread(() -> showRegisterError(cause));
            }

            @Override
            public void onSuccess(JSONObject data) {
                Log.d("FixPointLoginActivity", "registerInGame - successful register response");

                // A successful registration moves straight on to downloading the points with the
                // same dialog.
                downloadPointsInfo(progressDialog);
            }
        });

        progressDialog.show();
    }

    /**
     * Used by the points-info button and by the retry in the failure dialog. It downloads without
     * registering, so it relies on an existing registration.
     */
    private void startPointsDownload() {
        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        downloadPointsInfo(progressDialog);

        progressDialog.show();
    }

    /**
     * IsExplicit is true when the user left the server field and false for launch data; it only
     * decides whether focus moves to the crew field once the game name arrives.
     */
    private void requestServerInfo(boolean IsExplicit) {
        String origin = serverUrlInput.getText().toString();

        origin = normalizeServerUrl(origin);

        // An empty server field sends no request and shows no error.
        if (!origin.isEmpty()) {
            final String baseUrl = origin;

            final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);

            serverInfoCall = app.apiClient.fetchGameInfo(origin, new PointsApi.ResponseCallback() {
                private void showServerError(String message, ProgressDialog progressDialog) {
                    serverUrlInput.setError(message);
                    serverUrlInput.requestFocus();

                    progressDialog.dismiss();
                }

                private void onClientOutdated(String update) {
                    showUpdateDialog(update);
                }

                private void applyGameName(boolean IsExplicit) {
                    gameNameInput.setText(confirmedGameName);

                    signInButton.setEnabled(true);

                    if (IsExplicit) {
                        crewNumberInput.requestFocus();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    reportServerInfoError("Ошибка: " + e.getLocalizedMessage());
                }

                @Override
                public void onSuccess(Call call, Response response) {
                    try {
                        JSONObject jsonResp = new JSONObject(response.body().string());

                        int clientMinVer = jsonResp.getInt("clientMinVersionCode");
                        String clientMinVerName = jsonResp.getString("clientMinVersionName");

                        // A minimum version code above 34 shows the update prompt instead of
                        // accepting the game name, so sign-in stays in its current state.
                        if (clientMinVer > 34) {
                            runOnUiThread(() -> onClientOutdated(clientMinVerName));
                        } else {
                            confirmedGameName = jsonResp.getString("gameName");

                            // Also updates the static gameName, which onDestroy persists.
                            gameName = confirmedGameName;

                            runOnUiThread(() -> applyGameName(IsExplicit));
                        }

                        progressDialog.dismiss();

                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The message includes the Response object's text form rather than the
                        // body.
                        reportServerInfoError("Не смог понять ответ сервера: "+response);
                    } catch (IOException e) {
                        e.printStackTrace();
                        reportServerInfoError("Ошибка: " + e.getLocalizedMessage());
                    }
                }

                private void showUpdateDialog(String clientMinVerName) {
                    progressDialog.dismiss();

                    AlertDialog.Builder b = new AlertDialog.Builder(LoginActivity.this);
                    b.setTitle("Необходимо обновить FixPoint до версии " + clientMinVerName)
                            .setCancelable(true)
                            .setPositiveButton("OK",new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The package is requested from the same base URL. The
                                    // activity finishes whether or not any app can open the link.
                                    Uri uri = Uri.parse(baseUrl+"FixPoint.apk");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                        Log.d("FixPointLoginActivity", "unable to open refs!");
                                    }

                                    finish();
                                }
                            })
                            .setNegativeButton("Cancel",null);
                    b.show();
                }

                public void reportServerInfoError(String message) {
                    runOnUiThread(() -> showServerError(message, progressDialog));
                }
            });

            // A null call is treated as an unusable server name, so an error replaces the progress
            // dialog.
            if (serverInfoCall != null) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle("Ожидаем ответ сервера...");
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", this::cancelServerInfoRequest);

                progressDialog.show();
            } else {
                serverUrlInput.setError("Неправильное имя сервера");
                serverUrlInput.requestFocus();
                serverUrlInput.requestFocusFromTouch();
            }
        }
    }

    /**
     * Only the length is checked: "abcd" passes and "12345" fails.
     */
    private boolean isValidPassword(String password) {
        return password.length() == 4;
    }

    /**
     * The old game is reset and its data cleared, the points button is hidden, and the state is
     * set to preparing, all before the new registration starts.
     */
    private void resetAndRegister(String server, String crewNumber, String password, DialogInterface dialog, int id) {
        app.resetGame();
        app.clearAllData();

        pointsInfoButton.setVisibility(View.GONE);
        app.setGameState(FixPointApplication.STATE_PREPARING);

        registerInGame(server, crewNumber, password);
    }

    private void cancelRegistration(DialogInterface dialog, int id) {
        if (registerCall!=null) {
            registerCall.cancel();
        }

        serverUrlInput.requestFocus();
    }

    /**
     * This button exists only on the dialog shown when serverInfoCall was non-null. Clearing the
     * field stops onDestroy from cancelling it again.
     */
    private void cancelServerInfoRequest(DialogInterface dialog, int id) {
        serverInfoCall.cancel();
        serverInfoCall = null;

        serverUrlInput.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        app = FixPointApplication.getInstance();

        serverUrlInput = findViewById(R.id.server_url);
        crewNumberInput = findViewById(R.id.crew_number);
        passwordInput = findViewById(R.id.password);
        gameNameInput = findViewById(R.id.game_name);
        pointsInfoButton = findViewById(R.id.get_points_info);

        passwordInput.setOnEditorActionListener(this::onPasswordEditorAction);

        signInButton = findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(this::onSignInClick);

        pointsInfoButton.setOnClickListener(this::onPointsInfoClick);

        gameNameInput.setOnClickListener(this::onGameNameClick);

        pointsInfoButton.setVisibility(FixPointApplication.getGameState()==FixPointApplication.STATE_WAITING_FOR_START ? View.VISIBLE : View.GONE);

        loginForm = findViewById(R.id.login_form);

        loadSavedFields();

        // serverName is never null after loadSavedFields. crewNumber and password are non-null
        // only if an earlier instance in this process stored them.
        if (serverName!=null) {
            serverUrlInput.setText(serverName);
        }

        if (crewNumber!=null) {
            crewNumberInput.setText(crewNumber);
        }

        if (password!=null) {
            passwordInput.setText(password);
        }

        // A saved non-empty game name counts as confirmed and leaves sign-in enabled. Without one,
        // sign-in stays disabled until a server reply supplies a game name.
        if (gameName!=null && !gameName.isEmpty()) {
            gameNameInput.setText(confirmedGameName =gameName);
        } else {    // no historical data indeed
            gameNameInput.setText("");
            signInButton.setEnabled(false);
            serverUrlInput.requestFocus();
        }

        serverUrlInput.setOnFocusChangeListener(this::onServerUrlFocusChange);

        // Copies the crew number or password into the static fields when either field loses focus.
        // Empty text is ignored, and other view IDs fall through unchanged.
        class FieldSaver implements View.OnFocusChangeListener {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    TextView field = (TextView) view;
                    String value = field.getText().toString();

                    if (!value.isEmpty()) {
                        switch (field.getId()) {
                            case R.id.crew_number:
                                crewNumber = value;
                                break;
                            case R.id.password:
                                password = value;
                                break;
                        }
                    }
                }
            }
        }

        FieldSaver fs = new FieldSaver();
        crewNumberInput.setOnFocusChangeListener(fs);
        passwordInput.setOnFocusChangeListener(fs);

        // The launch intent may prefill the form with exactly three strings: server, crew number,
        // password. Arrays of any other length are ignored, and a non-explicit server query then
        // runs.
        String[] init = getIntent().getStringArrayExtra("LoginData");

        if (init!=null && init.length == 3) {
            serverUrlInput.setText(init[0]);
            crewNumberInput.setText(init[1]);
            passwordInput.setText(init[2]);

            requestServerInfo(false);

            signInButton.requestFocus();
        }

        signInButton.setOnFocusChangeListener(this::onSignInFocusChange);
    }

    @Override
    protected void onDestroy() {
        // Only the server name and game name are persisted; the crew number and password are not
        // written to preferences.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        SharedPreferences.Editor ed = sp.edit();
        ed.putString("ServerName",serverName);
        ed.putString("GameName",gameName);
        ed.apply();

        // Only calls that have already been executed are cancelled and cleared here.
        if (pointsCall!=null && pointsCall.isExecuted()) {
            pointsCall.cancel();
            pointsCall = null;
        }

        if (registerCall!=null && registerCall.isExecuted()) {
            registerCall.cancel();
            registerCall = null;
        }

        if (serverInfoCall!=null && serverInfoCall.isExecuted()) {
            serverInfoCall.cancel();
            serverInfoCall = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing copies the non-empty field contents into the static fields, so a later instance
        // in the same process can prefill them.
        saveServerName();

        String crewNumberNew = crewNumberInput.getText().toString();

        if (!crewNumberNew.isEmpty()) {
            crewNumber = crewNumberNew;
        }


        String passwordNew = passwordInput.getText().toString();

        if (!passwordNew.isEmpty()) {
            password = passwordNew;
        }

        String gameName_local = gameNameInput.getText().toString();

        if (!gameName_local.isEmpty()) {
            gameName = gameName_local;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Only non-empty saved values overwrite what onCreate has already put into the fields.
        if (state!=null) {
            String tmp = state.getString("ServerName");
            if (tmp!=null && !tmp.isEmpty()) {
                serverUrlInput.setText(tmp);
            }

            tmp = state.getString("CrewNumber");
            if (tmp!=null && !tmp.isEmpty()) {
                crewNumberInput.setText(tmp);
            }

            tmp = state.getString("Password");
            if (tmp!=null && !tmp.isEmpty()) {
                passwordInput.setText(tmp);
            }

            tmp = state.getString("GameName");
            if (tmp!=null && !tmp.isEmpty()) {
                gameNameInput.setText(tmp);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // All four fields are saved as currently typed, including the password.
        outState.putString("ServerName", serverUrlInput.getText().toString());
        outState.putString("GameName", gameNameInput.getText().toString());
        outState.putString("CrewNumber", crewNumberInput.getText().toString());
        outState.putString("Password", passwordInput.getText().toString());
    }
}
