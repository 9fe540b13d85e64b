/*
 * Base activity for screens that host a WebView. It sets up the view and a progress dialog, and
 * pauses and resumes the WebView along with the activity. It also turns image, multi-image and
 * file picks into uploads whose server replies go back through webViewCallback. A choose method
 * stores the caller's action code, asks for permissions and opens a picker. onActivityResult then
 * routes the result by request code to an upload path, and a successful reply is passed to
 * webViewCallback with that stored code. Callbacks returned by child browser screens reach
 * webViewCallback the same way, and subclasses override the empty hooks to react.
 */
package kr.co.fendarix.kyocharo;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.obsez.android.lib.filechooser.ChooserDialog;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigatorActivity extends FragmentActivity {
	/**
	 * Both are set by prepareNavigatorActivity and stay null until then; the dialog helpers and
	 * the pause/resume forwarding check for null and do nothing in that state.
	 */
	protected ProgressDialog _progressDialog;
    protected WebView _webView;
    protected boolean _isPrivateOnBackPressed = false;
	public boolean _isRequestResetWebViewHistory = false;
	public boolean _isFinishOnBackPressed = false;
	public boolean _isToolbarEnabled = false;

	/**
	 * The two browser codes carry an action code and data back from a child screen; camera and
	 * gallery share the single-image code, and the multi-image picker uses its own.
	 */
	public static final int _REQUEST_BROWSER_ACTIVITY = 9888;
	public static final int _REQUEST_TAB_BROWSER_ACTIVITY = 9889;
	public static final int _REQUEST_CHOOSE_IMAGE   = 9444;
	public static final int _REQUEST_CHOOSE_MULTI_IMAGE   = 9445;

	/**
	 * Overwritten by every choose method and read when an upload reply arrives, so if a second
	 * pick starts before the first reply, both replies carry the newer code.
	 */
	private String _callbackActionCode;
	/**
	 * Holds the camera's output file; onActivityResult treats a non-empty file here as a capture,
	 * otherwise reads the gallery Uri, then clears the path.
	 */
	private String _tempImageFilePath = "";

	/**
	 * Passed to App.filePathToBitmap when multi-image picks are decoded; chooseMultiImage replaces
	 * it and the value carries over to later batches.
	 */
	public static final int DEFAULT_MAX_RESOLUTION = 800;
	private int maxResolution = DEFAULT_MAX_RESOLUTION;

	/**
	 * Receives each upload reply or child-screen result: data is the reply's JSON text, or JSON
	 * array text for a multi-image batch. It is empty here, so results are dropped unless a
	 * subclass overrides it.
	 */
	public void webViewCallback(String actionCode, String data) {
        // override...
    }

    /**
     * 필드 초기화
     * @param activity
     */
    protected void prepareNavigatorActivity(Activity activity) {
		// Lookup happens on the passed activity, so its layout must already be set for _webView to
		// be found.
		_progressDialog = CustomProgressDialog.ctor( activity );
		_webView = activity.findViewById(R.id._webView);
    }

    public void showProgressDialog(){
    	if( _progressDialog != null ) {
		    _progressDialog.show();
	    }
    }
    /**
     * The isShowing check makes extra calls harmless once the dialog is gone.
     */
    public void hideProgressDialog(){
	    if( _progressDialog != null && _progressDialog.isShowing() ) {
		    _progressDialog.dismiss();
	    }
    }

    public void setIsPrivateOnBackPressed( boolean isPrivateOnBackPressed ){
    	this._isPrivateOnBackPressed = isPrivateOnBackPressed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the WebView pause its own processing while the activity is in the background;
        // skipped before prepareNavigatorActivity has run.
        if(_webView != null){
            _webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(_webView != null){
            _webView.onResume();
        }
    }

	/**
	 * Output target handed to the camera app; replaced on each camera pick.
	 */
	private Uri photoURI;

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (resultCode == RESULT_OK) {
    		switch (requestCode) {
    			case _REQUEST_CHOOSE_IMAGE: // 카메라 or 갤러리 이미지 선택 후
    				boolean isFileSelected = false;
    				File tempImageFile = new File(_tempImageFilePath);
    				// createTempFile leaves the file at zero bytes, so content here means the
    				// camera wrote to it; a gallery pick leaves it empty or absent and falls
    				// through.
    				if (tempImageFile.exists() && tempImageFile.length() > 0) {
    					isFileSelected = true;
    					uploadImageFile(tempImageFile);// 카메라 선택
    				}
    				// Gallery branch, taken only when no capture was found; getData() is the
    				// picked image's Uri, turned into a File by App.uriToFile.
    				if (!isFileSelected && intent != null) {
    					Uri selectedImage = intent.getData(); // 갤러리에서 선택한 사진의 정보를 가져옴
    					if (selectedImage != null) {
    						tempImageFile = App.uriToFile(selectedImage);
    						uploadImageFile(tempImageFile);// 갤러리 선택
    					}
    				}
                	// Asks the media scanner to index the file so the photo appears in the
                	// gallery; sent for both sources.
                	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(tempImageFile)));
                	// Cleared so a later result on this code doesn't find the old capture.
                	_tempImageFilePath = "";
                	break;

    			case _REQUEST_CHOOSE_MULTI_IMAGE: // 갤러리 다중 이미지 선택 후
				    // A fresh synchronized list for each batch; the upload callbacks append to it
				    // and getItemCount reads its size.
				    mutilItems = Collections.synchronizedList(new ArrayList<>());
                    fileUploadToServer(Matisse.obtainResult(intent));
                    break;

				case _REQUEST_BROWSER_ACTIVITY:
				case _REQUEST_TAB_BROWSER_ACTIVITY:
				    // 하위 화면에서 callback 수신하기
				    String actionCode = intent.getStringExtra(JavascriptBridge.TAG_ACTION_CODE);
				    String data = intent.getStringExtra(JavascriptBridge.TAG_DATA);

				    if (actionCode == null || data == null)
					    break;
				    webViewCallback(actionCode, data);
				    break;
    		}
    	}
    	// Every result, including cancelled ones and unknown request codes, is also passed to the
    	// superclass.
    	super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reports back only when the reply's "success" is true. A null reply, a false flag, or a
     * missing flag (caught JSONException) sends nothing to the web side, and the dialog is hidden
     * in every case.
     */
    private void uploadImageFile(final File imageFile) {
	    AQuery aq = new AQuery(this);
	    Map<String, Object> params = App.getImageUploadParam(imageFile);

	    showProgressDialog();
	    aq.ajax(AppUrl.UPLOAD_URL, params, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject object, AjaxStatus status) {
			    try {
				    if (object != null && object.getBoolean("success")) {
					    webViewCallback(_callbackActionCode, object.toString());
				    }
			    } catch (JSONException e) {
				    e.printStackTrace();
			    }
			    hideProgressDialog();
		    }
	    });
    }

    /**
     * Same flow as uploadImageFile, but with App.getFileUploadParam, for files picked through
     * chooseFile.
     */
    private void uploadFile(final File tempFile) {
	    AQuery aq = new AQuery(this);
	    Map<String, Object> params = App.getFileUploadParam(tempFile);

	    showProgressDialog();
	    aq.ajax(AppUrl.UPLOAD_URL, params, JSONObject.class, new AjaxCallback<JSONObject>() {
		    @Override
		    public void callback(String url, JSONObject object, AjaxStatus status) {
			    try {
				    if (object != null && object.getBoolean("success")) {
					    webViewCallback(_callbackActionCode, object.toString());
				    }
			    } catch (JSONException e) {
				    e.printStackTrace();
			    }

			    hideProgressDialog();
		    }
	    });
    }

    /**
     * Replies of the current batch in the order they arrive, not the order the images were picked.
     */
    private List<JSONObject> mutilItems;

    /**
     * Turns each pick into a decoded, upright JPEG beside the original, then starts every upload
     * at once. One JSON array goes to webViewCallback after all of them have answered. Completion
     * counts replies, not successes: with three picks where the second fails, the last reply ends
     * the batch and the array holds two objects. An empty list starts no upload and never calls
     * back.
     */
    private void fileUploadToServer(List<Uri> uriList) {
	    List<String> fileList = new ArrayList<>();
	    for (Uri u : uriList) {
		    File f = App.uriToFile(u);
            String filePath = f.getAbsolutePath();
            String fileName = f.getName();
            // Drops only the last extension, e.g. "a.b.png" gives "a.b", then "a.b.resize.jpg";
            // a name without one stays whole.
            String fileNameWidthoutExt = fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));

		    // reading a file
		    File newFile = new File(f.getParent(), fileNameWidthoutExt + ".resize.jpg");
		    String newFilePath = newFile.getAbsolutePath();

		    // EXIF is read from the original path because the decoded bitmap holds no orientation.
		    Bitmap newImage = App.filePathToBitmap(filePath, maxResolution);
            try {
                ExifInterface ei = new ExifInterface(filePath);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations are handled; any other value, mirrored ones
                // included, leaves the image as decoded.
                int rotateDegree = 0;

                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateDegree = 270;
                        break;
                }

                if(rotateDegree > 0){
	                Matrix matrix = new Matrix();
                    // Rotating about the centre and letting createBitmap size the result keeps the
                    // whole image; 90 or 270 swaps the sides, so 800x600 becomes 600x800.
                    matrix.setRotate(rotateDegree, (float) newImage.getWidth() / 2,
                            (float) newImage.getHeight() / 2);
                    newImage = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(),
                            newImage.getHeight(), matrix, true);
                }

		        FileOutputStream fos = new FileOutputStream(newFilePath);
                try {
                    // Quality 100 is the highest JPEG setting; the finally block closes the stream
                    // even if compress throws.
                    newImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                } finally {
                    fos.close();
                }

                // The original is removed only for names with this prefix; other picks stay on the
                // device.
                if (fileName.startsWith("kcrapp_tmp_")) {
                    f.delete();
                }

		        fileList.add(newFilePath);
            } catch (Exception e) {
                e.printStackTrace();
                newFile.delete();
                fileList.add(filePath);
            }
        }

        AQuery aq = new AQuery(this);
        responses = Collections.synchronizedList(new ArrayList<>());
        for(final String path : fileList) {
            final File file = new File(path);
	        Map<String, Object> params = App.getImageUploadParam(file);

            // Shown once per file; only the reply that completes the batch hides it.
            showProgressDialog();
            aq.ajax(AppUrl.UPLOAD_URL, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    try {
                        if (object != null && object.getBoolean("success")) {
	                        synchronized (mutilItems) {
		                        try {
			                        // getItemCount() equals the current size, so each reply is
			                        // appended at the end.
			                        mutilItems.add(getItemCount(), object);
		                        } catch (Exception e) {
			                        e.printStackTrace();
		                        }
	                        }
                        }
                    } catch (JSONException e) {
                    }

                    // Only the resized copies are deleted after upload; an original used as a
                    // fallback is kept.
                    if (path.endsWith(".resize.jpg")) {
	                    file.delete();
                    }

                    // Adding and the size check share one lock, so exactly one callback sees the
                    // count reach fileList.size() and sends the batch.
                    synchronized (responses) {
	                    responses.add(new Integer(1));

	                    if (responses.size() == fileList.size()) {
		                    // Builds the array from the collected replies in arrival order.
		                    String output = App.jsonListToJsonArray(mutilItems).toString();
		                    if (output != null) {
			                    try {
				                    JSONArray muiltItemObj = new JSONArray(output);
				                    webViewCallback(_callbackActionCode, muiltItemObj.toString());
			                    } catch (JSONException e) {
				                    e.printStackTrace();
			                    }
		                    }
		                    hideProgressDialog();
	                    }
                    }
                }
            });
        }
    }

    /**
     * Opens the camera, the gallery, or, for any other choiceType, a chooser offering both; all
     * three return under _REQUEST_CHOOSE_IMAGE. The action code and resultType are stored first so
     * the later upload reply can use them. A denied permission opens nothing.
     */
    public void chooseImage(String actionCode, String choiceType, String resultType) throws IOException {
        _callbackActionCode = actionCode;
        App.uploadFileOption = resultType;

        if("camera".equals(choiceType)) {
            final NavigatorActivity self = this;
            TedPermission.with(this)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // 카메라
                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            try {
                                // Created empty in the shared DCIM folder, so onActivityResult can
                                // tell whether the camera wrote to it; if creation fails, the
                                // camera is not opened.
                                File tempFile = File.createTempFile(
		                                "kcrapp",  /* prefix */
		                                ".jpg",         /* suffix */
		                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)      /* directory */
                                );
                                _tempImageFilePath = tempFile.getPath();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	                                photoURI = FileProvider.getUriForFile( self, getPackageName()+".provider", tempFile);
                                }else{
                                    photoURI = Uri.fromFile(tempFile);
                                }
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                self.startActivityForResult(cameraIntent, _REQUEST_CHOOSE_IMAGE);
                            } catch (IOException e) {
                                // Error occurred while creating the File
                            }
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        }
                    })
                    .setDeniedMessage(R.string.permission_denied_message)
                    .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        } else if("gallery".equals(choiceType)) {
            final NavigatorActivity self = this;
            TedPermission.with(this)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // This branch leaves _tempImageFilePath as it is, so onActivityResult
                            // sees a camera file only if one is still stored from an earlier pick.
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                            galleryIntent.setType(MediaStore.Images.Media.CONTENT_TYPE); // 모든 이미지
                            galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            self.startActivityForResult(galleryIntent, _REQUEST_CHOOSE_IMAGE);
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        }
                    })
                    .setDeniedMessage(R.string.permission_denied_message)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        } else { // both(camera, gallery)
            final NavigatorActivity self = this;
            TedPermission.with(this)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                            galleryIntent.setType(MediaStore.Images.Media.CONTENT_TYPE); //모든 이미지
                            galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            // If the temp file can't be created, the chooser is not opened, so the
                            // gallery is unavailable too.
                            try {
                                File tempFile = File.createTempFile(
		                                "kcrapp",  /* prefix */
		                                ".jpg",         /* suffix */
		                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)      /* directory */
                                );
                                _tempImageFilePath = tempFile.getPath();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	                                photoURI = FileProvider.getUriForFile( self, getPackageName()+".provider", tempFile);
                                }else{
                                    photoURI = Uri.fromFile(tempFile);
                                }
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                                // The gallery picker is the main intent and the camera is an extra
                                // choice; either result comes back under the same request code.
                                Intent chooserIntent = Intent.createChooser(galleryIntent, App.getResourceString(R.string.choose_app));
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {cameraIntent});
                                self.startActivityForResult(chooserIntent, _REQUEST_CHOOSE_IMAGE);
                            } catch (IOException e) {
                                // Error occurred while creating the File
                            }
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        }
                    })
                    .setDeniedMessage(R.string.permission_denied_message)
                    .setPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .check();
        }
    }

    /**
     * Stores the action code, resultType and resolution limit for fileUploadToServer, then opens
     * the Matisse picker for up to maxCount items; the picks come back as
     * _REQUEST_CHOOSE_MULTI_IMAGE.
     */
    public void chooseMultiImage(final String actionCode, final int maxResolution, final int maxCount, String resultType) throws IOException {
        _callbackActionCode = actionCode;
        App.uploadFileOption = resultType;
        this.maxResolution = maxResolution;

	    final NavigatorActivity self = this;
        TedPermission.with(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // 갤러리
                        Matisse.from(self)
                                .choose(MimeType.ofAll())
                                .countable(true)
                                .maxSelectable(maxCount)
                                .addFilter(new GifSizeFilter(320, 320, 10485760))
                                .gridExpectedSize(
                                        getResources().getDimensionPixelSize(R.dimen.grid_expected_size)
                                )
                                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                .thumbnailScale(0.85f)
                                .imageEngine(new Glide4Engine())
                                .forResult(_REQUEST_CHOOSE_MULTI_IMAGE);
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    }
                })
                .setDeniedMessage(R.string.permission_denied_message)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Lets the user browse for a file and uploads it through uploadFile; a missing or empty file
     * is ignored without a message.
     */
    public void chooseFile(String actionCode, String resultType) {
        _callbackActionCode = actionCode;
        App.uploadFileOption = resultType;

        final NavigatorActivity self = this;
        TedPermission.with(this)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        new ChooserDialog(self)
                                .withChosenListener(new ChooserDialog.Result() {
                                    @Override
                                    public void onChoosePath(String path, File f) {
                                        if(f.exists() && f.length() > 0) {
                                            uploadFile(f);
                                        }
                                    }
                                })
                                .build()
                                .show();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    }
                })
                .setDeniedMessage(R.string.permission_denied_message)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * Empty hooks for subclasses that have a navigator, toolbar or notifications; here they do
     * nothing.
     */
    public void hideNavigator() {
        // override
    }

    public void showNavigator() {
        // override
    }

    public void navigatorStatusDisplay() {
        // override
    }

    public void setActivedMainMenuId(String id) {
        // override
    }

    public void hideToolbar() {
        // override
    }

    public void showToolbar() {
        // override
    }

    public void notifyNotification() {
        // override
    }

	/**
	 * Used by the upload callbacks as the append index; it needs the list that onActivityResult
	 * creates for each batch.
	 */
	public int getItemCount() {
		return mutilItems.size();
	}

    /**
     * With _isFinishOnBackPressed set, the default back action runs at once; otherwise the WebView
     * history is walked first. Three pages in, two presses go back and the third leaves. _webView
     * must already be set.
     */
    public void onImprovedBackPressed() {
		if (_isFinishOnBackPressed) {
			super.onBackPressed();
		} else {
			if (_webView.canGoBack()) {
				_webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

    /**
     * Counts the answered uploads of a batch, success or not; only its size is read.
     */
    private List<Integer> responses;

}
