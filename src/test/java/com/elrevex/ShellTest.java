/*
 * Checks the shell's screens against the local ApiServer and holds the static helpers that
 * ShellServicesTest and StartShell reuse. Each test starts ApiServer, and resetShell aims the
 * JVM's HTTP proxy at it and clears static state that would otherwise carry from one test to the
 * next; stop() undoes both. The helpers find views by walking the window's view tree with collect,
 * reach the page's bridge through Robolectric's ShadowWebView, and read the last URL loaded, which
 * is how every javascript: callback to the page is observed. Sign-in tests go through logIn, which
 * answers for WeChat by starting WXEntryActivity with an auth response.
 */
package com.elrevex;

import static com.elreVex.TestSupport.nextStarted;
import static com.elreVex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.activity.LoginActivity;
import com.elrevex.activity.MainActivity;
import com.elrevex.activity.WebViewActivity;
import com.elrevex.cache.MYunUserDataCache;
import com.elrevex.net.OKHttpUtil;
import com.elrevex.observer.JEventSubject;
import com.elrevex.utils.WXManage;
import com.elrevex.view.DCJavaScript;
import com.elrevex.view.DCWebView;
import com.elrevex.view.HeadView;
import com.elrevex.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;

/** The web-view shell: home screen, web windows and the title bar, and the user through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The home page URL. Tests build links under it to check which ones the home web view keeps
     * and which ones other screens load.
     */
    static final String PAGE = "https://m.shop.example/app/page";
    private ApiServer server;

    /** The shell's API host is reached through the JVM's HTTP proxy, aimed at the stand-in server. */
    @Before
    public void start() throws Exception {
        // A new server for each test reloads data.json, so no member session or change from an
        // earlier test survives; resetShell runs after it so the proxy points at a port that is
        // already listening.
        server = ApiServer.start();
        resetShell();
    }

    /**
     * Static fields outlive a test in the same JVM, so each value the shell keeps statically is
     * put back here before every test; ShellServicesTest calls this too.
     */
    static void resetShell() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ApiServer.DEFAULT_PORT));
        // Dropping the cache's instance makes every test start signed out, which userSignsIn
        // relies on when getUserInfo must fail with 1001.
        setStatic(MYunUserDataCache.class, "instance", null);
        setStatic(MainActivity.class, "isExit", false);
        // Observers registered by screens of an earlier test are cleared from the JEventSubject
        // singleton's observers map, reached through reflection.
        Field observers = JEventSubject.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((Map<?, ?>) observers.get(JEventSubject.getInstance())).clear();
        // The HTTP client and WeChat API objects are dropped too, so none built for an earlier
        // test is reused.
        OKHttpUtil.ClearInstance();
        WXManage.ClearApi();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Writes a static field by name through reflection, private ones included. The field must not
     * be static final, since Field.set refuses those even after setAccessible.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Builds MainActivity with PAGE as its url extra and runs it through create, start and resume.
     * The controller is returned so tests can drive later lifecycle steps such as pause and stop.
     */
    static ActivityController<MainActivity> home() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", PAGE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The first DCWebView found from the decor view; a screen without one throws
     * IndexOutOfBoundsException.
     */
    static DCWebView webView(Activity activity) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), DCWebView.class, found);
        return (DCWebView) found.get(0);
    }

    /** The bridge object the web view registered for the page as window.__DC. */
    static DCJavaScript bridge(Activity activity) {
        // ShadowWebView keeps each object added with addJavascriptInterface under its name; the
        // cast assumes the object under __DC is a DCJavaScript.
        return (DCJavaScript) shadowOf(webView(activity)).getJavascriptInterface("__DC");
    }

    /** The last URL the web view was asked to load: the page, or a javascript: callback. */
    static String loaded(Activity activity) {
        // Pending main-looper tasks run first, so a loadUrl posted by a bridge method has happened
        // before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // Only a view's own visibility is checked, so text inside a hidden parent still
            // counts.
            if (view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    static void collect(View view, Class<?> type, List<View> found) {
        // Walks the tree in pre-order, adding a view before its children; isInstance also matches
        // subclasses of the type.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void back(Activity activity) {
        // onKeyDown is called directly on the activity rather than dispatched through the window;
        // idling lets any work it posts run before the test checks the result.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's login: LoginActivity opens, WeChat answers at WXEntryActivity with the auth code, the page hears of it. */
    static LoginActivity logIn(ActivityController<MainActivity> home, String code) {
        // Answers the page's login request. The started Intent must carry obj set to h5login
        // before LoginActivity is built from it.
        bridge(home.get()).login("{\"success\":\"loggedIn\"}");
        Intent next = nextStarted(home.get());
        assertEquals("h5login", next.getStringExtra("obj"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        SendAuth.Resp answer = new SendAuth.Resp();
        // ApiServer's Member/WXServiceLogin looks the code up among the members in data.json:
        // wx-code-1 signs in, not-a-code is refused.
        answer.code = code;
        fromWeChat(answer::toBundle);
        return login;
    }

    /** Starts WXEntryActivity with the extras WeChat sends; it finishes at once. */
    static void fromWeChat(java.util.function.Consumer<Bundle> message) {
        Bundle extras = new Bundle();
        // The caller writes the message into the bundle, as toBundle does for SDK requests and
        // responses; WXEntryActivity must be finishing right after setup.
        message.accept(extras);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup().get().isFinishing());
    }

    @Test
    public void aPageThatWeChatOpensLoadsInTheHome() {
        MainActivity main = home().get();
        ShowMessageFromWX.Req request = new ShowMessageFromWX.Req();
        // The page URL travels as the extInfo of a WXAppExtendObject, and the home screen that is
        // already running is expected to load it.
        request.message = new WXMediaMessage(new WXAppExtendObject(PAGE + "?from=wx", (String) null));
        fromWeChat(request::toBundle);
        assertEquals(PAGE + "?from=wx", loaded(main));
    }

    @Test
    public void homeShowsTheTitleBarAndPageAndExitsOnTheSecondBack() {
        MainActivity main = home().get();
        assertEquals(PAGE, loaded(main));
        assertTrue(bridge(main).getHeadView().isShown());
        // With history to go back to, one back press goes back once in the web view instead of
        // closing.
        shadowOf(webView(main)).setCanGoBack(true);
        back(main);
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());

        // a shop link loads here, a link to another site opens outside, one that no app opens is dropped
        android.webkit.WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        // A URL under PAGE is loaded in the web view. Another site's URL leaves the loaded URL as
        // it was and starts an Intent with that URL as its data.
        client.shouldOverrideUrlLoading(webView(main), PAGE + "/next");
        assertEquals(PAGE + "/next", loaded(main));
        client.shouldOverrideUrlLoading(webView(main), "https://elsewhere.example/offer");
        assertEquals(PAGE + "/next", loaded(main));
        assertEquals("https://elsewhere.example/offer", shadowOf(main).getNextStartedActivity().getDataString());
        // From here, starting an Intent that no activity resolves throws. So the unknown scheme
        // returning normally shows the shell does not let that failure escape. The blob download
        // only has to not throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView(main), "unknown-app://open");
        shadowOf(webView(main)).getDownloadListener().onDownloadStart("blob:" + PAGE + "/f1", "", "", "application/pdf", 0);

        shadowOf(webView(main)).setCanGoBack(false);
        // With no history, closeWindow on the home screen must not close it. quitAPP shows the
        // press-again toast, and only the next back press finishes the activity.
        bridge(main).closeWindow("{}");
        bridge(main).quitAPP("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void webWindowOpensTakesItsTitleBarFromThePageAndCloses() {
        MainActivity main = home().get();
        bridge(main).openWindow("{\"url\":\"" + PAGE + "/w\",\"success\":\"opened\"}");
        Intent next = nextStarted(main);
        assertEquals("javascript:opened()", loaded(main));
        WebViewActivity window = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertEquals(PAGE + "/w", loaded(window));

        DCJavaScript dc = bridge(window);
        // setWindow takes the title bar's texts, its background colour and the names of the page
        // functions for the left control and the back key; its success callback is loaded in the
        // window.
        dc.setWindow("{\"title\":\"订单\",\"backgroundColor\":\"#444444\",\"leftText\":\"返回\",\"leftClickHandler\":\"onLeft\","
                + "\"rightText\":\"分享\",\"nativeBackHandler\":\"onBack\",\"success\":\"set\"}");
        assertEquals("javascript:set()", loaded(window));
        HeadView head = dc.getHeadView();
        assertTrue(texts(head).containsAll(java.util.Arrays.asList("订单", "返回", "分享")));
        // #444444 has no alpha, so the drawable's colour is the opaque 0xff444444.
        assertEquals(0xff444444, ((ColorDrawable) head.getBackground()).getColor());
        ViewGroup left = head.findViewWithTag("headLeft");
        // Sends a press and a release as touch events. After the release, the left group's first
        // two children must be back at full opacity: an ImageView is read through getImageAlpha,
        // where 255 gives 1f, and any other view through getAlpha.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        for (View child : new View[]{left.getChildAt(0), left.getChildAt(1)}) {
            assertEquals(1f, child instanceof ImageView ? ((ImageView) child).getImageAlpha() / 255f : child.getAlpha(), 0f); // restored once released
        }
        // The click is sent separately with performClick and calls the page's leftClickHandler.
        // The back key then calls nativeBackHandler instead of closing the window.
        left.performClick();
        assertEquals("javascript:onLeft()", loaded(window));
        back(window);
        assertEquals("javascript:onBack()", loaded(window));

        // copy puts the content on the system clipboard as the first item of the primary clip.
        dc.copy("{\"content\":\"ABC123\",\"success\":\"copied\"}");
        assertEquals("javascript:copied()", loaded(window));
        ClipboardManager clipboard = (ClipboardManager) window.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dc.clearHistory("{\"success\":\"cleared\"}");
        assertEquals("javascript:cleared()", loaded(window));
        assertTrue(shadowOf(webView(window)).wasClearHistoryCalled());

        // Closing the web window finishes only that activity; the home screen under it stays open.
        dc.closeWindow("{}");
        assertTrue(window.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void userSignsInThroughWeChatAndIsUpdatedFromTheServer() {
        ActivityController<MainActivity> home = home();
        MainActivity main = home.get();
        bridge(main).getUserInfo("{\"success\":\"got\",\"fail\":\"failed\"}");
        // Before any sign-in the cache holds no user, so the fail function gets code 1001 with its
        // message.
        assertEquals("javascript:failed({\"code\":1001,\"message\":\"用户未登陆\"})", loaded(main));

        LoginActivity login = logIn(home, "wx-code-1");
        // The login screen finishes once the server accepts the code, and the home page's loggedIn
        // function receives the member from data.json as userInfo.
        waitFor(login::isFinishing);
        assertTrue(loaded(main).startsWith("javascript:loggedIn({\"userInfo\":{"));
        assertTrue(loaded(main).contains("\"NickName\":\"小明\""));

        home.pause().resume();
        // After updateUserInfo has reported back, getUserInfo must include the member's MemberId.
        bridge(main).updateUserInfo("{\"success\":\"updated\",\"fail\":\"failed\"}");
        waitFor(() -> loaded(main).startsWith("javascript:updated("));
        bridge(main).getUserInfo("{\"success\":\"got\"}");
        assertTrue(loaded(main).contains("\"MemberId\":\"m1\""));
    }

    @Test
    public void aCodeTheServerRefusesKeepsTheSignInOpen() throws Exception {
        LoginActivity login = logIn(home(), "not-a-code");
        // ApiServer answers an unknown code with HTTP 200 but Code 400 and its refusal message.
        // The login screen must show that message, stay open and leave the user signed out.
        waitFor(() -> texts(login.getWindow().getDecorView()).contains("授权码无效"));
        assertFalse(login.isFinishing());
        assertFalse(MYunUserDataCache.getInstance().isLogin());

        // an answer that the network cuts off is a failure too
        server.stop();
        // A one-shot socket on a free loopback port takes ApiServer's place behind the proxy. It
        // reads the request in a single read of up to 8192 bytes, declares Content-Length 100,
        // sends only the 7 bytes {"Code" and closes, so the body ends early.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
            new Thread(() -> {
                try (Socket call = cut.accept()) {
                    call.getInputStream().read(new byte[8192]);
                    call.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"Code\"".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }).start();
            // The failure shows up as a new toast, so the count from before is kept and the test
            // waits for it to grow; the screen must still be open.
            int toasts = ShadowToast.shownToastCount();
            LoginActivity again = logIn(home(), "wx-code-1");
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertFalse(again.isFinishing());
        }
    }

    @Test
    public void signInAsksWeChatWhichIsNotInstalled() {
        // Built with no Intent. The first TextView in tree order is clicked, and with no WeChat
        // installed under Robolectric the screen must show its not-installed text.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<View> views = new ArrayList<>();
        collect(login.getWindow().getDecorView(), TextView.class, views);
        views.get(0).performClick();
        assertTrue(texts(login.getWindow().getDecorView()).contains("未安装微信"));
    }

    @Test
    public void anExpiredTokenSignsOutAndOpensSignIn() {
        ActivityController<MainActivity> home = home();
        MainActivity main = home.get();
        waitFor(logIn(home, "wx-code-1")::isFinishing);
        home.pause().resume();
        // ApiServer answers 401 to any Member call whose X-Access-Token it did not issue. Once
        // saveToken replaces the token, the home screen must finish, start LoginActivity and sign
        // the user out.
        MYunUserDataCache.getInstance().saveToken("expired");
        bridge(main).updateUserInfo("{\"success\":\"updated\",\"fail\":\"failed\"}");
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MYunUserDataCache.getInstance().isLogin());
    }
}
