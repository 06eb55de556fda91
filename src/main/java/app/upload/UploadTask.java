package app.upload;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import io.tus.java.client.FingerprintNotFoundException;
import io.tus.java.client.ProtocolException;
import io.tus.java.client.ResumingNotEnabledException;
import io.tus.java.client.TusClient;
import io.tus.java.client.TusExecutor;
import io.tus.java.client.TusUpload;
import io.tus.java.client.TusUploader;

/**
 * Drives one resumable upload of a file through a session from the creator, sending the body as a
 * series of PATCH requests.
 */
public class UploadTask extends TusExecutor {

    public final File file;
    public final TusClient creator;
    public final TusUpload request;

    public UploadTask(FileLocator locator, File file, TusClient creator, TusUpload request) {
        this.file = file;
        this.creator = creator;
        this.request = request;
    }

    @Override
    protected void makeAttempt() throws ProtocolException, IOException {
        file.getName();
        TusUploader session;
        try {
            // The first call attempts to resume; a missing fingerprint or disabled resuming falls
            // back to creating a fresh session instead.
            session = creator.resumeUpload(request);
        } catch (FingerprintNotFoundException | ResumingNotEnabledException e) {
            session = creator.createUpload(request);
        } catch (ProtocolException e) {
            // An upload the server no longer knows (404) is created anew
            HttpURLConnection connection = e.getCausingConnection();
            // Only a 404 response is treated as recoverable here; a null connection or any other
            // status rethrows the original failure.
            if (connection == null || connection.getResponseCode() != 404) {
                throw e;
            }
            session = creator.createUpload(request);
        }
        // One 1 MiB buffer is shared by every request in this session; each read is capped at this
        // length.
        session.setChunkSize(1048576);
        int read;
        do {
            // Each chunk goes out in a PATCH request (POST with X-HTTP-Method-Override where PATCH
            // is refused) that carries its Upload-Offset; a new request opens after 10 MiB.
            read = session.uploadChunk();
        } while (read > -1);
        // Reached only once the input reports end of stream (-1).
        session.finish();
    }
}
