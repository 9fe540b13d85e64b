/*
 * Drives the page's upload calls on the oozApp bridge through permission prompts, the gallery, the
 * camera, the multi-image picker and the file chooser, up to the javascript callback the page
 * gets. setUp starts an UploadServer on a free port, points the http proxy properties at it and
 * records each upload's Filedata name, with refuse turning the reply into success false. Images
 * are written by jpeg() into the public Pictures folder and listed by FakeMediaStore under the
 * media authority. Because the result arrives only after the server answers, awaitCallback idles
 * the main looper and polls the WebView's last URL until the callback for its code shows up.
 */
package kr.co.fendarix.kyocharo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static kr.co.fendarix.kyocharo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.ui.MatisseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import upload.UploadServer;

/** Uploads from the bridge call to the page callback, against the stand-in upload server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    /**
     * Order matters: the gallery test expects exactly this array as the requested permissions.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};

    /**
     * Filled by the server's request threads while the test thread reads it, hence the
     * synchronized list; refuse is shared the same way, hence volatile.
     */
    private final List<String> names = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean refuse;
    private File stored;
    private File pictures;
    private UploadServer server;
    private MainActivity main;
    private JavascriptBridge bridge;

    @Before
    public void setUp() throws IOException {
        stored = Files.createTempDirectory("stored").toFile();
        // Port 0 lets the server take a free port; the files it receives end up in stored, where
        // the tests read them back.
        server = new UploadServer(0, stored) {
            @Override
            public Response serve(IHTTPSession session) {
                // super.serve runs first, so even a refused upload is stored and its name
                // recorded; only the reply changes to success false.
                Response response = super.serve(session);
                // The Filedata parameter holds the uploaded file's name, for example p.jpg or
                // a.resize.jpg.
                names.add(session.getParameters().get("Filedata").get(0));
                return refuse ? newFixedLengthResponse("{\"success\":false}") : response;
            }
        };
        server.start();
        // The http proxy properties send the app's plain http requests to this server whatever
        // host they name; https requests do not use them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getListeningPort()));
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // rows is static, so rows from earlier tests are cleared here.
        FakeMediaStore.rows.clear();
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // as on a phone, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        main = main();
        // The bridge object is called directly, as the page's script would call it, with no
        // JavaScript run.
        bridge = (JavascriptBridge) shadowOf(webView(main)).getJavascriptInterface("oozApp");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void galleryImageNeedsPermissionThenIsUploaded() throws Exception {
        File photo = jpeg("photo.jpg", 40, 30, ExifInterface.ORIENTATION_NORMAL);
        Uri uri = FakeMediaStore.add(photo, "image/jpeg", 40, 30);
        bridge.chooseImageV2("c1", "gallery", "{\"contentype\":\"room\",\"vr360\":\"yes\"}");
        // Runs whatever the bridge call left on the main looper before anything is checked.
        idle();
        assertNull(toast());
        // No storage permission is granted yet, so both are requested before the picker opens.
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        answerPermissions(main, true);
        assertNull(toast());
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The progress dialog stays up while the upload runs and is gone once the callback is
        // made.
        assertTrue(main._progressDialog.isShowing());
        // The reply echoes the contentype and vr360 given in the options and adds uniqueimage.
        JSONObject reply = new JSONObject(awaitCallback("c1"));
        assertEquals("room", reply.getString("contentype"));
        assertEquals("yes", reply.getString("vr360"));
        assertEquals("yes", reply.getString("uniqueimage"));
        // The 40x30 photo is uploaded byte for byte, not re-encoded.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.listFiles()[0].toPath()));
        assertFalse(main._progressDialog.isShowing());
    }

    @Test
    public void cameraCaptureIsUploaded() throws Exception {
        // All three permissions are granted beforehand, so the capture intent starts without a
        // prompt.
        grant(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        bridge.chooseImageV2("c2", "camera", "{}");
        idle();
        IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI belongs to the app's own file provider, so the capture goes into a file
        // the app can read back.
        assertEquals("kr.co.fendarix.kyocharo.provider", output.getAuthority());
        byte[] shot = Files.readAllBytes(jpeg("shot.jpg", 30, 20, ExifInterface.ORIENTATION_NORMAL).toPath());
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(shot);
        }
        // No data intent: with EXTRA_OUTPUT the picture is in the file, not in the result.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(new JSONObject(awaitCallback("c2")).getBoolean("success"));
        assertArrayEquals(shot, Files.readAllBytes(stored.listFiles()[0].toPath()));
    }

    @Test
    public void replyWithoutSuccessSendsNoCallback() throws Exception {
        refuse = true;
        grant(STORAGE);
        Uri uri = FakeMediaStore.add(jpeg("p.jpg", 20, 20, ExifInterface.ORIENTATION_NORMAL), "image/jpeg", 20, 20);
        bridge.chooseImageV2("c3", "gallery", "{}");
        idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // No callback comes, so the test waits for the progress dialog to close instead, up to
        // 1500 rounds of 20 ms, about 30 s.
        for (int i = 0; i < 1500 && main._progressDialog.isShowing(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(main._progressDialog.isShowing());
        // Exactly one upload reached the server, so a reply without success is not sent again.
        assertEquals(Arrays.asList("p.jpg"), names);
        // The WebView's last URL is still the init URL, so no callback was loaded.
        assertEquals(App.getInitUrl(), lastUrl(main));
    }

    @Test
    public void multiImagesArePickedResizedRotatedAndUploaded() throws Exception {
        grant(STORAGE);
        // a.jpg and b.jpg differ only in their EXIF orientation, c has no extension, and the GIF
        // is registered without any picture data.
        FakeMediaStore.add(jpeg("a.jpg", 2000, 1700, ExifInterface.ORIENTATION_ROTATE_90), "image/jpeg", 2000, 1700);
        FakeMediaStore.add(jpeg("b.jpg", 2000, 1700, ExifInterface.ORIENTATION_NORMAL), "image/jpeg", 2000, 1700);
        FakeMediaStore.add(jpeg("c", 400, 300, ExifInterface.ORIENTATION_NORMAL), "image/jpeg", 400, 300);
        FakeMediaStore.add(new File(pictures, "g.gif"), "image/gif", 100, 100);
        bridge.chooseMultiImageV2("m1", "", 800, "", 3, "{}");
        idle();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NavigatorActivity._REQUEST_CHOOSE_MULTI_IMAGE, pick.requestCode);
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, pick.intent).setup().get();
        assertTrue(Matisse.spec.imageEngine instanceof Glide4Engine);
        // Relies on the picker's layout order: the first child of its root holds the control
        // clicked to finish at index 0 and the grid at index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) layout.getChildAt(1);
        // Item 3 is expected to be the GIF, registered last; the picker refuses it with the
        // gif_size_error toast.
        grid.performItemClick(null, 3, 3);
        assertEquals(picker.getString(R.string.gif_size_error, 320, 320, 10), toast());
        for (int i = 0; i < 3; i++) {
            grid.performItemClick(null, i, i);
        }
        layout.getChildAt(0).performClick();
        // Forwards the picker's own result code and intent to MainActivity, as the system would.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JSONArray replies = new JSONArray(awaitCallback("m1"));
        assertEquals(3, replies.length());
        // Each upload is a resized copy named with .resize.jpg in place of any extension, c
        // included.
        assertEquals(new HashSet<>(Arrays.asList("a.resize.jpg", "b.resize.jpg", "c.resize.jpg")), new HashSet<>(names));
        HashSet<String> sizes = new HashSet<>();
        for (File f : stored.listFiles()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), options);
            sizes.add(options.outWidth + "x" + options.outHeight);
        }
        // The 2000x1700 images come out with their longer side 1000 and the ratio kept (1700 / 2 =
        // 850), a.jpg turned upright to 850x1000 by its ROTATE_90 tag; the 400x300 image keeps its
        // size.
        assertEquals(new HashSet<>(Arrays.asList("850x1000", "1000x850", "400x300")), sizes);
        // No resized copy is left beside the original, which stays.
        assertFalse(new File(pictures, "a.resize.jpg").exists());
        assertTrue(new File(pictures, "a.jpg").exists());
    }

    @Test
    public void chosenFileIsUploaded() throws Exception {
        grant(STORAGE);
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        docs.mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());
        new File(docs, "empty.txt").createNewFile();

        bridge.chooseFileV2("f0", "{}");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Opens docs, goes back up with "..", opens docs again and picks the empty file.
        choose(dialog, "docs/");
        choose(dialog, "..");
        choose(dialog, "docs/");
        choose(dialog, "empty.txt");
        // Choosing the empty file closes the chooser without starting an upload: no progress
        // dialog, and the server later sees only a.txt.
        assertFalse(dialog.isShowing());
        assertFalse(main._progressDialog.isShowing());

        bridge.chooseFileV2("f1", "{\"contentype\":\"doc\"}");
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        choose(dialog, "docs/");
        choose(dialog, "a.txt");
        JSONObject reply = new JSONObject(awaitCallback("f1"));
        assertEquals("doc", reply.getString("contentype"));
        assertEquals("image", reply.getString("filetype"));
        assertEquals("hello", new String(Files.readAllBytes(stored.listFiles()[0].toPath())));
        assertEquals(Arrays.asList("a.txt"), names);
    }

    private static void choose(AlertDialog dialog, String name) {
        // The dialog's view is the ListView the chooser built; its items are the shown labels,
        // folders with a trailing slash.
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(name + " not listed");
    }

    private File jpeg(String name, int width, int height, int orientation) throws IOException {
        File file = new File(pictures, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap compressed at quality 80; real JPEG bytes and decodable sizes depend
            // on the class's NATIVE graphics mode.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The orientation tag is written into the saved file afterwards, so the pixel size stays
        // width x height whatever the tag says.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Waits for the page callback of the code and gives its data. */
    private String awaitCallback(String code) throws InterruptedException {
        // Matches only the callback for this code; a callback for another code keeps the loop
        // waiting.
        String prefix = String.format("javascript:OOZ.App.callback(\"%s\", ", code);
        // Up to 1500 rounds of 20 ms, about 30 s, idling the looper each round so posted callbacks
        // get loaded.
        for (int i = 0; i < 1500; i++) {
            idle();
            String url = lastUrl(main);
            if (url.startsWith(prefix)) {
                // Cuts the prefix and the closing ");": javascript:OOZ.App.callback("c1",
                // {"success":true}); gives {"success":true}.
                return url.substring(prefix.length(), url.length() - 2);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no callback " + code);
    }
}
