/*
 * Base of the API requests: subclasses supply a path, optional query text and a body parser, and
 * this class turns them into an OkHttp Request and routes the reply back to a listener.
 * createBuilder first assembles the URL from one of two server bases, then adds the auth header
 * that base expects; an empty path means no URL and a null builder, which BodyRequest and
 * DataBodyRequest turn into a null Request. parseResponse later maps the status code to a result
 * object for the listener.
 */
package com.obnerex.patron.network.request;

import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.obnerex.patron.App;
import com.obnerex.patron.config.ServerConfig;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.DataFactory;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.ui.common.InstallationId;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.AppUtils;
import com.obnerex.patron.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseRequest {

    /**
     * Held weakly so a pending request does not keep its listener alive; once the listener is
     * collected, replies are dropped silently.
     */
    private WeakReference<RequestListener> listener;

    private UFORequestType type = UFORequestType.ENone;
    private String url = "";
    /**
     * FORCE_NETWORK makes OkHttp skip its cache and fetch from the server.
     */
    private CacheControl cacheControl = CacheControl.FORCE_NETWORK;

    /**
     * Echoed back inside ResponseResult on success; this class never sends it.
     */
    private UFOData data;
    private boolean cacheable = false;

    BaseRequest(UFORequestType requestType) {
        this.type = requestType;
    }

    public int getTypeCode() {
        return this.type.getCode();
    }

    /**
     * Null or empty input hashes to 0; anything else uses String.hashCode.
     */
    public int hashOf(String s) {
        return TextUtils.isEmpty(s) ? 0 : s.hashCode();
    }

    public void setData(UFOData data) {
        this.data = data;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public abstract Request build();

    protected abstract String getPath();

    protected abstract Object parseBody(String body);

    /**
     * url is left untouched when the path is empty, so on a first build it stays "" and
     * createBuilder returns null.
     */
    private void buildUrl(UFOBaseRequestType requestType) {
        String path = getPath();
        if (!TextUtils.isEmpty(path)) {
            StringBuilder builder = new StringBuilder();
            switch (requestType) {
                case EUFORequest:
                    String urlBase = ServerConfig.baseUrl;
                    urlBase += path;

                    // The version opens the query with ?, so every later piece must start with &.
                    // With default common and query params, path users/login/ gives
                    // <baseUrl>users/login/?v=android-<version>&uuid=<id>&lang=en-us.
                    String version = String.format(Locale.US, "?v=android-%s", AppUtils.getVersionName());
                    String commonParams = getCommonParams();
                    String uuid = String.format("&uuid=%s", InstallationId.getInstallationId(App.getContext()));
                    builder.append(urlBase);
                    builder.append(version);
                    builder.append(commonParams);
                    builder.append(uuid);
                    builder.append(getLanguageParam());
                    builder.append(getQueryParams());
                    break;
                // The deals base gets only the path and common params; no version, uuid, language
                // or getQueryParams text is added, so the path must carry its own ? query.
                case EHiccupRequest:
                    String urlBase2 = ServerConfig.dealsUrl;
                    urlBase2 += path;
                    String commonParams2 = getCommonParams();
                    builder.append(urlBase2);
                    builder.append(commonParams2);
                    break;
                // Any other base type leaves the builder empty, so url becomes "" and no request
                // is made.
                default:
                    break;
            }

            this.url = builder.toString();
        }
    }

    /**
     * On API 24 and later the top entry of the device's locale list is used; earlier versions use
     * the single default locale.
     */
    private String getLanguageParam() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        // Language and country are joined and lowercased: en and US give &lang=en-us, and a locale
        // with no country gives &lang=en-.
        return String.format("&lang=%s-%s", locale.getLanguage(), locale.getCountry()).toLowerCase(locale);
    }

    protected String getQueryParams() {
        return "";
    }

    Request.Builder createBuilder(UFOBaseRequestType requestType) {
        buildUrl(requestType);
        Logger.log("UFORequest", "requestURL: " + url);
        Request.Builder requestBuilder = null;

        if (!TextUtils.isEmpty(url)) {
            requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            if (cacheControl != null) {
                requestBuilder.cacheControl(cacheControl);
            }
            Account account = AppPreferences.getInstance().getAccount();

            // token is sent to the main API and header to the deals API; header starts as the app
            // id plus a colon and gets a user part appended below.
            String token = ServerConfig.user;
            String header = ServerConfig.appId + ":";

            // Sign-in and e-mail checks keep the default token and header.
            switch (type) {
                case ESignIn:
                case ECheckEmail:
                    break;
                default:
                    // Without a usable account the deals header gets a fixed literal instead of a
                    // user id and the main token stays the configured default; an effective
                    // account with an empty token also keeps that default token.
                    if (account == null || !account.isEffective()) {
                        header += "acme";
                    } else {
                        if (!TextUtils.isEmpty(account.getToken())) {
                            token = account.getToken();
                        }
                        header += account.getId();
                    }
                    break;
            }

            // Only one value is sent per base: the token for the main API, or the appId:user pair
            // as Authorization for the deals API.
            switch (requestType) {
                case EUFORequest:
                    requestBuilder.header("X-Patron-POS-Access-Token", token);
                    break;
                case EHiccupRequest:
                    requestBuilder.header("Authorization", header);
                    break;
                default:
                    break;
            }
        }
        return requestBuilder;
    }

    protected String getCommonParams() {
        return "";
    }

    private RequestListener getListener() {
        return this.listener != null ? this.listener.get() : null;
    }

    /**
     * A null listener is ignored, so an earlier listener stays registered.
     */
    public void setListener(RequestListener listener) {
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    /**
     * Tags the content as UTF-8 JSON whatever it holds, including an empty string.
     */
    RequestBody createRequestBody(String bodyContent) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyContent);
    }

    /**
     * EOk and EDealOk count as success and wrap parseBody's result with data and the cacheable
     * flag; EBadRequest and EInvalidation wrap the raw body in ErrorResponse; any other code gives
     * a null body. The listener is called in each case if still reachable.
     */
    public void parseResponse(int code, String body) {
        UFOHttpCode httpCode = UFOHttpCode.fromCode(code);

        Object responseBody = null;

        if (httpCode != UFOHttpCode.EOk && httpCode != UFOHttpCode.EDealOk) {
            Logger.log("UFORequest", "parseResponseBody - requestType: " +
                    type + ", code: " + code + ", content: " + body);
            if (httpCode == UFOHttpCode.EBadRequest || httpCode == UFOHttpCode.EInvalidation) {
                responseBody = new ErrorResponse(body);
            }
        } else {
            Logger.log("UFORequest", "parseResponseBody - requestType: " +
                    type + ", code: " + code + ", content: " + body);
            responseBody = new ResponseResult(data, parseBody(body), cacheable);
        }

        RequestListener listener = getListener();
        if (listener != null) {
            listener.onResponse(type, httpCode, responseBody);
        }
    }

    public void notifyError(UFOHttpCode error) {
        RequestListener listener = getListener();
        if (listener != null) {
            listener.onResponse(type, error, null);
        }
    }

    /**
     * Parse failures are logged and return null, so a parsed body can be null even on a successful
     * status.
     */
    protected Object parseJson(String body) {
        Object object = null;
        try {
            object = DataFactory.parseJson(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    protected Object parseData(UFODataType dataType, String body) {
        Object object = null;
        try {
            object = DataFactory.createDataFromString(dataType, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * An empty body or a parse failure returns null rather than an empty list.
     */
    protected ArrayList<Object> parseDataList(UFODataType dataType, String body) {
        ArrayList<Object> objectList = null;
        JSONArray array;
        try {
            if (!TextUtils.isEmpty(body)) {
                array = new JSONArray(body);
                objectList = DataFactory.createDataList(dataType, array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objectList;
    }
}
