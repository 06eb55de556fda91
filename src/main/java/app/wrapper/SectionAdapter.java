/*
 * Has two uses that share the untyped engine and state fields. The first constructor stores a
 * CustomizationManager and an AppSettings, and every ThemeProvider getter casts one of them back
 * to read a dialog style, paint provider, metrics or flag. The second constructor splits menu
 * items into an image list in engine and a plain list in state, both built with
 * ActionMenuItem.fromList.
 */
package app.wrapper;

import app.core.AppContext;
import app.core.SplashScreenConfig;
import app.customization.CustomizationManager;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.table.Descriptor;
import form.ActionMenuItem;
import screen.ScreenSearchHelper;

import java.util.Vector;

public class SectionAdapter implements ThemeProvider {
    public Object engine;
    public Object state;

    public SectionAdapter(CustomizationManager customizationManager, AppSettings appSettings) {
        this.engine = customizationManager;
        this.state = appSettings;
    }

    @Override
    public Point2 getOrigin() {
        return ((AppSettings) this.state).dialogPopupItemTextStyle;
    }

    @Override
    public ValueProvider getPaintProvider() {
        return ((CustomizationManager) this.engine).observer;
    }

    @Override
    public boolean isAntialiased() {
        return ((AppSettings) this.state).antialiased;
    }

    @Override
    public boolean isDithered() {
        return ((AppSettings) this.state).dithered;
    }

    @Override
    public Point2 getOffset() {
        return ((AppSettings) this.state).dialogPopupTitleStyle;
    }

    @Override
    public Point2 getScale() {
        return ((AppSettings) this.state).dialogPopupEditTextStyle;
    }

    @Override
    public Descriptor getTypeface() {
        return ((AppSettings) this.state).createDialogStyleB();
    }

    @Override
    public Point2 getBounds() {
        return ((AppSettings) this.state).dialogPopupTextStyle;
    }

    @Override
    public Descriptor getShadow() {
        return ((AppSettings) this.state).createDialogStyleA();
    }

    @Override
    public MetricsSource getMetrics() {
        return ((CustomizationManager) this.engine).customOptions;
    }

    @Override
    public boolean isEnabled() {
        return ((AppSettings) this.state).scrollbarPersists;
    }

    // Splits the items into those shown with an image (up to imageLimit) and the rest; hidden image items are dropped.
    public SectionAdapter(ActionMenuItem[] actionMenuItemArr, byte displayMode, int imageLimit, byte level, boolean scaleImages, ServiceManager serviceManager) {
        Vector withImages = new Vector();
        Vector others = new Vector();
        // Below level 2 the image limit is capped. Display mode 2 with more than one item and a
        // positive limit allows no images, and otherwise a limit above 1 becomes 1. For example,
        // level 1, mode 0 and limit 5 give a limit of 1.
        if (level < 2) {
            if (displayMode == 2 && actionMenuItemArr.length > 1 && imageLimit > 0) {
                imageLimit = 0;
            } else if (imageLimit > 1) {
                imageLimit = 1;
            }
        }
        for (ActionMenuItem actionMenuItem : actionMenuItemArr) {
            // Items keep their input order. Once the limit is reached, every further item goes to
            // others, and hidden items without an image land there too.
            if (actionMenuItem.image == null || withImages.size() >= imageLimit) {
                others.add(actionMenuItem);
            } else if (!actionMenuItem.hidden) {
                if (scaleImages && actionMenuItem.image != null) {
                    // Replaces the item's image in place with the result of scaleBitmap sized by
                    // pushIconSmall. This needs the service manager's spiFactory to be an
                    // AppContext whose listener is a SplashScreenConfig.
                    actionMenuItem.image = ScreenSearchHelper.scaleBitmap(serviceManager, actionMenuItem.image, ((SplashScreenConfig) ((AppContext) serviceManager.spiFactory).listener).pushIconSmall);
                }
                withImages.add(actionMenuItem);
            }
        }
        this.engine = ActionMenuItem.fromList(withImages);
        this.state = ActionMenuItem.fromList(others);
    }
}
