package app.filepath;

import java.util.Hashtable;

import app.util3.StringUtils2;

public class PathResolver {

    /**
     * Any of these left after resolution means its location is unavailable and resolvePath throws.
     */
    public static String[] PLACEHOLDERS = new String[]{
            "%SANDBOX%",
            "%SDCARD%",
            "%EXT_SDCARD%",
            "%APP_PACKAGE_NAME%",
            "%EXT_PROPERTIES%",
            "%BACKUPS%",
            "%WEBAPPS%"
    };

    /**
     * Resolves a relative or absolute path by the available path vars.
     *
     * @param path         the path, may be relative or absolute.
     * @param path_prefix  the path prefix in case of relative paths
     * @param pathDefsHash the hash of available path defs, mapping from placeholder to concrete value.
     * @param _suf         the separator that replaces slashes and backslashes
     * @return the resolved absolute path.
     * @throws Exception if a placeholder cannot be resolved
     */
    public static String resolvePath(String path, String path_prefix, Hashtable pathDefsHash, String _suf) throws Exception {

        // Separators are normalized before lookup so placeholders match regardless of slash style.
        String normalizedPath = normalizePath(path, _suf);

        String resolvedPath = StringUtils2.resolveVariables(pathDefsHash, normalizedPath);

        for (int j = 0; j < PLACEHOLDERS.length; j++) {
            if (resolvedPath.contains(PLACEHOLDERS[j])) {
                // The message carries the original path, not the normalized one.
                throw new Exception("Cannot resolve filepath placeholder " + PLACEHOLDERS[j] + " for path " + path + " (The associated media for the filepath placeholder is not available)");
            }
        }


        // A prefix is added only when no variable changed the path, treating it as relative.
        if (StringUtils2.areEqual(normalizedPath, resolvedPath) && !StringUtils2.isEmpty(path_prefix)) {
            // The joined path is normalized again because the prefix may use other separators.
            return normalizePath(path_prefix + normalizedPath, _suf);
        }

        return normalizePath(resolvedPath, _suf);
    }

    /**
     * Normalizes the path string so that it uses consistent separators
     *
     * @param path the path
     * @param _suf the separator to use
     * @return the normalized path
     */
    public static String normalizePath(String path, String _suf) {
        // Null and empty paths are returned unchanged.
        if (StringUtils2.isEmpty(path)) {
            return path;
        }
        // Double slashes are replaced first, so "a//b" becomes one separator rather than two.
        path = StringUtils2.replaceAll(path, "//", _suf);
        path = StringUtils2.replaceAll(path, "/", _suf);
        // The Java literal "\\\\" is two backslashes, replaced before single ones for the same
        // reason.
        path = StringUtils2.replaceAll(path, "\\\\", _suf);
        path = StringUtils2.replaceAll(path, "\\", _suf);
        return path;
    }
}
