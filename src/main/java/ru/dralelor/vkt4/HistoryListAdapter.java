/*
 * Binds HistoryItem rows to a list and lets the user cancel a pending withdrawal from a row. For
 * rows with the clock icon, getView shows a cancel button. Pressing it opens a themed yes/no
 * dialog, and "yes" starts VktGetRequest, which sends a GET carrying the session cookie off the
 * main thread. onPostExecute reads the JSON reply: code 200 flashes a success view and then
 * restarts the activity, any other code flashes an error view, and an unparsable reply goes to
 * JSONExceptionHandler. The progress views belong to the hosting activity and are shared by all
 * rows.
 */
package ru.dralelor.vkt4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<HistoryItem> objects;
    /**
     * Shared by every row and rewritten on each bind rather than stored per item.
     */
    String formattedDate;
    int dialogTheme;
    ProgressBar littleProgressBar;
    RelativeLayout littleProgressBarError;
    RelativeLayout littleProgressBarSuccess;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    /**
     * Set when a cancel button is pressed and read later by the dialog's "yes" handler, so it
     * names the row of the most recent press.
     */
    int clickedPosition;

    HistoryListAdapter(Context context, ArrayList<HistoryItem> historyItemArrayList) {
        ctx = context;

        // The dialog theme is fixed here from the night-mode setting. A later mode switch does not
        // change it for this adapter.
        if(MyApplication.getInstance().isNightModeEnabled())
            dialogTheme = R.style.AlertDialogDarkTheme;
        else
            dialogTheme = R.style.AlertDialogLightTheme;

        // These casts require ctx to be an Activity whose content already holds the three progress
        // views. If a view is absent, findViewById returns null.
        littleProgressBar = ((Activity)ctx).findViewById(R.id.little_progressbar);
        littleProgressBarSuccess = ((Activity)ctx).findViewById(R.id.little_progressbar_success);
        littleProgressBarError = ((Activity)ctx).findViewById(R.id.little_progressbar_error);

        objects = historyItemArrayList;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // объекты сессии
        VktSession = new VktSessionManager(ctx);
        // checkLogin runs before getUserDetails. The user map is read once here and supplies the
        // PHPSESSID value that every cancel request sends as a cookie.
        VktSession.checkLogin();
        user  = VktSession.getUserDetails();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) view = lInflater.inflate(R.layout.history_item, parent, false);

        HistoryItem historyItem = getHistoryItem(position);
        // Tags the row with its history id under this resource key, replacing the id a recycled
        // row carried.
        view.setTag(R.string.login_restore_password, historyItem.itemId);

        // Each bind builds fresh formatters, parses itemDate with the input pattern and writes it
        // back in the output pattern.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-mm-dd");
        SimpleDateFormat output = new SimpleDateFormat("dd.mm.yy");
        try {
            Date parsedDate = input.parse(historyItem.itemDate);                 // parse input
            formattedDate = output.format(parsedDate);    // format output
        } catch (Exception e) {
            // unparsable date: keep the previous value
        }

        // Clock rows drop the date's right alignment, since a rule value of 0 removes the rule,
        // and show the cancel button. The next branch restores both for other rows. Both branches
        // are needed because a recycled row keeps whatever state it had for its previous item.
        if (historyItem.itemIcon == R.drawable.history_clock) {
            TextView text = view.findViewById(R.id.history_item_date);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            text.setLayoutParams(params);

            // Bounds are dp values scaled by density and rounded. At density 2 they become left
            // 40, top -10, right 80 and bottom 30: a 40 by 40 pixel icon shifted up by 10 pixels.
            float scale = ctx.getResources().getDisplayMetrics().density;
            Button button = view.findViewById(R.id.history_cancel_withdraw);
            Drawable drawable = ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.history_cancell_withdraw, null);
            drawable.setBounds((int) (20*scale + 0.5f), (int)(-(5*scale + 0.5f)), (int)(40*scale + 0.5f), (int)(15*scale + 0.5f));
            button.setCompoundDrawables(drawable, null, null, null);

            button.setVisibility(View.VISIBLE);
        }

        if (historyItem.itemIcon != R.drawable.history_clock) {
            Button button = view.findViewById(R.id.history_cancel_withdraw);
            button.setVisibility(View.GONE);

            TextView text = view.findViewById(R.id.history_item_date);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            text.setLayoutParams(params);
        }

        // The listener is set on every bind, even when the button is hidden, replacing whatever
        // listener a recycled row had.
        Button button = view.findViewById(R.id.history_cancel_withdraw);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the button is a direct child of the row root and that the row is a
                // direct child of the ListView. getPositionForView then gives the row's current
                // position, not the position captured at bind time.
                View view = (View) v.getParent();
                ListView listView = (ListView) view.getParent();
                clickedPosition = listView.getPositionForView(view);

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, dialogTheme));

                builder.setTitle(ctx.getResources().getString(R.string.history_attention))
                        .setMessage(ctx.getResources().getString(R.string.history_sure_about_decline))
                        .setCancelable(true)
                        .setNegativeButton(ctx.getResources().getString(R.string.history_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(ctx.getResources().getString(R.string.history_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The spinner stays visible until onPostExecute hides it.
                                        littleProgressBar.setVisibility(View.VISIBLE);
                                        // The id names the withdrawal of the row the user chose.
                                        new VktGetRequest().execute("https://api.example/api/all.php?action=cancel_withdraw&id=" + getHistoryItem(clickedPosition).itemId);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();

                // Button colours are set only after show(), once the dialog has built its buttons.
                // Both colours follow the current night-mode setting.
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MyApplication.getInstance().isNightModeEnabled() ? ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors_dark) : ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors_light));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(MyApplication.getInstance().isNightModeEnabled() ? ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors_dark) : ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors_light));
            }
        });

        ((ImageView) view.findViewById(R.id.statusImage)).setImageResource(historyItem.itemIcon);
        ((TextView) view.findViewById(R.id.history_item_sum)).setText(historyItem.itemSum);
        ((TextView) view.findViewById(R.id.history_item_date)).setText(formattedDate);

        return view;
    }
    // элемент истории по позиции
    HistoryItem getHistoryItem(int position) {
        return ((HistoryItem) getItem(position));
    }

    /**
     * Runs one GET in the background and hands the body, or null on failure, to onPostExecute on
     * the main thread.
     */
    private class VktGetRequest extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... parameter)
        {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String resultJson = "";

            try
            {
                URL url = new URL(parameter[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // Sends the session id read at construction as a cookie, together with a fixed
                // second cookie.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") +"; a=1");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                if (inputStream == null) return null;

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {

                    buffer.append(line + "\n");
                }

                // An empty body counts as a failure, just like an I/O error. A non-empty body is
                // returned with a newline after every line, so lines a and b give "a\nb\n".
                if (buffer.length() == 0) return null;

                resultJson = buffer.toString();
            }
            catch (IOException e) { return null; }
            finally {
                // The finally block runs on every exit, including the early null returns, so the
                // connection is released and the reader closed. Close errors are ignored.
                if (urlConnection != null)
                    urlConnection.disconnect();

                if (reader != null) {
                    try { reader.close(); }
                    catch (IOException e) { }
                }

            }
            return resultJson;
        }
        @Override
        protected void onPostExecute(String jsonString)
        {
            super.onPostExecute(jsonString);

            littleProgressBar.setVisibility(View.GONE);
            // A failed request (null) shows the error dialog below, as an unreadable reply does.
            if (jsonString == null) jsonString = "";

            try
            {
                JSONObject json = new JSONObject(jsonString);
                // A reply without a "code" key shows neither view. A non-integer code makes getInt
                // throw JSONException, which leads to the error path below.
                if(json.has("code"))
                    if(json.getInt("code") == 200) {
                        littleProgressBarSuccess.bringToFront();
                        littleProgressBarSuccess.setVisibility(View.VISIBLE);
                        // After 2 * 1000 = 2000 ms the success view hides, and the activity is
                        // finished and started again with its original intent.
                        littleProgressBarSuccess.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                littleProgressBarSuccess.setVisibility(View.INVISIBLE);
                                // перезапуск активности для обновления списка
                                Intent intent = ((Activity)ctx).getIntent();
                                ((Activity)ctx).finish();
                                ctx.startActivity(intent);
                            }
                        }, 2 * 1000);
                    }
                    else {
                        littleProgressBarError.bringToFront();
                        littleProgressBarError.setVisibility(View.VISIBLE);
                        // The error view is shown for the same 2000 ms, but the activity is not
                        // restarted.
                        littleProgressBarError.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                littleProgressBarError.setVisibility(View.INVISIBLE);
                            }
                        }, 2 * 1000);
                    }

            }
            catch (JSONException e)
            {
                // Captures the full stack trace as text and passes it to JSONExceptionHandler
                // along with the error title, message and button strings.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter( stringWriter );
                e.printStackTrace( printWriter );
                String exceptionDetails = stringWriter.toString();
                new JSONExceptionHandler(ctx,
                        exceptionDetails,
                        ctx.getResources().getString(R.string.error),
                        ctx.getResources().getString(R.string.error_server_request),
                        ctx.getResources().getString(R.string.error_ok));
            }
        }
    }
}
