/*
 * Sends an HTTP POST in the background and returns the response body as text, or null on failure.
 * doInBackground takes the URL, a form-encoded body and a session id, sends them with a PHPSESSID
 * cookie, and reads the reply line by line. A 404 or 500 status, an empty body, or any thrown
 * exception returns null and leaves the cause in exceptionToBeThrown. onPostExecute adds nothing
 * beyond the base class.
 */
package ru.dralelor.vkt4;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class VktInvalidTask extends AsyncTask<String, Void, String> {

    private Exception exceptionToBeThrown;

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(params[0]);

            // params must hold at least three entries; fewer throws
            // ArrayIndexOutOfBoundsException, which the catch turns into a null result.
            String request = params[1];
            String PHPSESSID = params[2];

            // Create connexion
            connection = (HttpURLConnection) url.openConnection();


            byte[] postDataBytes = request.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not characters: "q=é" is 3 characters but 4
            // bytes.
            int length =postDataBytes.length;
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("OS-HEADER", "android");
            connection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSESSID +"; a=1");
            connection.setRequestProperty("Content-Length", Integer.toString(length));
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            // The body is written and the stream closed before the response is read;
            // try-with-resources closes the stream even if write throws.
            try(DataOutputStream wr = new DataOutputStream( connection.getOutputStream())) {
                wr.write( postDataBytes );
            }

            connection.connect();
            int responseCode = connection.getResponseCode();
            // Other error codes, such as 403, pass this check, but getInputStream then throws
            // IOException and the catch returns null.
            if (responseCode==HttpURLConnection.HTTP_NOT_FOUND || responseCode==HttpURLConnection.HTTP_INTERNAL_ERROR){
                exceptionToBeThrown = new MyNewException();
                return null;
            }
            // Create the data
            InputStream inputStream = connection.getInputStream();
            // Create the container
            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                exceptionToBeThrown = new MyNewException();
                return null;
            }
            // Create a reader
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Put the data in the buffer
                buffer.append(line + "\n");
            }

            // Only a body with no lines at all is empty here; a body that is a single bare newline
            // still yields a 1-character result and is returned.
            if (buffer.length() == 0) {
                exceptionToBeThrown = new MyNewException();
                return null;
            }
            // Get it as a string
            return buffer.toString();
        } catch (Exception ex) {
            exceptionToBeThrown = ex;
            return null;
        } finally {
            // Close connexion
            if (connection != null) {
                // Disconnect runs on both success and failure. The reader close that follows
                // swallows its IOException, so it cannot replace the result.
                connection.disconnect();
            }
            // Close reader
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) { }
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);
    }

}
