/*
 * Runs one Operation as an HTTP request on the shared AsyncTask thread pool and turns the outcome
 * into a Response. doInBackground opens the connection, sets timeouts and headers, and writes the
 * body. It then reads the reply either as raw bytes or as JSON parsed into the operation's
 * response class. Every failure path also yields a Response with status "error" and classification
 * flags. onPostExecute runs on the main thread and sends error responses to the dispatcher's
 * manageResponseError, and every other response straight to the listener. The token and the
 * listener must be set before sendRequest, since the background and post-execute steps read them.
 */
package com.alnolia.services;

import android.os.AsyncTask;
import android.util.MalformedJsonException;

import com.google.gson.Gson;
import com.alnolia.cache.Operation;
import com.alnolia.cache.OperationsDispatcherService;
import com.alnolia.model.DataItem;
import com.alnolia.utilities.ICVLog;
import com.alnolia.utilities.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.channels.ClosedChannelException;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;

import org.apache.http.ConnectionClosedException;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * AsyncTask that makes a REST call
 */
public class ICVServiceTask extends AsyncTask<Void, Void, Response> {

    private ServiceListener listener;

    private Operation operation;

    /**
     * Sent as the restAuthToken request header, and only for operations marked secured.
     */
    private String restOAuthToken;

    /**
     * Used only in onPostExecute, to hand error responses to manageResponseError.
     */
    private OperationsDispatcherService serviceOperationsDispatcher;

    public ICVServiceTask(Operation operation, OperationsDispatcherService serviceOperationsDispatcher) {
        this.operation = operation;
        this.serviceOperationsDispatcher = serviceOperationsDispatcher;
    }

    public void setRestOAuthToken(String restAuthToken) {
        this.restOAuthToken = restAuthToken;
    }

    public void setServiceListener(ServiceListener listener) {
        this.listener = listener;
    }

