/*
 * Wraps a device's HTTP API: each public call reads host and port from the application's
 * connection settings, builds a small JSON body and POSTs it to one "/v1/..." path. Most calls go
 * through postJson, which uses the client created in the constructor; upgradeFirmwareLocal sends
 * the same kind of request through a client the caller passes in. Every call has one of three
 * outcomes: null when no host or port is set, an ApiResult with code -1 and an error message when
 * building the body or the network exchange fails, or the HTTP status and body text. Calls block
 * until the response arrives.
 */
package com.quatetec.backupdog.module;

import com.quatetec.backupdog.CustomApplication;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApi {

    /**
     * Static, so all DeviceApi instances share one client, and each new DeviceApi replaces it with
     * a freshly built one.
     */
    private static OkHttpClient client;
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Inner (non-static) class, so an instance needs an enclosing DeviceApi; code holds the HTTP
     * status or -1 for a local failure, and body holds the response text or the exception message.
     */
    public class ApiResult {

        public int code;
        public String body;

        public ApiResult(int code, String body) {
            this.code = code;
            this.body = body;
        }

        /** True when the device answered HTTP 200 with resp_status 200 in its body. */
        public boolean isAccepted() {
            // A -1 failure or any non-200 status returns here before parsing, so an exception
            // message is never read as JSON.
            if (code != 200) {
                return false;
            }
            try {
                // A body that is not a JSON object, or lacks an integer resp_status, throws
                // JSONException and so counts as not accepted.
                return new JSONObject(body).getInt("resp_status") == 200;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public DeviceApi() {
        client = CustomApplication.buildHttpClient();
    }

    /**
     * Sends the fixed body {"type":"Android"}; getApSsidPwd, getHintTone, getLanguage,
     * rebootDevice, getCopyStatus, getFwVersion and getTime send the same body to their own paths.
     */
    public ApiResult getDeviceList() {

        String baseUrl = buildBaseUrl();
        // A null return, distinct from a -1 result, tells the caller no request was attempted
        // because host or port is unset.
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/deviceList";

        JSONObject json = new JSONObject();
        try {
            // If put throws, nothing is sent and the caller gets code -1 with the exception
            // message; every request builder below handles this failure the same way.
            json.put("type", "Android");
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    public ApiResult getApSsidPwd() {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/apSsidPwd";

        JSONObject json = new JSONObject();
        try {
            json.put("type", "Android");
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    /**
     * Sends the new access-point name and password as given; callers can check the reply with
     * isAccepted.
     */
    public ApiResult setApSsidPwd(String ssid, String appwd) {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/setApSsidPwd";

        JSONObject json = new JSONObject();
        try {
            json.put("ssid", ssid);
            json.put("appwd", appwd);
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    public ApiResult getHintTone() {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/hintTone";

        JSONObject json = new JSONObject();
        try {
            json.put("type", "Android");
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    /**
     * status is sent unchanged as the integer hinttonestatus; no range is checked here.
     */
    public ApiResult setHintTone(int status) {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/setHintTone";

        JSONObject json = new JSONObject();
        try {
            json.put("hinttonestatus", status);
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    public ApiResult getLanguage() {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/language";

        JSONObject json = new JSONObject();
        try {
            json.put("type", "Android");
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    /**
     * language is sent unchanged as an integer code; no range is checked here.
     */
    public ApiResult setLanguage(int language) {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/setLanguage";

        JSONObject json = new JSONObject();
        try {
            json.put("language", language);
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    public ApiResult rebootDevice() {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/rebootDevice";

        JSONObject json = new JSONObject();
        try {
            json.put("type", "Android");
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    /**
     * Takes no arguments: the username and password come from the same connection settings that
     * supply host and port, read at call time.
     */
    public ApiResult setSmbUserInfo() {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/setSmbUserInfo";

        String username = CustomApplication.getConnectionSettings().username;
        String userpwd = CustomApplication.getConnectionSettings().password;

        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("userpwd", userpwd);
            // The permission value is a fixed constant, not taken from settings.
            json.put("rwpermission", 3);
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    public ApiResult getCopyStatus() {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/copyStatus";

        JSONObject json = new JSONObject();
        try {
            json.put("type", "Android");
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    public ApiResult getFwVersion() {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/fwVersion";

        JSONObject json = new JSONObject();
        try {
            json.put("type", "Android");
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    /**
     * Mirrors postJson but executes on the httpClient argument instead of the shared client, so
     * the caller's client settings apply to this request; the payload carries the firmware version
     * and directory strings as given.
     */
    public ApiResult upgradeFirmwareLocal(OkHttpClient httpClient, String fwVersion, String fwDirectory) {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/fwLocalUpgrade";

        JSONObject json = new JSONObject();
        try {
            json.put("fwversion", fwVersion);
            json.put("fwdirectory", fwDirectory);
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        String jsonString = json.toString();

        Request.Builder builder = new Request
                .Builder()
                .url(url);

        builder.method("POST", RequestBody.create(this.jsonMediaType, jsonString));

        Request request = builder
                .build()
                .newBuilder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        ApiResult apiResult;

        try {

            // The whole body is read into memory by string(); an IOException from either the call
            // or the read becomes code -1.
            Response response = httpClient.newCall(request).execute();
            apiResult = new ApiResult(response.code(), response.body().string());
        }
        catch (IOException e) {

            e.printStackTrace();
            apiResult = new ApiResult(-1, e.getMessage());
        }

        return apiResult;
    }

    public ApiResult getTime() {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        String url = baseUrl + "/v1/time";

        JSONObject json = new JSONObject();
        try {
            json.put("type", "Android");
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    /**
     * timestamp is milliseconds since the epoch, as java.util.Date expects; the calendar splits it
     * into fields in the default time zone, while timezone is always sent as the fixed string
     * "0000".
     */
    public ApiResult syncTime(long timestamp) {

        String baseUrl = buildBaseUrl();
        if (baseUrl == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));

        String url = baseUrl + "/v1/synctime";

        JSONObject json = new JSONObject();
        try {
            json.put("timezone", "0000");
            json.put("year", cal.get(Calendar.YEAR));
            // Example: December is Calendar.MONTH 11, so 12 is sent.
            json.put("month", cal.get(Calendar.MONTH) + 1); // month starts at 0
            json.put("day", cal.get(Calendar.DAY_OF_MONTH));
            // HOUR_OF_DAY runs 0 to 23, so 3 PM is sent as 15.
            json.put("hour", cal.get(Calendar.HOUR_OF_DAY));
            json.put("min", cal.get(Calendar.MINUTE));
            json.put("sec", cal.get(Calendar.SECOND));
        } catch (JSONException e) {

            e.printStackTrace();

            // return errer
            return new ApiResult(-1, e.getMessage());
        }

        return postJson(url, json.toString());
    }

    private String buildBaseUrl() {

        String baseIp = CustomApplication.getConnectionSettings().host;
        String port = CustomApplication.getConnectionSettings().port;

        if (baseIp == null || port == null ||
                baseIp.length() == 0 || port.length() == 0) {
            return null;
        }

        return "http://" + baseIp + ":" + port;
    }

    /**
     * Builds a POST with a UTF-8 JSON body, executes it synchronously on the shared client and
     * wraps the status and body text, turning any IOException into code -1 with its message.
     */
    private ApiResult postJson(String url, String jsonString) {

        Request.Builder builder = new Request
                .Builder()
                .url(url);

        builder.method("POST", RequestBody.create(this.jsonMediaType, jsonString));

        // The rebuild through newBuilder only adds FORCE_NETWORK, which makes OkHttp skip any
        // cached response so each read reflects the device's current state.
        Request request = builder
                .build()
                .newBuilder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        ApiResult apiResult;

        try {

            Response response = this.client.newCall(request).execute();
            // OkHttp does not throw on non-2xx statuses, so those arrive here as ordinary results
            // carrying their real code.
            apiResult = new ApiResult(response.code(), response.body().string());
        }
        catch (IOException e) {

            e.printStackTrace();
            apiResult = new ApiResult(-1, e.getMessage());
        }

        return apiResult;
    }
}
