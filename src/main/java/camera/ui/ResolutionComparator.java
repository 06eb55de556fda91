package camera.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Size;

import java.util.Comparator;

/**
 * Compares two {@code Size}s based on their areas.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ResolutionComparator implements Comparator
{
    @Override
    public int compare(Object lhs,Object rhs)
    {
    	Size size1 = (Size)lhs;
    	Size size2 = (Size)rhs;
    	
        // We cast here to ensure the multiplications won't overflow
        return Long.signum	((long)size1.getWidth() * size1.getHeight()
        					-(long)size2.getWidth() * size2.getHeight());
    }
}
