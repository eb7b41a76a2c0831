/*
 * Passes the intent that launched this activity to WeChatModule.handleIntent, then closes at once
 * without showing any layout.
 */
package com.elrevex.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.theweflex.react.WeChatModule;

public class WXPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatModule.handleIntent(this.getIntent());
        // Finishing here keeps this activity, which has no content view, off the back stack.
        this.finish();
    }
}
