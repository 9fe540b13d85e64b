/*
 * Exposes native functions to the page in the app's WebView; MainActivity registers it under
 * App.JAVASCRIPT_BRIDGE_NAME, so each @JavascriptInterface method can be called from JavaScript.
 * Bridge calls arrive on a background thread. Methods that touch views or the activity therefore
 * post a Runnable to the shared handler or to webView, while simple getters and setters call App
 * directly. Results go back to pages in two ways. send hands an action code and data to
 * App.callbackWithWebView for the current page. sendOpener, and closeAndReload and
 * closeAndRedirect through it, stores them as the activity result and finishes. Several methods
 * set flags on the NavigatorActivity that its back-press handling reads later.
 */
package kr.co.fendarix.kyocharo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;

//웹과 브릿지 클래스
public class JavascriptBridge {
    /**
     * Keys for intent extras and callback payloads; sendOpener stores its two values under
     * TAG_ACTION_CODE and TAG_DATA so the activity that started this one can read them from the
     * result intent.
     */
    public static final String TAG_SUCCESS = "success";
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_ACTION_CODE = "actionCode";
    public static final String TAG_DATA = "data";
    public static final String TAG_RESULT = "result";
    public static final String TAG_FULLURL = "fullurl";
    public static final String TAG_COUNT = "count";

    /**
     * Action codes exchanged with the page: closeAndRedirect sends _redirect with the target URL,
     * closeAndReload sends _reload with an empty string, chooseDatePicker sends _val with the
     * picked date, and MainActivity.onBackPressed sends _onBackPressed when the page has taken
     * over the back key.
     */
    public static final String ACTION_CODE_REDIRECT = "_redirect";
    public static final String ACTION_CODE_ONBACKPRESSED = "_onBackPressed";
    public static final String ACTION_CODE_RELOAD = "_reload";
    public static final String ACTION_CODE_VAL = "_val";

    /**
     * Set once by the constructor and shared by every method. In MainActivity the handler is built
     * on the UI thread, so posts to it and to webView both run there, where the activity and
     * WebView must be touched.
     */
    private NavigatorActivity activity = null;
    private Handler handler = null;
    private WebView webView = null;

    public JavascriptBridge(final NavigatorActivity activity, final Handler handler, final WebView webView) {
        this.activity = activity;
        this.handler = handler;
        this.webView = webView;
    }

    //메시지를 보여줌
    @JavascriptInterface
    public void message(final String message) {
        // Unlike most methods here, this call is not posted, so App.message runs on the bridge
        // thread the page called from.
        App.message(message);
    }

