package app.loader;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.LifecycleOwner;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class LoaderStore {

	/**
	 * The owner must be both a LifecycleOwner and a ViewModelStoreOwner; the store is built from that owner's
	 * view model store.
	 */
	public static <T extends LifecycleOwner & ViewModelStoreOwner> LoaderStore create(T owner) {
		return new LoaderStoreImpl(owner, owner.getViewModelStore());
	}

	@Deprecated
	public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
}
