/*
 * Exercises each native service the page can request through the DCJavaScript bridge, and checks
 * both its effect and the javascript: callback that reaches the page. A test builds the home
 * screen with ShellTest.home and calls one bridge method with the JSON a page would pass. It then
 * acts for whatever would answer: it builds the started screen from the captured Intent, hands
 * back activity results or permission answers, or runs the main looper. Remote files under FILES
 * come from the local ApiServer through the proxy properties that ShellTest.resetShell sets in
 * start(), so both must be in place before the first bridge call. WeChat SDK requests are captured
 * by recordWeChat.
 */
package com.elrevex;

import static com.elreVex.TestSupport.nextStarted;
import static com.elreVex.TestSupport.waitFor;
import static com.elrevex.ShellTest.bridge;
import static com.elrevex.ShellTest.collect;
import static com.elrevex.ShellTest.home;
import static com.elrevex.ShellTest.loaded;
import static com.elrevex.ShellTest.setStatic;
import static com.elrevex.ShellTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.elrevex.activity.ImagePagerActivity;
import com.elrevex.activity.MainActivity;
import com.elrevex.activity.ScanActivity;
import com.elrevex.activity.ScanPickActivity;
import com.elrevex.cache.ImageCache;
import com.elrevex.utils.WXManage;
import com.elrevex.view.MyViewPager;
import com.elrevex.wxapi.WXPayEntryActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

