/*
 * Holds the app-wide glue that the activities call through static methods: the Application
 * instance, the notification channel, values kept in Repository, request headers and upload
 * parameters, and helpers for WebView callbacks, URIs, sharing and bitmaps. The static application
 * field is set in onCreate, and getContext and every helper built on it depend on that having run.
 * A session token kept by Repository is read afresh on each call and stamped into headers or POST
 * maps. Pending notification actions travel from a launching activity to processNoti through the
 * static notiJson field, which processNoti clears once it has handled them.
 */
package kr.co.fendarix.kyocharo;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Application, so Android creates it before any activity, which lets the static
 * helpers below reach a Context.
 */
public class App extends Application {
    /* Application */
    public static final String NAME = "kcrapp";
    public static final String APP = "app";
    public static final String APP_URL_SCHEME = "kyocharoapp";
    public static final String OS_TYPE = "android";
    /*
     * development mode ? 'true' : 'false'
     */
    public static final boolean DEV_MODE = false;
    /**
     * Set only in onCreate; until then getApplication returns null and getContext would throw.
     */
    private static Application application;
    /* kcr URL */
    public static String webViewLastUrl = null;
    /**
     * Pending notification action as an object with "action" and "param" strings; processNoti
     * consumes it and always resets it to null.
     */
    public static JSONObject notiJson = null;
    /**
     * JSON object text whose string values become upload options; getUploadFileOption parses it on
     * every call.
     */
    public static String uploadFileOption = null;
    /* js */
    public static final String JAVASCRIPT_BRIDGE_NAME = "oozApp";
    public static final String JAVASCRIPT_MOUDLE_NAME = "OOZ";
    /* plug-in */
    public static final String DONT_USE_SESS_TOKEN = "dont_use_sess_token";
    /* push */
    public static final String PROJECT_ID = "YOUR_PROJECT_ID";
    public static final String NOTI_CHANNEL_ID = "noti_channel_id";
    /* Header Key */
    public static final String HEADER_APP_MESSAGE = "app_message";
    public static final String POST_SESS_TOKEN = "_sess_token";
    /* Shared Preference Key */
    public static final String SESS_TOKEN = "sess_token";
    public static final String KCRID = "kcrid";
    public static final String OS_VERSION = "os_version";
    public static final String USER_ID = "user_id";
    public static final String PUSH_AGREE = "push_agree_v2";
    public static final String AGREE_PUSH_DATE = "agree_push_date";
    private static final Handler handler = new Handler();

    /**
     * Custom getApplication method
     *
     * @return Application
     */
    public static Application getApplication() {
        return application;
    }

    /**
     * Get ApplicationContext
     *
     * @return Context
     */
    public static Context getContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * Get UploadFileOption
     *
     * @return Map
     */
    public static Map<String, String> getUploadFileOption() {
        // Always returns a map, never null: if the string is unset or not a JSON object, parsing
        // throws, the catch swallows it and the map comes back empty.
        Map<String, String> uploadFileOptions = new HashMap<String, String>();
        try {
            JSONObject uploadFileOptionObject = new JSONObject(uploadFileOption);
            Iterator<?> uploadFileOptionObjectKeys = uploadFileOptionObject.keys();
            String key = null;
            while (uploadFileOptionObjectKeys.hasNext()) {
                // Values are read with getString, so numbers and booleans arrive as their text
                // form, for example 1 becomes "1".
                key = (String) uploadFileOptionObjectKeys.next();
                uploadFileOptions.put(key, uploadFileOptionObject.getString(key));
            }
        } catch (Exception e) {
            // nothing to do
        }
        return uploadFileOptions;
    }

