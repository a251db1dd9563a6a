/*
 * Shows one task picked from a JSON array handed over by the previous screen, and lets the user
 * complain about it or hide it through form-encoded POST requests. onCreate reads the intent
 * extras, parses the array, takes the entry at the given index and fills the labels, icon, tips
 * and outbound link from its fields, rewriting the link for two URL prefixes. The complain and
 * hide buttons start background tasks that send the session cookie from the user map and the
 * task's server id. The hide task's reply, together with the two button flags, decides which
 * confirmation dialogs appear. Parse and server errors go to JSONExceptionHandler.
 */
package ru.dralelor.vkt4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeclinedTask extends AppCompatActivity {
    LinearLayout performeTaskButton;

    /**
     * Filled from the selected JSON entry in onCreate. taskId is read only after the link
     * rewriting, and both request bodies send it as tid; if parsing fails before that point it
     * stays null and the body carries the text "null".
     */
    String taskPhoto, socNetworkName, balance,
            taskId, taskText, taskPrice, taskUrl, campsString, wtypeString, decodedUrl;

    Integer taskType;

    /**
     * The whole list parsed from campsString; only the entry at taskInarrayId is read.
     */
    JSONArray tasksJsonArray;

    String typeName;

    String typeNameLink;

    Boolean isComplainButtonClicked = false;
    /**
     * Set by the hide button and never reset; VktHideTaskRequest.onPostExecute reads it to choose
     * the hide confirmation.
     */
    Boolean isHideButtonClicked = false;
    /**
     * Taken from the extras with a default of true.
     */
    Boolean isSettedNetwork = true;

    /**
     * taskInarrayId indexes tasksJsonArray, and a missing extra gives 0, the first entry. wtype
     * picks the network icon, ttype picks the tips text and the app search panel, and dialogTheme
     * styles the complaint dialog.
     */
    int taskInarrayId, wtype, ttype, dialogTheme;

    TextView typeNameView, typeNameLinkView, taskUrlView, taskPriceView, taskDescriptionTipsTextView;
    ImageView taskWtypeIcon, listButton, appImageView;

    LinearLayout taskDescriptionTipsLayout, appSearchInfoView;

    ProgressBar littleProgressBar;

    Button complainTaskButton, hideTaskButton;
    AlertDialog alert;

    /**
     * Created in onCreate; its user map supplies the PHPSESSID cookie that both request tasks
     * send.
     */
    VktSessionManager VktSession;
    HashMap<String, String> user;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_description_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The first three items only open other screens. Logout finishes every activity in this
        // task before calling logoutUser.
        switch (item.getItemId()) {
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                return true;
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                return true;
            case R.id.action_about_programm:
                Intent licIntent = new Intent(this, LicenseAgreement.class);
                startActivity(licIntent);
                return true;
            case R.id.action_logout:
                finishAffinity();
                VktSession.logoutUser();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the extras and fills the screen. All view lookups and button listeners are set up
     * before the JSON parsing, so the buttons still work when parsing fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_description);

        Toolbar toolbar = findViewById(R.id.task_description_toolbar);
        setSupportActionBar(toolbar);

        // The theme is chosen once per creation; the complaint dialog wraps its context with it.
        if (MyApplication.getInstance().isNightModeEnabled()) {
            dialogTheme = R.style.AlertDialogDarkTheme;
        } else {
            dialogTheme = R.style.AlertDialogLightTheme;
        }

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }

        VktSession = new VktSessionManager(getApplicationContext());
        // checkLogin runs before getUserDetails, so the user map is read after the session check.
        VktSession.checkLogin();
        user = VktSession.getUserDetails();

        final Intent getInfoFromList = getIntent();
        // The "taskId" extra is a position in the JSON array, not the server id, which comes from
        // the entry's "id" field.
        taskInarrayId = getInfoFromList.getIntExtra("taskId", 0);
        balance = getInfoFromList.getStringExtra("balance");
        isSettedNetwork = getInfoFromList.getBooleanExtra("is_setted_network", true);
        taskType = getInfoFromList.getIntExtra("task_type", 1);
        socNetworkName = getInfoFromList.getStringExtra("soc_network_name");
        int[] doneTasksArray = getInfoFromList.getIntArrayExtra("done_tasks_array");
        int[] complainTasksArray = getInfoFromList.getIntArrayExtra("complain_tasks_array");
        float scale = getResources().getDisplayMetrics().density;

        // JSON array text; malformed text throws JSONException, which the catch at the end of
        // onCreate reports.
        campsString = getInfoFromList.getStringExtra("tasks_info_string");

        typeNameView = findViewById(R.id.typeNameView);
        typeNameLinkView = findViewById(R.id.typeNameLinkView);
        taskUrlView = findViewById(R.id.taskUrlView);
        taskPriceView = findViewById(R.id.taskPriceView);
        taskWtypeIcon = findViewById(R.id.taskWtypeIcon);

        taskDescriptionTipsLayout = findViewById(R.id.taskDescriptionTipsLayout);
        taskDescriptionTipsTextView = findViewById(R.id.taskDescriptionTipsTextView);

        appSearchInfoView = findViewById(R.id.appSearchInfoView);
        appImageView = findViewById(R.id.appImageView);

        littleProgressBar = findViewById(R.id.littleProgressBar);
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        // The order of these options defines the complaint reason code sent to the server:
        // position plus one.
        final String[] complainItems = new String[] {getString(R.string.task_description_task_complain_not_checking),
                getString(R.string.task_description_task_complain_porno_content),
                getString(R.string.task_description_task_complain_scammers),
                getString(R.string.task_description_task_complain_other)};

        // The back button only finishes this activity and returns to the previous screen.
        listButton = findViewById(R.id.backButton);
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        performeTaskButton = findViewById(R.id.performeTaskButton);
        complainTaskButton = findViewById(R.id.complainTaskButton);
        complainTaskButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The choice list starts with item 0 checked and has no item listener, so tapping
                // an item only moves the check and the positive button reads it.
                new AlertDialog.Builder(new ContextThemeWrapper(DeclinedTask.this, dialogTheme))
                                .setSingleChoiceItems(complainItems, 0, null)
                                .setPositiveButton(getString(R.string.task_description_complain), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Set only once the complaint is sent. This flag is never
                                        // reset. If both buttons have been used, a later successful
                                        // hide response shows both confirmation dialogs.
                                        isComplainButtonClicked = true;
                                        dialog.dismiss();
                                        // The checked position is never -1 because item 0 starts
                                        // checked, so the reason lies in 1 to 4; choosing the
                                        // third option gives position 2 and sends
                                        // complain_reason=3.
                                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition() + 1;
                                        String complainReason = String.valueOf(selectedPosition);
                                        String VktInvalidTaskString = "action=invalid_task&tid=" + taskId + "&complain_reason=" + complainReason;
                                        String VktHideTaskString = "action=hide_task&tid=" + taskId;
                                        // Both requests are queued. With the default
                                        // AsyncTask.execute they run one after another on a shared
                                        // background executor, complaint first. Only the hide
                                        // reply leads to the confirmation dialog.
                                        new VktInvalidTaskRequest().execute("https://service.example/api/all.php", VktInvalidTaskString);
                                        new VktHideTaskRequest().execute("https://service.example/api/all.php", VktHideTaskString);
                                    }
                                })
                                .show();
            }
        });

        hideTaskButton = findViewById(R.id.hideTaskButton);
        hideTaskButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Set before the request is sent, so the flag stays true even if the request
                // fails.
                isHideButtonClicked = true;
                String VktHideTaskString = "action=hide_task&tid=" + taskId;
                new VktHideTaskRequest().execute("https://service.example/api/all.php", VktHideTaskString);
            }
        });

        JSONObject jsonPartOfTask;
        // Every field read below can throw JSONException when a key is missing; the catch then
        // skips the remaining steps, leaving later views at their layout defaults.
        try {
            tasksJsonArray = new JSONArray(campsString);
            // An index outside the array also throws JSONException and ends up in the same catch.
            jsonPartOfTask = tasksJsonArray.getJSONObject(taskInarrayId);

            taskPrice = jsonPartOfTask.getString("price");
            taskPriceView.setText(taskPrice);
            taskText = jsonPartOfTask.getString("text");

            typeName = jsonPartOfTask.getString("type_name");
            typeNameView.setText(typeName);
            typeNameView.setTypeface(null, Typeface.BOLD);

            typeNameLink = jsonPartOfTask.getString("type_name_link");
            typeNameLinkView.setText(typeNameLink);
            typeNameLinkView.setTypeface(null, Typeface.BOLD);

            taskUrl = jsonPartOfTask.getString("url");
            // The text shown here is replaced by the external-link label a few steps later.
            taskUrlView.setText(taskText);

            //Exception for odnoklassniki
            if (taskUrl.startsWith("ok.ru")) {
                // For this prefix and wtype "1", the real target is the st.link query parameter.
                // Example: "ok.ru/dk?st.link=example.org%2Fp" decodes to
                // "ok.ru/dk?st.link=example.org/p", and taskUrl becomes "example.org/p". The
                // vk.com rewrite below needs wtype "5", so at most one rewrite applies.
                if (jsonPartOfTask.getString("wtype").equals("1")) {
                    try {
                        // The whole URL is decoded before parsing, so encoded characters in the
                        // other parameters are decoded too; UTF-8 is always supported in Java,
                        // hence the AssertionError.
                        decodedUrl = URLDecoder.decode(taskUrl, "UTF-8");
                        Uri uri = Uri.parse(decodedUrl);
                        taskUrl = uri.getQueryParameter("st.link");
                    } catch (final UnsupportedEncodingException e) {
                        throw new AssertionError("UTF-8 is unknown");
                    }
                }
            }

            //Exception for VK.com
            if (taskUrl.startsWith("vk.com")) {
                if (jsonPartOfTask.getString("wtype").equals("5")) {
                    try {
                        decodedUrl = URLDecoder.decode(taskUrl, "UTF-8");
                        // The greedy group runs to the end of the string, so the first find takes
                        // everything after the first "to=" and the loop collects one entry at
                        // most. Example: "vk.com/away.php?to=example.org/v" gives "example.org/v".
                        Pattern urlExceptionPattern = Pattern.compile("to=(.*)");
                        Matcher urlExceptionMatcher = urlExceptionPattern.matcher(decodedUrl);
                        List<String> foundUrls = new ArrayList<String>();
                        while (urlExceptionMatcher.find()) {
                            foundUrls.add(urlExceptionMatcher.group(1));
                        }
                        taskUrl = foundUrls.get(0);
                    } catch (final UnsupportedEncodingException e) {
                        throw new AssertionError("UTF-8 is unknown");
                    }
                }
            }

            taskUrlView.setText(R.string.task_description_external_link);
            taskUrlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + taskUrl));
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startActivity(i);
                    } else {
                        Toast.makeText(DeclinedTask.this, getResources().getString(R.string.task_description_can_not_find_external_app), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The server id kept here is what the complaint and hide requests send as tid.
            taskId = jsonPartOfTask.getString("id");
            wtypeString = jsonPartOfTask.getString("wtype");
            wtype = Integer.parseInt(wtypeString);

            ttype = Integer.parseInt(jsonPartOfTask.getString("type"));
            /**
             * Getting information for app search tasks
             * */
            taskPhoto = jsonPartOfTask.getString("photo");
            if (ttype == 39) {
                if (!taskPhoto.equals("")) {
                    try {
                        JSONObject jsonPartOfAppInfo = new JSONObject(taskPhoto);
                        String appName = jsonPartOfAppInfo.getString("app_name");
                        String appImageUrl = jsonPartOfAppInfo.getString("app_image");
                        // The icon loads in the background and is set on the UI thread when done.
                        new DownloadImageTask(appImageView).execute(appImageUrl);
                        // appName is inserted into both the href and the link text as is. Clicks
                        // on the view still go to the external-link listener set above, which
                        // opens taskUrl.
                        String appTitle = "<a href='https://play.google.com/store/search?q="+appName+"'>"+appName+"</a>";
                        taskUrlView.setText(Html.fromHtml(appTitle));
                        appSearchInfoView.setVisibility(View.VISIBLE);
                    } catch (final JSONException e) {}
                }
            }

            // Only wtype values 1 to 5 and 7 to 9 set an icon; any other value keeps the layout's
            // image.
            if (wtype == 1) {
                taskWtypeIcon.setImageResource(R.drawable.tasks_vk_icon);
            }
            if (wtype == 2) {
                taskWtypeIcon.setImageResource(R.drawable.tasks_fb_icon);
            }
            if (wtype == 3) {
                taskWtypeIcon.setImageResource(R.drawable.tasks_tw_icon);
            }
            if (wtype == 4) {
                taskWtypeIcon.setImageResource(R.drawable.tasks_in_icon);
            }
            if (wtype == 5) {
                taskWtypeIcon.setImageResource(R.drawable.tasks_yt_icon);
            }
            if (wtype == 7) {
                taskWtypeIcon.setImageResource(R.drawable.tasks_gp_icon);
            }
            if (wtype == 8) {
                taskWtypeIcon.setImageResource(R.drawable.tasks_ok_icon);
            }
            if (wtype == 9) {
                taskWtypeIcon.setImageResource(R.drawable.tasks_android_icon);
            }

            //Set task description tips
            switch (ttype) {
                // Only types 4, 24, 25 and 39 reveal the tips panel; for other types it stays as
                // the layout defines it.
                case 4: {
                    taskDescriptionTipsLayout.setVisibility(View.VISIBLE);
                    taskDescriptionTipsTextView.setText(getString(R.string.task_description_tips_4));
                    break;
                }
                case 24: {
                    taskDescriptionTipsLayout.setVisibility(View.VISIBLE);
                    taskDescriptionTipsTextView.setText(getString(R.string.task_description_tips_24));
                    break;
                }
                case 25: {
                    taskDescriptionTipsLayout.setVisibility(View.VISIBLE);
                    taskDescriptionTipsTextView.setText(getString(R.string.task_description_tips_25));
                    break;
                }
                case 39: {
                    taskDescriptionTipsLayout.setVisibility(View.VISIBLE);
                    taskDescriptionTipsTextView.setText(getString(R.string.task_description_tips_39));
                    break;
                }
            }

            SharedPreferences tipsSharedPref = getSharedPreferences("tipsSharedPref", MODE_PRIVATE);
            tipsSharedPref.getBoolean("showTips", false);

        } catch (final JSONException e) {
            // The stack trace text is passed with the localized error title, message and button
            // label.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String errorString = errors.toString();
            new JSONExceptionHandler(DeclinedTask.this, errorString,
                    getString(R.string.error),
                    getString(R.string.error_occurred_while_processing_data),
                    getString(R.string.error_ok));
        }

    }

    //Async task class to get image from URL
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The view that receives the bitmap after the download finishes.
         */
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs off the UI thread. Any failure (bad URL, network error) is printed and returns
         * null, and decodeStream also returns null for data it cannot decode.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap icon = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                icon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return icon;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the image view.
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * params[0] is the endpoint and params[1] the form body. exceptionToBeThrown carries a failure
     * from doInBackground to onPostExecute, which reads it before anything else.
     */
    private class VktHideTaskRequest extends AsyncTask<String, Void, String> {
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;

            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);

                // Content-Length must count bytes, not characters, so the body is encoded first; a
                // two-letter Cyrillic value adds four bytes.
                byte[] postData = params[1].getBytes( StandardCharsets.UTF_8 );
                int postDataLength = postData.length;

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // The session id comes from the user map; a missing key gives the text "null" in
                // the cookie.
                urlConnection.setRequestProperty( "Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1" );
                urlConnection.setRequestProperty( "Content-Length", Integer.toString(postDataLength ));
                urlConnection.setUseCaches( false );
                urlConnection.setDoOutput(true);

                // The body is written and the stream closed before the response code is read.
                try(DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }

                // getOutputStream has already connected, so this call changes nothing.
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();

                // Only 404 and 500 are flagged here. Other error codes make getInputStream throw
                // IOException, and the catch below records that exception as well.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                // A null stream returns null without setting the exception, so onPostExecute
                // reports it as "empty_response".
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                while ((line = reader.readLine()) != null) {
                    // Each line gets a newline appended, so any non-empty body ends with one; the
                    // later string comparison trims it off.
                    buffer.append(line+"\n");
                }

                // No lines read means an empty body, reported the same way as a null stream.
                if (buffer.length() == 0) {
                    return null;
                }

                return buffer.toString();
            } catch (Exception e) {
                exceptionToBeThrown = e;
                return null;
            } finally {
                // The connection is disconnected before the reader is closed; a failing close is
                // ignored.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {}
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only this error path hides the progress bar; the other error paths leave it as it
            // was.
            if (exceptionToBeThrown != null) {
                littleProgressBar.setVisibility(View.GONE);
                String errorTitle = getResources().getString(R.string.error);
                String errorDesc = getResources().getString(R.string.error_server_request);
                String okBtn = getResources().getString(R.string.error_ok);
                new JSONExceptionHandler(DeclinedTask.this, "500", errorTitle, errorDesc, okBtn);
                return;
            }
            // An empty body comes back as null from doInBackground
            if (result == null || result.equals("")) {
                String errorTitle = getResources().getString(R.string.error);
                String errorDesc = getResources().getString(R.string.error_server_request);
                String okBtn = getResources().getString(R.string.error_ok);
                new JSONExceptionHandler(DeclinedTask.this, "empty_response", errorTitle, errorDesc, okBtn);
                return;
            }
            // The body, less the newline the reader appended, is compared with a fixed server
            // message and reported under the "db_bad" label. Any other difference in the text
            // skips this branch.
            if (result.trim().equals("\u041d\u0435\u0432\u043c\u043e\u0437\u043e\u0436\u043d\u043e \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0431\u0430\u0437\u043e\u0439 \u0434\u0430\u043d\u043d\u044b\u0445, \u043f\u0440\u0438\u043d\u043e\u0441\u0438\u043c \u0441\u0432\u043e\u0438 \u0438\u0437\u0432\u0438\u043d\u0435\u043d\u0438\u044f.")) {
                String errorTitle = getResources().getString(R.string.error);
                String errorDesc = getResources().getString(R.string.error_server_request);
                String okBtn = getResources().getString(R.string.error_ok);
                new JSONExceptionHandler(DeclinedTask.this, "db_bad", errorTitle, errorDesc, okBtn);
                return;
            }
            try {
                // The reply must be a JSON object with a "code" field. Only "200" leads to
                // dialogs; any other code does nothing, and unparsable text is only printed.
                final JSONObject resultObject = new JSONObject(result);
                String resultCode = resultObject.getString("code");
                if (resultCode.equals("200")) {
                    // No dialog is built once the activity is finishing.
                    if (!DeclinedTask.this.isFinishing()) {
                        if (isComplainButtonClicked) {
                            // The title, message, button label, current balance and 0 are passed
                            // to ListDialogIntent.
                            new ListDialogIntent(DeclinedTask.this, getResources().getString(R.string.task_description_done), getResources().getString(R.string.task_description_complain_sent),
                                    getResources().getString(R.string.task_description_ok), balance, 0);
                        }
                        if (isHideButtonClicked) {
                            new ListDialogIntent(DeclinedTask.this, getResources().getString(R.string.task_description_done), getResources().getString(R.string.task_description_hide_sent),
                                    getResources().getString(R.string.task_description_ok), balance, 0);
                        }
                    }
                }
            } catch (final JSONException e) {e.printStackTrace();}
        }

    }

    /**
     * Sends the complaint with the same headers and cookie as VktHideTaskRequest. Unlike that
     * task, a null stream or an empty body also sets exceptionToBeThrown.
     */
    private class VktInvalidTaskRequest extends AsyncTask<String, Void, String> {
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;

            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);

                byte[] postData = params[1].getBytes( StandardCharsets.UTF_8 );
                int postDataLength = postData.length;

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty( "Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1" );
                urlConnection.setRequestProperty( "Content-Length", Integer.toString(postDataLength ));
                urlConnection.setUseCaches( false );
                urlConnection.setDoOutput(true);

                try(DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();

                // 404 and 500 are flagged directly; other error codes throw from getInputStream
                // and land in the catch.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    // Here a missing stream counts as a failure, not as an empty reply.
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                // Lines are joined with newlines as in the hide request.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line+"\n");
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
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {}
                }
            }
        }

        /**
         * Only calls super; neither the reply nor exceptionToBeThrown is read, so the user sees no
         * outcome of the complaint itself, only the dialog driven by the hide request sent with
         * it.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

}
