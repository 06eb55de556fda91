/*
 * Restores a registry's saved bundle when its owner starts and writes it back out later. The
 * constructor pairs the owner c_2 with a fresh a_2 registry. a(Bundle) must run exactly once,
 * while the owner's lifecycle is still INITIALIZED: it adds a Recreator and a SavedStateRegistry$1
 * observer, loads the bundle stored under a fixed key, and marks the registry restored. b(Bundle)
 * merges that restored bundle with each registered provider's output under the same key.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.d_2;
import androidx.lifecycle.h_2;

import collection.IterableMap;

import java.util.Map;

/**
 * Restores and saves the state of a registry through its owner's lifecycle.
 */
public final class b_2 {
    public final c_2 a;
    public final a_2 b;

    public b_2(c_2 owner) {
        this.a = owner;
        this.b = new a_2();
    }

    public void a(Bundle savedState) {
        d_2 lifecycle = a.getLifecycle();
        if (((h_2) lifecycle).b != d_2.b_2.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during "
                    + "owner's initialization stage");
        }

        lifecycle.a(new Recreator(a));

        a_2 registry = b;
        if (registry.c) {
            throw new IllegalStateException("SavedStateRegistry was already restored.");
        }
        if (savedState != null) {
            registry.b = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        }
        lifecycle.a(new SavedStateRegistry$1(registry));
        registry.c = true;
    }

    public void b(Bundle outBundle) {
        a_2 registry = b;
        Bundle components = new Bundle();
        Bundle restored = registry.b;
        if (restored != null) {
            components.putAll(restored);
        }
        // Providers are written after the restored entries, so a provider's fresh bundle replaces
        // a restored one with the same key.
        IterableMap.EntryIterator iterator = registry.a.entryIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            components.putBundle((String) entry.getKey(), ((a_2.b_2) entry.getValue()).a());
        }
        outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
    }
}
