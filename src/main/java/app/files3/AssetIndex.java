package app.files3;

import android.content.res.AssetManager;

import app.util3.StringUtils2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Each line of the index is one entry whose first character is a type flag and whose remainder is
 * the asset path, so "Dimg" yields a directory named "img".
 */
public final class AssetIndex {
	/* Each line here is an entry. If the first character of the line is "D",
	 * the entry refers to a directory, otherwise to a plain file. The rest of
	 * the line is the relative path to the file or directory in the assets.
	 */

	public final ArrayList<Entry> entries = new ArrayList<Entry>();

	public AssetIndex(AssetManager mgr) {
		Scanner sc = null;
		InputStream in = null;

		try {
			in = mgr.open("assets.index");
			sc = new Scanner(new BufferedInputStream(in));

			while (sc.hasNextLine()) {
				String l = sc.nextLine();

				// Blank lines are skipped because substring(1) needs at least one character; any
				// non-"D" flag makes a plain file entry.
				if (!StringUtils2.isEmpty(l))
					entries.add(new Entry(l.substring(1), l.startsWith("D")));
			}

			// Both streams are nulled after closing so the finally block only closes them again
			// when reading stopped early.
			sc.close();
			sc = null;

			in.close();
			in = null;
		} catch (IOException e) {
			/* Ignore this. */
		} finally {
			if (sc != null) sc.close();
			if (in != null) try {
				in.close();
			} catch (IOException e) {
				/* Ignore this. */
			}
		}
	}

	/**
	 * Lists a set of entries that belong to the same parent directory.
	 * 
	 * @param parent The parent directory path. Specify <i>null</i> to list
	 *     all entries.
	 * @param type <b>0</b> to list only directories, <b>1</b> to list files,
	 *     anything else to list both.
	 * @return A list of entries; possibly empty.
	 */
	public final String[] list(
		final String parent, final byte type
	) {
		final ArrayList<String> entryList = new ArrayList<String>();

		if (entries != null && entries.size() > 0) {
			for (Entry e : entries) {
				// Type 0 keeps directories, type 1 keeps files, any other value keeps both.
				if ((e.directory && type == 1) || (!e.directory && type == 0))
					continue;

				String p = e.name;

				if (!StringUtils2.isEmpty(parent)) {
					// Only names strictly longer than the parent are kept, and one extra character
					// is cut for the separator: parent "a" and entry "a/b" give "b".
					if (!StringUtils2.isEmpty(p) && p.startsWith(parent + "/") && p.length() > parent.length() + 1)
						entryList.add(p.substring(parent.length() + 1));
				} else {
					entryList.add(p);
				}
			}
		}

		return entryList.toArray(new String[]{});
	}

	public class Entry {
		public String name;
		public boolean directory;

		public Entry(

			final String name, final boolean directory
		) {
			this.name = name;
			this.directory = directory;
		}
	}
}
