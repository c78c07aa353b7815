/*
 * Names the callable API methods and builds the HTTPS connections used to call them. The
 * reachability check needs a connected active network and then pings the API host once. Each get
 * overload converts its argument and ends in get(URL), which sets up the TLS context and hostname
 * check. It returns a not yet connected POST connection with JSON headers and timeouts, ready for
 * the caller to write a body.
 */
package com.dratetro.cps.networking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class Connection {

    // Here are defined the available urls.
    // Every callable method needs to be defined here.
    // After defining the methods they are available through getUrl()
    public enum DratetroApiUrl {
        /**
         * Each constant builds its ApiMethod once, and getUrl parses a fresh Uri from the stored
         * name on every call.
         */
        Login("login"),
        GetWiFiData("getWifiData"),
        WriteWiFiData("writeWiFiData");

        private final ApiMethod apiMethod;

        DratetroApiUrl(String api) {
            this.apiMethod = new ApiMethod(api);
        }

        public ApiMethod getMethod() {
            return this.apiMethod;
        }

        public Uri getUrl() {
            return this.apiMethod.getUrl();
        }

    }

    public static boolean hasDratetro(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // The ping in isOnline runs only when an active network is connected, because &&
        // short-circuits.
        return networkInfo != null && networkInfo.isConnected() && isOnline();
    }

    public static boolean isOnline() {
        Boolean reachable = false;

        Runtime runtime = Runtime.getRuntime();
        try {
            // Sends one echo request and blocks in waitFor until ping exits; exit code 0 counts as
            // reachable, and an IOException or interruption leaves the result false.
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 lumora.example");
            int mExitValue = mIpAddrProcess.waitFor();
            if (mExitValue == 0) {
                reachable = true;
            }
        } catch (IOException | InterruptedException e) {
        }
        return reachable;
    }

    public static HttpURLConnection get(DratetroApiUrl dratetroApiUrl) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        return Connection.get(dratetroApiUrl.getUrl());
    }

    public static HttpURLConnection get(Uri url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        return Connection.get(url.toString());
    }

    public static HttpURLConnection get(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        return Connection.get(new URL(url));
    }

    @SuppressLint("TrulyRandom")
    public static HttpURLConnection get(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("SSL");

        // the platform's default trust managers validate the certificate chain
        sslContext.init(null, null, new SecureRandom());

        // Only the API host is accepted
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String arg0, SSLSession arg1) {
                // Accepts only the API host name, and only when the platform's default verifier
                // also accepts the session.
                return arg0.equals("api.lumora.example") && defaultVerifier.verify(arg0, arg1);
            }
        };
        // Replaces the process-wide default socket factory, so it affects every HttpsURLConnection
        // created afterwards, not only this one.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        // The cast needs an https URL; any other scheme gives a ClassCastException.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setHostnameVerifier(hv);
        conn.setDoInput(true);
        // Output is enabled so callers can write the JSON request body before reading the
        // response.
        conn.setDoOutput(true);

        // Twenty seconds each for connecting and for reading.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestMethod("POST");

        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "cps network agent");

        return conn;
    }

    public static HttpURLConnection get(ApiMethod apiMethod) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        return Connection.get(apiMethod.getUrl());
    }
}
