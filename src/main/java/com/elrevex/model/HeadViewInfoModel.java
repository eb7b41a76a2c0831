/*
 * Holds one title bar request as plain strings with getters and setters, so it can be filled by
 * property name. Nothing here checks or converts a value. Colours, icons, texts and handler names
 * reach the code that draws the bar exactly as the page sent them.
 */
package com.elrevex.model;

/** The title bar a page sets through the bridge's setWindow: null keeps what was there; handlers are names of page functions. */
public class HeadViewInfoModel {
    private String title;
    /**
     * A colour kept as the page's string; parsing it is left to the code that draws the bar.
     */
    private String titleColor;
    private String backgroundColor;
    /**
     * The left slot has both an icon and a text field, and nothing here chooses between them.
     */
    private String leftIcon;
    private String leftText;
    /**
     * A function name, not code to run.
     */
    private String leftClickHandler;
    private String rightIcon;
    private String rightText;
    private String rightClickHandler;
    /**
     * An icon beside the title, separate from the right slot's rightIcon.
     */
    private String titleRightIcon;
    private String titleClickHandler;
    /**
     * Also a handler name, but tied to no icon or text field of this class.
     */
    private String nativeBackHandler;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getLeftIcon() {
        return leftIcon;
    }

    public void setLeftIcon(String leftIcon) {
        this.leftIcon = leftIcon;
    }

    public String getLeftText() {
        return leftText;
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
    }

    public String getLeftClickHandler() {
        return leftClickHandler;
    }

    public void setLeftClickHandler(String leftClickHandler) {
        this.leftClickHandler = leftClickHandler;
    }

    public String getRightIcon() {
        return rightIcon;
    }

    public void setRightIcon(String rightIcon) {
        this.rightIcon = rightIcon;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public String getRightClickHandler() {
        return rightClickHandler;
    }

    public void setRightClickHandler(String rightClickHandler) {
        this.rightClickHandler = rightClickHandler;
    }

    public String getTitleRightIcon() {
        return titleRightIcon;
    }

    public void setTitleRightIcon(String titleRightIcon) {
        this.titleRightIcon = titleRightIcon;
    }

    public String getTitleClickHandler() {
        return titleClickHandler;
    }

    public void setTitleClickHandler(String titleClickHandler) {
        this.titleClickHandler = titleClickHandler;
    }

    public String getNativeBackHandler() {
        return nativeBackHandler;
    }

    public void setNativeBackHandler(String nativeBackHandler) {
        this.nativeBackHandler = nativeBackHandler;
    }
}
