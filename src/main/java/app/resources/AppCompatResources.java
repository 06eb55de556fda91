/*
 * Resolves drawables and color state lists for a context. Drawables come from the shared
 * ResourceManagerInternal. Color state lists come from the framework on API 23 and later. Below
 * that, they are inflated from XML with the context's theme and cached per context and id. A
 * cached list is reused only while the context's configuration still equals the one it was built
 * under. Plain color values and failed inflations return null, so the caller falls back to
 * Resources.getColorStateList.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class AppCompatResources {

    public static Drawable getDrawable(Context context, int id) {
        return ResourceManagerInternal.get().getDrawable(context, id);
    }

    public static ColorStateList getColorStateList2(Context context, int id) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(id);
        }
        ColorStateList inflateColorStateList = inflateColorStateList(context, id);
        if (inflateColorStateList != null) {
            return inflateColorStateList;
        }
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(id);
        }
        // Reached on pre-23 devices when inflation gave null, for a plain color value or an XML
        // parse failure.
        return context.getResources().getColorStateList(id);
    }

    /**
     * Each thread reuses one TypedValue across calls instead of allocating one per lookup.
     */
    public static final ThreadLocal<TypedValue> tlsTypedValue = new ThreadLocal<>();
    /**
     * Guards every read and write of colorStateListCache, whose maps are not thread-safe.
     */
    public static final Object cacheLock = new Object();
    /**
     * Weak keys let a context's cached lists be dropped once that context is no longer strongly
     * reachable.
     */
    public static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> colorStateListCache =
            new WeakHashMap<>(0);

    private static ColorStateList inflateColorStateList(Context context, int id) {
        ColorStateList object = null;
        synchronized (cacheLock) {
            SparseArray<ColorStateListCacheEntry> sparseArray = colorStateListCache.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                ColorStateListCacheEntry colorStateListCacheEntry = sparseArray.get(id);
                if (colorStateListCacheEntry != null) {
                    // An entry built under another configuration, for example before a rotation or
                    // locale change, is removed so the list is inflated again below.
                    if (colorStateListCacheEntry.configuration.equals(context.getResources().getConfiguration())) {
                        object = colorStateListCacheEntry.value;
                    } else {
                        sparseArray.remove(id);
                    }
                }
            }
        }
        if (object != null) {
            return object;
        }
        // The lock is released while inflating, so two threads may inflate the same id; the later
        // append replaces the earlier entry.
        Resources resources = context.getResources();
        TypedValue typedValue = tlsTypedValue.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            tlsTypedValue.set(typedValue);
        }
        // Passing true resolves references, so the type checked next is that of the final value,
        // not of a reference.
        resources.getValue(id, typedValue, true);
        int type = typedValue.type;
        // plain color values are left to the framework
        if (type >= 28 && type <= 31) {
            object = null;
        } else {
            Resources resources1 = context.getResources();
            XmlResourceParser xml = resources1.getXml(id);
            try {
                object = ColorStateListInflaterCompat.createFromXml(resources1, xml, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                object = null;
            }
        }
        if (object != null) {
            synchronized (cacheLock) {
                SparseArray<ColorStateListCacheEntry> sparseArray = colorStateListCache.get(context);
                if (sparseArray == null) {
                    sparseArray = new SparseArray<>();
                    colorStateListCache.put(context, sparseArray);
                }
                sparseArray.append(id, new ColorStateListCacheEntry(object, context.getResources().getConfiguration()));
            }
        }
        return object;
    }

    /**
     * Pairs an inflated list with the configuration it was inflated under, for the validity check
     * on lookup.
     */
    public static class ColorStateListCacheEntry {
        public final ColorStateList value;
        public final Configuration configuration;

        public ColorStateListCacheEntry(ColorStateList value, Configuration configuration) {
            this.value = value;
            this.configuration = configuration;
        }
    }
}
