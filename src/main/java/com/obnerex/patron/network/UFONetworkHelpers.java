/*
 * Sends HTTP requests through one shared OkHttp client, and polls order status through a loop of
 * follow-up queries. A request goes out at once through execute, or later through
 * DelayedMessenger, which calls back onEvent. Each response reaches the request's own
 * parseResponse or notifyError. In the polling loop, onEvent passes a RetryRequest to
 * executeRetry, and an OK reply goes through onRetryResponse into handleOrderResponse. That method
 * either posts the next RetryRequest or finishes the original request. The client is built once in
 * init, with 60-second timeouts and a response cache when the cache directory exists.
 */
package com.obnerex.patron.network;

import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.App;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.data.UFOOrderStatus;
import com.obnerex.patron.helpers.DelayedMessenger;
import com.obnerex.patron.helpers.EventCallback;
import com.obnerex.patron.helpers.HistoryHelper;
import com.obnerex.patron.helpers.NetworkChecker;
import com.obnerex.patron.helpers.StorageHelper;
import com.obnerex.patron.helpers.UFORealTimeHelper;
import com.obnerex.patron.network.request.BaseRequest;
import com.obnerex.patron.network.request.OrderQueryRequest;
import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFOQueryType;
import com.obnerex.patron.util.Logger;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UFONetworkHelpers implements EventCallback {

    /**
     * Carries one polling step. request is the caller's request that finally gets the result or
     * error, and query is the order query actually sent. startTime is compared with server time:
     * once it is earlier, polling stops. delayMs is the wait before this step, and retryCount is
     * how many polls came before it.
     */
    private static class RetryRequest {
        BaseRequest request = null;
        UFOQueryType queryType;
        BaseRequest query = null;
        long startTime = 0;
        long delayMs;
        int retryCount;
    }

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile UFONetworkHelpers instance;
    /**
     * Set once in init and shared by every call, so all requests see the same timeouts and cache.
     */
    private OkHttpClient httpClient;

    private UFONetworkHelpers() {
       init();
    }

    public static UFONetworkHelpers getInstance() {
        if (instance == null) {
            synchronized (UFONetworkHelpers.class) {
                if(instance == null) {
                    instance = new UFONetworkHelpers();
                }
            }
        }

        return instance;
    }

    private void init() {
        OkHttpClient.Builder aBulder = new OkHttpClient.Builder();
        aBulder.connectTimeout(60000, TimeUnit.MILLISECONDS);
        aBulder.readTimeout(60000, TimeUnit.MILLISECONDS);
        aBulder.writeTimeout(60000, TimeUnit.MILLISECONDS);
        final String aCacheStorage = StorageHelper.getInstance().getCachePath();
        if(!TextUtils.isEmpty(aCacheStorage)) {
            Logger.log("UFONetworkHelpers", "initHttpClient cache path: " + aCacheStorage);
            File file = new File(aCacheStorage);
            if(file.isDirectory()) {
                // 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB). The cache is attached only when
                // the path is an existing directory; otherwise the client has no response cache.
                Cache cache = new Cache(file, 1024 * 1024 * 10);
                aBulder.cache(cache);
            }
        }

        // the default branch is never taken, so certificate checks stay on
        switch (3) {
            case 3:
                break;
            default:
                configureTls(aBulder);
                break;
        }

        httpClient = aBulder.build();
    }

    private void configureTls(OkHttpClient.Builder builder) {
        X509TrustManager aMyX509TrustManager = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates,
                                           String authType) {
                Log.d("UFONetworkHelpers", "checkClientTrusted");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates,
                                           String authType) {
                Log.d("UFONetworkHelpers", "checkServerTrusted");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        SSLContext aCtx = null;
        try {
            aCtx = SSLContext.getInstance("SSL");
            aCtx.init(null, new TrustManager[]{aMyX509TrustManager},
                    new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        };

        if(aCtx != null) {
            builder.sslSocketFactory(aCtx.getSocketFactory());
        }
        builder.hostnameVerifier(hostnameVerifier);
    }

    @Override
    public void onEvent(int eventType, Object obj) {
        // Called by DelayedMessenger when a posted delay expires. The object's type alone decides
        // between a plain request and a polling step, and eventType is ignored.
        if(obj instanceof BaseRequest) {
            BaseRequest request = (BaseRequest) obj;
            execute(request);
        }

        if(obj instanceof RetryRequest) {
            RetryRequest request = (RetryRequest) obj;
            executeRetry(request);
        }
    }

    public void scheduleRequest(BaseRequest request, long delayTime) {
        if(request != null) {
            // A positive delay first cancels any pending message with the same type code, so
            // repeated schedules of one request type collapse to the latest. Example: two calls
            // with delay 500 for requests of the same type code leave only the second pending. A
            // delay of zero or less runs the request now.
            if(delayTime > 0) {
                int aType = request.getTypeCode();
                DelayedMessenger.getInstance().cancelMessages(aType);
                DelayedMessenger.getInstance().postCallback(this, aType, request, delayTime);
            } else {
                execute(request);
            }
        }
    }

    public void execute(final BaseRequest request) {
        Logger.log("UFONetworkHelpers", "execute");
        // When offline, the request fails at once with ECannotConnectToServer and is not queued. A
        // null request, or one whose build returns null, is dropped without any callback.
        if(NetworkChecker.getInstance().isConnected(App.getContext())) {
            if(request != null) {
                Request httpRequest = request.build();
                if(httpRequest != null) {
                    // enqueue runs these callbacks on OkHttp worker threads, so parseResponse and
                    // notifyError are called off the main thread.
                    httpClient.newCall(httpRequest).enqueue(new Callback(){
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.log("UFONetworkHelpers", "onFailure");

                            if(e != null) {
                                e.printStackTrace();
                            }

                            request.notifyError(UFOHttpCode.ERequestFailure);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Logger.log("UFONetworkHelpers", "onResponse" + response.toString());
                            Logger.log("UFONetworkHelpers", "code: " + response.code());

                            // The server's Date header feeds UFORealTimeHelper, whose current date
                            // handleOrderResponse later compares with startTime. This happens for
                            // every response, whatever its status code.
                            Date aDate = response.headers().getDate("Date");
                            UFORealTimeHelper.getInstance().setServerTime(aDate);

                            String content = "";
                            ResponseBody aResponseBody = response.body();
                            if(aResponseBody != null) {
                                // bytes() reads the whole body into memory, and the String uses
                                // the platform default charset. An empty or missing body leaves
                                // content as an empty string.
                                byte[] result = aResponseBody.bytes();
                                if(result.length > 0) {
                                    content = new String(result);
                                }
                            }

                            UFOHttpCode aCode = UFOHttpCode.fromCode(response.code());
                            // Every status code, error or not, reaches parseResponse with the raw
                            // code, so the request itself decides what counts as failure.
                            request.parseResponse(response.code(), content);

                            if(response.body() != null) {
                                response.body().close();
                            }
                        }
                    });
                }
            }
        } else {
            if(request != null) {
                request.notifyError(UFOHttpCode.ECannotConnectToServer);
            }
        }
    }

    private void executeRetry(final RetryRequest retry) {
        Logger.log("UFONetworkHelpers", "execute");
        if(NetworkChecker.getInstance().isConnected(App.getContext())) {
            if(retry != null && retry.query != null) {
                // Only the query is sent; the wrapped request is just the target for the outcome.
                Request httpRequest = retry.query.build();
                if(httpRequest != null) {
                    httpClient.newCall(httpRequest).enqueue(new Callback(){
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Logger.log("UFONetworkHelpers", "onFailure");

                            if(e != null) {
                                e.printStackTrace();
                            }

                            if (retry.request != null) {
                                retry.request.notifyError(UFOHttpCode.ERequestFailure);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Logger.log("UFONetworkHelpers", "onResponse" + response.toString());
                            Logger.log("UFONetworkHelpers", "code: " + response.code());

                            String content = readBody(response.body());
                            UFOHttpCode aCode = UFOHttpCode.fromCode(response.code());
                            // Only an EOk reply continues polling. Any other code ends it by
                            // passing the reply to the original request.
                            if(aCode == UFOHttpCode.EOk) {
                                onRetryResponse(retry, response.code(), content);
                            } else {
                                if(retry.request != null) {
                                    retry.request.parseResponse(response.code(), content);
                                }
                            }
                            if(response.body() != null) {
                                response.body().close();
                            }
                        }
                    });
                }
            }
        } else {
            if(retry.request != null) {
                retry.request.notifyError(UFOHttpCode.ECannotConnectToServer);
            }
        }
    }

    /**
     * Reads the body the same way execute does: the whole body goes into memory, and an empty or
     * missing body gives an empty string.
     */
    private String readBody(ResponseBody responseBody) throws IOException {
        String content = "";
        if(responseBody != null) {
            byte[] result = responseBody.bytes();
            if(result.length > 0) {
                content = new String(result);
            }
        }
        return content;
    }

    //Check order status
    private void handleOrderResponse(BaseRequest baseRequest, UFODataType dataType,
                                     int responseCode, String content,
                                     long startTime, long delayTime, int retryCount) {
        // Empty content or a JSON error hands the response to the original request. A data type
        // other than EOrder ends the poll silently, with no parseResponse and no retry.
        if(!TextUtils.isEmpty(content)) {
            Log.d("UFONetworkHelpers", "Content: " + content);
            try {
                switch (dataType) {
                    case EOrder:
                        JSONObject aObj = new JSONObject(content);
                        UFOOrderStatus aStatus = UFOOrderStatus.ENone;
                        // A missing status leaves ENone. Like any status other than EOpen, that
                        // ends polling by handing the reply to the original request.
                        if(UFOData.hasValue(aObj, "status")) {
                            aStatus = UFOOrderStatus.getStatus(aObj.getString("status"));
                        }
                        if(aStatus == UFOOrderStatus.EOpen) {
                            long currentTime = UFORealTimeHelper.getInstance().getCurrentDate().getTime();
                            // Once server time has passed startTime, the order is removed from
                            // history. The request then gets EBadRequest with the fixed error body
                            // instead of the reply.
                            if(startTime < currentTime) {
                                Log.d("UFONetworkHelpers", "Force time out");
                                String orderId = aObj.optString("id", "");
                                if (!TextUtils.isEmpty(orderId)) {
                                    UFOData data = HistoryHelper.getInstance().getItemById(orderId);
                                    if (data != null) {
                                        HistoryHelper.getInstance().removeFromDataList(data, false);
                                    }
                                }

                                baseRequest.parseResponse(UFOHttpCode.EBadRequest.getCode(), buildErrorJson().toString());
                            } else {
                                // optString and optInt supply defaults for missing fields, so an
                                // order without an id stores its check number under an empty id.
                                String merchantId = aObj.optString("merchant_id", "");
                                String orderId = aObj.optString("id", "");
                                int checkNo = aObj.optInt("check_number", 0);
                                HistoryHelper.getInstance().putCheckNumber(orderId, checkNo);

                                OrderQueryRequest query = new OrderQueryRequest(merchantId, orderId, UFOQueryType.EOrder);
                                RetryRequest aRetryRequest = new RetryRequest();
                                aRetryRequest.request = baseRequest;
                                aRetryRequest.query = query;
                                aRetryRequest.startTime = startTime;
                                aRetryRequest.delayMs = delayTime;
                                aRetryRequest.queryType = UFOQueryType.EOrder;
                                aRetryRequest.retryCount = retryCount;
                                // Delay by retry count: 0 waits 8000 ms. Counts 1 to 5 wait 1000
                                // to 4000 ms in whole seconds, because nextInt(4) gives 0 to 3 and
                                // 1 is added. Count 6 and above waits 13333 ms. Every branch
                                // overwrites the delayTime argument.
                                if(retryCount == 0) {
                                    aRetryRequest.delayMs = 8 * 1000;
                                } else if(retryCount < 6) {
                                    int delayIndex = (new Random().nextInt(4)) + 1;
                                    aRetryRequest.delayMs = delayIndex * 1000;
                                } else {
                                    aRetryRequest.delayMs = 13333;
                                }

                                Log.d("UFONetworkHelpers", "delay time " + aRetryRequest.delayMs);
                                int type = query.getTypeCode();
                                // Posted with this class as the callback, so onEvent receives the
                                // RetryRequest and calls executeRetry, closing the loop. Unlike
                                // scheduleRequest, pending messages of the same type are not
                                // cancelled first.
                                DelayedMessenger.getInstance().postCallback(this, type, aRetryRequest, aRetryRequest.delayMs);
                            }
                        } else {
                            baseRequest.parseResponse(responseCode, content);
                        }
                        break;
                    default:
                        break;
                }
            } catch (JSONException exp) {
                exp.printStackTrace();
                baseRequest.parseResponse(responseCode, content);
            }
        } else {
            baseRequest.parseResponse(responseCode, content);
        }
    }

    /**
     * Adds 1 to retryCount before each pass, so the first follow-up reply is handled as retry 1.
     */
    private void onRetryResponse(RetryRequest aRetry, int responseCode, String content) {
        switch (aRetry.queryType) {
            case EOrder:
                handleOrderResponse(aRetry.request, UFODataType.EOrder, responseCode, content,
                        aRetry.startTime, aRetry.delayMs, aRetry.retryCount + 1);
                break;
            default:
                if(aRetry.request != null) {
                    aRetry.request.parseResponse(responseCode, content);
                }
                break;
        }
    }

    /**
     * Fixed body sent to parseResponse on a forced timeout. A JSONException from put is only
     * printed, and the object is returned with whatever fields were added.
     */
    private JSONObject buildErrorJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", 40077);
            obj.put("message", "print failed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
