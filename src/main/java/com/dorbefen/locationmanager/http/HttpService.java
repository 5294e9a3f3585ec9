package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.ConfigKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    public static final MediaType JSON = MediaType.parse(HttpResponse.decrypt(HttpResponse.decryptAlt("")));

    private static final String TAG = HttpResponse.decrypt(HttpResponse.decryptAlt(""));
    private static volatile HttpService mInstance = null;

    private TSSyncCallback callback;

    private Context context;
    private final OkHttpClient httpClient;

    private Boolean isBusy = false;
    private List<LocationModel> syncedRecords = new ArrayList<LocationModel>();

    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = getInstanceSynchronized(context.getApplicationContext());
        }
        return mInstance;
    }

    private synchronized static HttpService getInstanceSynchronized(Context context) {
        if (mInstance == null) {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    private HttpService(Context context) {
        super();
        this.context  = context.getApplicationContext();
        this.httpClient = new OkHttpClient.Builder()
                .followRedirects(false)
                .build();

        // Register this singleton with the event-bus.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(HttpResponse.decrypt(HttpResponse.decryptAlt("")))) {
            if (!Settings.getUrl().isEmpty() && Settings.getAutoSync() && isNetworkAvailable()) {
                flush();
            }
        }
    }

    /**
     * Initiate flush of queued locations to the server
     */
    public void flush(TSSyncCallback callback) {
        this.callback = callback;
        flush();
    }

    public synchronized void flush() {
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.decrypt(HttpResponse.decryptAlt(""))));
            return;
        }
        isBusy = true;
        TSLog.logger.debug(TSLog.header(HttpResponse.decrypt(HttpResponse.decryptAlt(""))));

        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    private void schedulePost() {
        LocationModel location = BackgroundGeolocation.getLocationDAO(context).first();
        if (location != null) {
            createRequest(Settings.getUrl(), location);
        } else {
            finish();
        }
    }

    private void scheduleBatchPost() {
        List<LocationModel> records = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        if (records.size() > 0) {
            createRequest(Settings.getUrl(), records);
        } else {
            finish();
        }
    }

    /**
     * Create request for Locations batch.
     * @param url        Server url for sync
     * @param records    List of LocationModels to send
     */
    private void createRequest(String url, List<LocationModel> records) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decrypt(HttpResponse.decryptAlt(""))
                + Settings.getHttpMethod().toUpperCase()
                + HttpResponse.decrypt(HttpResponse.decryptAlt(""))
                + records.size() + HttpResponse.decrypt(HttpResponse.decryptAlt(""))));
        JSONArray jsonArray = new JSONArray();
        for (LocationModel record : records) {
            jsonArray.put(record.getJson());
        }
        try {
            String rootProperty = Settings.getHttpRootProperty();
            JSONObject extras = Settings.getParams();
            Object params;
            if (rootProperty.equalsIgnoreCase(HttpResponse.decrypt(HttpResponse.decryptAlt("")))) {
                params = jsonArray;
                if (extras != null) {
                    TSLog.logger.warn(HttpResponse.decrypt(HttpResponse.decryptAlt("")));
                }
            } else {
                JSONObject body = new JSONObject();
                body.put(rootProperty, jsonArray);
                if (extras != null) body = ConfigKeys.merge(body, extras);
                params = body;
            }

            Request request = buildRequest(url, params.toString());
            httpClient.newCall(request).enqueue(new ResponseCallback(records));
        } catch (JSONException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            onRequestComplete(new HttpResponse(0, e.getMessage()), records);
            e.printStackTrace();
        }
    }

    private void createRequest(String url, LocationModel record) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decrypt(HttpResponse.decryptAlt(""))
                + Settings.getHttpMethod().toUpperCase()
                + HttpResponse.decrypt(HttpResponse.decryptAlt("")) + record.getUUID()));
        try {
            Object json = record.getJson();
            String rootProperty = Settings.getHttpRootProperty();
            JSONObject extras = Settings.getParams();
            if (rootProperty.equalsIgnoreCase(HttpResponse.decrypt(HttpResponse.decryptAlt("")))) {
                if (json instanceof JSONObject) {
                    if (extras != null) {
                        json = ConfigKeys.merge((JSONObject) json, extras);
                    }
                } else {
                    if (extras != null) TSLog.logger.warn(HttpResponse.decrypt(HttpResponse.decryptAlt("")));
                }
            } else {
                JSONObject params = new JSONObject();
                params.put(rootProperty, json);
                if (extras != null) params = ConfigKeys.merge(params, extras);
                json = params;
            }

            Request request = buildRequest(url, json.toString());

            httpClient.newCall(request).enqueue(new ResponseCallback(record));
        } catch (JSONException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            onRequestComplete(new HttpResponse(0, e.getMessage()), record);
            e.printStackTrace();
        }
    }

    private Request buildRequest(String url, String json) throws JSONException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .method(Settings.getHttpMethod(), RequestBody.create(JSON, json));

        JSONObject extras = Settings.getHeaders();
        for (Iterator<String> iterator = extras.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (key != null) {
                builder.header(key, extras.getString(key));
            }
        }
        return builder.build();
    }

    public boolean isBusy() {
        return isBusy;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(HttpResponse.decrypt(HttpResponse.decryptAlt("")));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void onRequestComplete(HttpResponse response, List<LocationModel> records) {
        EventBus.getDefault().post(response);

        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);

        if (response.isSuccess()) {
            for(LocationModel record : records) {
                syncedRecords.add(record);
            }
            locationDAO.destroyAll(records);
            scheduleBatchPost();
        } else {
            locationDAO.unlock(records);
            isBusy = false;
            if (callback != null) {
                callback.onFailure(response.responseText);
                callback = null;
            }
        }
    }

    private void onRequestComplete(HttpResponse response, LocationModel record) {
        EventBus.getDefault().post(response);

        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);

        if (response.isSuccess()) {
            syncedRecords.add(record);
            locationDAO.destroy(record);
            schedulePost();
        } else {
            locationDAO.unlock(record);
            isBusy = false;
            if (callback != null) {
                callback.onFailure(response.responseText);
                callback = null;
            }
        }
    }

    private void finish() {
        List<LocationModel> records = new ArrayList<>(syncedRecords);
        syncedRecords.clear();

        isBusy = false;

        if (callback != null) {
            callback.onSuccess(records);
            callback = null;
        }
    }

    private boolean isRedirect(Response response) {
        switch (response.code()) {
            case 308:
            case 307:
            case 301:
            case 302:
                return true;
        }
        return false;
    }
    private boolean isSafeRedirect(Response response) {
        switch (response.code()) {
            case 307:
            case 308:
                return true;

        }
        return false;
    }
    private String redirectUrlFor(Response response) {
        HttpUrl url = response.request().url();
        String location = response.header(HttpResponse.decrypt(HttpResponse.decryptAlt("")));
        if (location == null || HttpUrl.parse(location) != null) {
            return location;
        }
        String redirectUrl = url.scheme() + HttpResponse.decrypt(HttpResponse.decryptAlt("")) + url.host();
        int port = url.port();
        if (port != 80) {
            redirectUrl = redirectUrl + HttpResponse.decrypt(HttpResponse.decryptAlt("")) + port;
        }
        redirectUrl = redirectUrl + location;

        return redirectUrl;
    }

    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    private class ResponseCallback implements Callback {
        private List<LocationModel> records;
        private LocationModel record;
        private boolean batch = false;

        public ResponseCallback(LocationModel record) {
            this.record = record;
        }
        public ResponseCallback(List<LocationModel> records) {
            this.records = records;
            batch = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            HttpResponse objResponse;
            if (isRedirect(response)) {
                response.close();
                String redirectUrl = isSafeRedirect(response) ? redirectUrlFor(response) : null;
                if (redirectUrl != null) {
                    TSLog.logger.info(TSLog.info(HttpResponse.decrypt(HttpResponse.decryptAlt(""))
                            + response.code() + HttpResponse.decrypt(HttpResponse.decryptAlt("")) + redirectUrl));
                    if (batch) {
                        createRequest(redirectUrl, records);
                    } else {
                        createRequest(redirectUrl, record);
                    }
                    return;
                }
                TSLog.logger.error(TSLog.warn(HttpResponse.decrypt(HttpResponse.decryptAlt(""))
                        + response.code()
                        + HttpResponse.decrypt(HttpResponse.decryptAlt(""))));
                objResponse = new HttpResponse(response.code(), response.code()
                        + HttpResponse.decrypt(HttpResponse.decryptAlt("")));
            } else {
                String responseText;
                int status = response.code();
                try {
                    responseText = response.body().string();
                } catch (IOException e) {
                    responseText = response.message();
                }
                if (response.isSuccessful()) {
                    TSLog.logger.info(TSLog.notice(HttpResponse.decrypt(HttpResponse.decryptAlt("")) + status));
                } else {
                    TSLog.logger.warn(TSLog.warn(HttpResponse.decrypt(HttpResponse.decryptAlt(""))
                            + status + HttpResponse.decrypt(HttpResponse.decryptAlt(""))
                            + response.message()));
                }
                objResponse = new HttpResponse(status, responseText);
            }
            if (batch) {
                onRequestComplete(objResponse, records);
            } else {
                onRequestComplete(objResponse, record);
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            int status = 0;
            TSLog.logger.warn(TSLog.warn(HttpResponse.decrypt(HttpResponse.decryptAlt(""))
                    + status + HttpResponse.decrypt(HttpResponse.decryptAlt("")) + e.getMessage()));
            HttpResponse objResponse = new HttpResponse(status, e.getMessage());
            if (batch) {
                onRequestComplete(objResponse, records);
            } else {
                onRequestComplete(objResponse, record);
            }
        }
    }
}
