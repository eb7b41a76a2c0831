/*
 * Holds one share request as six strings with getters and setters, filled by property name. No
 * field is checked or required here, so the sharing code must expect any of them to be null.
 */
package com.elrevex.model;

/** A WeChat mini-program share the page asks for. */
public class MProShareModel {
    private String imageurl;
    private String webpageurl;
    /**
     * Kept as sent; nothing here ties it to the signed-in user of the app.
     */
    private String username;
    /**
     * A path inside the mini-program, separate from webpageurl.
     */
    private String path;
    private String title;
    private String description;

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getWebpageurl() {
        return webpageurl;
    }

    public void setWebpageurl(String webpageurl) {
        this.webpageurl = webpageurl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
