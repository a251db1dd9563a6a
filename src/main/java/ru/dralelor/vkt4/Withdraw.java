/*
 * Lets a logged-in user request a payout of their balance by one of four methods and shows the
 * server's reply. onCreate reads the balance from the launching intent, sizes and wires the method
 * tabs, and preselects method 4. The tab listeners change the shared withdrawType and which input
 * layout is visible. The request button maps withdrawType to a type string and wallet field,
 * URL-encodes the form and hands it to the VktPostRequest task, which posts it with the session
 * cookie off the main thread. onPostExecute then re-enables the button and turns the reply into an
 * error handler, a session renewal, a secret-question prompt or a result dialog.
 */
package ru.dralelor.vkt4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared between onCreate's click listeners and the VktPostRequest inner
 * task, which reads user, the progress views and the button from the outer instance.
 */
public class Withdraw extends AppCompatActivity{

    LinearLayout webmoneyLayout;
    LinearLayout yandexLayout;
    LinearLayout mobileLayout;
    LinearLayout qiwiLayout;
    TextView webmoneyButton;
    TextView yandexButton;
    TextView mobileButton;
    TextView qiwiButton;

    TextView userBalanceView;
    String userBalanceString;

    /**
     * Selected payout method, 1 to 4; the tab listeners set it and the request button's switch
     * maps it to a type string and wallet field. The initial 1 is overwritten when onCreate ends
     * by selecting method 4.
     */
    int withdrawType = 1;
    EditText withdrawSumEdittext;
    EditText withdrawWebmoneyWalletEdittext;
    EditText withdrawYandexWalletEdittext;
    EditText withdrawQiwiWalletEdittext;
    EditText withdrawMobileWalletEdittext;
    EditText secretQuestionEdittext;
    Button withdrawButton;
    LinearLayout secretQuestionLayout;
    ProgressBar littleProgressBar;
    RelativeLayout littleProgressBarSuccess;
    RelativeLayout littleProgressBarError;

    /**
     * Dialog style chosen in onCreate to match the night-mode flag; onPostExecute wraps its
     * context with it so result dialogs follow the activity theme.
     */
    int dialogTheme;
    ArrayList<Product> products = new ArrayList<Product>();

    /**
     * Values of the current request, filled by the request button just before the form body is
     * built; withdrawAnswer is read from the secret-question field on each submit, and the tab
     * listeners clear that field, so changing method sends an empty answer.
     */
    String withdrawStringType;
    String withdrawWalletNumber;
    String withdrawSum;
    String withdrawAnswer = "";

    ImageView historyIntentButton;

    TextView secretQuestionTextView;

    /**
     * Created in onCreate before super.onCreate; used for the login check, the PHPSESSID cookie
     * via user, logout, and renewing the session when the server reports an authorization failure.
     */
    VktSessionManager VktSession;
    /**
     * Session details read once in onCreate; the background task reads its PHPSESSID entry for the
     * Cookie header.
     */
    HashMap<String, String> user;