    //액티비티를 닫음
    @JavascriptInterface
    public void close() {
        // Posted because bridge calls come from a background thread; finishing here closes the
        // activity without setting a result, unlike sendOpener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    //URL을 로드함
    @JavascriptInterface
    public void loadUrl(final String url) {
        // webView.post defers loadUrl to the UI thread, since WebView methods must not be called
        // from the bridge thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    //히스토리 초기화를 요청하고 URL을 로드함
    @JavascriptInterface
    public void loadUrlWithResetHistory(final String url) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The reset flag is set before loadUrl in the same Runnable, so it is already true
                // when the new load starts; MainActivity's home button sets it the same way.
                activity._isRequestResetWebViewHistory = true;
                webView.loadUrl(url);
            }
        });
    }

    //브라우저를 오픈함
    @JavascriptInterface
    public void openBrowser(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                App.openBrowser(url, activity);
            }
        });
    }

    //액티비티를 오픈함
    @JavascriptInterface
    public void openUrl(final String url, final int width, final int height) {
        // width and height pass through to App.openUrl unchanged; MainActivity calls the same
        // helper with 360 and 380 for its push-agreement popup.
        handler.post(new Runnable() {
            @Override
            public void run() {
                App.openUrl(url, activity, width, height);
            }
        });
    }

    //kcrid를 반환함
    @JavascriptInterface
    public String getKcrid() {
        // Getters and setters like this one call App straight from the bridge thread and return
        // its value to JavaScript as a string.
        return App.getKcrid();
    }

    //kcrid를 설정함
    @JavascriptInterface
    public void setKcrid(String kcrid) {
        App.setKcrid(kcrid);
    }


    //pushAgree를 반환함
    @JavascriptInterface
    public String getPushAgree() {
        return App.getPushAgree();
    }

    //pushAgree를 설정함
    @JavascriptInterface
    public void setPushAgree(String pushAgree) {
        App.setPushAgree(pushAgree);
    }

    //액티비티를 오픈함
    @JavascriptInterface
    public void openUrlWithPostString(final String url, final String post, final int width, final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                App.openUrlWithPostString(url, post, activity, width, height);
            }
        });
    }

    //마지막 주소를 재시도함
    @JavascriptInterface
    public void retry() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Checks connectivity first. When offline, the page is left as it is and only the
                // network error message is shown; otherwise App.webViewLastUrl is loaded again.
                if (App.isConnectNetwork() == false) {
                    App.message(App.getResourceString(R.string.network_error_message));
                } else {
                    webView.loadUrl(App.webViewLastUrl);
                }
            }
        });
    }

    //onBackPressed처리를 설정함
    @JavascriptInterface
    public void setFinishOnBackPress(final boolean finishOnBackPress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // MainActivity's onBackPressed and onImprovedBackPressed read this flag; when
                // true, back goes to the superclass handling instead of stepping through web
                // history.
                activity._isFinishOnBackPressed = finishOnBackPress;
            }
        });
    }

    //현재화면을 새로고침함
    @JavascriptInterface
    public void reload() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Same offline guard as retry, but this reloads the current page rather than the
                // last stored URL.
                if (App.isConnectNetwork() == false) {
                    App.message(App.getResourceString(R.string.network_error_message));
                } else {
                    webView.reload();
                }
            }
        });
    }

    //히스토리를 삭제함
    @JavascriptInterface
    public void clearHistory() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        });
    }

    //웹 히스토리에서 뒤로가기함
    @JavascriptInterface
    public void goBack() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // With no web history left, this falls back to activity.onImprovedBackPressed,
                // which in MainActivity still honors _isFinishOnBackPressed but skips the page's
                // private back handling.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    activity.onImprovedBackPressed();
                }
            }
        });
    }

    //웹 히스토리에서 뒤로가기함 - 뒤로갈수없으면 액티비티를 닫음
    @JavascriptInterface
    public void goBackOrClose() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Unlike goBack, an empty history finishes the activity directly, ignoring every
                // back-press flag.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    activity.finish();
                }
            }
        });
    }

    // 세션토큰을 반환함.
    @JavascriptInterface
    public String getAppSessToken() {
        return App.getSessToken();
    }

    //세션토큰을 설정함
    @JavascriptInterface
    public void setAppSessToken(String sToken) {
        App.setSessToken(sToken);
    }

    //OS타입(aos, ios)을 반환함
    @JavascriptInterface
    public String appOsType() {
        return App.getOsType();
    }

    //어플리케이션 이름을 반환함
    @JavascriptInterface
    public String appName() {
        return App.getAppName();
    }

    //어플리케이션 패키지 이름을 반환함
    @JavascriptInterface
    public String appPackageName() {
        return App.getAppPackageName();
    }

    //어플리케이션 버전을 반환함
    @JavascriptInterface
    public String appVersion() {
        return App.getAppVersion();
    }

    //푸시기기키를 반환함
    @JavascriptInterface
    public String appNotiKey() {
        return App.getAppNotiKey();
    }

    //푸시 동의일자
    @JavascriptInterface
    public String getAgreePushDate() {
        return App.getAgreePushDate();
    }

    //푸시 동의일자 설정
    @JavascriptInterface
    public void setAgreePushDate(String sAgreePushDate) {
        App.setAgreePushDate(sAgreePushDate);
    }

    //어플리케이션 urlscheme을 반환함
    @JavascriptInterface
    public String getAppUrlScheme() {
        return App.getAppUrlScheme();
    }

    //부모창에 콜백을 보냄(callback).
    @JavascriptInterface
    public void sendOpener(final String actionCode, final String data) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The result intent carries actionCode and data as extras under TAG_ACTION_CODE
                // and TAG_DATA; setResult comes before finish so the starting activity receives
                // them with RESULT_OK.
                Intent intent = new Intent();
                intent.putExtra(TAG_ACTION_CODE, actionCode);
                intent.putExtra(TAG_DATA, data);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
    }

    //부모창(현재창)에 콜백을 보냄.
    @JavascriptInterface
    public void send(final String actionCode, final String data) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Stays in this WebView: App.callbackWithWebView gets the code, the data and
                // webView, and the activity keeps running.
                App.callbackWithWebView(actionCode, data, webView);
            }
        });
    }

    //공유하기 실행
    @JavascriptInterface
    public void sendShare(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                App.sendShare(activity, message);
            }
        });
    }

    //네비게이터 감춤
    @JavascriptInterface
    public void hideNavigator() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.hideNavigator();
            }
        });
    }

    //네비게이터 보여줌
    @JavascriptInterface
    public void showNavigator() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.showNavigator();
            }
        });
    }

    //이미지 앨범 보여줌 V2
    @JavascriptInterface
    public void chooseImageV2(final String actionCode, final String startupWidth, final String resultRegex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.chooseImage(actionCode, startupWidth, resultRegex);
                } catch (Exception e) {

                }
            }
        });
    }

    //다중 이미지 앨범 보여줌 V2 - startupWidth, option은 사용하지 않음
    @JavascriptInterface
    public void chooseMultiImageV2(final String actionCode, final String startupWidth, final int maxResolution, final String option, final int maxFileCount, final String resultRegex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.chooseMultiImage(actionCode, maxResolution, maxFileCount, resultRegex);
                } catch (Exception e) {

                }
            }
        });
    }

    //파일 선택함
    @JavascriptInterface
    public void chooseFileV2(final String actionCode, final String patternOptions) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.chooseFile(actionCode, patternOptions);
            }
        });
    }

    //닫고 갱신함
    @JavascriptInterface
    public void closeAndReload() {
        // Goes through sendOpener, so the activity finishes with a result whose action code is
        // _reload and whose data is an empty string.
        sendOpener(ACTION_CODE_RELOAD, "");
    }

    //닫고 리다이렉트함
    @JavascriptInterface
    public void closeAndRedirect(final String redirectUrl) {
        // The redirect URL travels as the data extra of the result, under action code _redirect.
        sendOpener(ACTION_CODE_REDIRECT, redirectUrl);
    }


    // SNS 사용 안 함
    @JavascriptInterface
    public void dontUseSns() {
    }

    // 웹로그인 사용함
    @JavascriptInterface
    public boolean enableWebLogin() {
        return true;
    }

    // 아이크로스원
    @JavascriptInterface
    public void isIcrossOne() {

    }

    // 날짜 선택
    @JavascriptInterface
    public void chooseDatePicker(final String id, final String value) {
        // value must split on '-' into at least three integers (year, month, day). This parsing
        // happens on the bridge thread before anything is posted, and a shorter or non-numeric
        // value throws here.
        String[] arr = value.split("-");
        final int year = Integer.valueOf(arr[0]).intValue();
        // DatePickerDialog counts months from 0, so a middle part of 3 becomes month index 2.
        final int month = (Integer.valueOf(arr[1]).intValue() - 1);
        final int day = Integer.valueOf(arr[2]).intValue();
        handler.post(new Runnable() {
            @Override
            public void run() {
                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Reverses the offset and zero-pads: month index 0 with day 7 becomes
                        // month 01 and day 07 in the val string, next to the id the page supplied.
                        final String value = String.format("{id: \"%s\", val:\"%d-%02d-%02d\"}", id, year, month + 1, dayOfMonth);
                        // onDateSet runs on the UI thread, and send posts once more to webView
                        // before App.callbackWithWebView delivers the value under _val.
                        send(ACTION_CODE_VAL, value);
                    }
                }, year, month, day);
                dialog.show();
            }
        });
    }

    @JavascriptInterface
    //웹 백버튼 처리함
    public void usePrivateBackPressed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once set, MainActivity.onBackPressed hands the back key to the page as
                    // _onBackPressed instead of navigating; this bridge only ever sets the flag to
                    // true.
                    activity.setIsPrivateOnBackPressed(true);
                } catch (Exception e) {

                }
            }
        });
    }

    // 이페이지에서 웹 백버튼 처리지원함
    @JavascriptInterface
    public void isSupportedOnImprovedBackPressed() {

    }

    // 키보드 감춤
    @JavascriptInterface
    public void hideSoftKeyboard() {
        // Called directly on the bridge thread, without posting to the handler.
        App.hideSoftKeyboard(activity);
    }

    // 360비디오를 지원함
    @JavascriptInterface
    public void isSupportedVr360() {
        // 360비디오 지원여부
    }

    // 푸시 알림을 지원함
    @JavascriptInterface
    public void isSupportedNoti() {

    }

    // 알림 클릭 처리함
    @JavascriptInterface
    public void notifyNotification() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.notifyNotification();
            }
        });
    }

    // 다운로드 파일 지원
    @JavascriptInterface
    public void isSupportedDownloadFile() {
        // 다운로드 파일 지원여부
    }

    @JavascriptInterface
    public void setActivedMainMenuId(final String menuId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.setActivedMainMenuId(menuId);
            }
        });
    }

    // 웹 줌 사용함
    @JavascriptInterface
    public void enableZoom() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Wide viewport plus zoom support with built-in controls enables pinch zoom;
                // setDisplayZoomControls(false) hides the on-screen zoom buttons while keeping the
                // gestures.
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
            }
        });
    }
}
