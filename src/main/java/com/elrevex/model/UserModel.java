/*
 * Plain holder for the signed-in user's profile and permission flags, filled and read through its
 * getters and setters with no logic of its own. MemberType and CanVisit carry the codes "1" or "0"
 * as strings, while OpenWallet and IsDistributor are real booleans. Until a setter runs, the
 * strings stay null and the booleans stay false.
 */
package com.elrevex.model;

/**
 * 当前登录用户对象
 */
public class UserModel {
    private String MemberId;              //用户ID
    private String NickName;            //用户名
    private String AvatarUrl;               //头像
    private String MemberType;         //用户类型，1：商家，0：用户
    private String CanVisit;                  //是否能够访问登录，1：可以，0：不可以
    /**
     * Reads false until set, so a freshly built model means the wallet is not open.
     */
    private boolean OpenWallet;                 //微信钱包是否已开通，true：开通，false：未开通
    /**
     * Reads false until set, so a freshly built model has no distributor permission.
     */
    private boolean IsDistributor;                 //是否有分销权限，true：是，false：否
    /**
     * Free text with no meaning given to it inside this class; it is only stored and returned.
     */
    private String JsonTxt;

    public String getMemberId() {
        return MemberId;
    }

    public void setMemberId(String memberId) {
        MemberId = memberId;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getAvatarUrl() {
        return AvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    public String getMemberType() {
        return MemberType;
    }

    public void setMemberType(String memberType) {
        MemberType = memberType;
    }

    public String getCanVisit() {
        return CanVisit;
    }

    public void setCanVisit(String canVisit) {
        CanVisit = canVisit;
    }

    public boolean isOpenWallet() {
        return OpenWallet;
    }

    public void setOpenWallet(boolean openWallet) {
        OpenWallet = openWallet;
    }

    public boolean isIsDistributor() {
        return IsDistributor;
    }

    public void setIsDistributor(boolean isDistributor) {
        IsDistributor = isDistributor;
    }


    public String getJsonTxt() {
        return JsonTxt;
    }

    public void setJsonTxt(String jsonTxt) {
        JsonTxt = jsonTxt;
    }
}
