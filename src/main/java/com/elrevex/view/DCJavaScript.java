/*
 * Bridges JavaScript in a DCWebView page to native Android features: header bar, login and user
 * info, new windows, image preview, sharing, clipboard, app update, payment, file download and
 * barcode scanning. Each @JavascriptInterface method takes a JSON string whose optional "success"
 * and "fail" keys name global page functions, and answers by calling them through CallBack.
 * Pending callback names (login, pay, scan, header handlers) are kept in fields until the host
 * activity reports the outcome through the public non-bridge methods. Work that touches views is
 * posted to the web view, because bridge methods run off the UI thread.
 */
package com.elrevex.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.elrevex.Base;
import com.elrevex.activity.ImagePagerActivity;
import com.elrevex.activity.LoginActivity;
import com.elrevex.activity.MainActivity;
import com.elrevex.activity.ScanActivity;
import com.elrevex.activity.ScanPickActivity;
import com.elrevex.activity.WebViewActivity;
import com.elrevex.alert.PGYUpDateAlert;
import com.elrevex.alert.SharePopuWindow;
import com.elrevex.alert.SharePopuWindowCallBack;
import com.elrevex.api.ApiManage;
import com.elrevex.api.MYunRequestCallback;
import com.elrevex.cache.MYunUserDataCache;
import com.elrevex.imageloadoption.ImageConstants;
import com.elrevex.model.HeadViewInfoModel;
import com.elrevex.model.MProShareModel;
import com.elrevex.model.PayInfoModel;
import com.elrevex.model.WXAppPayInfoModel;
import com.elrevex.net.ProgressResponseBody;
import com.elrevex.utils.DownLoadForUpDate;
import com.elrevex.utils.FileDownLoad;
import com.elrevex.utils.ImageFileDownLoadCallBack;
import com.elrevex.utils.ImageUtil;
import com.elrevex.utils.JsonHelp;
import com.elrevex.utils.LibUtil;
import com.elrevex.utils.StringUtils;
import com.elrevex.utils.SystemHelp;
import com.elrevex.utils.UIHelper;
import com.elrevex.utils.WXManage;
import com.google.gson.reflect.TypeToken;
import com.master.permissionhelper.PermissionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one DCWebView. Every callback goes back into that view, and popups are
 * anchored to it.
 */
public class DCJavaScript {
	public DCJavaScript(DCWebView webView) {
		this.webView = webView;
	}

	/**
	 * Target of every CallBack and the Handler used for posting UI work; set once in the
	 * constructor.
	 */
	private DCWebView webView;
	private HeadView headView;
	/**
	 * The header state last applied by LoadHeadInfo. setWindow merges new values into it, and the
	 * header click listeners and NativeBack read their handler names from it.
	 */
	private HeadViewInfoModel headViewInfo;
	/**
	 * Pending callbacks for an in-app SDK payment; cleared once WXAppPayCallBack reports the
	 * result.
	 */
	private WXAppPayInfoModel wxPayInfo;
	/**
	 * Pending callbacks for a payment opened through an external URI; consumed by payOnStart the
	 * next time the host starts.
	 */
	private PayInfoModel payInfo;
	/**
	 * Set to true by every setWindow call, even one that then fails; it is only read and written
	 * through the accessors below.
	 */
	private boolean isSetWindow;
	public boolean isSetWindow() {
		return isSetWindow;
	}

	public void setSetWindow(boolean isSetWindow) {
		this.isSetWindow = isSetWindow;
	}

	/**
	 * Wires the three header views to this bridge. The header must contain views tagged
	 * "headLeft", "headTitle" and "headRight": findViewWithTag returns null for a missing tag, and
	 * the next call would then throw.
	 */
	public void SetHeadView(HeadView headView) {
		this.headView = headView;
		this.headView.findViewWithTag("headLeft").setOnClickListener(headLeftClick);  
		this.headView.findViewWithTag("headTitle").setOnClickListener(headTitleClick);  
		this.headView.findViewWithTag("headRight").setOnClickListener(headRightClick);
	}

	public HeadView getHeadView() {
		return headView;
	}

	/**
	 * Meant to be called from the host activity's onStart so that a pending external payment can
	 * be reported back to the page.
	 */
	public void onStart() {
		payOnStart();
	}

