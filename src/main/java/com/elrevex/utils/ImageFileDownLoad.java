/*
 * Loads a list of image URLs through Universal Image Loader, inserts each loaded bitmap into the
 * device's image store with ImageUtils, and reports the strings that insertImage returns through
 * ImageFileDownLoadCallBack. Execute gets storage permission first. execute then removes duplicate
 * URLs, resets the counters and starts one load per URL. Each success or failure calls LoadEnd,
 * which calls onSuccess once the count reaches the number of URLs.
 */
package com.elrevex.utils;

import android.Manifest;
import android.graphics.Bitmap;
import android.view.View;

import com.elrevex.Base;
import com.elrevex.imageloadoption.ImageConstants;
import com.master.permissionhelper.PermissionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ImageFileDownLoad {

	int saveNub=0;
	int allImageNub=0;
	ImageFileDownLoadCallBack callBack;
	List<String> saveFiles=new ArrayList<String>();
	public ImageFileDownLoad(ImageFileDownLoadCallBack callBack) {
		this.callBack=callBack;
	}
	/**
	 * Only a full grant of both permissions starts loading. Denial or a partial grant shows a
	 * toast and calls onFailure.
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
	
	private void execute(List<String> imageUrls) {
		List<String> urls=new ArrayList<String>();
		for (String imageUrl : imageUrls) {
			if (!urls.contains(imageUrl)) {
				urls.add(imageUrl);
			}
		}
		// Reset per run. With an empty list no load starts, so onSuccess fires at once.
		saveFiles.clear();
		saveNub=0;
		allImageNub=urls.size();
		// There is no return here, but the loop below does not run for zero URLs, so onSuccess is
		// still called just once.
		if (allImageNub == 0) {
			callBack.onSuccess(saveFiles);
		}
		for (int i = 0; i < urls.size(); i++) {
			// Loads use the shared ImageLoader with the updateimgOptions settings. Listeners fire
			// as each image completes, in any order.
			ImageLoader.getInstance().loadImage(urls.get(i),ImageConstants.updateimgOptions,new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// The bitmap is recycled right after insertImage, so it must not be used after
					// this line.
					saveFiles.add(ImageUtils.insertImage(Base.getInstance().getContentResolver(), loadedImage, "商品图", ""));
					loadedImage.recycle();
					LoadEnd();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
					LoadEnd();
				}
			});
		}
	}
	
	/**
	 * Uses >= so the callback fires when the last of N loads ends. With 2 URLs, the second call
	 * passes onSuccess the inserted entries, and a failed load adds none.
	 */
	public void LoadEnd() {
		saveNub++;
		if(saveNub>=allImageNub) {
			callBack.onSuccess(saveFiles);
		}
	}
}
