/*
 * Builds OkHttp Request objects for the API server without sending them. Most builders join the
 * base URL from the api_server_url string resource with a path that getStringWithServerApi picks
 * from a ServerApi constant, sometimes followed by an extra segment and a fixed suffix. GET
 * builders put params into the query string. POST and PATCH builders encode params as a form body
 * through getRequestBody, or send a raw JSON string. Authorization carries the token as given.
 * Three public POST helpers load UserInfo.mToken from shared preferences when it is empty, while
 * the other builders take the token as an argument. All members are static, and the only state is
 * the base URL and UserInfo.mToken.
 */
package com.branovio.seodang.network;

import android.content.Context;

import com.branovio.seodang.ApplicationClass;
import com.branovio.seodang.R;
import com.branovio.seodang.statics.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ServerApiManagerClass {

    /**
     * Read once when the class is first loaded, so ApplicationClass.getAppContext() must already
     * return a context by then.
     */
    private static final String serverUrl = ApplicationClass.getAppContext().getString(R.string.api_server_url);

    /**
     * Media type used by getRequestPostJson; its utf-8 charset decides how RequestBody.create
     * encodes the JSON string.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Passing a null token makes the private getRequestPost omit the Authorization header
     * entirely.
     */
    public static Request getRequestPostNoToken(ServerApi type, HashMap<String, Object> params) {
        return getRequestPost(type, params, null);
    }

    /**
     * When the in-memory token is empty, it is loaded from the private "token" preferences under
     * "preferToken". If both are empty the token is "", and because only null skips the header, an
     * Authorization header with an empty value is still added.
     */
    public static Request getRequestPost(ServerApi type, HashMap<String, Object> params) {
        if(UserInfo.mToken.isEmpty()) {
            UserInfo.mToken = ApplicationClass.getAppContext().getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "");
        }
        return getRequestPost(type, params, UserInfo.mToken);
    }

    /**
     * Uses the same token lookup as the form variant, but the body is the given JSON string
     * instead of form fields.
     */
    public static Request getRequestPostJson(ServerApi type, String bodyJson) {
        if(UserInfo.mToken.isEmpty()) {
            UserInfo.mToken = ApplicationClass.getAppContext().getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "");
        }
        return getRequestPostJson(type, bodyJson, UserInfo.mToken);
    }

    /**
     * Posts an empty form, because the private builder turns null params into a FormBody with no
     * fields.
     */
    public static Request getRequestPost(ServerApi type) {
        if(UserInfo.mToken.isEmpty()) {
            UserInfo.mToken = ApplicationClass.getAppContext().getSharedPreferences("token", Context.MODE_PRIVATE).getString("preferToken", "");
        }
        return getRequestPost(type, null, UserInfo.mToken);
    }

    /**
     * Builds a GET without Authorization. Each param becomes an encoded query parameter and must
     * hold a String, since the cast throws ClassCastException for any other type, for example an
     * Integer.
     */
    public static Request getRequestGet(ServerApi type, HashMap<String, Object> params) {
        String url = getUrlStringWithServerApi(type);
        // HttpUrl.parse returns null for a URL it cannot parse, so a malformed base URL fails here
        // with a NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if(params != null) {
            for(Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), (String)entry.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();

        return request;
    }

    /**
     * Appends api_url directly after the endpoint path with no separator, so VIDEO and "42" give
     * base + "/api/v1/video/42". A null token just omits Authorization.
     */
    public static Request getRequestVideoState(ServerApi type, String token, String api_url) {
        String url = getUrlStringWithServerApi(type);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url + api_url).newBuilder();
        Request.Builder request = new Request.Builder();
        if(token != null) {
            request.header("Authorization", token);
        }

        request.url(urlBuilder.build());
        return request.get().build();
    }

    /**
     * Takes a complete URL instead of a ServerApi constant. OkHttp rejects a null header value, so
     * the token must be non-null here.
     */
    public static Request getRequestGetWithToken(String url, String token) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("Authorization", token)
                .get()
                .build();

        return request;
    }

    /**
     * Builds the query the same way as getRequestGet(type, params), plus an Authorization header
     * that likewise needs a non-null token.
     */
    public static Request getRequestGetWithToken(ServerApi type, HashMap<String, Object> params, String token) {
        String url = getUrlStringWithServerApi(type);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if(params != null) {
            for(Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), (String)entry.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("Authorization", token)
                .get()
                .build();

        return request;
    }

    /**
     * Variant for an already complete URL; with null params the URL is used as parsed.
     */
    public static Request getRequestGet(String url, HashMap<String, Object> params) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if(params != null) {
            for(Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), (String)entry.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();

        return request;
    }


    /**
     * videoEnId is appended right after the endpoint path. With SUBTITLE_VIDEO, whose path ends in
     * a slash, the id "7" gives base + "/api/v1/subtitle/7" before the query string is added.
     */
    public static Request getRequestVideoSuttile(ServerApi type, String videoEnId, HashMap<String, Object> params, String token) {
        String url = getUrlStringWithServerApi(type);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url + videoEnId).newBuilder();
        if(params != null) {
            for(Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), (String)entry.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("Authorization", token)
                .get()
                .build();

        return request;
    }

    /**
     * Delegates with null params, which gives the bare endpoint URL.
     */
    public static Request getRequestGet(ServerApi type) {
        return getRequestGet(type, null);
    }

    public static Request getRequestGet(String url) {
        return getRequestGet(url, null);
    }

    /**
     * add_url is concatenated without a separator, so any slash must be part of it. For example,
     * TAGS with "/5" gives "/api/v1/tag/5", while "5" gives "/api/v1/tag5".
     */
    public static Request getRequestGetAddAddress(ServerApi type, String add_url, HashMap<String, Object> params) {
        String url = getUrlStringWithServerApi(type, add_url);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if(params != null) {
            for(Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), (String)entry.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .get()
                .build();

        return request;
    }

    /**
     * Builds base + path + add_url + "/videos", so TAGS with "/5" gives "/api/v1/tag/5/videos". It
     * then adds String query params, and sets Authorization only for a non-null token.
     */
    public static Request getSelectedTagVideo(ServerApi type, String token, String add_url, HashMap<String, Object> params) {
        String url = getUrlStringWithServerApi(type, add_url);
        HttpUrl.Builder urlBuilder = HttpUrl.parse( url + "/videos").newBuilder();
        Request.Builder request = new Request.Builder();

        if(token != null) {
            request.header("Authorization", token);
        }

        if(params != null) {
            for(Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), (String)entry.getValue());
            }
        }

        request.url(urlBuilder.build());
        return request.get().build();
    }

    /**
     * Uses the same layout as getSelectedTagVideo with a "/permission" suffix and no query, so
     * VIDEO with "42" gives "/api/v1/video/42/permission".
     */
    public static Request checkVideoPermission(ServerApi type, String token, String add_url) {
        String url = getUrlStringWithServerApi(type, add_url);
        HttpUrl.Builder urlBuilder = HttpUrl.parse( url + "/permission").newBuilder();
        Request.Builder request = new Request.Builder();

        if(token != null) {
            request.header("Authorization", token);
        }

        request.url(urlBuilder.build());
        return request.get().build();
    }

    /**
     * Sends params as a form body with PATCH to the bare endpoint. Null params still produce an
     * empty form, because OkHttp requires a body for PATCH.
     */
    public static Request patchUserToken(ServerApi type, HashMap<String, Object> params, String token) {
        String url = getUrlStringWithServerApi(type);
        RequestBody body = getRequestBody(params);
        Request.Builder request = new Request.Builder();

        if(token != null) {
            request.header("Authorization", token);
        }

        request.url(url).patch(body);
        return request.build();
    }

    /**
     * Built exactly like patchUserToken; only the ServerApi constant passed in tells the two calls
     * apart.
     */
    public static Request changePushAlarm(ServerApi type, HashMap<String, Object> params, String token) {
        String url = getUrlStringWithServerApi(type);
        RequestBody body = getRequestBody(params);
        Request.Builder request = new Request.Builder();

        if(token != null) {
            request.header("Authorization", token);
        }

        request.url(url).patch(body);
        return request.build();
    }


    /**
     * POSTs the form to base + path + add_url + "/bookmark". sendVideoRating and
     * setVideoStageState below differ only in their "/rating" and "/stage" suffixes.
     */
    public static Request setChangeBookmark(ServerApi type, HashMap<String, Object> params, String token, String add_url) {
        String url = getUrlStringWithServerApi(type, add_url);
        RequestBody body = getRequestBody(params);
        Request.Builder request = new Request.Builder();

        if(token != null) {
            request.header("Authorization", token);
        }

        request.url(url + "/bookmark").post(body);
        return request.build();
    }

    public static Request sendVideoRating(ServerApi type, HashMap<String, Object> params, String token, String add_url) {
        String url = getUrlStringWithServerApi(type, add_url);
        RequestBody body = getRequestBody(params);
        Request.Builder request = new Request.Builder();

        if(token != null) {
            request.header("Authorization", token);
        }

        request.url(url + "/rating").post(body);
        return request.build();
    }

    public static Request setVideoStageState(ServerApi type, HashMap<String, Object> params, String token, String add_url) {
        String url = getUrlStringWithServerApi(type, add_url);
        RequestBody body = getRequestBody(params);
        Request.Builder request = new Request.Builder();

        if(token != null) {
            request.header("Authorization", token);
        }

        request.url(url + "/stage").post(body);
        return request.build();
    }

    /**
     * Shared by the public POST helpers. getRequestBody always returns a FormBody, possibly an
     * empty one, which matters because OkHttp throws when POST is given a null body.
     */
    private static Request getRequestPost(ServerApi type, HashMap<String, Object> params, String token) {
        String url = getUrlStringWithServerApi(type);
        RequestBody body = getRequestBody(params);
        Request.Builder request = new Request.Builder();
        if(token != null) {
            request.header("Authorization", token);
        }

        request.url(url).post(body);
        return request.build();
    }

    private static Request getRequestPostJson(ServerApi type, String bodyJSON, String token) {
        String url = getUrlStringWithServerApi(type);
        RequestBody body = RequestBody.create(JSON, bodyJSON);
        Request.Builder request = new Request.Builder();
        if(token != null) {
            request.header("Authorization", token);
        }

        // OkHttp's BridgeInterceptor later sets Content-Type from the JSON media type with
        // header(), which replaces this one, so only one Content-Type header is sent.
        request.url(url).post(body).addHeader("content-type", "application/json; charset=utf-8");
        return request.build();
    }

    /**
     * Flattens params into form fields in HashMap iteration order, so field order is not fixed. An
     * ArrayList value becomes one "key[]" field per element: {"tags": ["a", "b"]} gives
     * tags[]=a&tags[]=b, and an empty list adds nothing for that key.
     */
    private static RequestBody getRequestBody(HashMap<String, Object> params) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();

        if(params != null) {
            Set<String> keySet = params.keySet();
            Iterator<String> iterator = keySet.iterator();

            while(iterator.hasNext()) {
                String key = iterator.next();
                Object value = params.get(key);
                if(value instanceof ArrayList<?>) {
                    ArrayList<?> array = (ArrayList<?>) value;
                    for(int i = 0; i < array.size(); i++) {
                        // List elements must be Strings; any other element type fails this cast
                        // with ClassCastException.
                        String str = (String) array.get(i);
                        formBodyBuilder.add(key + "[]", str);
                    }
                }
                else {
                    // Other values are sent as their toString() text, so an Integer 3 becomes "3";
                    // a null value throws NullPointerException here.
                    formBodyBuilder.add(key, value.toString());
                }
            }
        }

        return formBodyBuilder.build();
    }

    /**
     * If the switch returns a null path, string concatenation puts the literal text "null" into
     * the URL.
     */
    private static String getUrlStringWithServerApi(ServerApi type) {
        return serverUrl + ServerApiManagerClass.getStringWithServerApi(type);
    }

    /**
     * add_url is appended verbatim, with no separator added.
     */
    private static String getUrlStringWithServerApi(ServerApi type, String add_url) {
        return serverUrl + ServerApiManagerClass.getStringWithServerApi(type) + add_url;
    }

    /**
     * Every current enum constant has a case here. A constant added without one falls to default
     * and yields null, and a null type throws NullPointerException at the switch.
     */
    private static String getStringWithServerApi(ServerApi type) {
        switch(type) {
            case STARTUP:
                return "/api/v1/startup";
            case ACTIVATION:
                return "/api/v1/activationlog";
            case FEED:
                return "/api/v1/feed/main";
            case FEED_DATE:
                return "/api/v1/feed/date";
            case TAGS:
                return "/api/v1/tag";
            case TAGS_TOP:
                return "/api/v1/tag/top";
            case TAG_SEARCH:
                return "/api/v1/tag/search";
            case VIDEO_SEARCH:
                return "/api/v1/video/search";
            // Unlike most paths, VIDEO and SUBTITLE_VIDEO end with a slash so that an id can be
            // appended directly.
            case VIDEO:
                return "/api/v1/video/";
            case SUBTITLE_VIDEO:
                return "/api/v1/subtitle/";
            case RECOMMEND_NEXT:
                return "/api/v1/recommend/next";
            case TOKEN:
                return "/api/v1/token";
            case JOIN:
                return "/api/v1/join";
            case PERSONAL_DEVICES:
                return "/api/v1/personal/devices";
            case PERSONAL_DEVICES_SETTING:
                return "/api/v1/personal/devices/setting";
            case PURCHASE:
                return "/api/v1/purchase";
            case PERSONAL_BOOKMARK:
                return "/api/v1/personal/bookmarks";
            case PERSONAL_ACTIVITIES:
                return "/api/v1/personal/activities";
            case PURCHASE_PLAYSTORE_BUY:
                return "/api/v1/purchase/playstore/buy";
            case SCREEN_LOG:
                return "/api/v1/screenlog/list";
            case CONTENTS_USELOG:
                return "/api/v1/studylog/list";
            case QUIZ:
                return "/api/v1/quiz";
            case QUIZ_AVAILABLE:
                return "/api/v1/quiz/available";
            case QUIZ_STATS_LAST:
                return "/api/v1/quiz/stats/last";
            default:
                return null;
        }
    }
    /**
     * Names the server endpoints; each constant's URL path lives in getStringWithServerApi, so a
     * new constant needs a matching case there.
     */
    public enum ServerApi {
        STARTUP,
        ACTIVATION,
        FEED,
        FEED_DATE,
        TAGS,
        TAGS_TOP,
        TAG_SEARCH,
        VIDEO_SEARCH,
        VIDEO,
        SUBTITLE_VIDEO,
        RECOMMEND_NEXT,
        TOKEN,
        JOIN,
        PERSONAL_DEVICES,
        PERSONAL_DEVICES_SETTING,
        PURCHASE,
        PERSONAL_BOOKMARK,
        PERSONAL_ACTIVITIES,
        PURCHASE_PLAYSTORE_BUY,
        SCREEN_LOG,
        CONTENTS_USELOG,
        QUIZ,
        QUIZ_AVAILABLE,
        QUIZ_STATS_LAST
    }
}
