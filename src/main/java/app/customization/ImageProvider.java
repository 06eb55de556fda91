/*
 * Interface for the busy indicator's two images, each chosen by its enabled state.
 */
package app.customization;

/**
 * The images of the busy indicator: the working one and the current one, each enabled or not.
 */
public interface ImageProvider {
    Object getWorkingImg(boolean enabled);

    Object getCurrImg(boolean enabled);
}
