/*
 * Shows a screen of network buttons, each of which opens CreationTypes with its own wtype code
 * plus whatever creation info text the screen holds at the moment of the click. On creation it
 * applies the light or dark theme, sets up the toolbar and session, and wires the buttons. If a
 * connection is up, it then starts VktGetCreationInfo, which fetches that text over HTTP GET with
 * the session cookie on a background thread. onPostExecute hides the progress bar and either
 * passes an error code to JSONExceptionHandler or stores the body in creationInfo, which later
 * clicks read. The options menu opens the info screens or logs out.
 */
package ru.dralelor.vkt4;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class CreationNetworks extends AppCompatActivity {
    /**
     * Kept from onCreateOptionsMenu; nothing else in this class reads it.
     */
    private Menu menu;
    /**
     * Session details read once in onCreate; the background fetch takes its PHPSESSID entry for
     * the cookie, so it must be set before the task starts.
     */
    HashMap<String, String> user;
    VktSessionManager VktSession;

    ImageView backButton;

    RelativeLayout vkButton;
    RelativeLayout twButton;
    RelativeLayout ytButton;
    RelativeLayout okButton;
    RelativeLayout quoraButton;
    RelativeLayout tiktokButton;
    RelativeLayout tumblrButton;
    RelativeLayout vimeoButton;
    RelativeLayout soundcloudButton;
    RelativeLayout likeeButton;
    RelativeLayout progressBar;

    /**
     * Written by VktGetCreationInfo on a failure, either a short code such as "404" or a full
     * stack trace, and passed to JSONExceptionHandler.
     */
    String exceptionErrorText = "";
    /**
     * Starts empty and is set only by a successful fetch, so clicks made before the fetch
     * finishes, or after it fails, send an empty creation_info extra.
     */
    String creationInfo = "";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.creation_menu, menu);
        this.menu=menu;
        // Returning true makes the inflated menu show.
        return true;
    }
    @Override
    public void onBackPressed() {
        // Calls finish directly instead of super, so back always closes this activity.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about_programm_info:
                final Intent intentAppAbout = new Intent(this, AboutApp.class);
                startActivity(intentAppAbout);
                return true;

            case R.id.action_about_programm:
                final Intent intentAgreement = new Intent(this, LicenseAgreement.class);
                startActivity(intentAgreement);
                return true;

            case R.id.action_use_rules:
                final Intent intentRules = new Intent(this, UseRules.class);
                startActivity(intentRules);
                return true;

            case R.id.action_contacts:
                Intent intentAppAct = new Intent(this, Contacts.class);
                startActivity(intentAppAct);
                return true;

            case R.id.action_logout:
                // finishAffinity closes this activity and those below it in the same task before
                // the session is logged out.
                finishAffinity();
                VktSession.logoutUser();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onCreate ( Bundle savedInstanceState ) {

        // The theme has to be set before super.onCreate and setContentView so the layout inflates
        // with it.
        boolean night_mode = MyApplication.instance.isNightModeEnabled();
        if (!night_mode) {
            setTheme(R.style.ListActivityThemeLight);
        }
        else {
            setTheme(R.style.ListActivityThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation_networks);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);


        // SessionManager
        VktSession = new VktSessionManager(getApplicationContext());

        VktSession.checkLogin();

        user = VktSession.getUserDetails();

        backButton = findViewById(R.id.back_creation_button);
        // The layout's back arrow closes the screen the same way as the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        vkButton = findViewById(R.id.vk_creation_button);
        twButton = findViewById(R.id.tw_creation_button);
        okButton = findViewById(R.id.ok_creation_button);
        ytButton = findViewById(R.id.yt_creation_button);
        quoraButton = findViewById(R.id.quora_creation_button);
        tiktokButton = findViewById(R.id.tiktok_creation_button);
        tumblrButton = findViewById(R.id.tumblr_creation_button);
        vimeoButton = findViewById(R.id.vimeo_creation_button);
        soundcloudButton = findViewById(R.id.soundcloud_creation_button);
        likeeButton = findViewById(R.id.likee_creation_button);
        progressBar = findViewById(R.id.main_progressbar);


        // Each network button launches CreationTypes with its own fixed wtype string; creationInfo
        // is read when the click happens, not when the listener is created, so a finished fetch
        // reaches later clicks.
        vkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "1");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        twButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "3");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        ytButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "5");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "8");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        quoraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "10");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        tiktokButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "11");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        tumblrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "13");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        vimeoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "14");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        soundcloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "16");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        likeeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CreationNetworks.this, CreationTypes.class);
                intent.putExtra("wtype", "17");
                intent.putExtra("creation_info", creationInfo);
                startActivity(intent);

            }
        });



        // With no connection the fetch is skipped, an empty error code goes to
        // NotClosingActivityExceptionHandler, and the progress bar is hidden; creationInfo then
        // stays empty.
        if (!isNetworkAvailable()) {

            new NotClosingActivityExceptionHandler(CreationNetworks.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));
            progressBar.setVisibility( View.GONE );

        }else{
            progressBar.setVisibility( View.VISIBLE );
            // The progress bar is shown first; onPostExecute hides it whichever way the request
            // ends.
            new VktGetCreationInfo().execute("https://service.example/api/all.php?action=get_creation_info");
        }



    } // onCreate


    /**
     * Runs the GET off the main thread with the URL passed as the first argument and returns the
     * body, or null on any failure after recording that failure in exceptionToBeThrown and
     * exceptionErrorText.
     */
    private class VktGetCreationInfo extends AsyncTask<String, Void, String> {
        /**
         * A non-null value means doInBackground failed; exceptionErrorText then holds its short
         * code or the stack trace.
         */
        private Exception exceptionToBeThrown;
        @Override
        protected String doInBackground(String... strings) {

            HttpURLConnection urlConnection = null;

            BufferedReader reader = null;
            try {
                URL url = new URL(strings[0]);
                //create the HttpURLConnection
                urlConnection = (HttpURLConnection) url.openConnection();
                //just want to do an HTTP GET here
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // A missing PHPSESSID entry becomes the text null through string concatenation;
                // the second cookie a=1 is sent with every request.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + ";" + " a=1");
                //make the connection
                urlConnection.connect();
                // getResponseCode blocks until the status line arrives; only 500 and 404 are
                // mapped to short codes here.
                int status = urlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }
                else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }

                // For other statuses of 400 or more HttpURLConnection throws an IOException here,
                // which the catch turns into stack trace text.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    // Nothing to do.
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine strips line endings, so each line gets a newline back: a body of "a"
                // then "b" becomes "a\nb\n", and a body ending without a newline gains one.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // Only a body with no lines at all counts as empty; a single blank line still
                // yields "\n" of length 1.
                if (buffer.length() == 0) {
                    // Stream was empty.
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                return buffer.toString();

            }catch (Exception ex) {
                // Any exception, including a malformed URL or a network failure, is turned into
                // its full stack trace text, which becomes the error code.
                final Writer writer = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                String s = writer.toString();
                // Recorded for onPostExecute, which shows the error on the main thread.
                exceptionToBeThrown = ex;
                exceptionErrorText = s;

            } finally {
                // Runs after every return above, so the connection is released and the reader
                // closed on success and on each error path.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        // A failure while closing is ignored because the result has already been
                        // decided.
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            // Reached only after the catch block, with the failure already recorded.
            return null;

        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden before any branch, so the bar goes away on success and on every error.
            progressBar.setVisibility( View.GONE );

            // Checked first, so a recorded failure is reported with its own code even though the
            // result is also null in that case.
            if (exceptionToBeThrown != null) {
                new JSONExceptionHandler(CreationNetworks.this, exceptionErrorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                return;
            }else {

                // A null or empty body with no recorded failure is reported with the code
                // empty_response.
                if (result == null || result.equals("")) {

                    new JSONExceptionHandler(CreationNetworks.this, "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));


                } else if (result.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {

                    // The body is compared after trimming, so the newlines added while reading do
                    // not prevent a match with this fixed server message; a match is reported as
                    // db_bad.
                    new JSONExceptionHandler(CreationNetworks.this, "db_bad", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));

                } else {

                    // Any other body is kept as it is, trailing newline included, and sent with
                    // later button clicks.
                    creationInfo = result;


                }
            }
        }
    }


    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, so that case counts as
        // offline, as does a network that exists but is not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


}