/** The web-view shell's bridge to scanning, sharing, paying, updating, downloading and image preview. */
@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest {
    /**
     * Requests to this host go through the HTTP proxy to ApiServer, which strips the leading slash
     * and answers files/NAME. A name ending in .png gets its PNG resource; any other name gets the
     * text "file " plus the name. So app.apk answers the 12 bytes of "file app.apk", and a.pdf the
     * 10 bytes of "file a.pdf".
     */
    private static final String FILES = "http://api.service.example/files/";
    /**
     * The two storage permissions are granted or denied together. Their order matters where a test
     * answers the permission request itself, since each grant result lines up by index with this
     * array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 makes a new instance for each test, so this list starts empty every time;
     * recordWeChat's proxy appends each request the app sends, in order.
     */
    private final List<BaseReq> sentToWeChat = new ArrayList<>();
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // The server must be listening before resetShell points the proxy at it. resetShell always
        // uses DEFAULT_PORT while ApiServer.start listens on the api.port property, so the two
        // only meet when that property is unset or equal to DEFAULT_PORT.
        server = ApiServer.start();
        ShellTest.resetShell();
    }

    @After
    public void stop() {
        // Clears the proxy properties that resetShell set, so later code in the same JVM does not
        // send its HTTP to a port nothing listens on.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** WeChat is not installed here: the requests the app sends through the SDK are kept to be read. */
    private void recordWeChat() throws Exception {
        // Replaces WXManage's static field api with a dynamic proxy of IWXAPI. A call to sendReq
        // records its argument. Every method returning boolean answers true, so the app sees its
        // calls as accepted; every other method answers null. Tests install it after home() and
        // before the bridge call that should send.
        setStatic(WXManage.class, "api", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sentToWeChat.add((BaseReq) args[0]);
                    return method.getReturnType() == boolean.class ? true : null;
                }));
    }

    /** A camera preview frame (NV21) showing the text as a QR code. */
    private static byte[] frame(String text, int size) throws Exception {
        // The text is rendered to a size-by-size bit matrix. The frame holds size*size luma bytes
        // followed by half as many chroma bytes, so 240 gives 57600 plus 28800, 86400 in all.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Byte i of the luma plane is column i % size and row i / size of the matrix, so at
            // size 240 byte 481 is column 1, row 2. Dark modules become 0 and light ones 255, and
            // every chroma byte is also 255.
            frame[i] = i < size * size && matrix.get(i % size, i / size) ? 0 : (byte) 255;
        }
        return frame;
    }

    /**
     * Returns the first match of a depth-first walk from the decor view, which visits a parent
     * before its children, so the outermost instance of the type wins. With no match, found.get(0)
     * throws IndexOutOfBoundsException.
     */
    private static <T extends View> T find(Activity activity, Class<T> type) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return type.cast(found.get(0));
    }

    @Test
    public void scanFullscreenHandsTheDecodedCodeToThePage() throws Exception {
        MainActivity main = home().get();
        // Camera permission is granted first. The bridge is then expected to start the scanner,
        // whose Intent the test takes and builds into a ScanActivity itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        bridge(main).scanFullscreen("{\"success\":\"scanned\"}");
        Intent next = nextStarted(main);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
        // The decoder is fed a synthetic frame through processData instead of camera preview. The
        // width and height passed must match the size frame() drew.
        String text = find(scan, ZBarView.class).processData(frame("ITEM-0007", 240), 240, 240, false);
        assertEquals("ITEM-0007", text);
        // 240 * 360 is 86400 bytes, the length of a 240 by 240 frame. With every byte zero the
        // picture is uniformly dark and holds no code, so the result must be null.
        assertNull(find(scan, ZBarView.class).processData(new byte[240 * 360], 240, 240, false));

        // Reporting the code finishes the scanner. receiveResult then delivers its result code and
        // Intent to the home screen, and the page's success function is called with the code as a
        // quoted string.
        scan.onScanQRCodeSuccess(text);
        assertTrue(scan.isFinishing());
        shadowOf(main).receiveResult(next, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("javascript:scanned(\"ITEM-0007\")", loaded(main));
    }

    @Test
    public void scanPickCallsTheBoundFunctionForEachCode() {
        MainActivity main = home().get();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The url in the JSON is handed to the pick screen, which loads it in its own web view.
        bridge(main).scanPick("{\"url\":\"" + ShellTest.PAGE + "/pick\"}");
        ScanPickActivity pick = Robolectric.buildActivity(ScanPickActivity.class, nextStarted(main)).setup().get();
        assertEquals(ShellTest.PAGE + "/pick", loaded(pick));
        // Unlike scanFullscreen, which answers once, the function bound here is called again for
        // every code scanned while the screen stays open, each time with that code.
        bridge(pick).bindScan("{\"success\":\"picked\"}");
        pick.onScanQRCodeSuccess("A-1");
        assertEquals("javascript:picked(\"A-1\")", loaded(pick));
        pick.onScanQRCodeSuccess("A-2");
        assertEquals("javascript:picked(\"A-2\")", loaded(pick));

        // the scanner's title bar: the flashlight switches on and off, back closes the screen
        List<View> texts = new ArrayList<>();
        collect(find(pick, com.elrevex.view.HeadScanView.class), android.widget.TextView.class, texts);
        // The flashlight label is found by its text and clicked twice, on then off.
        for (View text : texts) {
            if ("手电筒".equals(((android.widget.TextView) text).getText().toString())) {
                text.performClick();
                text.performClick();
            }
        }
        // Toggling the light must leave the screen open; only the back control, the first child of
        // the title bar's headLeft group, closes it.
        assertFalse(pick.isFinishing());
        ((android.view.ViewGroup) find(pick, com.elrevex.view.HeadScanView.class).findViewWithTag("headLeft")).getChildAt(0).performClick();
        assertTrue(pick.isFinishing());

        // no url: the screen closes at once, and closes without a scanner
        Intent empty = new Intent(app, ScanPickActivity.class).putExtra("url", "");
        assertTrue(Robolectric.buildActivity(ScanPickActivity.class, empty).create().destroy().get().isFinishing());
    }

    @Test
    public void shareSavesThePicturesAndOpensWeChatsShareScreen() {
        MainActivity main = home().get();
        shadowOf(app).grantPermissions(STORAGE);
        StringBuilder pics = new StringBuilder();
        // Builds eleven quoted URLs joined by commas, "…p1.png" through "…p11.png", so the pics
        // array has 11 entries, each served as the PNG resource.
        for (int i = 1; i <= 11; i++) pics.append(i > 1 ? "," : "").append("\"").append(FILES).append("p").append(i).append(".png\"");
        bridge(main).share("{\"content\":\"好物\",\"pics\":[" + pics + "],\"success\":\"shared\"}");
        // Runs pending main-looper tasks so the sheet is showing when the latest PopupWindow is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow sheet = shadowOf(app).getLatestPopupWindow();
        assertTrue(sheet.isShowing());
        // The view tagged pyq picks the target the assertions below expect: WeChat's timeline
        // screen, receiving all 11 pictures as EXTRA_STREAM.
        sheet.getContentView().findViewWithTag("pyq").performClick();

        Intent sent = nextStarted(main);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(11, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        List<ShadowContentResolver.InsertStatement> pictures = shadowOf(app.getContentResolver()).getInsertStatements();
        // The insert statements come in the order the pictures were saved. The i-th display name
        // starts with i and "pic", 0pic through 10pic, so the saved files keep the order of the
        // page's array.
        for (int i = 0; i < 11; i++) { // in the page's order
            assertTrue(pictures.get(i).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith(i + "pic"));
        }
        // The post's text travels in the Kdescription extra, and the success function is called
        // with no argument.
        assertEquals("好物", sent.getStringExtra("Kdescription"));
        assertEquals("javascript:shared()", loaded(main));
    }

    @Test
    public void miniProgramShareSendsTheMessageThroughTheWeChatSdk() throws Exception {
        MainActivity main = home().get();
        recordWeChat();
        bridge(main).mproshare("{\"imageurl\":\"" + FILES + "thumb.png\",\"webpageurl\":\"https://m.shop.example/item/7\","
                + "\"username\":\"gh_shop\",\"path\":\"pages/item?id=7\",\"title\":\"好物\",\"description\":\"推荐\",\"success\":\"sent\"}");
        // The callback is not loaded as soon as mproshare returns, so the test waits for it; each
        // check goes through loaded, which runs pending main-looper tasks.
        waitFor(() -> "javascript:sent()".equals(loaded(main)));
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(0);
        WXMiniProgramObject program = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("gh_shop", program.userName);
        assertEquals("pages/item?id=7", program.path);
        assertEquals("好物", req.message.title);
        // thumbData comes from thumb.png, which ApiServer answers with its PNG resource, so a
        // non-empty array shows the thumbnail was fetched.
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void weChatPayResultReachesThePage() throws Exception {
        MainActivity main = home().get();
        recordWeChat();
        // payinfo is itself a JSON object sent as a string. Once Java's escapes are resolved, the
        // page's text holds "payinfo":"{\"appid\":\"wx1\",…}", and the PayReq fields checked below
        // come from parsing that inner string.
        bridge(main).pay("{\"paytype\":\"wxapppay\",\"success\":\"paid\",\"fail\":\"unpaid\",\"payinfo\":\"{\\\"appid\\\":\\\"wx1\\\","
                + "\\\"partnerid\\\":\\\"p1\\\",\\\"prepayid\\\":\\\"pre1\\\",\\\"package\\\":\\\"Sign=WXPay\\\",\\\"noncestr\\\":\\\"n1\\\","
                + "\\\"timestamp\\\":\\\"1700000000\\\",\\\"sign\\\":\\\"s1\\\"}\"}");
        PayReq req = (PayReq) sentToWeChat.get(0);
        assertEquals("pre1", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        // An Intent without a pay response's extras, here only a "from" extra, must not reach the
        // page's success function.
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("from", "elsewhere")).create();
        assertFalse(loaded(main).startsWith("javascript:paid"));

        PayResp resp = new PayResp();
        // -2 is the SDK's user-cancel code, BaseResp.ErrCode.ERR_USER_CANCEL. toBundle writes the
        // response into the extras WXPayEntryActivity receives, and the page's fail function is
        // called.
        resp.errCode = -2;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtras(extras)).create();
        assertEquals("javascript:unpaid()", loaded(main));
    }

    @Test
    public void otherPaymentsNeedTheirAppAndReportOnTheNextStart() {
        ActivityController<MainActivity> home = home();
        MainActivity main = home.get();
        String alipay = "{\"paytype\":\"alipay\",\"payinfo\":\"alipays://platformapi/startapp?id=1\",\"success\":\"paid\"}";
        // With no app installed under the expected package, the bridge only shows a toast and
        // starts nothing.
        bridge(main).pay(alipay);
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.eg.android.AlipayGphone";
        // Installing a PackageInfo with that package name is enough for the second call to open
        // payinfo as an ACTION_VIEW Intent.
        shadowOf(app.getPackageManager()).installPackage(installed);
        bridge(main).pay(alipay);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("alipays://platformapi/startapp?id=1", intent.getDataString());
        // The success callback does not come when the Intent starts. It arrives once the home
        // screen comes back through stop and start, as after returning from the payment app.
        home.pause().stop().start();
        assertEquals("javascript:paid()", loaded(main));
    }

    @Test
    public void appUpdateDownloadsThePackageAndRefusesOneThatIsNotThisApp() {
        MainActivity main = home().get();
        shadowOf(app).grantPermissions(STORAGE);
        // With isforce false, the page's callback is called right away, before anything is
        // downloaded.
        bridge(main).appUpdate("{\"isforce\":false,\"upDateMessage\":\"修复问题\",\"downLoadUrl\":\"" + FILES + "app.apk\",\"success\":\"shown\"}");
        assertEquals("javascript:shown()", loaded(main));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("修复问题"));
        List<View> buttons = new ArrayList<>();
        collect(dialog, android.widget.TextView.class, buttons);
        // The update button is found among the dialog's TextViews by its label and clicked.
        for (View button : buttons) {
            if ("立即更新".equals(((android.widget.TextView) button).getText().toString())) button.performClick();
        }
        // ApiServer answers app.apk with the text "file app.apk", which is not an installable
        // package. The dialog is therefore expected to switch to its retry text rather than
        // install.
        waitFor(() -> texts(dialog).contains("下载文件缺失，点击重试！"));
        // The 12 bytes of "file app.apk" must still be written to update.apk under SD_PATH, and no
        // install screen may be started.
        assertEquals("file app.apk".length(), new File(com.elrevex.utils.SDPATH.SD_PATH, "update.apk").length());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void downloadSavesEachFileUnderItsOwnNameAndRegistersIt() {
        MainActivity main = home().get();
        shadowOf(app).grantPermissions(STORAGE);
        bridge(main).download("{\"files\":[\"" + FILES + "a.pdf\",\"" + FILES + "b.pdf\",\"http://api.service.example/gone/c.pdf\"],"
                + "\"success\":\"saved\",\"fail\":\"failed\"}");
        // Of the three URLs, gone/c.pdf matches no ApiServer route and gets a 404. The success
        // function is still called, with the other two files saved.
        waitFor(() -> "javascript:saved()".equals(loaded(main)));
        List<String> saved = new ArrayList<>(ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(2, saved.size());
        // Each saved file holds ApiServer's 10-byte text for its name. Checking the sum, 20,
        // covers both files without relying on the order in which the scanner recorded the paths.
        assertEquals("file a.pdf".length() + "file b.pdf".length(), new File(saved.get(0)).length() + new File(saved.get(1)).length());

        // An empty files array goes straight to the success function.
        bridge(main).download("{\"files\":[],\"success\":\"none\"}"); // nothing to download
        assertEquals("javascript:none()", loaded(main));
    }

    @Test
    public void lowMemoryEmptiesTheImageCacheButKeepsItsImagesDrawable() throws Exception {
        home();
        // A 4 by 4 PNG is written by name under Config.getSaveRoot(), where
        // ImageCache.load("a.png") then finds it.
        File saved = new File(com.elrevex.config.Config.getSaveRoot(), "a.png");
        saved.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(saved)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap shown = ImageCache.load("a.png");
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        // Reports low memory through the ActivityManager shadow. The next load, of b.png, which
        // has no file, runs under that state, and the bitmap returned earlier must not have been
        // recycled.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        ImageCache.load("b.png");
        assertFalse(shown.isRecycled());
    }

    @Test
    public void downloadWithoutStoragePermissionFailsWith1000() {
        MainActivity main = home().get();
        // Denied permissions send the download into a permission request. Robolectric shows no
        // dialog, so the test answers the request itself, using the request code the activity used
        // and a denial for each of STORAGE's two entries.
        shadowOf(app).denyPermissions(STORAGE);
        bridge(main).download("{\"files\":[\"" + FILES + "a.pdf\"],\"fail\":\"failed\"}");
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Only the start of the fail callback is checked, up to code 1000; the message is left
        // free.
        assertTrue(loaded(main).startsWith("javascript:failed({\"code\":1000,"));
    }

    @Test
    public void previewImgShowsTheImagesFromTheCurrentOne() {
        MainActivity main = home().get();
        // currentImg is the second of the three images, so the pager is expected to have 3 pages
        // and open at index 1.
        bridge(main).previewImg("{\"imgs\":[\"" + FILES + "1.png\",\"" + FILES + "2.png\",\"" + FILES + "3.png\"],"
                + "\"currentImg\":\"" + FILES + "2.png\",\"success\":\"shown\"}");
        Intent next = nextStarted(main);
        assertEquals("javascript:shown()", loaded(main));
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, next).setup().get();
        assertEquals(3, find(pager, MyViewPager.class).getAdapter().getCount());
        assertEquals(1, find(pager, MyViewPager.class).getCurrentItem());
    }
}
