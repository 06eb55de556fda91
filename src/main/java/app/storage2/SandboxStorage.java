/*
 * Provides a private sandbox folder as a TokenSource. getUser returns the folder path, password
 * and token are always null, and reset empties the folder.
 */
package app.storage2;

import android.content.Context;

import app.files3.FileUtils;
import app.service.TokenSource;

import java.io.File;

public class SandboxStorage implements TokenSource
{
    public final File dir;

    public SandboxStorage(Context context) throws Exception {
        String str = "";
        File dir0 = context.getFileStreamPath(str);
        // mkdir creates one level only and its result is not checked, so the folder may still be
        // missing after construction.
        dir = new File(dir0, "sandbox"); // private
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    @Override
    public String getUser() throws Exception {
        return dir.getAbsolutePath();
    }

    @Override
    public String getPassword() throws Exception {
        return null;
    }

    @Override
    public String getToken() throws Exception {
        return null;
    }

    @Override
    public void reset() throws Exception {
        FileUtils.clearDirectory(dir);
    }
}
