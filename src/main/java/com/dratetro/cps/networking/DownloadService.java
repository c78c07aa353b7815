package com.dratetro.cps.networking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.app.android.dratetro.base.persistence.database.DBAdapter;
import com.dratetro.app.android.dratetro.base.persistence.database.Table;
import com.dratetro.cps.helper.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class DownloadService extends IntentService {

    // XTRA extra-tokens for internal communication/intent delivery
    protected static final String XTRA_DRATETRO_REQUEST = "request";
    /**
     * Extra keys shared by callers and the reply: XTRA_DRATETRO_ID holds a Uri returned in the
     * reply Request, and XTRA_MESSAGE_TYPE becomes arg2.
     */
    protected static final String XTRA_DRATETRO_ID = "dratetroID";
    protected static final String XTRA_MESSENGER_REPLYTO = "reply2messenger";
    protected static final String XTRA_MESSENGER = "messenger";
    protected static final String XTRA_MESSAGE_TYPE = "messageType";


    private final static String TAG = DownloadService.class.getSimpleName();

    static String getTag() {
        return TAG;
    }

    // NETWORK STATE CHANGE DETECTOR
    private NetworkReceiver networkReceiver = null; // <- is not null, when registered

    // DownloadProgress
    private DownloadProgress downloadProgress = null;

    /**
     * Rebuilds an Intent from a dlIntents row. Only the data Uri and the request are restored;
     * messenger extras are not stored, so a reloaded intent gets no reply.
     */
    class IntentWrapper extends DAO<IntentWrapper> {
        public Intent intent;

        public IntentWrapper(Cursor cursor) {
            inflate(cursor);
        }

        @Override
        protected IntentWrapper inflate(Cursor cursor) {
            // Reloaded intents always get this action, whatever the original had.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            Uri requestUri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("file")));
            intent.setData(requestUri);

            // Deserialize json object
            JSONObject json = null;
            int jsonIndex = cursor.getColumnIndexOrThrow("json");
            try {
                json = new JSONObject(cursor.getString(jsonIndex));
            } catch (JSONException e) {
                // an unreadable cached json is passed on as null
            }

            Uri url = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("url")));
            Request request = new Request(url, json);
            intent.putExtra(DownloadService.XTRA_DRATETRO_REQUEST, request);

            // Inflate self
            this.intent = intent;
            return this;
        }
    }

    private class IntentTable extends Table {
        @Override
        protected LinkedHashMap<String, String> columns() {
            LinkedHashMap<String, String> columnsColumnsValues = new LinkedHashMap<>();

            // All columns are NOT NULL, so an intent without a data string cannot be stored.
            columnsColumnsValues.put("url", "TEXT NOT NULL");
            columnsColumnsValues.put("file", "TEXT NOT NULL");
            columnsColumnsValues.put("json", "TEXT NOT NULL");

            return columnsColumnsValues;
        }

        @Override
        public String tableName() {
            return "dlIntents";
        }
    }

    private class IntentDBAdapter extends DBAdapter<IntentWrapper> {
        private final IntentTable table = new IntentTable();

        IntentDBAdapter() {
            super(DownloadService.this);
            setTable(this.table);
        }

        static List getIntents(IntentDBAdapter adapter) {
            return adapter.readIntentWrappers();
        }

        private List<IntentWrapper> readIntentWrappers() {
            List<IntentWrapper> intents = new LinkedList<>();

            Cursor cursor = this.readAll();
            while (cursor.moveToNext()) {
                intents.add(new IntentWrapper(cursor));
            }
            // The cursor is closed only after every row has been read.
            cursor.close();

            return intents;
        }

        public int deleteAll() {
            // The where clause "1" matches every row and makes delete report the number removed.
            return database.delete(IntentDBAdapter.this.table.tableName(), "1", null);
        }

        public long insertIntent(Intent intent) {
            Request request = ((Request) intent.getExtras().getParcelable(XTRA_DRATETRO_REQUEST));

            // The database must be open before the transaction starts.
            open();
            database.beginTransaction();
            ContentValues cv = new ContentValues();

            cv.put("file", intent.getDataString());
            cv.put("json", request.getJson().toString());
            cv.put("url", request.getUrl().toString());

            long rowId = database.insert(IntentDBAdapter.this.table.tableName(), null, cv);
            // Commits only when a row id came back; a failed insert returns -1 and the transaction
            // rolls back.
            if (rowId > 0) {
                database.setTransactionSuccessful();
            }
            database.endTransaction();

            return rowId;
        }
    }

    public DownloadService() {
        super(DownloadService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Id 1 matches the notification that downloadJson posts.
        if (this.downloadProgress != null) this.downloadProgress.remove(1);
        if (this.networkReceiver != null) this.unregisterReceiver(this.networkReceiver);
    }

    private IntentDBAdapter newIntentDBAdapter() {
        return new IntentDBAdapter();
    }

    /**
     * Reads every stored intent, then deletes them in one transaction. The delete commits only if
     * its count equals the number read; otherwise the rows stay and are loaded again next time.
     */
    private List<Intent> loadPendingIntents() {
        IntentDBAdapter adapter = newIntentDBAdapter();
        adapter.open();

        List<IntentWrapper> intents = IntentDBAdapter.getIntents(adapter);

        List<Intent> filteredIntents = new LinkedList<>();

        for (IntentWrapper e : intents) {
            filteredIntents.add(e.intent);
        }

        adapter.beginTransaction();
        if (adapter.deleteAll() == filteredIntents.size()) {
            adapter.setTransactionSuccessful();
        }
        adapter.endTransaction();

        return filteredIntents;
    }

    private void saveIntentForLater(Intent intent) {
        // A new adapter is made for each save.
        newIntentDBAdapter().insertIntent(intent);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // This check pings the host and blocks the worker thread meanwhile.
        if (!Connection.hasDratetro(this)) { // NO NETWORK CONNECTION

            // CHECK IF INTENT HAS REQUEST.json AND  REQUEST.URL
            if (intent.hasExtra(DownloadService.XTRA_DRATETRO_REQUEST)) {
                // Only intents carrying a request are queued; others are dropped while offline.
                this.saveIntentForLater(intent);

                // REGISTER INTERNET RECEIVER, once while this service runs
                if (this.networkReceiver == null) {
                    this.networkReceiver = new NetworkReceiver();
                    this.registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        } else { // NETWORK IS NETWORKING

            // LOAD INTENTS FROM DATABASE AND REMOVE THEM FROM IT
            List<Intent> intents = this.loadPendingIntents();

            // ADD CURRENT INTENT
            if (intent.hasExtra(DownloadService.XTRA_DRATETRO_REQUEST)) {
                // The current intent runs after the stored ones, so older requests go first. Every
                // intent in this list carries a request extra.
                intents.add(intent);
            }

            // PROCESS INTENTS & REPLY TO IF NEEDED
            for (Intent delayedIntent : intents) {
                // OBTAIN REQUEST
                Bundle extras = delayedIntent.getExtras();
                Request request = (Request) extras.getParcelable(DownloadService.XTRA_DRATETRO_REQUEST);

                // DOWNLOAD JSON
                Uri url = request.getUrl();
                // Null on any failure; the reply is still sent with a null json.
                JSONObject json = this.downloadJson(url, request.getJson());
                // One that failed because the connection went is stored again, as when offline.
                if (json == null && !Connection.hasDratetro(this)) {
                    this.saveIntentForLater(delayedIntent);
                }

                // REPLY INTO THE MESSENGER PIPE
                replyToMessenger(delayedIntent, json);
            }
        }
    }

    private void replyToMessenger(Intent delayedIntent, JSONObject json) {
        // Intents reloaded from the database never pass this check.
        if (!delayedIntent.hasExtra(XTRA_MESSENGER)) return;

        Messenger messenger = delayedIntent.getParcelableExtra(XTRA_MESSENGER);
        Message message = Message.obtain();

        // arg1 and what are fixed; only arg2 varies, taken from XTRA_MESSAGE_TYPE with 0 as the
        // default.
        message.arg1 = -1;
        message.arg2 = delayedIntent.getIntExtra(XTRA_MESSAGE_TYPE, 0);
        message.what = 2;
        // The id is null when the intent had no XTRA_DRATETRO_ID.
        message.obj = new Request((Uri) delayedIntent.getParcelableExtra(XTRA_DRATETRO_ID), json);

        // Messenger for replies
        message.replyTo = delayedIntent.getParcelableExtra(XTRA_MESSENGER_REPLYTO);

        try {
            messenger.send(message);

        } catch (RemoteException e) {
            // the reply could not be delivered
        }
    }

    /**
     * This method posts the given JSONObject to the given url and parses the response.
     *
     * @param url URL of JSON resource
     * @return the JSONObject of the response, or null if the request failed or reported no success.
     */
    private JSONObject downloadJson(Uri url, JSONObject json) throws IllegalStateException {
        // LET USER KNOW WHATS GOING ON
        this.downloadProgress = new DownloadProgress();
        // Each request posts notification id 1 again; onDestroy removes that id.
        this.downloadProgress.makeDownloadProgress(1, this.getApplication().getBaseContext());

        // The return value
        JSONObject jsonReturn = null;

        // prepare a POST request
        String string = null;
        try {
            HttpURLConnection connection = Connection.get(url);

            // get response
            OutputStream outputStream = connection.getOutputStream();
            // Encoded with the platform default charset, which is UTF-8 on Android.
            outputStream.write(json.toString().getBytes());
            outputStream.close();
            int responseCode = connection.getResponseCode();
            // Only 200 and 201 are parsed; any other code gives null.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                // parse json for the response
                InputStream inputStream = connection.getInputStream();
                string = Utils.stream2string(inputStream);

                jsonReturn = new JSONObject(string);

                // What to do if the given JSONObject contains a success variable
                if (jsonReturn.getInt("success") == 0) {
                    jsonReturn = null;
                }

                inputStream.close();
            } else {
                // the failure details are read but not reported
                connection.getResponseCode();
                connection.getResponseMessage();
            }

        } catch (IOException e) {
            // the request failed, null is returned
        } catch (JSONException e) {
            // the response could not be parsed, null is returned
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // the connection could not be set up, null is returned
        }

        return jsonReturn;
    }
}
