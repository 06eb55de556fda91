package links;

import java.io.File;
import java.util.Locale;

import app.filepath.PathResolver;

/**
 * Tells links apart by their scheme and file extension (case-insensitive; a query or fragment
 * after the path is ignored).
 */
public final class LinkUtils {
    public static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".m4v", ".mkv", ".webm", ".avi", ".mov"};

    private LinkUtils() {
    }

    /**
     * Whichever of '?' or '#' comes first ends the path: "Clip.MP4?t=1#x" gives "clip.mp4", and
     * "a.pdf#p?x" gives "a.pdf". Locale.ROOT keeps the lowercasing the same in every device
     * locale.
     */
    public static String path(String url) {
        String s = url.toLowerCase(Locale.ROOT);
        int end = s.length();
        int query = s.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = s.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return s.substring(0, end);
    }

    public static boolean isLocalFile(String url) {
        // Checks the scheme on the whole link, ignoring case; unlike the extension checks below,
        // it does not cut the query or fragment first.
        return url != null && url.toLowerCase(Locale.ROOT).startsWith("file://");
    }

    public static boolean isMp4(String url) {
        return url != null && path(url).endsWith(".mp4");
    }

    public static boolean is3gp(String url) {
        return url != null && path(url).endsWith(".3gp");
    }

    /**
     * Matches any extension of VIDEO_EXTENSIONS at the end of the cut path, so "movie.WEBM?x=1" is
     * a video link, while a link whose path has no known ending is not.
     */
    public static boolean isVideoLink(String url) {
        if (url == null) {
            return false;
        }
        String p = path(url);
        for (String extension : VIDEO_EXTENSIONS) {
            if (p.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A local link ("file://...") as the question gives it (BaseView.getName has already put its
     * path under the external storage or webapp root), normalized; throws when a path placeholder
     * cannot be resolved.
     */
    public static String resolveLocalPath(String url) throws Exception {
        String separator = File.separator;
        String path = PathResolver.normalizePath(url.substring("file://".length()), separator);
        // The resolver is always handed a path that starts with the platform separator: "sdcard/x"
        // becomes "/sdcard/x".
        if (!path.startsWith(separator)) {
            path = separator + path;
        }
        // Both null arguments are passed as given, and the scheme is put back in front of the
        // resolved path.
        return "file://" + PathResolver.resolvePath(path, null, null, separator);
    }

    /**
     * Ignores case and any query, so "Doc.PDF?page=2" counts as a PDF link.
     */
    public static boolean isPdfLink(String url) {
        return url != null && path(url).endsWith(".pdf");
    }
}
