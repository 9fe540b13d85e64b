/*
 * Robolectric tests for the static helpers on App, for Repository and for GifSizeFilter, covering
 * session values, upload parameters, JSON list conversion, page callbacks, media URI resolution,
 * device checks and notification handling. Helpers imported from TestSupport build the main
 * activity and its WebView, switch the network off and build the expected callback URL for
 * comparison with the WebView's last loaded URL. Several tests write static fields on App, such as
 * uploadFileOption and notiJson, before calling the method that reads them.
 */
package kr.co.fendarix.kyocharo;

import static kr.co.fendarix.kyocharo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.zhihu.matisse.Item;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void repositoryKeepsSupportedTypesAndRefusesOthers() {
        // Integer, Float, Long and String values come back with the type they were stored with,
        // and a missing key returns the default passed to get.
        Repository repository = Repository.ctor();
        repository.put("i", 1);
        repository.put("f", 1.5f);
        repository.put("l", 2L);
        repository.put("s", "x");
        assertEquals(Integer.valueOf(1), repository.get("i", 0));
        assertEquals(Float.valueOf(1.5f), repository.get("f", 0f));
        assertEquals(Long.valueOf(2), repository.get("l", 0L));
        assertEquals("x", repository.get("s", ""));
        assertEquals("d", repository.get("missing", "d"));
        // A Boolean is refused with IllegalArgumentException, and the next check shows that
        // nothing was written to the "kcrapp" preferences before the refusal.
        assertThrows(IllegalArgumentException.class, () -> repository.put("b", true));
        assertFalse(App.getContext().getSharedPreferences("kcrapp", Context.MODE_PRIVATE).contains("b"));
    }

    @Test
    public void sessionValues() {
        // The header map carries the app name and the token under sess_token, while the post map
        // uses _sess_token; clearSess leaves empty strings rather than nulls.
        App.setSessToken("t");
        App.setUserId("u");
        assertEquals("u", App.getAppUserId());
        Map<?, ?> header = App.getSessHeader();
        assertEquals("kcrapp", header.get("app"));
        assertEquals("t", header.get("sess_token"));
        assertEquals("t", App.getSessPost().get("_sess_token"));
        App.clearSess();
        assertEquals("", App.getSessToken());
        assertEquals("", App.getAppUserId());
    }

    @Test
    public void uploadParamsTakeThePageOptionsOrDefaults() {
        File file = new File("a.jpg");
        // Text that is not JSON makes every option fall back to its default: land, image, yes and
        // no.
        App.uploadFileOption = "not json";
        Map<?, ?> param = App.getImageUploadParam(file);
        assertEquals("land", param.get("contentype"));
        assertEquals("image", param.get("filetype"));
        assertEquals("yes", param.get("uniqueimage"));
        assertEquals("no", param.get("vr360"));
        assertSame(file, param.get("Filedata"));
        // An unknown vr360 value such as "maybe" is replaced by its default "no", while known
        // values from the JSON are kept.
        App.uploadFileOption = "{\"contentype\":\"room\",\"uniqueimage\":\"no\",\"vr360\":\"maybe\"}";
        param = App.getImageUploadParam(file);
        assertEquals("room", param.get("contentype"));
        assertEquals("no", param.get("uniqueimage"));
        assertEquals("no", param.get("vr360"));
        // File uploads take the same contentype but have no uniqueimage entry.
        param = App.getFileUploadParam(file);
        assertEquals("room", param.get("contentype"));
        assertFalse(param.containsKey("uniqueimage"));
    }

    @Test
    public void jsonListsDropNonObjectsAndEmptyUploads() throws Exception {
        // Of the four elements, the number 2 is dropped as a non-object, the object whose fullurl
        // is "+" is dropped as an empty upload, and the object without fullurl is kept, so two
        // objects survive the round trip.
        JSONArray replies = new JSONArray("[{\"fullurl\":\"+\"},{\"fullurl\":\"u1\"},{\"x\":1},2]");
        assertEquals("[{\"fullurl\":\"u1\"},{\"x\":1}]", App.jsonListToJsonArray(App.jsonArrayToJsonList(replies)).toString());
    }

    @Test
    public void callbackPassesJsonAndQuotesText() {
        WebView webView = new WebView(App.getContext());
        // JSON objects and arrays reach the page as they are, while plain text is wrapped as a
        // JSON string with its inner quotes escaped.
        App.callbackWithWebView("c", "{\"a\":1}", webView);
        assertEquals(callback("c", "{\"a\":1}"), shadowOf(webView).getLastLoadedUrl());
        App.callbackWithWebView("c", "[1,2]", webView);
        assertEquals(callback("c", "[1,2]"), shadowOf(webView).getLastLoadedUrl());
        App.callbackWithWebView("c", "say \"hi\"", webView);
        assertEquals(callback("c", "\"say \\\"hi\\\"\""), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void uriToFileGivesExistingMediaOnly() throws Exception {
        // FakeMediaStore answers the "media" authority, so MediaStore URIs built by its add method
        // resolve to its rows.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File file = File.createTempFile("media", ".jpg");
        Uri uri = FakeMediaStore.add(file, "image/jpeg", 1, 1);
        assertEquals(file, App.uriToFile(uri));
        // After the file is deleted, uriToPath still returns the path stored in the media row, but
        // uriToFile returns null because nothing exists at that path.
        file.delete();
        assertEquals(file.getPath(), App.uriToPath(uri));
        assertNull(App.uriToFile(uri));

        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        Uri photo = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/mediakey:/local/1/ORIGINAL/NONE/1");
        // available() is held at 1 while the stream holds three bytes, and the read-back below
        // still finds all three, so uriToFile copies the whole stream rather than the amount
        // available() reports.
        shadowOf(App.getContext().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}) {
            @Override
            public synchronized int available() {
                return 1;
            }
        });
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(App.uriToFile(photo).toPath()));
    }

    @Test
    public void deviceHelpers() {
        assertTrue(App.existApp(App.getAppPackageName()));
        assertFalse(App.existApp("no.such.app"));
        // The dip value is scaled by display density and rounded up, so with density 2.0 the call
        // gives 21 and with density 1.5 it gives ceil(15.75), which is 16.
        assertEquals((int) Math.ceil(10.5 * App.getContext().getResources().getDisplayMetrics().density), App.dipToPixcel(10.5f));
        assertTrue(App.isConnectNetwork());
        offline();
        assertFalse(App.isConnectNetwork());
    }

    @Test
    public void notificationWithoutParamIsDropped() throws Exception {
        MainActivity main = main();
        // An openUrl notification without a param is discarded: notiJson stays null and no
        // activity is started.
        App.processNoti(main, webView(main), new JSONObject().put("action", "openUrl"));
        assertNull(App.notiJson);
        assertNull(nextStarted(main));
    }

    @Test
    public void gifSizeFilterRefusesSmallOrLargeGifsOnly() {
        // The limits are 320 by 320 pixels and 10485760 bytes, which the message shows as 10; each
        // of the next three GIFs misses exactly one bound by one unit.
        GifSizeFilter filter = new GifSizeFilter(320, 320, 10485760);
        Context context = App.getContext();
        String refused = context.getString(R.string.gif_size_error, 320, 320, 10);
        assertEquals(refused, filter.filter(context, new Item(null, "image/gif", 100, 319, 400)));
        assertEquals(refused, filter.filter(context, new Item(null, "image/gif", 100, 400, 319)));
        assertEquals(refused, filter.filter(context, new Item(null, "image/gif", 10485761, 400, 400)));
        // Values equal to the limits pass, since only strictly smaller dimensions or a strictly
        // larger size are refused.
        assertNull(filter.filter(context, new Item(null, "image/gif", 10485760, 320, 320)));
        // A JPEG passes even when it breaks every limit, because only GIFs are checked.
        assertNull(filter.filter(context, new Item(null, "image/jpeg", 10485761, 10, 10)));
    }
}
