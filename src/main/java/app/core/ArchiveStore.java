/*
 * Handles files on device storage: it checks whether a path exists, finds the app's data directory
 * on removable storage, unzips an archive into a directory and writes a string to a text file.
 * extractArchive is the main path. It checks the archive and the destination, decrypts a ".enc"
 * archive with ConcealFileCipher, then streams each zip entry to disk once its canonical path is
 * confirmed to stay inside the destination. The Context given to the constructor is used by the
 * storage lookup and by decryption. The methods keep no other state between calls.
 */
package app.core;

import android.content.Context;

import app.files3.ConcealFileCipher;
import app.files3.ExternalStorage;
import logging.Logger;
import app.util3.StringUtils2;
import config.AnswerTypes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveStore {
    public final Context context;

    public ArchiveStore(Context context) {
        this.context = context;
    }

    public boolean fileExists(String path) throws Exception {
        return new File(path).exists();
    }

    /**
     * Takes the part of the app's external directory path from "Android/data/" onward and places
     * it under the removable storage root. For example, ".../0/Android/data/x/files" becomes
     * "<removable>/Android/data/x/files". It throws when that directory does not exist, and
     * substring throws when the path has no "Android/data/" segment, because indexOf then returns
     * -1.
     */
    public String resolveDataPath() throws Exception {
        String absolutePath = ExternalStorage.getAppExternalDir(this.context).getAbsolutePath();
        String str = "Android" + File.separator + "data" + File.separator;
        String substring = absolutePath.substring(absolutePath.indexOf(str));
        File file = new File(ExternalStorage.findRemovableStoragePath(this.context) + File.separator + substring);
        file.getAbsolutePath();
        file.exists();
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        throw new Exception();
    }

    /**
     * Unzips archivePath into destinationPath, creating the directory if needed. A ".enc" archive
     * is decrypted to a sibling file first, and that file is removed once the unzip ends.
     */
    public void extractArchive(String archivePath, String destinationPath) throws Exception {
        // Stays null for a plain archive; the finally block deletes this file only when it was
        // set.
        File decryptedFile;
        if (!fileExists(archivePath)) {
            throw new Exception("File at specified archive location (" + archivePath +
                    ") does not exist.");
        } else if (!StringUtils2.isEmpty(destinationPath)) {
            File destinationDir = new File(destinationPath);
            if (!destinationDir.exists() && !destinationDir.mkdirs()) {
                throw new Exception("Error on creating destination directory (" +
                        destinationPath + ")");
            }
            // Catches a destination that already exists as a regular file, which mkdirs would not
            // have replaced.
            if (!new File(destinationPath).isDirectory()) {
                throw new Exception("Destination directory (" + destinationPath +
                        ") is not a valid directory.");
            }
            byte[] buffer = new byte[1024];
            try {
                // encrypted archives are first decrypted next to the original and unzipped from there
                if (archivePath.endsWith(".enc")) {
                    File encryptedFile = new File(archivePath);
                    // Every ".enc" in the absolute path is removed, so "/x/data.zip.enc" decrypts
                    // to "/x/data.zip" in the same folder.
                    File plainFile = new File(encryptedFile.getAbsolutePath().replace(".enc", ""));
                    ConcealFileCipher.decrypt(this.context, encryptedFile, plainFile, false);
                    decryptedFile = plainFile;
                    // From here on the zip is read from the decrypted copy instead of the
                    // encrypted file.
                    archivePath = plainFile.getAbsolutePath();
                } else {
                    decryptedFile = null;
                }
            } catch (Exception e) {
                Logger.logException(e,
                        new StringBuilder("(AndroidFileSPI) Exception in zip decryption = "), "sdcardd");
                throw e;
            }
            // The check uses the canonical form, so ".." parts and links are resolved before
            // comparing. The separator is added to the prefix so that a sibling such as "/out2"
            // does not pass as being inside "/out".
            String canonicalDestination = destinationDir.getCanonicalPath();
            String destinationPrefix = canonicalDestination.endsWith(File.separator) ? canonicalDestination
                    : canonicalDestination + File.separator;
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(archivePath));
            try {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                while (nextEntry != null) {
                    String name = nextEntry.getName();
                    File entryFile = new File(destinationPath + File.separator + name);
                    String canonicalEntry = entryFile.getCanonicalPath();
                    // An entry may resolve to the destination itself, such as "./". Anything else
                    // must lie below destinationPrefix, or the whole unzip stops with an
                    // exception.
                    if (!canonicalEntry.equals(canonicalDestination) && !canonicalEntry.startsWith(destinationPrefix)) {
                        throw new Exception("Zip entry (" + name + ") is outside of the destination directory.");
                    }
                    String parent = entryFile.getParent();
                    if (!StringUtils2.isEmpty(parent)) {
                        // Parent folders are created even when the zip has no directory entry for
                        // them or lists it later. The mkdirs result is not checked.
                        new File(parent).mkdirs();
                    }
                    if (!nextEntry.isDirectory()) {
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(entryFile);
                            while (true) {
                                int read = zipInputStream.read(buffer);
                                // read returns -1 at the end of the current entry, and that ends
                                // the copy for this entry.
                                if (read <= 0) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable th) {
                            // The output file is closed before the failure is passed on, so a
                            // failed entry does not leave a handle open.
                            AnswerTypes.closeQuietly(fileOutputStream);
                            throw th;
                        }
                        AnswerTypes.closeQuietly(fileOutputStream);
                    } else {
                        entryFile.mkdir();
                    }
                    nextEntry = zipInputStream.getNextEntry();
                }
                zipInputStream.closeEntry();
                zipInputStream.close();
            } catch (Exception e2) {
                // Any failure inside the loop is rethrown unchecked with only the message. The
                // stream is closed and the decrypted copy is deleted in the finally block.
                throw new RuntimeException(e2.getMessage());
            } finally {
                try {
                    zipInputStream.close();
                } catch (Exception ignored) {
                }
                if (decryptedFile != null) {
                    // Runs after both success and failure, so the decrypted plaintext copy is
                    // removed in either case; the result of delete is ignored.
                    decryptedFile.delete();
                }
            }
        } else {
            throw new Exception("Destination filepath string is empty, must point to a valid directory.");
        }
    }

    /**
     * Replaces any existing content, because FileWriter is opened without append, and encodes with
     * the platform default charset. Closing the BufferedWriter flushes its buffer into the file.
     */
    public void writeTextFile(String path, String content) throws Exception {
        File file = new File(path);
        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
        } catch (Throwable th) {
            // If FileWriter construction failed, both references are still null and there is
            // nothing to close.
            if (bufferedWriter != null && fileWriter != null) {
                bufferedWriter.close();
                fileWriter.close();
            }
            throw th;
        }
        bufferedWriter.close();
        fileWriter.close();
    }
}
