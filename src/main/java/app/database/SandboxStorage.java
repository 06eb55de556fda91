/*
 * Acts as a TokenSource backed by a "sandbox" directory in the app's private files area, created
 * at construction if missing. getUser returns that directory's absolute path, reset empties it,
 * and the password and token are always null.
 */
package app.database;

import android.content.Context;

import app.files3.FileUtils;
import app.service.TokenSource;

import java.io.File;

public class SandboxStorage implements TokenSource {

    public final File sandboxDir;

    public SandboxStorage(Context context)
        throws Exception
    {
        // getFileStreamPath with an empty name resolves to the app's files directory itself.
        File sandbox = context.getFileStreamPath("");
        this.sandboxDir = new File(sandbox, "sandbox");
        if ( !sandboxDir.exists() ) sandboxDir.mkdir();
    }

    @Override
    public void reset() throws Exception {
        FileUtils.clearDirectory(sandboxDir);
    }

    @Override
    public String getUser() throws Exception {
        return sandboxDir.getAbsolutePath();
    }

    @Override
    public String getPassword() throws Exception {
        return null;
    }

    @Override
    public String getToken() throws Exception {
        return null;
    }
}