	/**
	 * Runs funName(data) in the page. data is spliced in unescaped, so it must already be a
	 * JavaScript expression: JSON, a quoted string, or "" for no argument. Example: funName "onOk"
	 * with data {"code":1000} loads javascript:onOk({"code":1000}). An empty funName means the
	 * page gave no handler, and nothing is run.
	 */
	public void CallBack(final String funName, final String data) {
		if (!StringUtils.isEmpty(funName)) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// loadUrl must run on the UI thread, which is why the call is posted instead
					// of made directly from the bridge thread.
					webView.loadUrl(String.format("javascript:%s(%s)", funName,
							data));
				}
			});
		}
	}

	/**
	 * Sends the page a {"code":…, "message":…} object, for example {"code":1001,"message":…} when
	 * the user is not logged in.
	 */
	public void Fail(String funName, int code, String message) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("code", code);
		data.put("message", message);
		CallBack(funName, JsonHelp.toJson(data));
	}

	/**
	 * Codes sent to fail handlers: 1000 for parse or request errors, 1001 when no user is logged
	 * in.
	 */
	private final int ErrCode_Fail=1000,ErrCode_NotLogin=1001;
	@JavascriptInterface
	public void getUserInfo(String params) {
		// fail starts as "" so the catch block can use it. If params itself is not valid JSON, the
		// handler name is never read and no fail callback fires.
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success")) {
				success = jsonObject.getString("success");
			} else {
				success = "";
			}
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			if (MYunUserDataCache.getInstance().isLogin()) {
				Map<String, Object> data = new HashMap<String, Object>();
				// If the cached user carries a raw JSON text, it is sent as a flat string map.
				// Otherwise the user object is serialized as it is.
				if (StringUtils.isEmpty(MYunUserDataCache.getInstance().getUser().getJsonTxt()))
					data.put("userInfo", MYunUserDataCache.getInstance().getUser());
				else
					data.put("userInfo", JsonHelp.json2Bean(MYunUserDataCache.getInstance().getUser().getJsonTxt(),
							new TypeToken<HashMap<String, String>>(){}.getType()));
				CallBack(success, JsonHelp.toJson(data));
			} else
				Fail(fail, ErrCode_NotLogin, "用户未登陆");
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}

	/**
	 * Like getUserInfo, except that it first asks the server for the user and only answers the
	 * page from inside the request callback.
	 */
	@JavascriptInterface
	public void updateUserInfo(String params) {
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success"))
				success = jsonObject.getString("success");
			else
				success = "";
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			if (MYunUserDataCache.getInstance().isLogin()) {
				// Final copies are needed because the anonymous callback can only capture
				// effectively final locals.
				final String failApi=fail;
				final String s=success;
				ApiManage.GetUserInfo(new MYunRequestCallback<String>() {
					@Override
					public void onSuccess(String result) {
						Map<String, Object> data = new HashMap<String, Object>();
						// Reads the cache after the request reports success, so the page gets
						// whatever user data the cache holds at that moment.
						if (StringUtils.isEmpty(MYunUserDataCache.getInstance().getUser().getJsonTxt()))
							data.put("userInfo", MYunUserDataCache.getInstance().getUser());
						else
							data.put("userInfo", JsonHelp.json2Bean(MYunUserDataCache.getInstance().getUser().getJsonTxt(),
									new TypeToken<HashMap<String, String>>(){}.getType()));
						CallBack(s, JsonHelp.toJson(data));
					}

					@Override
					public void onFailure(String result) {
						Fail(failApi, ErrCode_Fail, result);
					}
				});
			} else
				Fail(fail, ErrCode_NotLogin, "用户未登陆");
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}

	/**
	 * Name of the page function waiting for a finished login. Empty means no login is pending.
	 */
	private String userLoginSuccess = "";
	/**
	 * Starts a fresh login. The current session is dropped and LoginActivity opens in "h5login"
	 * mode. The page hears back later through UserLogin, not from this call.
	 */
	@JavascriptInterface
	public void login(String params) {
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success")) {
				success = jsonObject.getString("success");
			} else {
				success = "";
			}
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			// Stored before the session is cleared so that UserLogin can answer the page once the
			// login screen completes.
			userLoginSuccess = success;
			MYunUserDataCache.getInstance().loginOut();
			UIHelper.toActivityCommon(Base.getInstance(), LoginActivity.class, "h5login");
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}

	/**
	 * Called by the host after a login. It sends the same userInfo payload as getUserInfo to the
	 * stored handler, and does nothing if no h5 login is pending.
	 */
	public void UserLogin() {
		if (userLoginSuccess != "") {
			Map<String, Object> data = new HashMap<String, Object>();
			if (StringUtils.isEmpty(MYunUserDataCache.getInstance().getUser().getJsonTxt()))
				data.put("userInfo", MYunUserDataCache.getInstance().getUser());
			else
				data.put("userInfo", JsonHelp.json2Bean(MYunUserDataCache.getInstance().getUser().getJsonTxt(),
						new TypeToken<HashMap<String, String>>(){}.getType()));
			CallBack(userLoginSuccess, JsonHelp.toJson(data));
			// Cleared after one delivery so that a later login does not call the page again.
			userLoginSuccess = "";
		}
	}

	/**
	 * Updates the native header from page JSON that maps onto HeadViewInfoModel. Success fires
	 * once the update is queued; failure fires when there is no header.
	 */
	@JavascriptInterface
	public void setWindow(String params) {
		setSetWindow(true);
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success"))
				success = jsonObject.getString("success");
			else
				success = "";
			if (jsonObject.has("fail"))
				fail = jsonObject.getString("fail");
			// The whole params object is parsed into the model, so header keys sit next to
			// "success" and "fail" at the same level.
			HeadViewInfoModel info = JsonHelp.json2Bean(params, HeadViewInfoModel.class);
			// Partial update: every field left null inherits the previous value. Example: an
			// earlier call set title "A" and a left icon, and the new params carry only
			// {"title":"B"}; the header shows "B" and keeps the left icon. Because of this,
			// omitting a field can never clear it.
			if (headViewInfo != null) {
				if (info.getLeftClickHandler() == null)
					info.setLeftClickHandler(headViewInfo.getLeftClickHandler());
				if (info.getLeftIcon() == null)
					info.setLeftIcon(headViewInfo.getLeftIcon());
				if (info.getRightClickHandler() == null)
					info.setRightClickHandler(headViewInfo.getRightClickHandler());
				if (info.getRightIcon() == null)
					info.setRightIcon(headViewInfo.getRightIcon());
				if (info.getTitleClickHandler() == null)
					info.setTitleClickHandler(headViewInfo.getTitleClickHandler());
				if (info.getNativeBackHandler() == null)
					info.setNativeBackHandler(headViewInfo.getNativeBackHandler());
				if (info.getLeftText() == null)
					info.setLeftText(headViewInfo.getLeftText());
				if (info.getRightText() == null)
					info.setRightText(headViewInfo.getRightText());
				if (info.getTitleRightIcon() == null)
					info.setTitleRightIcon(headViewInfo.getTitleRightIcon());
				if (info.getTitle() == null)
					info.setTitle(headViewInfo.getTitle());
			}
			if (headView != null && info != null) {
				LoadHeadInfo(info);
				CallBack(success, "");
			} else
				Fail(fail, ErrCode_Fail, "数据异常或者Head不存在");
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}

	/**
	 * headViewInfo is replaced right away, so click handlers use the new names at once. The redraw
	 * is posted to the UI thread and reads the field when it runs, so the latest info is what gets
	 * drawn.
	 */
	public void LoadHeadInfo(HeadViewInfoModel info) {
		if (headView != null) {
			headViewInfo = info;
			webView.post(new Runnable() {
				@Override
				public void run() {
					headView.LoadHead(headViewInfo);
				}
			});
		}
	}

	/**
	 * Called by the host on a back press. It returns true and invokes the page's nativeBackHandler
	 * when one is registered, and returns false so the host handles back itself otherwise.
	 */
	public boolean NativeBack() {
		if (headViewInfo != null && !StringUtils.isEmpty(headViewInfo.getNativeBackHandler())) {
			CallBack(headViewInfo.getNativeBackHandler(), "");
			return true;
		}
		return false;
	}

	/**
	 * params is ignored. The host's H5GoBack runs on the UI thread.
	 */
	@JavascriptInterface
	public void quitAPP(String params) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				Base.getInstance().H5GoBack();
			}
		});
	}

	/**
	 * "url" is required: a missing key makes getString throw, which goes to the fail handler.
	 * Success is reported as soon as WebViewActivity is started, not when the page has loaded.
	 */
	@JavascriptInterface
	public void openWindow(String params) {
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success")) {
				success = jsonObject.getString("success");
			} else {
				success = "";
			}
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			String url = jsonObject.getString("url");
			UIHelper.toActivityCommon2(Base.getInstance(), WebViewActivity.class, url);
			CallBack(success, "");
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}

	/**
	 * Opens ImagePagerActivity over the "imgs" list, starting at "currentImg".
	 */
	@JavascriptInterface
	public void previewImg(String params) {
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success")) {
				success = jsonObject.getString("success");
			} else {
				success = "";
			}
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			String currentImg = jsonObject.getString("currentImg");
			ArrayList<String> imgs = (ArrayList<String>) JsonHelp.json2Bean(jsonObject.getString("imgs"),
					new TypeToken<ArrayList<String>>() {}.getType());
			// Stays 0 when currentImg is not in the list. If it occurs more than once, the last
			// match wins because the loop never breaks. Example: imgs [a,b,a] with currentImg a
			// gives index 2.
			int image_index = 0;
			for (int i = 0; i < imgs.size(); i++) {
				if (imgs.get(i).equals(currentImg)) {
					image_index = i;
				}
			}
			Intent intent = new Intent(Base.getInstance(), ImagePagerActivity.class);
			intent.putExtra("image_urls", imgs);
			intent.putExtra("image_index", image_index);
			Base.getInstance().startActivity(intent);
			CallBack(success, "");
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}

	/**
	 * "content" and "pics" (a JSON array of strings) are both required. Success fires only when
	 * the share popup reports success; nothing is sent to the page on failure.
	 */
	@JavascriptInterface
	public void share(String params) {
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success")) {
				success = jsonObject.getString("success");
			} else {
				success = "";
			}
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			final String content = jsonObject.getString("content");
			final ArrayList<String> imgs = (ArrayList<String>) JsonHelp.json2Bean(jsonObject.getString("pics"),
					new TypeToken<ArrayList<String>>() {}.getType());
			final String successBack = success;
			// The popup is a view, so it has to be created and shown on the UI thread.
			webView.post(new Runnable() {
				@Override
				public void run() {
					showShare(content,imgs,successBack);
				}
			});
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}
	/**
	 * A single popup reused across share calls; created lazily on the first call.
	 */
	SharePopuWindow share;
	private void showShare(String content,List<String> imgs,final String successBack) {
		if (share == null) {
			share = new SharePopuWindow(Base.getInstance());
		}
		// The callback is replaced on every call, so only the most recent share request's success
		// handler is ever called.
		share.setCallBack(new SharePopuWindowCallBack() {

			@Override
			public void onSuccess(String success) {
				share.dismiss();
				CallBack(successBack, "");
			}

			@Override
			public void onFailure(String result) {
				share.dismiss();
			}
		});
		share.SetShapData(content, imgs);
		// If the popup is already open, its data is swapped in place and it is not shown a second
		// time.
		if (!share.isShowing()) {
			share.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
		}
	}
	/**
	 * Copies the required "content" text to the clipboard on the UI thread, then calls success.
	 */
	@JavascriptInterface
	public void copy(String params) {
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success")) {
				success = jsonObject.getString("success");
			} else {
				success = "";
			}
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			final String content = jsonObject.getString("content");
			final String successBack = success;
			webView.post(new Runnable() {
				@Override
				public void run() {
					SystemHelp.PutTextIntoClip(content);
					CallBack(successBack,"");
				}
			});
			
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}
	/**
	 * Shows the update dialog. "isforce", "upDateMessage" and "downLoadUrl" are all required.
	 * Success means the dialog was shown, not that anything was downloaded or installed.
	 */
	@JavascriptInterface
	public void appUpdate(String params) {
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success")) {
				success = jsonObject.getString("success");
			} else {
				success = "";
			}
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			// getBoolean also accepts the strings "true" and "false"; any other value throws and
			// goes to the fail handler.
			final boolean isforce = jsonObject.getBoolean("isforce");
			final String upDateMessage = jsonObject.getString("upDateMessage");
			final String downLoadUrl = jsonObject.getString("downLoadUrl");
			final String successBack = success;
			webView.post(new Runnable() {
				@Override
				public void run() {
					showUpData(isforce, upDateMessage, downLoadUrl);
					CallBack(successBack, "");
				}
			});
			
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}
	/**
	 * The update dialog that is currently showing. The download callbacks use it to report
	 * progress and the final state.
	 */
	PGYUpDateAlert alert;

	/**
	 * Builds a new dialog on every call. Its button asks for both storage permissions under
	 * request code 100, and the download starts only when all of them are granted.
	 */
	private void showUpData(final boolean isforce, final String upDateMessage, final String downLoadUrl) {
		alert = new PGYUpDateAlert(Base.getInstance(), upDateMessage, isforce, new OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionHelper permissionHelper = new PermissionHelper(Base.getInstance(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
				permissionHelper.request(new PermissionHelper.PermissionCallback() {
					@Override
					public void onPermissionGranted() {
						downLoadFile(downLoadUrl);
					}
					
					@Override
					public void onPermissionDeniedBySystem() {
						UIHelper.ToastMessage(Base.getInstance(),"需要文件读写权限，请授权");
					}
					
					@Override
					public void onPermissionDenied() {
						UIHelper.ToastMessage(Base.getInstance(),"需要文件读写权限，请授权");
					}
					
					// A partial grant is treated like a denial: the same toast, and no download.
					@Override
					public void onIndividualPermissionGranted(String[] grantedPermission) {
						UIHelper.ToastMessage(Base.getInstance(),"需要文件读写权限，请授权");
					}
				});
			}
		});
		alert.show();
	}
	/**
	 * Download state is kept for the life of this bridge. A file that was already fetched and
	 * checked can be reopened without being downloaded again.
	 */
	DownLoadForUpDate download = new DownLoadForUpDate();
	/**
	 * Expected size in bytes, taken from the first progress report with a nonzero length. Zero
	 * means no download has reported a size yet.
	 */
	long fileContentLength;
	/**
	 * The file from the last successful download, or null before one finishes.
	 */
	File downfile;
	/**
	 * Checks first whether an earlier download can be installed as it is, and downloads only if it
	 * can't.
	 */
	private void downLoadFile(final String downLoadUrl) {
		if (!checkFileAndOpen()) {
			download.downLoadFile(downLoadUrl,
					new ProgressResponseBody.ProgressResponseListener() {
						@Override
						public void onResponseProgress(long bytesRead, long contentLength, boolean done) {
							// Only the first reported length is kept, so later reports cannot
							// change the size the file is checked against.
							if (fileContentLength == 0L)
								fileContentLength = contentLength;
							// Progress is a fraction from 0 to 1. Example: 2,500,000 of 10,000,000
							// bytes gives 0.25.
							alert.setProgress((bytesRead * 1.0f) / (contentLength * 1.0f));
							Log.d("onResponseProgress", "bytesRead=" + bytesRead + ",contentLength=" + contentLength+ ",done=" + done);
						}
					}, new DownLoadForUpDate.DownLoadCallBack() {
						@Override
						public void onsuccess(File file) {
							downfile = file;
							// The file is checked again before the installer is launched. The
							// dialog gets type 4 when the installer was started, 5 when the check
							// failed, and 3 (below) when the download failed.
							alert.changeType(checkFileAndOpen() ? 4 : 5);
						}

						@Override
						public void onfaile(String errMsg) {
							alert.changeType(3);
						}
					});
		}
	}

	/**
	 * Launches the package installer only when the file exists, its size equals the reported
	 * content length, and it has the same package name and signatures as the running app. Returns
	 * whether the installer was launched.
	 */
	private boolean checkFileAndOpen() {
		if (downfile != null && fileContentLength != 0 && downfile.length() == fileContentLength
				&& matchesInstalledApp(downfile)) {
			Uri downFile;
			// From API 23 on, the file is exposed through a FileProvider content Uri whose
			// authority is the package name plus ".fileprovider"; the manifest's provider must
			// declare that same authority. Older versions use a plain file Uri.
			if (Build.VERSION.SDK_INT >= 23)
				downFile = FileProvider.getUriForFile(Base.getInstance(), Base.getInstance().getPackageName() + ".fileprovider", downfile);
			else
				downFile = Uri.fromFile(downfile);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(downFile, "application/vnd.android.package-archive");
			// The read-URI grant lets the installer open the content Uri.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Base.getInstance().startActivity(i);
			return true;
		}
		return false;
	}

	/**
	 * Compares the downloaded archive with the installed app. The package names must be equal, and
	 * Arrays.equals must find the signature arrays equal element by element and in the same order.
	 * An archive that can't be parsed, or that has no signatures, never matches.
	 */
	private boolean matchesInstalledApp(File apk) {
		try {
			PackageManager pm = Base.getInstance().getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(Base.getInstance().getPackageName(), PackageManager.GET_SIGNATURES);
			// getPackageArchiveInfo returns null when the file is not a readable package, so that
			// case is rejected here before any field is read.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null)
				return false;
			return installed.packageName.equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Finishes the current activity unless it is MainActivity, so the root screen is never closed
	 * from the page. params is ignored and no callback fires.
	 */
	@JavascriptInterface
	public void closeWindow(String params) {
		if(!(Base.getInstance() instanceof MainActivity))
			Base.getInstance().finish();
	}

	/**
	 * Clears the web view's back history, then calls success. WebView methods must run on the UI
	 * thread, so the work is posted.
	 */
	@JavascriptInterface
	public void clearHistory(String params) {
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success")) {
				success = jsonObject.getString("success");
			} else {
				success = "";
			}
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			final String successBack = success;
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.clearHistory();
					CallBack(successBack,"");
				}
			});
			
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
		
	}
	
	/**
	 * Called by the host with the SDK payment result. 0 calls the page's success handler and any
	 * other code calls its fail handler. The pending info is then dropped so that a repeated
	 * result is ignored.
	 */
	public void WXAppPayCallBack(int errCode) {
		if (wxPayInfo != null) {
			if (errCode == 0)
				CallBack(wxPayInfo.getSuccess(), "");
			else
				CallBack(wxPayInfo.getFail(), "");
			wxPayInfo = null;
		}
	}

	/**
	 * Reports success for a pending external-URI payment the first time the host starts again
	 * after pay, then forgets it. The outcome of the external payment is not checked here.
	 */
	private void payOnStart() {
		if (payInfo != null) {
			CallBack(payInfo.getSuccess(), "");
			payInfo = null;
		}
	}

	/**
	 * "paytype" picks the path. "wxapppay" builds an SDK PayReq from the nested "payinfo". Any
	 * other type parses the whole params into PayInfoModel and opens its payinfo as a URI. For
	 * "wxapppay" the "success" key is required.
	 */
	@JavascriptInterface
	public void pay(String params) {
		String fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			// A missing paytype throws before fail has been read, so no fail callback can fire in
			// that case.
			if (jsonObject.getString("paytype").equals("wxapppay")) {
				wxPayInfo = new WXAppPayInfoModel();
				wxPayInfo.setSuccess(jsonObject.getString("success"));
				wxPayInfo.setFail(jsonObject.has("fail")?jsonObject.getString("fail"):"");
				// fail is assigned before payinfo is parsed, so errors in the nested JSON still
				// reach the page's fail handler.
				fail = wxPayInfo.getFail();
				// "payinfo" is a string that holds JSON, not a nested object, so it is parsed a
				// second time.
				JSONObject payInfo = new JSONObject(jsonObject.getString("payinfo"));

				PayReq req = new PayReq();
				req.appId = payInfo.getString("appid");
				req.partnerId = payInfo.getString("partnerid");
				req.prepayId = payInfo.getString("prepayid");
				req.packageValue = payInfo.getString("package");
				req.nonceStr = payInfo.getString("noncestr");
				req.timeStamp = payInfo.getString("timestamp");
				req.sign = payInfo.getString("sign");
				WXManage.WxPay(req);	
			}  else {
				PayInfoModel pay = JsonHelp.json2Bean(params, PayInfoModel.class);
				fail = pay.getFail();
				// "alipay" and "wxpay" first check that the matching app is installed. If it
				// isn't, a toast is shown and the method returns without calling the page at all.
				if (pay.getPaytype().equals("alipay")) {
					if (!LibUtil.checkAliPayInstalled()) {
						UIHelper.ToastMessage(Base.getInstance(), "未安装支付宝");
						return;
					}
				} else if (pay.getPaytype().equals("wxpay")) {
					if (!LibUtil.checkWxInstalled()) {
						UIHelper.ToastMessage(Base.getInstance(), "未安装微信");
						return;
					}
				}
				// Stored before the external app is opened, so payOnStart can answer when the user
				// comes back.
				payInfo = pay;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payInfo.getPayinfo()));  
				Base.getInstance().startActivity(intent);
			}
		} catch (Exception e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}
	/**
	 * Fetches the thumbnail at "imageurl" and only then sends a mini-program share card to a chat
	 * session. Success fires after the request is handed to the SDK, not after the user finishes
	 * sharing. If the image fails to load, no callback fires.
	 */
	@JavascriptInterface
	public void mproshare(String params){
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success"))
				success = jsonObject.getString("success");
			else
				success = "";
			if (jsonObject.has("fail")) 
				fail = jsonObject.getString("fail");
			final MProShareModel shareData=JsonHelp.json2Bean(params, MProShareModel.class);
			final String successBack = success;
			// The image is loaded asynchronously, so building and sending the request happens
			// entirely inside the listener.
			ImageLoader.getInstance().loadImage(shareData.getImageurl(),
					ImageConstants.updateimgOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
							miniProgramObj.webpageUrl = shareData.getWebpageurl();
							// Always shares the release build of the mini program.
							miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
							miniProgramObj.userName = shareData.getUsername();
							miniProgramObj.path = shareData.getPath();

							WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
							msg.title = shareData.getTitle();                    
							msg.description = shareData.getDescription();               
							msg.thumbData = ImageUtil.getBytesByBitmap(loadedImage);
							loadedImage.recycle();
							
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The current time in milliseconds gives each request a distinct
							// transaction id.
							req.transaction = String.valueOf(System.currentTimeMillis());
							req.message = msg;
							req.scene = SendMessageToWX.Req.WXSceneSession;  
							WXManage.GetWXApi().sendReq(req);
							CallBack(successBack,"");
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
						}
					});
		} catch (JSONException e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}
	/**
	 * Downloads every URL in the required "files" array. Success is sent with no arguments even
	 * though the downloader reports the list of saved files; failure passes the downloader's
	 * message.
	 */
	@JavascriptInterface
	public void download(String params){
		String success, fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success"))
				success = jsonObject.getString("success");
			else
				success = "";
			if (jsonObject.has("fail")) 
				fail = jsonObject.getString("fail");
			final String failCallBack=fail;
			ArrayList<String> imgs = (ArrayList<String>) JsonHelp.json2Bean(jsonObject.getString("files"),
					new TypeToken<ArrayList<String>>() {}.getType());
			final String successBack=success;
			new FileDownLoad(new ImageFileDownLoadCallBack(){
				@Override
				public void onSuccess(List<String> files) {
					CallBack(successBack, "");
				}
				@Override
				public void onFailure(String result) {
					Fail(failCallBack, ErrCode_Fail, result);
				}
				
			}).Execute(imgs);
		} catch (Exception e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}
	
	/**
	 * Page function that receives the result of the next full-screen scan. It stays set until
	 * another scanFullscreen call replaces it.
	 */
	String scanSuccessFun;

	/**
	 * Asks for the camera permission (request code 100) and, once it is granted, starts
	 * ScanActivity for a result. The host then delivers the text through scanSuccess.
	 */
	@JavascriptInterface
	public void scanFullscreen(String params) {
		String fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success"))
				scanSuccessFun = jsonObject.getString("success");
			else
				scanSuccessFun = "";
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			PermissionHelper permissionHelper = new PermissionHelper(Base.getInstance(), new String[] {Manifest.permission.CAMERA}, 100);
			permissionHelper.request(new PermissionHelper.PermissionCallback() {
				@Override
				public void onPermissionGranted() {
					Base.getInstance().startActivityForResult(new Intent(Base.getInstance(), ScanActivity.class), ScanActivity.scanCallBackCode);
				}
				
				@Override
				public void onPermissionDeniedBySystem() {
					UIHelper.ToastMessage(Base.getInstance(),"需要摄像头权限，请授权");
				}
				
				@Override
				public void onPermissionDenied() {
					UIHelper.ToastMessage(Base.getInstance(),"需要摄像头权限，请授权");
				}
				
				@Override
				public void onIndividualPermissionGranted(String[] grantedPermission) {
					UIHelper.ToastMessage(Base.getInstance(),"需要摄像头权限，请授权");
				}
			});
		} catch (Exception e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}

	/**
	 * Example: a scanned ab"c reaches the page as handler("ab\"c").
	 */
	public void scanSuccess(String scanStr) {
		// scanned text is passed as an escaped JS string literal
		CallBack(scanSuccessFun, JSONObject.quote(scanStr));
	}

	/**
	 * Opens ScanPickActivity with the required "url" once the camera permission is granted. Only
	 * "fail" is read from the params; results reach the page through the handler registered with
	 * bindScan.
	 */
	@JavascriptInterface
    public void scanPick(String params) {
		String  fail = "";
		try {
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
			final String url=jsonObject.getString("url");
			PermissionHelper permissionHelper = new PermissionHelper(Base.getInstance(), new String[] {Manifest.permission.CAMERA}, 100);
			permissionHelper.request(new PermissionHelper.PermissionCallback() {
				@Override
				public void onPermissionGranted() {
					Intent intent = new Intent();
					intent.setClass(Base.getInstance(), ScanPickActivity.class);
					// CLEAR_TOP reuses an existing ScanPickActivity in the task, dropping the
					// activities above it rather than stacking another copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("url", url);
					Base.getInstance().startActivity(intent);
				}
				
				@Override
				public void onPermissionDeniedBySystem() {
					UIHelper.ToastMessage(Base.getInstance(),"需要摄像头权限，请授权");
				}
				
				@Override
				public void onPermissionDenied() {
					UIHelper.ToastMessage(Base.getInstance(),"需要摄像头权限，请授权");
				}
				
				@Override
				public void onIndividualPermissionGranted(String[] grantedPermission) {
					UIHelper.ToastMessage(Base.getInstance(),"需要摄像头权限，请授权");
				}
			});
		} catch (Exception e) {
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
    }
	/**
	 * Page function set by bindScan. Each scanPickSuccess call sends its result here.
	 */
	String scanPickSuccess;
	/**
	 * Only stores the page's "success" handler for scan-pick results. It has to run before results
	 * arrive, or they reach no page function.
	 */
	@JavascriptInterface
	public void bindScan(String params) {
		String  fail = "";
		try{
			JSONObject jsonObject = new JSONObject(params);
			if (jsonObject.has("success"))
				scanPickSuccess = jsonObject.getString("success");
			else
				scanPickSuccess = "";
			if (jsonObject.has("fail")) {
				fail = jsonObject.getString("fail");
			}
		}catch (Exception e){
			Fail(fail, ErrCode_Fail, e.getMessage());
		}
	}

	/**
	 * Called by the host for each picked scan result, using the handler saved by bindScan.
	 */
	public void scanPickSuccess(String scanStr) {
		// scanned text is passed as an escaped JS string literal
		CallBack(scanPickSuccess, JSONObject.quote(scanStr));
	}
	
	/**
	 * The click listeners are created as instance fields before the constructor body runs, so
	 * SetHeadView can attach them at any time. Each one reads headViewInfo at click time, so taps
	 * follow the latest setWindow, and a tap before any header info is set does nothing.
	 */
	private OnClickListener headLeftClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (headViewInfo != null)
				CallBack(headViewInfo.getLeftClickHandler(), "");
		}
	};
	private OnClickListener headTitleClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (headViewInfo != null)
				CallBack(headViewInfo.getTitleClickHandler(), "");
		}
	};
	private OnClickListener headRightClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (headViewInfo != null)
				CallBack(headViewInfo.getRightClickHandler(), "");
		}
	};
}
