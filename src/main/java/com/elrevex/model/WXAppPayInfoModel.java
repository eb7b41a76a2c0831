/*
 * Two page function names filled by property name; unlike PayInfoModel, it carries no payment
 * data.
 */
package com.elrevex.model;

/** The page functions to call back when a WeChat app payment ends. */
public class WXAppPayInfoModel {
    private String success;
    private String fail;

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getFail() {
        return fail;
    }

    public void setFail(String fail) {
        this.fail = fail;
    }
}
