/*
 * Filters a directory listing down to one document's files by name.
 */
package app.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of one document: the given name with any file extension ("name.pdf",
 * "name.pdf.enc") or without one.
 */
public class FileNameFilter implements FilenameFilter {
    public final String name;

    public FileNameFilter(String name) {
        this.name = name;
    }

    @Override
    public boolean accept(File dir, String fileName) {
        // The dot is required: for "report", "report.pdf" passes but "reports.pdf" does not.
        return fileName.equals(name) || fileName.startsWith(name + ".");
    }
}
