/*
 * Handle that opens output and input streams and closes, each possibly throwing IOException.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamHandle {
    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    void close() throws IOException;
}
