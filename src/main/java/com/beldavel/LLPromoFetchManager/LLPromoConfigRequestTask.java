/*
 * Fetches the promo configuration over HTTPS on a background thread and hands the parsed result to
 * a listener on the main thread. doInBackground takes the URL, the authorization value and the
 * known version as its three parameters, and getPromoConfigFromServer sends the version in an
 * if-match header. A 200 body is cached in preferences under a key built by LLPromoFetchManager,
 * and a 304 reuses that cached body. Either body is parsed with Gson into LLServerPromoConfig. Any
 * other status, an empty body or an exception yields null, which onPostExecute still passes on, so
 * setCompleteListener must be called before execute.
 */
package com.beldavel.LLPromoFetchManager;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LLPromoConfigRequestTask extends AsyncTask<String, Void, LLServerPromoConfig> {

    private static final String CACHED_SERVER_RESPONSE_KEY = "CACHED_SERVER_RESPONSE";

    private ICompleteListener completeListener;

    private LLServerPromoConfig getPromoConfigFromServer(String fetcherURL, String fetcherAuthKey, String serverVersion) throws Exception {
        LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Start request with ifMatchValue: " + serverVersion
            + ", url: " + fetcherURL);
        LLServerPromoConfig promoConfig = null;
        BufferedReader bufferedReader = null;
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(fetcherURL).openConnection();
            // Reading existing and enabled promotions from server
            connection.setRequestMethod("GET");
            // The connection waits 5 seconds to connect and 10 seconds for each read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("authorization", fetcherAuthKey);
            connection.setRequestProperty("if-match", serverVersion);
            connection.setRequestProperty("cache-control", "no-cache");
            connection.connect();
            String sResponseServer = "";
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG,"Server response received");
                bufferedReader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
                );
                StringBuilder generatedResponseServer = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line terminators, so "\n" is appended to keep the body's
                    // line breaks.
                    generatedResponseServer.append(line).append("\n");
                }
                sResponseServer = generatedResponseServer.toString();
                // The raw body is stored before parsing, and a later 304 response reads it back.
                LLCustomPreferences.putString(
                    LLPromoFetchManager.getInstance().getCurrentActivity(),
                    LLPromoFetchManager.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY),
                    sResponseServer
                );
            } else if (connection.getResponseCode() == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Data not modified, cached server response use.");
                // With nothing cached, the empty default leaves promoConfig null.
                sResponseServer = LLCustomPreferences.getString(
                    LLPromoFetchManager.getInstance().getCurrentActivity(),
                    LLPromoFetchManager.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY),
                    ""
                );
            }
            if (!sResponseServer.isEmpty()) {
                Gson gson = new Gson();
                promoConfig = gson.fromJson(sResponseServer, LLServerPromoConfig.class);
            }
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        return promoConfig;
    }

    @Override
    protected LLServerPromoConfig doInBackground(String... params) {
        LLServerPromoConfig result = null;
        // Callers must pass at least three parameters in this order. Fewer throws here, before the
        // try block can catch it.
        String fetcherURL = params[0];
        String fetcherAuthKey = params[1];
        String serverVersion = params[2];
        try {
            result = getPromoConfigFromServer(fetcherURL, fetcherAuthKey, serverVersion);
        } catch (Exception exception) {
            LLCustomDebug.logDebug(
                LLPromoFetchManager.TAG, "Error getting data from server: " + exception
            );
        }
        return result;
    }

    @Override
    protected void onPostExecute(LLServerPromoConfig promoConfig) {
        // This runs on the main thread even when the result is null.
        completeListener.onComplete(promoConfig);
    }

    public LLPromoConfigRequestTask setCompleteListener(ICompleteListener completeListener) {
        this.completeListener = completeListener;
        return this;
    }

    public interface ICompleteListener {
        void onComplete(LLServerPromoConfig promoConfig);
    }
}
