/*
 * Robolectric tests that sign in against a local API server, open the blog screens through the
 * navigation controller, and check the views built from the served posts. Network answers arrive
 * off the main thread, so the tests idle the main looper and poll with waitFor or waitUntilVisible
 * before asserting. The failure test also stops the API server and starts an HTML-serving one, to
 * check that a page which is not post JSON shows the same failure text.
 */
package com.elreVex;

import static com.elreVex.TestSupport.navController;
import static com.elreVex.TestSupport.openMain;
import static com.elreVex.TestSupport.waitFor;
import static com.elreVex.TestSupport.waitUntilVisible;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The blog index and a blog post with each kind of content block. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Started before each test and stopped after it.
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theIndexListsThePostsAndOpensOne() {
        // Signs in and starts on the blog index; the last argument holds navigation arguments, and
        // there are none here.
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_blog, null);
        waitUntilVisible(main, R.id.blog_index_container);
        ListView posts = main.findViewById(R.id.blog_index_container);
        assertEquals(2, posts.getAdapter().getCount());
        assertEquals("Tones made easy", ((TextView) posts.getChildAt(0).findViewById(R.id.blog_post_title)).getText().toString());

        posts.getChildAt(0).performClick();
        // Idling the main looper runs the navigation posted by the click before the destination is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.blogPostFragment, navController(main).getCurrentDestination().getId());
        // The tapped post's slug reaches the post screen as a navigation argument under
        // post_slug_key.
        assertEquals("tones-made-easy", navController(main).getCurrentBackStackEntry().getArguments()
                .getString(app.getString(R.string.post_slug_key)));
    }

    @Test
    public void aPostRendersItsBlocksAndSharesItsPage() {
        Bundle args = new Bundle();
        args.putString(app.getString(R.string.post_slug_key), "tones-made-easy");
        // Opens the post screen directly with the slug, without going through the index.
        MainActivity main = openMain("anna@example.com", "secret1", R.id.blogPostFragment, args);
        waitUntilVisible(main, R.id.blog_item_container);
        assertEquals("Tones made easy", ((TextView) main.findViewById(R.id.blog_item_title)).getText().toString());
        assertEquals("Li Na", ((TextView) main.findViewById(R.id.blog_item_author)).getText().toString());
        LinearLayout content = main.findViewById(R.id.blog_item_content_container);
        // Six children: the post's blocks, followed by the share button at index 5.
        assertEquals(6, content.getChildCount());
        assertEquals("Mandarin has four tones.", ((TextView) content.getChildAt(0)).getText().toString().trim());
        // The block at index 3 is present but GONE.
        assertEquals(View.GONE, content.getChildAt(3).getVisibility());

        Button share = (Button) content.getChildAt(5);
        share.performClick();
        // Sharing starts a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the dc_web resource followed by "blog/" and the slug.
        assertEquals(app.getString(R.string.dc_web) + "blog/tones-made-easy", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Tones & tips", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aFailedRequestSaysSo() throws Exception {
        // Starts on the privacy screen so that the navigate call below pushes the post screen.
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_privacy, null);
        Bundle args = new Bundle();
        args.putString(app.getString(R.string.post_slug_key), "no-such-post");
        navController(main).navigate(R.id.blogPostFragment, args);
        shadowOf(Looper.getMainLooper()).idle();
        // Polls because the failed request answers off the main thread; the placeholder then shows
        // the failure text.
        waitFor(() -> app.getString(R.string.failed_to_fetch_data)
                .equals(((TextView) main.findViewById(R.id.blog_detail_placeholder)).getText().toString()));
        assertEquals(app.getString(R.string.failed_to_fetch_data), ShadowToast.getTextOfLatestToast());

        // a page that is no post JSON fails the same way
        server.stop();
        HttpServer html = TestSupport.htmlInsteadOfTheApi();
        try {
            // Leaving for the privacy screen and navigating back makes a new post screen, which
            // requests the post again.
            navController(main).navigate(R.id.nav_privacy);
            args.putString(app.getString(R.string.post_slug_key), "tones-made-easy");
            navController(main).navigate(R.id.blogPostFragment, args);
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> app.getString(R.string.failed_to_fetch_data)
                    .equals(((TextView) main.findViewById(R.id.blog_detail_placeholder)).getText().toString()));
        } finally {
            // Runs even when waitFor fails, so the HTML server never outlives the test.
            html.stop(0);
        }
    }
}
