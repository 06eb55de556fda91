/*
 * Rebuilds a manager's theme inside its constructor. It installs one fresh ThemeColors under all
 * four colour fields and refills the stored icon bytes from the engine's store statistics.
 */
package app.customization;

import app.core.AppContext;
import app.store.AbstractRecordStore;

/**
 * Loads the theme of a customization manager: the colours, defaults overridden by the "color-N"
 * and "gradient-N-*" properties, and the custom icons that the store holds. Reloading also forgets
 * the decoded icons, so that they are decoded again from what the store holds now.
 */
public class CustomizationLoader {

    public final CustomizationManager manager;

    public CustomizationLoader(CustomizationManager manager, boolean reload) {
        this.manager = manager;
        if (reload) {
            // Only on reload; the first load, run from the manager's constructor, finds the cache
            // empty anyway.
            manager.icons.clear();
        }
        manager.customOptions = new ThemeColors(null, null, manager.attributes, false);
        manager.styleSheet = manager.customOptions;
        manager.resolver = manager.customOptions;
        manager.defaults = manager.customOptions;
        // Cleared before refilling, so icons no longer in the store are dropped.
        manager.storedIcons.clear();
        // Without an AppContext or without store statistics, storedIcons stays empty and
        // getIconData finds no stored bytes.
        AbstractRecordStore store = manager.context instanceof AppContext ? ((AppContext) manager.context).getEngine() : null;
        if (store != null && store.getStoreStats() != null) {
            store.getStoreStats().loadIcons(manager.storedIcons);
        }
    }
}