    /**
     * Application onCreate
     *
     * @return void
     */
    @Override
    public void onCreate() {
        super.onCreate();
        application = this;

        // Notification channels exist only from API 26, so older devices skip this block and post
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(App.NOTI_CHANNEL_ID, "알림", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("알림을 설정할 수 있습니다.");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Check Connect Network
     *
     * @return boolean
     */
    public static boolean isConnectNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, which counts as not connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Toast Message
     *
     * @param text
     * @return void
     */
    public static void message(String text) {
        message(text, Toast.LENGTH_SHORT);
    }

    /**
     * Toast Message with given length
     *
     * @param text
     * @return void
     */
    public static void message(String text, int length) {
        Toast.makeText(App.getContext(), text, length).show();
    }

    /**
     * Get SessToken
     *
     * @return String
     */
    public static String getSessToken() {
        // An empty string means no session is stored; clearSess writes that same value back.
        return Repository.ctor().get(App.SESS_TOKEN, "");
    }

    /**
     * Set SessToken
     *
     * @return void
     */
    public static void setSessToken(String sessToken) {
        Repository.ctor().put(App.SESS_TOKEN, sessToken);
    }

    /**
     * Get Kcrid
     *
     * @return String kcrid
     */
    public static String getKcrid() {
        return Repository.ctor().get(App.KCRID, "");
    }

    /**
     * Set Kcrid
     *
     * @return void
     */
    public static void setKcrid(String kcrid) {
        Repository.ctor().put(App.KCRID, kcrid);
    }

    /**
     * Get PushAgree
     *
     * @return String push_agree
     */
    public static String getPushAgree() {
        // Push agreement defaults to "0" when nothing has been saved yet.
        return Repository.ctor().get(App.PUSH_AGREE, "0");
    }

    /**
     * Set PushAgree
     *
     * @return void
     */
    public static void setPushAgree(String pushAgree) {
        Repository.ctor().put(App.PUSH_AGREE, pushAgree);
    }

    /**
     * Get UserId
     *
     * @return String user_id
     */
    public static String getAppUserId() {
        return Repository.ctor().get(App.USER_ID, "");
    }

    /**
     * Set AgreePushDate
     *
     * @return void
     */
    public static void setAgreePushDate(String date) {
        Repository.ctor().put(App.AGREE_PUSH_DATE, date);
    }

    /**
     * Get AgreePushDate
     *
     * @return String agree_push_date
     */
    public static String getAgreePushDate() {
        return Repository.ctor().get(App.AGREE_PUSH_DATE, "");
    }

    /**
     * Set UserId
     *
     * @return void
     */
    public static void setUserId(String userId) {
        Repository.ctor().put(App.USER_ID, userId);
    }

    /**
     * Get Firebase
     *
     * @return String
     */
    public static String getAppNotiKey() {
        // The token can still be null when Firebase has not issued one; callers get "" so they
        // never handle null.
        String psKey = FirebaseInstanceId.getInstance().getToken();
        if (psKey == null) {
            return "";
        }
        return psKey;
    }

    /**
     * Get First URL
     *
     * @return String
     */
    public static String getInitUrl() {
        // The stored kcrid goes straight into the query string, and is empty when none has been
        // saved.
        return String.format("https://%s/?kcrid=%s", "app.service.example", getKcrid());
    }

    /**
     * Clear SessSetting
     *
     * @return void
     */
    public static void clearSess() {
        // Clears only the token and user id; kcrid and push settings stay in place.
        setSessToken("");
        setUserId("");
    }

    /**
     * Get Os Version String
     *
     * @return String
     */
    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Get Application Version String
     *
     * @return String
     */
    public static String getAppVersion() {
        PackageInfo info = null;
        try {
            // Reads this app's own PackageInfo; the empty string below covers the lookup failing.
            info = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return info.versionName;
    }

    /**
     * Get Application PackageName String
     *
     * @return String
     */
    public static String getAppPackageName() {
        return App.getContext().getPackageName();
    }

    /**
     * 해당 패키지의 어플리케이션 설치 여부 판단
     *
     * @param pkgName（예：com.android.browser）
     * @return boolean
     */
    public static boolean existApp(String pkgName) {
        boolean isExist = false;

        PackageInfo pkgInfo = null;
        PackageManager packageManager = App.getContext().getPackageManager();
        try {
            // Lookup throws when the package is not installed; the catch below then leaves isExist
            // false.
            pkgInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            isExist = pkgInfo != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExist;
    }

    /**
     * strings_resource To String
     *
     * @param id
     * @return String
     */
    public static String getResourceString(int id) {
        return App.getContext().getString(id);
    }

    /**
     * Setting Header
     *
     * @return void
     */
    public static void sess(AjaxCallback<?> cb) {
        // Same two headers as getSessHeader, but applied directly to an AjaxCallback.
        cb.header(App.APP, App.NAME);
        cb.header(App.SESS_TOKEN, App.getSessToken());
    }

    /**
     * Setting Header Map
     *
     * @return Map
     */
    public static Map getSessHeader() {
        final Map headerMap = new HashMap<String, String>();
        headerMap.put(App.APP, App.NAME);
        headerMap.put(App.SESS_TOKEN, App.getSessToken());
        return headerMap;
    }

    /**
     * Setting Session Key in POST request
     *
     * @return Map
     */
    public static Map<String, Object> getSessPost() {
        final Map<String, Object> headerMap = new HashMap<String, Object>();
        // POST bodies carry the token under "_sess_token", while headers use "sess_token".
        headerMap.put(App.POST_SESS_TOKEN, App.getSessToken());
        return headerMap;
    }

    /**
     * Setting Upload options in Header
     *
     * @param file
     * @return Map
     */
    public static Map getImageUploadParam(File file) {
        // Blank options fall back to defaults: contentype "land" and uniqueimage "yes". vr360
        // becomes "yes" only when the option is exactly "yes", so "YES" or a missing value both
        // give "no".
        Map<String, String> uploadFileOptions = App.getUploadFileOption();
        Map param = new HashMap<String, Object>();
        param.put("contentype", uploadFileOptions.get("contentype") == null ? "land" : uploadFileOptions.get("contentype"));
        param.put("filetype", "image");
        param.put("uniqueimage", uploadFileOptions.get("uniqueimage") == null ? "yes" : uploadFileOptions.get("uniqueimage"));
        param.put("vr360", !"yes".equals(uploadFileOptions.get("vr360")) ? "no" : "yes");
        // The file object itself goes in the map under "Filedata"; the caller's upload client has
        // to handle File values.
        param.put("Filedata", file);
        return param;
    }

    /**
     * Setting Upload options in Header
     *
     * @param file
     * @return Map
     */
    public static Map getFileUploadParam(File file) {
        Map<String, String> uploadFileOptions = App.getUploadFileOption();
        Map param = new HashMap<String, Object>();
        // Same defaults as getImageUploadParam, but without uniqueimage or vr360; filetype is
        // still "image".
        param.put("contentype", uploadFileOptions.get("contentype") == null ? "land" : uploadFileOptions.get("contentype"));
        param.put("filetype", "image");
        param.put("Filedata", file);
        return param;
    }

    /**
     * Open url in a browser activity (dialog when width and height are given)
     *
     * @param url
     * @param activity
     * @param width
     * @param height
     * @return void
     */
    public static void openUrl(final String url, Activity activity, int width, int height) {
        // The dialog variant is chosen only when both sizes are nonzero, so openUrl(url, a, 300,
        // 0) still opens the full-screen browser.
        Class klass = BrowserActivity.class;
        if (width != 0 && height != 0) {
            klass = BrowserDialogActivity.class;
        }
        Intent intent = new Intent(activity, klass);
        intent.putExtra(BrowserActivity.PARAM_URL, url);
        intent.putExtra(BrowserActivity.WIDTH, width);
        intent.putExtra(BrowserActivity.HEIGHT, height);
        // Started for a result, so the calling activity sees the browser close in onActivityResult
        // under this request code.
        activity.startActivityForResult(intent, NavigatorActivity._REQUEST_BROWSER_ACTIVITY);
    }

    /**
     * Same as openUrl, but passes a POST body that BrowserActivity sends with postUrl;
     * BrowserDialogActivity reads only the URL.
     */
    public static void openUrlWithPostString(final String url, final String postString, Activity activity, int width, int height) {
        Class klass = BrowserActivity.class;
        if (width != 0 && height != 0) {
            klass = BrowserDialogActivity.class;
        }
        Intent intent = new Intent(activity, klass);
        intent.putExtra(BrowserActivity.PARAM_URL, url);
        intent.putExtra(BrowserActivity.PARAM_POST, postString);
        intent.putExtra(BrowserActivity.WIDTH, width);
        intent.putExtra(BrowserActivity.HEIGHT, height);
        activity.startActivityForResult(intent, NavigatorActivity._REQUEST_BROWSER_ACTIVITY);
    }

    /**
     * Open url in an external browser
     *
     * @param url
     * @param activity
     * @return void
     */
    public static void openBrowser(final String url, Activity activity) {
        // Hands the URL to whatever app handles ACTION_VIEW, outside this app's WebViews.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * convert to file path from uri
     *
     * @param uri
     * @return String
     */
    public static String uriToPath(Uri uri) {
        // Returns "" when the uri is null, when no path can be found, or when copying fails, and
        // never returns null.
        String result = "";
        if (uri != null) {
            // added for Photos Apps(Google)
            if (uri.toString().contains("content://com.google.android.apps.photos.contentprovider") &&
                    uri.getPath().contains("/mediakey:/")) {
                // Google Photos "mediakey" URIs have no file path, so the content is copied into a
                // uniquely named jpg in the public DCIM folder and that copy's path is returned.
                try {
                    InputStream inputStream = App.getContext().getContentResolver().openInputStream(uri);
                    byte[] dataBuffer = new byte[8192];
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                    File tmpFile = new File(path, String.format("kcrapp_tmp_%s.jpg", UUID.randomUUID().toString()));
                    FileOutputStream tmpStream = new FileOutputStream(tmpFile);
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    for (int length; (length = inputStream.read(dataBuffer)) != -1; ) {
                        tmpStream.write(dataBuffer, 0, length);
                    }
                    tmpStream.close();
                    inputStream.close();
                    result = tmpFile.getAbsolutePath();
                } catch (IOException e) {

                }
            } else {
                // Any other URI is resolved through the MediaStore DATA column of its first row,
                // and the cursor is closed whether a row was found or not.
                String[] proj = new String[]{MediaStore.Images.Media.DATA};
                Cursor cursor = App.getContext().getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    result = cursor.getString(columnIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * convert to file from uri
     *
     * @param uri
     * @return File
     */
    public static File uriToFile(Uri uri) {
        // Yields null both for an empty path and for a path whose file does not exist on disk.
        String filePath = uriToPath(uri);
        File file = null;
        if (!"".equals(filePath)) {
            file = new File(filePath);
            if (!file.exists()) {
                file = null;
            }
        }
        return file;
    }

    /**
     * Invoke Webview Instance's javascript of callbackFunc
     *
     * @param data, webView
     * @return void
     */
    public static void callbackWithWebView(final String callbackName, final String data, final WebView webView) {
        // Data that parses as a JSON object or array is passed as a literal; anything else is sent
        // as a quoted JS string. For example, {"a":1} arrives as an object, while ok or "" arrives
        // as the string "ok" or "".
        String js_data = JSONObject.quote(data);
        try {
            JSONObject jsonData = new JSONObject(data);
            js_data = jsonData.toString();
        } catch (JSONException e) {
            try {
                JSONArray jsonData = new JSONArray(data);
                js_data = jsonData.toString();
            } catch (JSONException e1) {
            }
        }
        // Builds a javascript: URL calling OOZ.App.callback("name", data) inside the page. The
        // callback name sits inside double quotes as given.
        webView.loadUrl(String.format("javascript:%s.App.callback(\"%s\", %s);",
                App.JAVASCRIPT_MOUDLE_NAME, callbackName, js_data));

    }

    /**
     * Softkeyboard Hide
     *
     * @param attachedActivity
     * @return void
     */
    public static void hideSoftKeyboard(Activity attachedActivity) {
        InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // With nothing focused, a new unattached View stands in, so there is always a view to take
        // a window token from.
        View view = attachedActivity.getCurrentFocus();
        if (view == null) {
            view = new View(attachedActivity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * dynamic pixel
     *
     * @param dip
     * @return int
     */
    public static int dipToPixcel(float dip) {
        // Rounds up: at density 2.0, 10.3 dip gives 20.6 px, which becomes 21.
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, App.getContext()
                .getResources().getDisplayMetrics()));
    }

    /**
     * JsonArray to JsonList
     *
     * @param jsonArray
     * @return List<JSONObject>
     */
    public static List<JSONObject> jsonArrayToJsonList(JSONArray jsonArray) {
        List<JSONObject> ret = new ArrayList<JSONObject>();
        // Elements that are not JSON objects make getJSONObject throw and are silently dropped, so
        // the list can be shorter than the array.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject j = jsonArray.getJSONObject(i);
                ret.add(j);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * JsonList to JsonArray
     *
     * @param jsonList
     * @return JsonArray
     */
    public static JSONArray jsonListToJsonArray(List<JSONObject> jsonList) {
        JSONArray ret = new JSONArray();
        for (JSONObject j : jsonList) {
            try {
                // Entries whose "fullurl" is exactly "+" are left out. Entries without that key
                // throw, fall through the catch and are kept.
                if ("+".equals(j.getString("fullurl"))) {
                    continue;
                }
            } catch (JSONException e) {
            }
            ret.put(j);
        }
        return ret;
    }

    /**
     * Share Sns Action
     *
     * @param attachedActivity
     * @param text
     * @return void
     */
    public static void sendShare(Activity attachedActivity, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // Wraps the send in a chooser titled "공유", so the user picks the target app every time.
        attachedActivity.startActivity(Intent.createChooser(sendIntent, "공유"));
    }

    /**
     * Share Sns Action
     *
     * @param attachedActivity
     * @param webView
     * @return void
     */
    public static void sendShare(Activity attachedActivity, WebView webView) {
        sendShare(attachedActivity, webView.getUrl());
    }

    /**
     * notification handler action
     *
     * @param attachedActivity
     * @param webView
     * @return void
     */
    public static void processNoti(final Activity attachedActivity,
                                   final WebView webView, JSONObject noti) {
        try {
            // Missing "action" or "param" keys make getString throw; the catch ignores it and the
            // finally still clears notiJson.
            String action = noti.getString("action");
            final String param = noti.getString("param");
            if (action != null && param != null) {
                // Actions other than these three do nothing.
                switch (action) {
                    case "openUrl": {
                        openUrl(param, attachedActivity, 0, 0);
                        break;
                    }
                    case "openBrowser": {
                        openBrowser(param, attachedActivity);
                        break;
                    }
                    case "redirect": {
                        // Posted to the WebView's own thread so loadUrl runs there even when
                        // processNoti is called from another thread.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(param);
                            }
                        });
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // nothing to do
        } finally {
            // Runs on every path, so a pending notification is handled at most once.
            notiJson = null;
        }
    }

    /**
     * file path to bitmap
     * <p>
     * return Bitmap
     */
    public static Bitmap filePathToBitmap(String imageAbsolutePath, int maxRatio) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode has no bounds-only flag, so it decodes the full image while it fills
        // outWidth and outHeight for the loop below.
        Bitmap bitmap = BitmapFactory.decodeFile(imageAbsolutePath, options);

        int sampleSize = 1;
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        while (true) {
            // Halves both sides while each stays at or above maxRatio. Height is halved only when
            // the width test passes. For 4000x3000 with maxRatio 1000: 2000 and 1500 pass, so
            // sampleSize is 2; then 1000 passes but 750 fails, so the loop stops with sampleSize
            // 2.
            if ((imageWidth = imageWidth / 2) >= maxRatio && (imageHeight = imageHeight / 2) >= maxRatio) {
                sampleSize = sampleSize * 2;
                continue;
            }

            break;
        }
        options.inSampleSize = sampleSize;
        // Decodes again with the chosen sample size, giving about 2000x1500 in the example above.
        bitmap = BitmapFactory.decodeFile(imageAbsolutePath, options);

        return bitmap;
    }

    /**
     * getAppName
     * <p>
     * return String
     */
    public static String getAppName() {
        return NAME;
    }

    /**
     * getAppUrlScheme
     * <p>
     * return String
     */
    public static String getAppUrlScheme() {
        return APP_URL_SCHEME;
    }

    /**
     * getOsType
     * <p>
     * return String
     */
    public static String getOsType() {
        return OS_TYPE;
    }
}
