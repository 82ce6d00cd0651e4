/*
 * Sends requests to the backend server and reports each result through ApiCallback. get and post
 * start the same way: they refuse when offline, add the stored session token and a "lang" code to
 * the caller's parameter map, then run the HTTP exchange on a new thread with a fresh client that
 * is shut down afterwards. The response body is read in full, parsed as a JSON object and passed
 * to onSuccess; failures go to onFailure, and both callbacks run on that worker thread.
 * postProfile first writes the avatar to a private file and sends it as a multipart upload. The
 * shared redirect handler stops at the maintenance page.
 */
package com.dalvirel.etc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvirel.App;
import com.dalvirel.model.Profile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {


    /**
     * Get profile data
     *
     * @param callback
     */
    public static void getProfile (ApiCallback callback) {

        get("/mobile/mobile_get_profile/", new Hashtable<String, String>(), callback);
    }


    /**
     * Save profile data
     *
     * @param profile
     * @param avatar
     * @param callback
     */
    public static void postProfile(Profile profile, Bitmap avatar, ApiCallback callback) {

        // Hashtable rejects null values, so each of these profile fields must be non-null or put
        // throws NullPointerException.
        Map<String, String> params = new Hashtable<String, String>();

        params.put("first_name", profile.firstName);
        params.put("last_name", profile.lastName);
        params.put("username", profile.userName);
        params.put("email", profile.email);
        // The password is sent only when it is set.
        if ( profile.password != null ) {
            params.put("password", profile.password);
        }

        File avatarFile = null;
        if ( avatar != null ) {

            Context context = App.getContext();

            try {
                // MODE_PRIVATE overwrites the same file on every call, so only the latest avatar
                // is kept on disk. JPEG quality 60 gives a smaller file at the cost of detail.
                FileOutputStream fos = context.openFileOutput("otipo_avatar.jpg", context.MODE_PRIVATE);
                avatar.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.close();

                avatarFile = context.getFileStreamPath("otipo_avatar.jpg");
            } catch ( FileNotFoundException e ) {

                e.printStackTrace();
                // A failed save stops the whole update: the callback gets onFailure and no request
                // is made.
                callback.onFailure("The avatar could not be saved.");
                return;
            } catch ( Exception e) {
                e.printStackTrace();
                callback.onFailure("The avatar could not be saved.");
                return;
            }
        }

        // Without a bitmap avatarFile stays null, and post then sends only the text fields.
        Api.post("/mobile/mobile_update_profile/", params, avatarFile, callback);
    }


    /**
     * Do HTTP get request
     *
     * @param methodName
     * @param params
     * @param callback
     */
    public static void get (final String methodName, final Hashtable<String, String> params, final ApiCallback callback) {

        // The offline check runs on the caller's thread, so onFailure can fire synchronously
        // before get returns.
        if (!Api.isConnected()) {

            callback.onFailure("Tavlo Requires a network connection. Please try later.");

            return;
        }

        // These puts change the caller's own map. The token is added only when it is non-empty.
        String token = User.getInstance().getToken();
        if ( ( token != null ) && (token.length() > 0) ) {
            params.put("_token", token);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        String lang = prefs.getString("interfaceLanguage", "_default");
        String interfaceLang = "en";
        // The language comes from the "interfaceLanguage" preference. The old "iw" and newer "he"
        // codes for Hebrew both map to "he"; any other value, including the "_default" fallback,
        // maps to "en".
        if ( lang.equalsIgnoreCase("iw") || lang.equalsIgnoreCase("he") ) {
            interfaceLang = "he";
        }
        params.put("lang", interfaceLang);

        // The network work runs on this new thread, and the callback is invoked from it, so any UI
        // update inside the callback must be posted to the main thread.
        new Thread() {

            @Override
            public void run () {

                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Timeout in milliseconds for opening the connection, taken from Config.
                HttpConnectionParams.setConnectionTimeout( httpClient.getParams(), Config.connectionTimeout );

                httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                /* Encode */
                HttpProtocolParams.setContentCharset(httpClient.getParams(), "utf-8");
                HttpProtocolParams.setHttpElementCharset(httpClient.getParams(), "utf-8");

                // Custom handler that follows redirects but stops at the maintenance page.
                httpClient.setRedirectHandler(factoryRedirectHandler());

                // Config's template has a %s slot that receives the method path.
                String apiUrl = String.format(Config.getApiUrlTpl(), methodName);

                /* bad hack :( */
                apiUrl += "?";
                // i counts pairs so that '&' goes between pairs but not after the last one.
                // Example: {a=1, b="x y"} gives "?a=1&b=x+y", in the Hashtable's own key order.
                // With no params the URL ends in a bare "?".
                int i = 0;
                int num = params.size();
                for (String k : Collections.list(params.keys())) {

                    try {
                        // URLEncoder turns spaces into '+' and escapes reserved characters such as
                        // '&' and '='.
                        String enc_val = URLEncoder.encode(params.get(k), "utf-8");

                        if ( i < (num-1) ) {
                            apiUrl += k + "=" + enc_val + "&";
                        } else {
                            apiUrl += k + "=" + enc_val;
                        }
                    } catch ( UnsupportedEncodingException e ) {
                        e.printStackTrace();
                    }

                    i++;
                }

                // Parameters travel only in the query string; the GET request carries no body.
                HttpGet httpGet = new HttpGet(apiUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                if ( params != null ) {
                    for ( Map.Entry<String, String> entry : params.entrySet() ) {
                        nameValuePairs.add( new BasicNameValuePair(entry.getKey(),entry.getValue()) );
                    }
                }

                HttpResponse response;

                StringBuffer out = new StringBuffer();
                String newLine = "";

                try {
                    response = httpClient.execute( httpGet );
                    HttpEntity entity = response.getEntity();

                    // Lines are appended without their line breaks, and the first pass appends the
                    // initial empty string. A multi-line body therefore reaches the JSON parser as
                    // one joined string.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                    newLine = "";
                    while ( newLine != null ) {
                        out.append(newLine);
                        newLine = reader.readLine();
                    }
                    reader.close();

                    String resp = out.toString();
                    Log.i("API", "Response: " + resp);

                    JSONObject jsonObj = null;
                    try {
                        // A body that isn't a JSON object goes to onFailure with the parser's own
                        // message, not the generic network error.
                        jsonObj = new JSONObject( resp );
                        callback.onSuccess(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }


                } catch ( UnsupportedEncodingException e ) {

                    e.printStackTrace();

                    // Every exception from the exchange, including unchecked ones caught below,
                    // maps to the same user-facing message.
                    callback.onFailure("Network error. Please, try again later.");

                } catch ( IOException e ) {

                    e.printStackTrace();

                    callback.onFailure("Network error. Please, try again later.");

                } catch (Exception e) {

                    e.printStackTrace();

                    callback.onFailure("Network error. Please, try again later.");
                } finally {
                    // Each request builds its own client, so shutting down its connection manager
                    // frees that client's connections whether or not the call succeeded.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.start();
    }


    /**
     * Do HTTP post request
     *
     * @param methodName
     * @param params
     * @param avatarPath
     * @param callback
     */
    private static void post (final String methodName, final Map<String, String> params, final File avatarPath, final ApiCallback callback) {

        // Uses the same offline guard and token step as get, but the language comes from the
        // device locale instead of the preference.
        if ( ! Api.isConnected() ) {

            callback.onFailure("Tavlo Requires a network connection. Please try later.");

            return;
        }

        String token = User.getInstance().getToken();
        if ( ( token != null ) && (token.length() > 0) ) {
            params.put("_token", token);
        }

        // Locale.getLanguage can report Hebrew as "iw", so both codes are checked.
        Resources res = App.getContext().getResources();
        String lng = res.getConfiguration().locale.getLanguage();
        String interfaceLang = "en";
        if ( lng.equalsIgnoreCase("iw") || lng.equalsIgnoreCase("he") ) {
            interfaceLang = "he";
        }
        params.put("lang", interfaceLang);

        new Thread() {

            @Override
            public void run () {

                DefaultHttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

                /* Encode */
                HttpProtocolParams.setContentCharset(httpClient.getParams(), "utf-8");
                HttpProtocolParams.setHttpElementCharset(httpClient.getParams(), "utf-8");

                // This URL has no query string; every field travels in the multipart body.
                String apiUrl = String.format(Config.getApiUrlTpl(), methodName);

                HttpPost httpPost = new HttpPost(apiUrl);

                StringBuffer out = new StringBuffer();
                String newLine = "";
                try {

                    Charset charSet = Charset.forName("utf-8");

                    // BROWSER_COMPATIBLE mode writes the parts the way browsers do for form
                    // uploads.
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                    Iterator<String> iterator = params.keySet().iterator();
                    while( iterator.hasNext() ) {

                        String k = iterator.next();
                        String val = params.get(k);
                        // Each field becomes a UTF-8 text part named after its key, so non-ASCII
                        // values survive.
                        entity.addPart(k, new StringBody(val, charSet));
                    }

                    if ( avatarPath != null ) {
                        // The local file is uploaded as part "avatar" with the fixed file name
                        // "avatar.jpg" and type image/jpeg, whatever its name on disk.
                        FileBody fb = new FileBody( avatarPath, "avatar.jpg", "image/jpeg", null );
                        entity.addPart( "avatar", fb );
                    }
                    httpPost.setEntity(entity);

                    HttpResponse response = httpClient.execute( httpPost );
                    HttpEntity resEntity = response.getEntity();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent()));
                    newLine = "";
                    while ( newLine != null ) {
                        out.append(newLine);
                        newLine = reader.readLine();
                    }
                    reader.close();

                    String responseText = out.toString();
                    Log.i("API", "Response: " + responseText);

                    // Unlike get, a body that isn't valid JSON is reported as the generic network
                    // error.
                    JSONObject responseJson = new JSONObject(responseText);
                    callback.onSuccess(responseJson);

                } catch ( UnsupportedEncodingException e ) {

                    callback.onFailure("Network error. Please, try again later.");

                } catch ( IOException | JSONException e ) {

                    callback.onFailure("Network error. Please, try again later.");
                } finally {
                    // Same cleanup as in get, run on success and on failure.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }.start();
    }


    /**
     * Used as proxy for requested redirection
     *
     * @return
     */
    static DefaultRedirectHandler factoryRedirectHandler() {

        // The handler decides on redirects by the Location header alone, without checking the
        // status code, so any response that carries one is followed.
        return new DefaultRedirectHandler() {

            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {

                final Header[] locationHeader = response.getHeaders("Location");

                // Only the first Location header is used.
                if ( locationHeader.length > 0 ) {

                    String redirectLocation = locationHeader[0].getValue();

                    Log.i("API", "Redirect 1: " + redirectLocation);

                    // Reaching the maintenance page opens the maintenance screen and stops
                    // following. The redirect response itself is then read and parsed as the
                    // result.
                    if ( redirectLocation.contains(Config.maintenanceRedirectUrl) ) {

                        /* The application is on maintenance mode */

                        Helper.showMaintenanceScreen();

                        return false;
                    }

                    return true;
                }

                return false;
            }

            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) {

                final Header[] locationHeader = response.getHeaders("Location");
                if (locationHeader.length > 0) {

                    final Header locationHeaderValue = locationHeader[0];

                    Log.i("API", "Redirect 2: " + locationHeaderValue.getValue());

                    try {

                        return new URI(locationHeaderValue.getValue());

                    } catch ( URISyntaxException e ) {

                        e.printStackTrace();
                    }
                }

                // Returns null when there is no Location header or its value isn't a valid URI.
                return null;
            }
        };
    }


    /**
     * Returns a stack trace of a Throwable object as a string
     *
     * @param aThrowable
     * @return
     */
    public static String getStackTrace(final Throwable aThrowable) {

        // Prints the trace into a StringWriter and returns it as text, in the same format
        // printStackTrace writes to the console.
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);

        return result.toString();
    }


    /**
     * Is the device connected?
     *
     * @return
     */
    public static boolean isConnected () {

        ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no default network.
        if ( activeNetInfo == null ) {

            return false;
        }
        if ( ! activeNetInfo.isConnected() ) {

            return false;
        }
        // All three checks must pass, because a network can exist and still be disconnected or
        // unavailable.
        if (! activeNetInfo.isAvailable() ) {

            return false;
        }

        return true;
    }

}
