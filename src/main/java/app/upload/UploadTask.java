package app.upload;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import ma.a_2;
import ma.b_2;
import ma.c_2;
import ma.d_2;
import ma.e_2;
import ma.f_2;
import ma.h_2;
import ma.i_2;

/**
 * Drives one resumable upload of a file through a session from the creator, sending the body as a
 * series of PATCH requests.
 */
public class UploadTask extends e_2 {

    public final File file;
    public final d_2 creator;
    public final h_2 request;

    public UploadTask(FileLocator locator, File file, d_2 creator, h_2 request) {
        this.file = file;
        this.creator = creator;
        this.request = request;
    }

    @Override
    public void a() throws b_2, IOException {
        file.getName();
        i_2 session;
        try {
            // The first call attempts to resume; any a_2 or c_2 failure falls back to creating a
            // fresh session instead.
            session = creator.c(request);
        } catch (a_2 | c_2 e) {
            session = creator.a(request);
        } catch (b_2 e) {
            // An upload the server no longer knows (404) is created anew
            HttpURLConnection connection = e.c;
            // Only a 404 response is treated as recoverable here; a null connection or any other
            // status rethrows the original failure.
            if (connection == null || connection.getResponseCode() != 404) {
                throw e;
            }
            session = creator.a(request);
        }
        // One 1 MiB buffer is shared by every request in this session; each read is capped at this
        // length.
        session.f = new byte[1048576];
        int read;
        do {
            long uploadSize = request.a;
            if (session.h == null) {
                // Open a new PATCH connection for the next request payload
                session.g = 10485760;
                f_2 input = session.b;
                input.c = input.b;
                // Marking with the same 10 MiB limit lets the stream be reset to the start of this
                // request's payload.
                input.a.mark(10485760);
                HttpURLConnection connection = session.h = (HttpURLConnection) session.a.openConnection();
                session.d.b(connection);
                // The header carries the running byte count, so each new request tells the server
                // where its bytes begin.
                session.h.setRequestProperty("Upload-Offset", Long.toString(session.c));
                session.h.setRequestProperty("Content-Type", "application/offset+octet-stream");
                session.h.setRequestProperty("Expect", "100-continue");
                try {
                    session.h.setRequestMethod("PATCH");
                } catch (ProtocolException e) {
                    // When PATCH is rejected as a method, the request goes out as POST and the
                    // override header names the intended method.
                    session.h.setRequestMethod("POST");
                    session.h.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                }
                session.h.setDoOutput(true);
                session.h.setChunkedStreamingMode(0);
                try {
                    session.i = session.h.getOutputStream();
                } catch (ProtocolException e) {
                    // A response code other than -1 means the server already answered; that case
                    // goes through session.a() before the exception is rethrown.
                    if (session.h.getResponseCode() != -1) {
                        session.a();
                    }
                    throw e;
                }
            }
            int toRead = Math.min(session.f.length, session.g);
            f_2 input = session.b;
            read = input.a.read(session.f, 0, toRead);
            input.b += read;
            if (read != -1) {
                session.i.write(session.f, 0, read);
                session.i.flush();
                session.c += read;
                session.g -= read;
                // Once the per-request budget is used up, session.b() is called, and the next pass
                // opens a new connection.
                if (session.g <= 0) {
                    session.b();
                }
            }
        } while (read > -1);
        // Reached only once the input reports end of stream (-1).
        session.a();
    }
}
