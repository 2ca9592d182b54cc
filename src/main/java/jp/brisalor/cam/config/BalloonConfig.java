/*
 * Holds the balloon window's display times, screen position and opacity as one instance loaded
 * lazily through XMLPersistence. getInstance caches the loaded object in a static field and store
 * writes that same object back, so changes made through the setters on it are saved.
 */
package jp.brisalor.cam.config;

import java.awt.Point;

public class BalloonConfig {
    private static BalloonConfig config;
    
    private int displayMsgTime = -1;
    private int displayOpenTime = 3;
    private int displayChatOpeTime = -1;
    private Point locationOnScreen;
    private float windowOpaque = -1.0f;

    /**
     * Synchronized so concurrent first calls load only once and share one cached object.
     */
    public synchronized static BalloonConfig getInstance(){
        if (config == null){
            config = (BalloonConfig) XMLPersistence.load(BalloonConfig.class, true);
        }
        return config;
    }
    
    /**
     * Saves the object cached by getInstance rather than taking one as an argument.
     */
    public static void store(){
        XMLPersistence.store(config);
    }

    public int getDisplayChatOpeTime() {
        return displayChatOpeTime;
    }

    public void setDisplayChatOpeTime(int displayChatOpeTime) {
        this.displayChatOpeTime = displayChatOpeTime;
    }

    public int getDisplayMsgTime() {
        return displayMsgTime;
    }

    public void setDisplayMsgTime(int displayMsgTime) {
        this.displayMsgTime = displayMsgTime;
    }

    public int getDisplayOpenTime() {
        return displayOpenTime;
    }

    public void setDisplayOpenTime(int displayOpenTime) {
        this.displayOpenTime = displayOpenTime;
    }

    public Point getLocationOnScreen() {
        return locationOnScreen;
    }

    public void setLocationOnScreen(Point locationOnScreen) {
        this.locationOnScreen = locationOnScreen;
    }

    public float getWindowOpaque() {
        return windowOpaque;
    }

    public void setWindowOpaque(float windowOpaque) {
        this.windowOpaque = windowOpaque;
    }

}