    /**
     * The thread pool executor lets several requests run in parallel instead of in AsyncTask's
     * default serial queue. An AsyncTask can execute only once, so each request needs a new task
     * instance.
     */
    public void sendRequest() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Response doInBackground(Void... params) {
        Response result;

        HttpURLConnection httpURLConnection = null;
        try {
            // This copy of the URL is used only for the timeout choice below; the connection is
            // opened from a second getURL call.
            String urlString = operation.getURL();
            ICVLog.D(operation.toString());
            URL url = new URL(operation.getURL());
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(OperationsDispatcherService.TimeOutInterval.High.get());
            httpURLConnection.setReadTimeout(OperationsDispatcherService.TimeOutInterval.High.get());
            // URLs containing "photo" or "signature" anywhere in the string get the VeryHigh
            // timeouts, replacing the High values set just above.
            if (urlString.contains("photo") || urlString.contains("signature")) {
                httpURLConnection.setConnectTimeout(OperationsDispatcherService.TimeOutInterval.VeryHigh.get());
                httpURLConnection.setReadTimeout(OperationsDispatcherService.TimeOutInterval.VeryHigh.get());
            }
            httpURLConnection.setRequestMethod(operation.method);

            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // Sends the device default locale's language code, for example "it" or "en".
            String aLangCode = Locale.getDefault().getLanguage();
            httpURLConnection.setRequestProperty("Accept-Language", aLangCode);

            // Public requests (isSecured false) never carry the token, even when one has been set.
            if (restOAuthToken != null && operation.isSecured) {
                httpURLConnection.setRequestProperty("restAuthToken", restOAuthToken);
            }

            if (operation.header != null && operation.header.size() > 0) {
                // Each header entry becomes a request property, and entries whose value reads as
                // null are skipped.
                for (String propertyName : operation.header.keySet()) {
                    String property = operation.header.getString(propertyName);

                    // There can be only one reserved property and is the entityVersion
                    if (propertyName.equals(DataItem.Key.entityVersion.name())) {
                        // The entityVersion entry is sent as the decimal string of
                        // getEntityVersion rather than the value from getString.
                        property = String.valueOf(operation.header.getEntityVersion());
                    }

                    if(property != null) {
                        httpURLConnection.setRequestProperty(propertyName, property);
                    }
                }
            }

            // The body is written before any response is read. setDoOutput must be called before
            // getOutputStream, and the writer uses the platform default charset.
            if (operation.body != null) {
                String data = operation.body.prepareToSend();
                httpURLConnection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(httpURLConnection.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
            }

            Gson gson;

            // ResponseBytes responses are read as raw bytes in 1024-byte chunks. Every other
            // response class is read as text and parsed as JSON.
            if (operation.responseClass.equals(ResponseBytes.class)) {
                InputStream is = httpURLConnection.getInputStream();

                ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[BYTES_BUFFER_SIZE];

                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    bodyStream.write(data, 0, nRead);
                }

                bodyStream.flush();
                is.close();

                ResponseBytes responseBytes = new ResponseBytes();
                responseBytes.data = bodyStream.toByteArray();
                result = responseBytes;
            } else {
                // The reader uses the platform default charset.
                BufferedReader rd = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                String json = "";
                String line;
                while ((line = rd.readLine()) != null) {
                    // readLine strips line endings, and each line gets "\n" appended, including
                    // the last line; the trim below removes that final one.
                    json = json + line + "\n";
                }
                rd.close();

                if (json.length() > 0) {
                    // Example: the lines "{" and "}" build "{\n}\n", and trimming yields "{\n}".
                    // An empty body stays empty.
                    json = json.substring(0, json.length()-1);
                }

                // Log the response in chunks
                if (json != null) {
                    // Logs the body in slices of 250 characters; a 600-character body logs
                    // [0,250), [250,500) and [500,600) for r = 0, 1 and 2.
                    final int size = 250;
                    int r = 0;
                    while (r*size < json.length()) {
                        ICVLog.D(json.substring(r*size, Math.min((r+1)*size, json.length())));
                        r++;
                    }
                }


                if (json != null) {
                    gson = Utility.gson();
                    // Gson returns null for an empty string, and the defaults below turn that into
                    // an error response.
                    result = (Response) gson.fromJson(json, operation.responseClass);
                } else {
                    result = null;
                }
            }

            // Defaults based on the returned status code
            if (result == null) {
                result = new Response();
                result.isServerError = false;
                result.isBadError = true;
                result.status = "error";
            } else {
                // Any code other than exactly 200 keeps the parsed body but marks the result.
                // Codes 407, 408, 503 and 504 are marked as network errors and all others as bad
                // errors, and isServerError is cleared. HttpURLConnection.getInputStream throws
                // for codes of 400 and above, so those normally reach the catch instead, while a
                // code such as 201 lands here as a bad error.
                String code = httpURLConnection.getResponseCode() + "";
                if (!code.equals("200")) {
                    if (code.startsWith("407") || code.startsWith("408") || code.startsWith("503") || code.startsWith("504")) {
                        // Errori di timeout
                        result.isNetworkError = true;
                    } else {
                        result.isBadError = true;
                    }
                    result.isServerError = false;
                }
            }

            // On the normal path, the HTTP status code is recorded after the body has been read.
            result.statusCode = httpURLConnection.getResponseCode();
        } catch (Exception e) {
            // Defaults based on the returned status code
            result = new Response();
            result.isServerError = false;
            result.status = "error";
            result.errorDesc = e.getLocalizedMessage();
            if (httpURLConnection != null) {
                try {
                    // If reading the code throws again, statusCode keeps its default of 0.
                    result.statusCode = httpURLConnection.getResponseCode();
                } catch (IOException e1) {
                    // Do nothing
                }
            }

            // The type checks run in order, and the first match sets a flag; an exception that
            // matches none sets neither isNetworkError nor isBadError. A connect or read timeout
            // (SocketTimeoutException, an InterruptedIOException) counts as a network error. A
            // FileNotFoundException, which HttpURLConnection raises for a 404 reply, counts as a
            // bad error.
            if (e instanceof HttpResponseException) {
                HttpResponseException ex = (HttpResponseException) e;
                String code = ex.getStatusCode() + "";
                if (code.startsWith("407") || code.startsWith("408") || code.startsWith("503") || code.startsWith("504")) {
                    // Errori di timeout
                    result.isNetworkError = true;
                } else {
                    result.isBadError = true;
                }
                result.statusCode = ex.getStatusCode();
            } else if (e instanceof ClosedChannelException) {
                result.isNetworkError = true;
            } else if (e instanceof ConnectionClosedException) {
                result.isNetworkError = true;
            } else if (e instanceof HttpRetryException) {
                result.isNetworkError = true;
            } else if (e instanceof InterruptedIOException) {
                result.isNetworkError = true;
            } else if (e instanceof SocketException) {
                result.isNetworkError = true;
            } else if (e instanceof UnknownHostException) {
                result.isNetworkError = true;
            } else if (e instanceof UnknownServiceException) {
                result.isNetworkError = true;
            } else if (e instanceof SocketException) {
                result.isNetworkError = true;
            } else if (e instanceof ClientProtocolException) {
                result.isBadError = true;
            } else if (e instanceof FileNotFoundException) {
                result.isBadError = true;
            } else if (e instanceof InvalidPropertiesFormatException) {
                result.isBadError = true;
            } else if (e instanceof MalformedChunkCodingException) {
                result.isBadError = true;
            } else if (e instanceof MalformedJsonException) {
                result.isBadError = true;
            } else if (e instanceof MalformedURLException) {
                result.isBadError = true;
            } else if (e instanceof NoHttpResponseException) {
                result.isBadError = true;
            } else if (e instanceof ProtocolException) {
                result.isBadError = true;
            } else if (e instanceof UnsupportedEncodingException) {
                result.isBadError = true;
            }
            result.status = "error";
            ICVLog.E("Service error: " + e.getMessage(), e);
        } finally {
            // Disconnects on every path, after the result has been built.
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }

        return result;
    }

    @Override
    public void onPostExecute(Response result) {
        if ("error".equals(result.status)) {
            serviceOperationsDispatcher.manageResponseError(operation, result, listener);
        } else {
            listener.onResponseReceived(result);
        }
    }

    // Costants
    private static final int BYTES_BUFFER_SIZE = 1024;
    /**
     * Type of the request's methods
     */
    public static enum RequestMethod {
        /**
         * ICVService uses each name verbatim as the HTTP method string of the operation.
         */
        GET, POST, PUT, DELETE
    }

    /**
     * Define the contract for listener whe the response is send
     */
    public interface ServiceListener {
        /**
         * Fired when the request is complete and has no errors
         *
         * @param response
         */
        public void onResponseReceived(Response response);

        /**
         * Fired when the request is complete and has errors
         *
         * @param response
         */
        public void onResponseError(Response response);
    }

    /**
     * Represent the body that will be send as a JSON
     */
    public static interface Payload extends Serializable {
        /**
         * Return the payload to send as a string
         */
        String prepareToSend();
    }

}
