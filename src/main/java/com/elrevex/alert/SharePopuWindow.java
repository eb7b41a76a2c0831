/*
 * Shows a full-screen share sheet: a transparent area that closes the popup on touch, above a
 * white strip with two tagged targets. A click checks that SetShapData supplied URLs, asks for
 * external storage read and write permission, then passes the URLs to the ShapImageSave of the
 * clicked target. When that batch finishes, its callback turns the file paths into URIs, starts an
 * explicit multi-image send intent to a fixed external activity, and reports through the
 * SharePopuWindowCallBack set with setCallBack.
 */
package com.elrevex.alert;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrevex.Base;
import com.elrevex.R;
import com.elrevex.factory.Axis;
import com.elrevex.utils.ImageUtil;
import com.elrevex.utils.UIHelper;
import com.master.permissionhelper.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharePopuWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Caption text; only the second target's intent carries it.
     */
    private String content = "";
    private List<String> imageUrls;
    /**
     * setCallBack must be called before a batch completes, because both save callbacks call this
     * field directly.
     */
    private SharePopuWindowCallBack callBack;

    public SharePopuWindow(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(initView(context));
        setOutsideTouchable(true);
        setFocusable(true);
        // A faint black tint across the whole popup shows through the transparent top area.
        ColorDrawable dw = new ColorDrawable(0x22000000);
        this.setBackgroundDrawable(dw);
    }

    public void setCallBack(SharePopuWindowCallBack CallBack) {
        callBack = CallBack;
    }

    private View initView(Context context) {
        LinearLayout ll_main = new LinearLayout(context);
        ll_main.setOrientation(LinearLayout.VERTICAL);
        View v_back = new View(context);
        // Weight 1 with MATCH_PARENT height makes this view fill everything above the bottom
        // strip.
        ll_main.addView(v_back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        v_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch here closes the popup, and returning false leaves the event
                // unconsumed.
                dismiss();
                return false;
            }
        });
        LinearLayout ll_bottom = new LinearLayout(context);
        ll_bottom.setOrientation(LinearLayout.HORIZONTAL);
        ll_bottom.setBackgroundColor(Color.WHITE);
        ll_main.addView(ll_bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout ll_pyq = new LinearLayout(context);
        ll_pyq.setGravity(Gravity.CENTER);
        ll_pyq.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.leftMargin = Axis.scaleX(80);
        ll_bottom.addView(ll_pyq, llp);
        // onClick matches this tag string to choose which save instance runs.
        ll_pyq.setTag("weixin");
        ll_pyq.setOnClickListener(this);

        ImageView iv_pic = new ImageView(context);
        iv_pic.setImageResource(R.drawable.umeng_socialize_wechat);
        ll_pyq.addView(iv_pic, new ViewGroup.LayoutParams(Axis.scaleX(156), Axis.scaleX(156)));

        TextView tv_value = new TextView(context);
        tv_value.setTextSize(Axis.scaleTextSize(38));
        tv_value.setTextColor(Color.BLACK);
        tv_value.setText("微信");
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp1.topMargin = Axis.scaleX(20);
        llp1.bottomMargin = Axis.scaleX(40);
        ll_pyq.addView(tv_value, llp1);


        LinearLayout ll_pyq1 = new LinearLayout(context);
        ll_pyq1.setGravity(Gravity.CENTER);
        ll_pyq1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp2.leftMargin = Axis.scaleX(80);
        ll_bottom.addView(ll_pyq1, llp2);
        // The second target's tag routes clicks to pyqImageSave.
        ll_pyq1.setTag("pyq");
        ll_pyq1.setOnClickListener(this);

        ImageView iv_pic1 = new ImageView(context);
        iv_pic1.setImageResource(R.drawable.umeng_socialize_wxcircle);
        ll_pyq1.addView(iv_pic1, new ViewGroup.LayoutParams(Axis.scaleX(156), Axis.scaleX(156)));

        TextView tv_value1 = new TextView(context);
        tv_value1.setTextSize(Axis.scaleTextSize(38));
        tv_value1.setTextColor(Color.BLACK);
        tv_value1.setText("朋友圈");
        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp3.topMargin = Axis.scaleX(20);
        llp3.bottomMargin = Axis.scaleX(40);
        ll_pyq1.addView(tv_value1, llp3);
        return ll_main;
    }

    public void SetShapData(String content, List<String> imageUrls) {
        this.content = content;
        this.imageUrls = imageUrls;
    }

    @Override
    public void onClick(View v) {
        // A missing or empty list ends here with a toast, so ShapImageSave never receives an empty
        // batch.
        if (imageUrls == null || imageUrls.size() == 0) {
            UIHelper.ToastMessage(Base.getInstance(), "分享数据不存在");
        } else {
            // Kept in a final local so the permission callback, which runs later, still knows
            // which target was clicked.
            final String tag = v.getTag().toString();
            PermissionHelper permissionHelper =
                    new PermissionHelper(Base.getInstance(), new String[]
                            {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            }
                            , 100);
            // Only a full grant starts a download; denial by the user or system, or a partial
            // grant, only shows a toast asking for file access.
            permissionHelper.request(new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    if (tag.equals("weixin")) {
                        // Each target has its own ShapImageSave, so each keeps a separate dialog,
                        // counters and file list.
                        wxImageSave.SaveImagesByUrlsNoCache(imageUrls);
                    } else if (tag.equals("pyq")) {
                        pyqImageSave.SaveImagesByUrlsNoCache(imageUrls);
                    }
                }

                @Override
                public void onPermissionDeniedBySystem() {
                    UIHelper.ToastMessage(Base.getInstance(), "需要文件读写权限，请授权");
                }

                @Override
                public void onPermissionDenied() {
                    UIHelper.ToastMessage(Base.getInstance(), "需要文件读写权限，请授权");
                }

                @Override
                public void onIndividualPermissionGranted(String[] grantedPermission) {
                    UIHelper.ToastMessage(Base.getInstance(), "需要文件读写权限，请授权");
                }
            });
        }
    }

    /**
     * These field initializers run when the popup is constructed, but content and callBack are
     * read through the enclosing instance only when a batch completes, so later SetShapData and
     * setCallBack calls still take effect.
     */
    ShapImageSave wxImageSave = new ShapImageSave(new ShapImageSaveCallBack() {
        @Override
        public void onSuccess(List<String> files) {
            Intent intent = new Intent();
            // The explicit component addresses one activity in another app by package and class
            // name; startActivity throws ActivityNotFoundException if it is absent.
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");

            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            if (Build.VERSION.SDK_INT >= 24) {
                for (String f : files) {
                    Uri imageContentUri = ImageUtil.getImageContentUri(Base.getInstance(), new File(f));
                    // One missing URI abandons the whole share: a toast, then onFailure with an
                    // empty string, and no intent is sent.
                    if (imageContentUri == null) {
                        UIHelper.ToastMessage(Base.getInstance(), "请授权以后操作");
                        callBack.onFailure("");
                        return;
                    }
                    imageUris.add(imageContentUri);
                }
            } else {
                for (String f : files) {
                    imageUris.add(Uri.fromFile(new File(f)));
                }

            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            Base.getInstance().startActivity(intent);
            // The empty success only reports that the intent was started, not that the other app
            // completed a share.
            callBack.onSuccess("");
        }

        @Override
        public void onFailure(String result) {
            UIHelper.ToastMessage(Base.getInstance(), result);
        }
    });

    ShapImageSave pyqImageSave = new ShapImageSave(new ShapImageSaveCallBack() {
        @Override
        public void onSuccess(List<String> files) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            // Unlike the first target, this intent also carries the SetShapData caption under the
            // Kdescription extra.
            intent.putExtra("Kdescription", content);
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            // This target switches to content URIs from API 23, one level lower than the first
            // target.
            if (Build.VERSION.SDK_INT >= 23) {
                for (String f : files) {
                    Uri imageContentUri = ImageUtil.getImageContentUri(Base.getInstance(), new File(f));
                    if (imageContentUri == null) {
                        UIHelper.ToastMessage(Base.getInstance(), "请授权以后操作");
                        callBack.onFailure("");
                        return;
                    }
                    imageUris.add(imageContentUri);
                }
            } else {
                for (String f : files) {
                    imageUris.add(Uri.fromFile(new File(f)));
                }

            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            Base.getInstance().startActivity(intent);
            callBack.onSuccess("");
        }

        @Override
        public void onFailure(String result) {
            UIHelper.ToastMessage(Base.getInstance(), result);
        }
    });
}
