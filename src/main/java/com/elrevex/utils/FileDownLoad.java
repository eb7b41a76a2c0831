/*
 * Downloads a list of URLs to files in a folder on external storage, registers each saved file
 * with the media store, and reports the saved paths through ImageFileDownLoadCallBack. Execute
 * first asks for storage read and write permission; only a full grant reaches execute, which
 * removes duplicate URLs, resets the counters and queues one asynchronous OkHttp call per URL.
 * Each URL, whether saved, failed or skipped, ends in one LoadEnd call. LoadEnd advances the
 * progress dialog and, when the count reaches the number of URLs, hides the dialog and hands over
 * the saved paths. saveNub, allImageNub and saveFiles are shared by all callbacks of a run, and
 * execute resets them at the start of each run.
 */
package com.elrevex.utils;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.elrevex.Base;
import com.elrevex.alert.LoadingByMsgAlert;
import com.elrevex.net.OKHttpUtil;
import com.master.permissionhelper.PermissionHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownLoad {
	
	private LoadingByMsgAlert loadingAlert;
	/**
	 * Folder that receives each saved file. Its path is built once from the external storage root
	 * when the object is made, and the folder itself is created on the first save.
	 */
	protected String saveDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/elrevex";
	/**
	 * Number of URLs finished so far in the current run, counting saved, failed and skipped ones
	 * alike. It is only changed inside the synchronized LoadEnd.
	 */
	int saveNub=0;
	/**
	 * Number of distinct URLs in the current run. LoadEnd ends the run when saveNub reaches this
	 * value.
	 */
	int allImageNub=0;
	ImageFileDownLoadCallBack callBack;
	/**
	 * Absolute paths saved in this run, in completion order rather than URL order. onSuccess
	 * receives this same list object.
	 */
	List<String> saveFiles=new ArrayList<String>();
	public FileDownLoad(ImageFileDownLoadCallBack callBack) {
		this.callBack=callBack;
	}
	/**
	 * Requests both storage permissions with request code 100 and downloads only if they are all
	 * granted. A denial, a system denial, or a grant of only some of the permissions shows a toast
	 * and calls onFailure with the same message.
	 */
	public void  Execute(final List<String> imageUrls) {
		final PermissionHelper req = new PermissionHelper(Base.getInstance(), new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
                },100);
		req.request(new PermissionHelper.PermissionCallback() {
        	public void onPermissionGranted() {
        				execute(imageUrls);
        				
        	};
        	public void onPermissionDeniedBySystem(){
        		UIHelper.ToastMessage(Base.getInstance(), "需要文件读写权限，请授权");
        		callBack.onFailure("需要文件读写权限，请授权");
        	}
        	@Override
        	public void onPermissionDenied() {
        		UIHelper.ToastMessage(Base.getInstance(), "需要文件读写权限，请授权");
        		callBack.onFailure("需要文件读写权限，请授权");
        	}
        	@Override
        	public void onIndividualPermissionGranted(String[] grantedPermission) {
        		UIHelper.ToastMessage(Base.getInstance(), "需要文件读写权限，请授权");
        		callBack.onFailure("需要文件读写权限，请授权");
        	}
        });
	}
	
	/**
	 * Removes duplicate URLs and keeps first-seen order. For example, [a, b, a] becomes [a, b],
	 * and allImageNub is then 2.
	 */
	private void execute(List<String> imageUrls) {
		List<String> urls=new ArrayList<String>();
		for (String imageUrl : imageUrls) {
			if (!urls.contains(imageUrl)) {
				urls.add(imageUrl);
			}
		}
		saveFiles.clear();
		saveNub=0;
		allImageNub=urls.size();
		// With an empty list no request starts, so onSuccess fires at once and no dialog is shown.
		if (allImageNub == 0) {
			callBack.onSuccess(saveFiles);
			return;
		}
		// Shows 0/N before any request is queued. The dialog update is posted to the UI thread.
		showLoad(String.format("下载文件中%s/%s", saveNub,allImageNub));
		for (int i = 0; i < urls.size(); i++) {
			 final String txId=urls.get(i);
			// A URL whose suffix DataUtils cannot give is never requested. It still goes through
			// LoadEnd so that the run can reach its total.
			final String mimetype=DataUtils.getSuffixesByUrl(txId);
			if (mimetype!=null) {
				 // The name is fixed when the request is queued: the current millisecond count and
				 // the URL's place in the list, followed by the suffix.
				 final String fileName=System.currentTimeMillis()+"_"+i+mimetype;
				 Request request = new Request.Builder()
				 .url(txId)
				 .build();
				 Call call=OKHttpUtil.getInstance().getOkHttpClient().newCall(request);
				 // Requests run on OkHttp worker threads, so the callbacks below may overlap and
				 // finish in any order.
				 call.enqueue(new Callback() {
					
					// Every outcome in this callback calls LoadEnd exactly once. An error status saves nothing.
					@Override
					public void onResponse(Call call, Response response) {
						try {
							File saveDrs=new File(saveDir);
							// mkdirs returns false when the folder already exists, so exists() is
							// also checked. A failed response or a folder that could not be made
							// both skip saving.
							if(response.isSuccessful() && (saveDrs.mkdirs() || saveDrs.exists())){  
					            File outPath=new File(saveDrs,fileName);
					            // The whole body is read into memory first and then copied to the
					            // file in 1 KB chunks.
					            InputStream inputStream = new ByteArrayInputStream(response.body().bytes());
					            OutputStream os = new FileOutputStream(outPath);
					            int len;
					            byte[] buffer = new byte[1024];
					            while ((len = inputStream.read(buffer)) != -1) {
					                os.write(buffer, 0, len);
					            }
					            os.flush();
					                os.close();
					                inputStream.close();
					            // Downloads finish on several threads at once.
					            synchronized (FileDownLoad.this) {
					            	saveFiles.add(outPath.toString());
					            }
					            // Registers the file with the media store, using the current time
					            // rather than any value from the response.
					            toMediaStore(Base.getInstance(), outPath, System.currentTimeMillis());
					            LoadEnd();
					        }else {
					        	response.close();
					        	LoadEnd();
					        }
						} catch (IOException e) {
							// An IOException while reading or writing still counts the URL as
							// finished. No path was added for it, because the add comes after the
							// copy.
							LoadEnd();
						}
					}
					
					@Override
					public void onFailure(Call call, IOException e) {
						LoadEnd();
					}
				});
			}else {
				LoadEnd( );
			}
		}
	}
	
	/**
	 * Called once per URL, either from network threads or, for skipped URLs, from the calling
	 * thread. With 3 URLs the dialog shows 1/3 and then 2/3, and the third call hides it and calls
	 * onSuccess with the saved paths, which may be none. It is synchronized on the same monitor as
	 * the saveFiles add.
	 */
	public synchronized void LoadEnd() {
		saveNub++;
		if(saveNub<allImageNub) {
			showLoad(String.format("下载文件中%s/%s", saveNub,allImageNub));
		}else {
			hideLoad();
			callBack.onSuccess(saveFiles);
		}
	}
	
	/**
	 * Creates the dialog on first use and reuses it afterwards. All dialog work runs on the UI
	 * thread of Base's instance.
	 */
	public void showLoad(final String msg) {
		Base.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (loadingAlert == null)
					loadingAlert = new LoadingByMsgAlert(Base.getInstance());
				loadingAlert.setMessage(msg);
				if (!loadingAlert.isShowing())
					loadingAlert.show();
			}
		});
	}

	/**
	 * Dismisses the dialog only if it exists and is showing, so it does nothing if showLoad never
	 * ran.
	 */
	public void hideLoad() {
		Base.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (loadingAlert != null && loadingAlert.isShowing()) {
					loadingAlert.dismiss();
				}
			}
		});
	}
	
	/**
	 * Builds the media record from the file name, the MIME type guessed from it, and the time.
	 * dateTaken is in milliseconds, while the modified and added columns take seconds, so 5000
	 * becomes 5.
	 */
	public void toMediaStore(Context mContext, File picturePath, long dateTaken) {
        String photoMimeType = getPhotoMimeType(picturePath.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, picturePath.getName());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, picturePath.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, photoMimeType);

        values.put(MediaStore.Audio.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateTaken / 1000);
        // On Android 10 and later, the values built above go unused and only the scan registers
        // the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the store sets _data itself: the saved file is registered by scanning it.
            MediaScannerConnection.scanFile(mContext, new String[]{picturePath.getAbsolutePath()}, new String[]{photoMimeType}, null);
            return;
        }

        values.put(MediaStore.Audio.Media.DATA, picturePath.getAbsolutePath());

        values.put(MediaStore.Audio.Media.SIZE, picturePath.length());
        // Video MIME types go into the video collection. Everything else, including the image/jpeg
        // default, goes into images.
        if (photoMimeType.startsWith("video")) {
            Base.getInstance().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            Base.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
    
    /**
     * 根据图片路径,获取mime_type
     */
    private static String getPhotoMimeType(String path) {
        // Matching checks only the ending and ignores case. "photo.PNG" gives image/png, and a
        // name with any other ending, such as ".webp", falls back to image/jpeg.
        String lowerPath = path.toLowerCase();
        String mime_type = "image/jpeg";
        if (lowerPath.endsWith("jpg") || lowerPath.endsWith("jpeg")) {
            mime_type = "image/jpeg";
        } else if (lowerPath.endsWith("png")) {
            mime_type = "image/png";
        } else if (lowerPath.endsWith("gif")) {
            mime_type = "image/gif";
        } else if (lowerPath.endsWith("mp4") || lowerPath.endsWith("mpeg4")) {
            mime_type = "video/mp4";
        } else if (lowerPath.endsWith("3gp")) {
            mime_type = "video/3gp";
        }
        return mime_type;
    }
}