    /*Create menu system*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.withdraw_menu, menu);
        return true;
    }

    /*Back button handling*/
    @Override
    public void onBackPressed() {
        // Opens History instead of finishing; with CLEAR_TOP, an existing History instance in the
        // task comes forward and the activities above it, this one included, are closed.
        Intent startHistory = new Intent(Withdraw.this, History.class);
        startHistory.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startHistory);
    }

    /*Menu item selection*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu action opens its screen on top of this one, except logout, which closes the
        // activities first and then clears the session.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_about_programm:
                Intent intentAgreement = new Intent(Withdraw.this, LicenseAgreement.class);
                startActivity(intentAgreement);
                return true;
            case R.id.action_about_programm_info:
                Intent intentAboutApp = new Intent(Withdraw.this, AboutApp.class);
                startActivity(intentAboutApp);
                return true;
            case R.id.action_contacts:
                Intent intentContacts = new Intent(Withdraw.this, Contacts.class);
                startActivity(intentContacts);
                return true;
            case R.id.action_logout:
                this.finishAffinity();
                VktSession.logoutUser();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; the matching dialog style is recorded for the dialogs shown later.
        if (MyApplication.getInstance().isNightModeEnabled()) {
            setTheme(R.style.ListActivityThemeDark);
            dialogTheme = R.style.AlertDialogDarkTheme;
        }else {
            setTheme(R.style.ListActivityThemeLight);
            dialogTheme = R.style.AlertDialogLightTheme;
        }

        // The session manager is built before super.onCreate, and checkLogin runs before the
        // layout is set.
        VktSession = new VktSessionManager(getApplicationContext());
        super.onCreate(savedInstanceState);

        VktSession.checkLogin();

        // get user data from session
        user = VktSession.getUserDetails();
        setContentView(R.layout.activity_withdraw);
        /*Set the Toolbar in your activity with code*/
        setSupportActionBar(findViewById(R.id.withdraw_toolbar));

        // The balance arrives as a string extra, is parsed as a float and shown with two decimals
        // in the default locale, e.g. "12.5" becomes 12.50; the same value pre-fills the sum
        // field, so by default the whole balance is requested.
        userBalanceString = getIntent().getStringExtra("userBalance");

        userBalanceView = findViewById(R.id.withdraw_balance);
        userBalanceView.setText(String.format("%.2f", Float.valueOf(userBalanceString)));

        // Tab widths are fractions of the display width in pixels: on a 1080-pixel-wide screen the
        // first two tabs get 270, the mobile tab 324 and the last tab 216.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        withdrawSumEdittext = findViewById(R.id.withdraw_sum);
        withdrawSumEdittext.setText(String.format("%.2f", Float.valueOf(userBalanceString)));

        /*Set layouts for buttons and edittexts*/
        webmoneyLayout = findViewById(R.id.withdraw_webmoney_layout);
        webmoneyButton = findViewById(R.id.withdraw_webmoney);
        webmoneyButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        webmoneyButton.getLayoutParams().width = (int) (0.25 * screenWidth);
        // The second tab reuses the first tab's width, so those two always match.
        final int widthForWebmoneyButton = webmoneyButton.getLayoutParams().width;

        yandexLayout = findViewById(R.id.withdraw_yandex_layout);
        yandexButton = findViewById(R.id.withdraw_yandex);
        yandexButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        yandexButton.getLayoutParams().width = widthForWebmoneyButton;

        mobileLayout = findViewById(R.id.withdraw_mobile_layout);
        mobileButton = findViewById(R.id.withdraw_mobile);
        mobileButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mobileButton.getLayoutParams().width = (int) (0.3 * screenWidth);

        qiwiLayout = findViewById(R.id.withdraw_qiwi_layout);
        qiwiButton = findViewById(R.id.withdraw_qiwi);
        qiwiButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        qiwiButton.getLayoutParams().width = (int) (0.2 * screenWidth);

        /*Set actions for withdraw method buttons*/
        webmoneyButton.setOnClickListener(new View.OnClickListener() {
            // Each of the four tab listeners sets its type, underlines its own tab, shows only its
            // own input layout, and hides and clears the secret-question input, so an answer typed
            // for one method is not sent with another. secretQuestionLayout and
            // secretQuestionEdittext are assigned further down in onCreate, before any click can
            // run.
            public void onClick(View v) {
                withdrawType = 1;
                webmoneyButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);
                yandexButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                mobileButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                qiwiButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                webmoneyLayout.setVisibility(View.VISIBLE);
                yandexLayout.setVisibility(View.GONE);
                mobileLayout.setVisibility(View.GONE);
                qiwiLayout.setVisibility(View.GONE);
                secretQuestionLayout.setVisibility(View.GONE);
                secretQuestionEdittext.setText("");
            }
        });

        yandexButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                withdrawType = 2;
                yandexButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);
                webmoneyButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                mobileButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                qiwiButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                webmoneyLayout.setVisibility(View.GONE);
                yandexLayout.setVisibility(View.VISIBLE);
                mobileLayout.setVisibility(View.GONE);
                qiwiLayout.setVisibility(View.GONE);
                secretQuestionLayout.setVisibility(View.GONE);
                secretQuestionEdittext.setText("");
            }
        });

        qiwiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                withdrawType = 3;
                qiwiButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);
                yandexButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                mobileButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                webmoneyButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                webmoneyLayout.setVisibility(View.GONE);
                yandexLayout.setVisibility(View.GONE);
                mobileLayout.setVisibility(View.GONE);
                qiwiLayout.setVisibility(View.VISIBLE);
                secretQuestionLayout.setVisibility(View.GONE);
                secretQuestionEdittext.setText("");
            }
        });

        // Type 4 is also the method onCreate selects at the end, so this is the state the screen
        // opens in.
        mobileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                withdrawType = 4;
                mobileButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);
                yandexButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                webmoneyButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                qiwiButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                webmoneyLayout.setVisibility(View.GONE);
                yandexLayout.setVisibility(View.GONE);
                mobileLayout.setVisibility(View.VISIBLE);
                qiwiLayout.setVisibility(View.GONE);
                secretQuestionLayout.setVisibility(View.GONE);
                secretQuestionEdittext.setText("");
            }
        });

        littleProgressBar = findViewById(R.id.little_progressbar);
        // MULTIPLY multiplies the spinner drawable's pixels by the app color, so its transparent
        // areas stay transparent.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(Withdraw.this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);// Change progress bar color

        littleProgressBarSuccess = findViewById(R.id.little_progressbar_success);
        littleProgressBarError = findViewById(R.id.little_progressbar_error);

        secretQuestionLayout = findViewById(R.id.withdrow_secret_layout);
        secretQuestionTextView = findViewById(R.id.withdraw_secret_question);
        secretQuestionEdittext = findViewById(R.id.edittext_secret_question);

        withdrawWebmoneyWalletEdittext = findViewById(R.id.withdraw_webmoney_number);
        withdrawYandexWalletEdittext = findViewById(R.id.withdraw_yandex_number);
        withdrawQiwiWalletEdittext = findViewById(R.id.withdraw_qiwi_number);
        withdrawMobileWalletEdittext = findViewById(R.id.withdraw_mobile_number);

        withdrawSumEdittext = findViewById(R.id.withdraw_sum);

        withdrawButton = findViewById(R.id.withdraw_request);
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Maps the selected type to the server's type string and reads the wallet from
                // that method's own field; withdrawType is only ever set to 1 through 4, so one
                // case always matches.
                switch (withdrawType) {
                    case 1:
                        withdrawStringType = "webmoney";
                        withdrawWalletNumber = withdrawWebmoneyWalletEdittext.getText().toString();
                        break;
                    case 2:
                        withdrawStringType = "yandex";
                        withdrawWalletNumber = withdrawYandexWalletEdittext.getText().toString();
                        break;
                    case 3:
                        withdrawStringType = "qiwi_n";
                        withdrawWalletNumber = withdrawQiwiWalletEdittext.getText().toString();
                        break;
                    case 4:
                        withdrawStringType = "mobile";
                        withdrawWalletNumber = withdrawMobileWalletEdittext.getText().toString();
                        break;
                }

                // Connectivity is checked before the sum and answer are read; without a network an
                // error dialog appears and no task starts.
                if (isNetworkAvailable()) {
                    withdrawSum = withdrawSumEdittext.getText().toString();

                    withdrawAnswer = secretQuestionEdittext.getText().toString();

                    // User values are URL-encoded so characters such as & or = cannot split the
                    // form; the type string is a fixed literal and goes in as is. E.g. sum
                    // "10.00", wallet "+7 900" and an empty answer give
                    // ...&sum=10.00&wallet=%2B7+900&answer=.
                    String reqString = "action=withdraw&type=" + withdrawStringType + "&sum=" + encodeFormValue(withdrawSum) + "&wallet=" + encodeFormValue(withdrawWalletNumber) + "&answer=" + encodeFormValue(withdrawAnswer);
                    // Show littleProgressBar during request, and keep the button off until its reply
                    littleProgressBar.bringToFront();
                    littleProgressBar.setVisibility(View.VISIBLE);
                    // The button stays disabled until onPostExecute re-enables it, so a second tap
                    // cannot send a duplicate request while one is in flight.
                    withdrawButton.setEnabled(false);
                    new VktPostRequest().execute("https://backend.example/api/all.php", reqString); // Send request to VktPostRequest
                } else {
                    String situationTitle = Withdraw.this.getResources().getString(R.string.error);
                    String situationDesc = Withdraw.this.getResources().getString(R.string.error_not_connection);
                    String situationButton = Withdraw.this.getResources().getString(R.string.error_ok);
                    new NotClosingActivityExceptionHandler(Withdraw.this, "", situationTitle, situationDesc, situationButton);
                    littleProgressBar.setVisibility(View.GONE);
                }
            }
        });

        historyIntentButton = findViewById(R.id.vkt_withdraw_backbutton);
        /*Set actions for backbutton*/
        historyIntentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startHistory = new Intent(Withdraw.this, History.class);
                startHistory.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startHistory);
            }
        });

        // Initial state: method 4 is selected and its layout shown; only its tab background is set
        // here, the other tabs keep what the layout defines.
        mobileButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);
        withdrawType = 4;
        webmoneyLayout.setVisibility(View.GONE);
        yandexLayout.setVisibility(View.GONE);
        mobileLayout.setVisibility(View.VISIBLE);
        qiwiLayout.setVisibility(View.GONE);
    }

    /*URL-encode a form parameter value*/
    private String encodeFormValue(String value) {
        // UTF-8 is a charset every Java platform must support, so the catch that returns the raw
        // value does not run in practice.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /*Check internet connection*/
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, hence the null test
        // before isConnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /*Sends a POST request and returns the response body*/

    private class VktPostRequest extends AsyncTask<String, Void, String> {
        /**
         * Failure recorded on the worker thread for onPostExecute to read on the UI thread; every
         * null return in doInBackground sets it first, so a null result always comes with a
         * recorded failure.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the endpoint URL; the request button calls execute with exactly two
            // strings.
            String strUrl = params[0];
            // params[1] holds the URL-encoded form body built by the withdraw button.
            String formBody = params[1];
            HttpURLConnection con = null;
            BufferedReader br = null;
            try {
                URL url = new URL(strUrl);
                con = (HttpURLConnection) url.openConnection();

                // The body is turned into bytes first so Content-Length counts bytes; the
                // URL-encoded body is plain ASCII, so bytes and characters match.
                byte[] postData = formBody.getBytes(StandardCharsets.UTF_8);

                int postDataLength = postData.length;

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.setRequestProperty("charset", "utf-8");
                con.setRequestProperty("OS-HEADER", "android");

                // The session id from the stored user details goes in as the PHPSESSID cookie,
                // next to a fixed a=1 cookie; an expired session gets the "Authorization failed"
                // reply handled in onPostExecute.
                con.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; " + "a=1");

                con.setRequestProperty( "Content-Length", Integer.toString(postDataLength));
                con.setUseCaches( false );
                con.setDoOutput(true);

                // try-with-resources closes the output stream after writing, which finishes the
                // body before the response is read.
                try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                    wr.write(postData);
                }

                int responseCode = HttpURLConnection.HTTP_OK;
                con.connect();
                // getResponseCode sends the request if needed and blocks for the status. 404 and
                // 500 are reported as failures here; other statuses of 400 and above make
                // getInputStream throw, and the catch records that exception.
                responseCode = con.getResponseCode();//can call this instead of con.connect()

                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                InputStream inputStream = con.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                br = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine drops line endings, so each line gets "\n" appended; a one-line body
                // {"code":200} comes back as {"code":200}\n. An empty body counts as a failure.
                while ((line = br.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }


                return buffer.toString();

            } catch (Exception e) {
                exceptionToBeThrown = e;
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (final IOException e) {
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            littleProgressBar.setVisibility(View.GONE);
            withdrawButton.setEnabled(true);

            // Any recorded failure, from an HTTP status to a network exception, is shown as one
            // server-request error tagged 500; this check has to come first because result is null
            // on exactly these paths.
            if (exceptionToBeThrown != null) {
                String situationTitle = Withdraw.this.getResources().getString(R.string.error);
                String situationDesc = Withdraw.this.getResources().getString(R.string.error_server_request);
                String situationButton = Withdraw.this.getResources().getString(R.string.error_ok);
                new JSONExceptionHandler(Withdraw.this, "500", situationTitle, situationDesc, situationButton);
                return;
            }

            if (result.equals("")) {
                String situationTitle = Withdraw.this.getResources().getString(R.string.error);
                String situationDesc = Withdraw.this.getResources().getString(R.string.error_server_request);
                String situationButton = Withdraw.this.getResources().getString(R.string.error_ok);
                new JSONExceptionHandler(Withdraw.this, "empty_response", situationTitle, situationDesc, situationButton);
                return;
            }

            // The server can reply with this fixed plain-text message instead of JSON. It has to
            // be caught before parsing, or it would show the generic data-processing error instead
            // of the "db_bad" one. The read loop above ends it with a newline, hence the trim.
            if (result.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String situationTitle = Withdraw.this.getResources().getString(R.string.error);
                String situationDesc = Withdraw.this.getResources().getString(R.string.error_server_request);
                String situationButton = Withdraw.this.getResources().getString(R.string.error_ok);
                new JSONExceptionHandler(Withdraw.this, "db_bad", situationTitle, situationDesc, situationButton);
                return;
            }

            // A reply that is not JSON reaches the handler with the parse stack trace as text.
            JSONObject jsonResult = null;
            try {
                jsonResult = new JSONObject(result);
            } catch (JSONException e) {
                // Pass the stack trace to the error handler
                StringWriter errors = new StringWriter();
                PrintWriter pw = new PrintWriter(errors);
                e.printStackTrace(pw);
                String stackTrace = errors.toString();
                String situationTitle = Withdraw.this.getResources().getString(R.string.error);
                String situationDesc = Withdraw.this.getResources().getString(R.string.error_occurred_while_processing_data);
                String situationButton = Withdraw.this.getResources().getString(R.string.error_ok);
                new JSONExceptionHandler(Withdraw.this, stackTrace, situationTitle, situationDesc, situationButton);
                return;
            }

            // An "Authorization failed" desc means the session has expired; the session is rebuilt
            // and the code switch below is skipped. get returns an Object compared with equals, so
            // a desc that is not that exact string never matches.
            try {// Check if user authorization expired

                jsonResult = new JSONObject(result);
                if (jsonResult.has("desc")) {
                    if (jsonResult.get("desc").equals("Authorization failed")) {
                        VktSession.recreateSession(Withdraw.this);
                        return;
                    }
                }
            } catch (JSONException e) {
            }

            try {
                // Code 200 shows a success dialog, 305 reveals the secret-question prompt with the
                // server's question so the next submit carries an answer, and 301, 304 and 306
                // show the server's desc as the error. Any other code, or no code, changes nothing
                // on screen except the restored button.
                if (jsonResult.has("code")) {
                    int withdrawMethodCode = jsonResult.getInt("code");
                    switch (withdrawMethodCode) {
                        case 200:
                            // isFinishing keeps the dialog from being shown on an activity that is
                            // closing, where showing it could fail.
                            if (!isFinishing()) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Withdraw.this, dialogTheme));

                                dialogBuilder.setTitle(Withdraw.this.getResources().getString(R.string.withdraw_done))
                                    .setMessage(Withdraw.this.getResources().getString(R.string.withdraw_application_accepted))
                                    .setCancelable(true)
                                    .setPositiveButton(Withdraw.this.getResources().getString(R.string.withdraw_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                dialogBuilder.create().show();
                            }
                            break;
                        case 305:
                            // getString throws if "question" is absent, which sends control to the
                            // catch below and shows the data-processing error.
                            secretQuestionTextView.setText(jsonResult.getString("question"));
                            secretQuestionLayout.setVisibility(View.VISIBLE);
                            break;
                        case 301:
                        case 304:
                        case 306:
                            if(!isFinishing()) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(Withdraw.this, dialogTheme));

                                // The dialog's message is the server's desc; if desc is missing,
                                // getString throws and the generic data-processing error appears
                                // instead of this dialog.
                                dialogBuilder.setTitle(Withdraw.this.getResources().getString(R.string.withdraw_error_occured))
                                        .setIcon(R.drawable.customdialog_error_icon)
                                        .setMessage(jsonResult.getString("desc"))
                                        .setCancelable(true)
                                        .setPositiveButton("Ок",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                dialogBuilder.create().show();
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                // Pass the stack trace to the error handler
                StringWriter errors = new StringWriter();
                PrintWriter pw = new PrintWriter(errors);
                e.printStackTrace(pw);
                String stackTrace = errors.toString();
                String situationTitle = Withdraw.this.getResources().getString(R.string.error);
                String situationDesc = Withdraw.this.getResources().getString(R.string.error_occurred_while_processing_data);
                String situationButton = Withdraw.this.getResources().getString(R.string.error_ok);
                new JSONExceptionHandler(Withdraw.this, stackTrace, situationTitle, situationDesc, situationButton);
                return;

            }
        }
    }

}
