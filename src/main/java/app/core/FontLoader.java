/*
 * Finds the font files bundled in the assets "fonts" folder and sets one of them as the app-wide
 * typeface. The constructor builds two parallel arrays: file names, and the same names without
 * their extension, each starting with a "SystemFont" entry. applyFont searches the file array by
 * case-insensitive prefix, loads the match into the shared TextMetrics.typeface and installs a
 * Calligraphy interceptor in ViewPump. When nothing matches or any step throws, the shared
 * typeface is reset to null.
 */
package app.core;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import app.ui2.TextMetrics;

import com.zenlaro.client.android.app.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FontLoader implements AssetLoader {
    public final AssetManager assetManager;
    /**
     * fontFiles and fontNames use the same indexes. Both stay null if listing the assets throws.
     */
    public String[] fontFiles;
    public String[] fontNames;

    public FontLoader(AssetManager assetManager) {
        this.assetManager = assetManager;
        try {
            String[] list = assetManager.list("fonts");
            ArrayList arrayList = new ArrayList();
            arrayList.add("SystemFont");
            ArrayList arrayList2 = new ArrayList();
            arrayList2.add("SystemFont");
            for (String fileName : list) {
                int indexOf = fileName.indexOf(".");
                // Only names with a dot after the first character are kept. The short name ends at
                // the first dot, so "Roboto-Bold.ttf" gives "Roboto-Bold" and "a.b.ttf" gives "a".
                if (indexOf > 0) {
                    arrayList.add(fileName);
                    arrayList2.add(fileName.substring(0, indexOf));
                }
            }
            this.fontFiles = (String[]) arrayList.toArray(new String[0]);
            this.fontNames = (String[]) arrayList2.toArray(new String[0]);
        } catch (Exception unused) {
        }
    }

    public String[] getFontNames() {
        return this.fontNames;
    }

    public void applyFont(String fontName) {
        // Entries are checked in order, starting with "SystemFont" at index 0, and the first file
        // name that begins with fontName wins. An empty fontName therefore matches index 0.
        int i = 0;
        try {
            while (true) {
                String[] files = this.fontFiles;
                if (i >= files.length) {
                    TextMetrics.typeface = null;
                    return;
                } else if (files[i].toLowerCase().startsWith(fontName.toLowerCase())) {
                    TextMetrics.typeface = Typeface.createFromAsset(this.assetManager, "fonts/" + this.fontFiles[i]);
                    ViewPump.Companion companion = ViewPump.Companion;
                    Objects.requireNonNull(companion);
                    List list = new ArrayList();
                    list.add(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts")
                            .setFontAttrId(R.attr.fontPath).build()));
                    // A new ViewPump instance replaces the global one so later inflated
                    // views use the Calligraphy font path attribute.
                    ViewPump inflationManager = ViewPump.builder()
                            .addInterceptor((CalligraphyInterceptor) list.get(0)).build();
                    Objects.requireNonNull(companion);
                    ViewPump.init(inflationManager);
                    return;
                } else {
                    i++;
                }
            }
        } catch (Exception unused) {
            // Reached on any failure, including null fontFiles or a null fontName, and leaves the
            // default typeface in use.
            TextMetrics.typeface = null;
        }
    }
}
