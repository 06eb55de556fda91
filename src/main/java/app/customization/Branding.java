/*
 * Mutable holder of the two images the server set; the setters store whatever they are given, null
 * included.
 */
package app.customization;

/**
 * The splash image and the push notification icon that the server set for this installation;
 * null where the built-in one is used.
 */
public class Branding {

    public Object splashImage;
    public Object pushIcon;

    public void setSplashImage(Object splashImage) {
        this.splashImage = splashImage;
    }

    public void setPushIcon(Object pushIcon) {
        this.pushIcon = pushIcon;
    }
}
