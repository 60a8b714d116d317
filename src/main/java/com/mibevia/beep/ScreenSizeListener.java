package com.mibevia.beep;

/** The size of the app's window, as the launcher measured its root view (pixels). */
public class ScreenSizeListener implements DataStore {
    private int height;
    private int width;

    public void setScreenSize(int height, int width) {
        this.height = height;
        this.width = width;
    }
}
