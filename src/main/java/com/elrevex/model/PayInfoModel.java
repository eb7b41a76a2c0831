/*
 * Four strings filled by property name. paytype says how payinfo is to be used, and success and
 * fail are function names.
 */
package com.elrevex.model;

/** A payment the page asks for: its kind, the pay address and the page functions to call back. */
public class PayInfoModel {
    /**
     * A free string; no set of kinds is fixed here, so an unknown kind is left to the caller.
     */
    private String paytype;
    private String payinfo;
    private String success;
    private String fail;

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public String getPayinfo() {
        return payinfo;
    }

    public void setPayinfo(String payinfo) {
        this.payinfo = payinfo;
    }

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
