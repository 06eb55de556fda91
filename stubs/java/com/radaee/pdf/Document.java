package com.radaee.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Radaee PDF library's document (the library is a renderer and not served): it
 * opens a PDF file far enough to count its pages, and renders nothing.
 */
public class Document {

    static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    /** Page count of the open document, 0 when none is open. */
    public int b;
    public String path;

    /**
     * Opens the file at path: 0 for a PDF, -3 for a file that is damaged or no PDF, -10 for one
     * that cannot be read. The password is not needed to count pages.
     */
    public int e(String path, String password) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            return -10;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            return -3;
        }
        int pages = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            pages++;
        }
        this.path = path;
        this.b = pages;
        return 0;
    }

    /** Closes the document. */
    public void a() {
        path = null;
        b = 0;
    }
}
