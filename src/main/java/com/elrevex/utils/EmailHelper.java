/*
 * Shows a chooser over a send intent that carries the given subject and body.
 */
package com.elreVex.utils;

import android.content.Context;
import android.content.Intent;

/** Opens the user's choice of e-mail app on a prepared message. */
public class EmailHelper {
    public void send(Context context, String subject, String body, String chooserTitle) {
        Intent email = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(email, chooserTitle));
    }
}
