/*
 * Shows the captcha as a two-column grid of draggable image tiles inside a fragment. onViewCreated
 * reads the session id passed under the "PHPSESSION" argument and, only when arguments exist,
 * builds a CaptchaViewAdapter with it, sets it on the RecyclerView and attaches an ItemTouchHelper
 * whose callback wraps that same adapter. The adapter reports drag starts back through
 * onDragStarted, and the host reads the tile order through getCaptchaArray and the session through
 * getPHPSession. The inner CaptchaInit task fetches a session cookie and a JSON reply over HTTP
 * and, on code "200", repeats the same grid wiring on the main thread.
 */
package ru.dralelor.vkt4;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dralelor.vkt4.captchaviewhelper.SimpleItemTouchHelperCallback;

/**
 * Passed to each CaptchaViewAdapter as its drag-start listener, so a drag begun on a tile is
 * forwarded to mItemTouchHelper.
 */
public class CaptchaViewFragment extends Fragment  implements CaptchaViewAdapter.OnDragStartListener{

    public static CaptchaViewFragment newInstance() {
        CaptchaViewFragment fragment = new  CaptchaViewFragment();
        return fragment;
    }


    RecyclerView recyclerView;
    CaptchaViewAdapter adapter;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Filled from the fragment arguments in onViewCreated, and overwritten by CaptchaInit with the
     * id parsed from the server's Set-Cookie header.
     */
    public String PHPSession;


    /**
     * Requires onViewCreated to have run with arguments; otherwise adapter is still null and this
     * throws NullPointerException.
     */
    public int[] getCaptchaArray() {
        return adapter.getReturned_array();
    }
    public String getPHPSession() {
        return PHPSession;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.captcha_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view);




        VktSession = new VktSessionManager(getActivity().getApplicationContext());
        user = VktSession.getUserDetails();



        Bundle bundle = this.getArguments();
        // Without arguments nothing is wired: adapter and mItemTouchHelper stay null, so
        // onDragStarted and getCaptchaArray would throw.
        if(bundle!=null) {
            PHPSession = bundle.getString("PHPSESSION");


            // set up the RecyclerView
            adapter = new CaptchaViewAdapter(this, PHPSession);
            // Tells the RecyclerView that changes to the tiles never change its own size, so it
            // can skip re-measuring itself.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            recyclerView.setAdapter(adapter);

            // The callback receives the same adapter instance that backs the grid, so moves
            // recognised by the helper are reported to that adapter.
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);


        }


    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // Hands the row to the helper so a drag can begin without a long press; mItemTouchHelper
        // must already be attached.
        mItemTouchHelper.startDrag(viewHolder);
    }


    /**
     * Runs the request on a worker thread and handles the reply on the main thread; failures are
     * stored in exceptionToBeThrown instead of thrown, so that onPostExecute can report them from
     * the UI thread.
     */
    private class CaptchaInit extends AsyncTask<String, Void, String> {
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String resultJson = "";

            try {
                // params[0] must be the complete request URL.
                URL url = new URL(params[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("OS-HEADER", "android");

                // Caching is off so every call reaches the server and returns a fresh Set-Cookie
                // header.
                urlConnection.setUseCaches(false);

                // Output stays off: it would turn this GET into a POST.
                urlConnection.setDoOutput(false);

                urlConnection.connect();
                int status_code = urlConnection.getResponseCode();

                // Only 404 and 500 are treated as server errors here; other codes of 400 and above
                // make getInputStream throw an IOException, which the catch below records.
                if(status_code == HttpURLConnection.HTTP_NOT_FOUND || status_code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }
                else {
                    InputStream inputStream = urlConnection.getInputStream();

                    // getHeaderField returns only the last Set-Cookie value when several are sent.
                    // A missing header makes matcher throw NullPointerException, and no match
                    // makes list.get(0) throw IndexOutOfBoundsException; both end in the catch
                    // below.
                    String headerValue = urlConnection.getHeaderField("Set-Cookie");

                    // take the session id from the Set-Cookie header
                    Pattern regex = Pattern.compile("PHPSESSID=(.+?);");
                    // The lazy group stops at the first semicolon, so "PHPSESSID=abc123; path=/"
                    // yields "abc123"; a cookie value not followed by ";" is not matched.
                    Matcher regexMatcher = regex.matcher(headerValue);
                    final List<String> list = new ArrayList<String>();
                    while (regexMatcher.find()) {
                        list.add(regexMatcher.group(1));
                    }


                    PHPSession = list.get(0);
                    // Read the input stream into a String
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        // Nothing to do.
                        return null;
                    }


                    reader = new BufferedReader(new InputStreamReader(inputStream));


                    String inputLine;
                    // readLine strips line terminators, so each line gets "\n" appended again to
                    // keep the body's line breaks.
                    while ((inputLine = reader.readLine()) != null)
                        buffer.append(inputLine + "\n");
                    if (buffer.length() == 0) {
                        // Stream was empty.  No point in parsing.
                        return null;
                    }
                    resultJson = buffer.toString();
                }
            } catch (Exception e) {
                // Any failure, including a bad URL, a network error or a missing session cookie,
                // yields null plus a stored exception.
                exceptionToBeThrown = e;
                return null;
            } finally {
                // The connection is disconnected before the reader is closed, and a failure while
                // closing is ignored.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return resultJson;


        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The exception check comes first, so a failed request shows the "500" handler rather
            // than the empty-response one.
            if (exceptionToBeThrown != null) {
                new JSONExceptionHandler(getActivity().getApplicationContext(), "500", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                return;
            }

            if(response == null || response.equals("")) {
                new JSONExceptionHandler(getActivity().getApplicationContext(), "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                return;
            }

            try {

                JSONObject responseJSON = new JSONObject(response);
                // Only a "code" of "200" rebuilds the grid; any other code, or a reply without
                // "code", leaves the screen unchanged and shows no message.
                if(responseJSON.has("code")) {
                    String json_code = responseJSON.getString("code");
                    if (json_code.equals("200")) {
                        // set up the RecyclerView
                        adapter = new CaptchaViewAdapter(CaptchaViewFragment.this, PHPSession);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                        recyclerView.setAdapter(adapter);
                        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
                        mItemTouchHelper = new ItemTouchHelper(callback);
                        mItemTouchHelper.attachToRecyclerView(recyclerView);
                    }
                }


            } catch (JSONException e) {
                // The full stack trace text becomes the handler's second argument.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error = errors.toString();
                new JSONExceptionHandler(getActivity().getApplicationContext(), error, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
            }

        }


    }


}
