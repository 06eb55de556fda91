package app.customization;

/**
 * Loads the theme of a customization manager: the colours, defaults overridden by the "color-N"
 * and "gradient-N-*" properties. Reloading also forgets the decoded icons, so that they are read
 * again from the store.
 */
public class CustomizationLoader {

    public final CustomizationManager manager;

    public CustomizationLoader(CustomizationManager manager, boolean reload) {
        this.manager = manager;
        if (reload) {
            manager.icons.clear();
        }
        manager.customOptions = new ThemeColors(null, null, manager.attributes, false);
        manager.styleSheet = manager.customOptions;
        manager.resolver = manager.customOptions;
        manager.defaults = manager.customOptions;
    }
}
