package com.ixrilia.zc.hid.android;

/**
 * One button of a HID device: the button code it reports (a ButtonEvent button code), its label,
 * and the Android key code the device sends for it.
 */
public class HidButton {
    private final int buttonCode_;
    private final String label_;
    private final int androidKeyCode_;

    public HidButton(int buttonCode, String label, int androidKeyCode) {
        this.buttonCode_ = buttonCode;
        this.label_ = label;
        this.androidKeyCode_ = androidKeyCode;
    }

    public int getButtonCode() {
        return buttonCode_;
    }

    public String getLabel() {
        return label_;
    }

    public int getAndroidKeyCode() {
        return androidKeyCode_;
    }
}
