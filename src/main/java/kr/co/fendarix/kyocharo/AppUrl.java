/*
 * Builds fixed server endpoints from one domain by giving each service a subdomain prefix; all of
 * them use plain http.
 */
package kr.co.fendarix.kyocharo;

public class AppUrl {
    public static final String APP_DOMAIN = "service.example";
    public static final String NOTI_URL = String.format("http://ssl.%s/app/noti", APP_DOMAIN);
    public static final String PUSH_AGREE_URL = String.format("http://m.%s/agree_noti_one", APP_DOMAIN);
    public static final String UPLOAD_URL = String.format("http://upload.%s", APP_DOMAIN);
}
