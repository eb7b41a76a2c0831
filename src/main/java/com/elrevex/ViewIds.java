package com.elreVex;

/**
 * Aliases of the generated view ids: code finds views through ViewIds and dispatches clicks on R.id,
 * so each field equals its R.id twin.
 */
public final class ViewIds {
    public static final int btn_domino_chinese = R.id.btn_domino_chinese;
    public static final int btn_domino_swedish = R.id.btn_domino_swedish;
    public static final int btn_duoduo = R.id.btn_duoduo;
    public static final int btn_reset_password = R.id.btn_reset_password;
    public static final int forgot_email = R.id.forgot_email;
    public static final int offline_notice = R.id.offline_notice;

    private ViewIds() {
    }
}
