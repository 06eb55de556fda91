/*
 * Writes the raw bytes of an Image's first plane to a file when run, for use on a worker thread.
 * The Image is closed in every case once the bytes are copied or the write fails. Write errors are
 * printed and not rethrown, so callers get no failure signal.
 */
package camera.ui;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ImageSaver implements Runnable
{
    /**
     * The image whose first plane is written to the file.
     */
    public final Image image;
	
    /**
     * The file we save the image into.
     */
    public final File file;

    public ImageSaver(Image image,File file)
    {
        this.image = image;
        this.file = file;
    }

    @Override
    public void run()
    {
        // The bytes from the buffer's position to its limit are copied into an array first, so the
        // file gets exactly the plane's data.
        ByteBuffer buffer = this.image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        FileOutputStream output = null;
        
        try 
        {
            output = new FileOutputStream(this.file);
            output.write(bytes);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
        	// The image is closed even when opening or writing the file fails, which releases it
        	// back to its source.
        	this.image.close();
            
        	if (null != output) 
        	{
                try 
                {
                    output.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
