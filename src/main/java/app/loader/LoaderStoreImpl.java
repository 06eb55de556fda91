/*
 * Keeps the lifecycle owner and view model store that it was made for; dump, a deprecated
 * override, writes one line after the caller's prefix naming the owner and ignores fd and args.
 */
package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The loader store of one owner, kept with the owner's view model store.
 */
public class LoaderStoreImpl extends LoaderStore {

	public final LifecycleOwner owner;
	public final ViewModelStore store;

	public LoaderStoreImpl(LifecycleOwner owner, ViewModelStore store) {
		this.owner = owner;
		this.store = store;
	}

	@Override
	@Deprecated
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		writer.print(prefix);
		writer.print("LoaderStore of ");
		writer.println(owner);
	}
}
