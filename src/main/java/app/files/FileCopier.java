/*
 * Recursively mirrors a source tree into a target folder, creating folders on the way. Each file
 * is encrypted with ConcealFileCipher when encryption is on and its type qualifies, decrypted when
 * its name ends in ".enc", and copied unchanged otherwise.
 */
package app.files;

import android.content.Context;

import java.io.File;

import app.files3.ConcealFileCipher;
import app.files3.FileUtils;

// Utility to copy all files within a tree 
public class FileCopier {
  // Types of encryptable files
  public static final String [] ENCRYPTABLE_EXTENSIONS = 
  {
    "pdf",
    "zip"
  };
  
  public static void copyTree(
    Context context, 
    File source, 
    File target, 
    boolean encryptFiles) throws Exception {
    if (source == null)
      throw new Exception("Source folder not set");
    
    if (target == null)
      throw new Exception("Target folder not set");
    
    if (source.isDirectory()) {
      if (!target.exists())
        if (!target.mkdirs()) {
          throw new Exception("Could not create folder " + target);
        }

      String[] children = source.list();
      // Each child recurses with the same name under target, so the target tree repeats the source
      // layout.
      for (int i = 0; i < children.length; i++) {
        copyTree(
          context, 
          new File(source, children[i]), 
          new File(target, children[i]), 
          encryptFiles);
      }
    }
    else {
      // Create parent dirs
      File parent = target.getParentFile();
      if (parent != null && 
         !parent.exists())
        if (!parent.mkdirs()) {
          throw new Exception("Could not create directory " + parent);
        }

      // A source that does not exist is skipped without error, as is any file named "I.dat".
      if (source.exists() && !source.getName().equals("I.dat")) {
        // The encryption check comes first; a ".enc" name yields extension "enc", which is not
        // listed, so such files fall through to decryption.
        if (isEncryptableType(source) && encryptFiles)
          ConcealFileCipher.encrypt(
            context, 
            source, 
            new File(target.getAbsolutePath() + 
              ".enc"), 
            true);
        else if (source.getName().endsWith(".enc"))
          ConcealFileCipher.decrypt(
            context,
            source, 
            new File(target.getAbsolutePath().replace(".enc", 
                                        "")), 
            true);
        else
          FileUtils.copyFile(source, target);
      }
    }
  }
 
  /**
   * Utility to determine whether a file should or 
   * should not be encrypted depending on its type
   * 
   * @param file File
   * @return Whether encryptable type or not
   */
  public static boolean isEncryptableType(File file) throws Exception {
    String fileName = file.getName();
    
    // Files starting with $ are never encrypted
    if (fileName.startsWith("$"))
      return false;
    
    // Text after the last dot; "report.PDF" gives "PDF", which matches ignoring case, while a name
    // without a dot is compared whole.
    String extension = 
      fileName.substring(fileName.lastIndexOf('.') + 1);
    
    for (int i = 0; i < ENCRYPTABLE_EXTENSIONS.length; i++)
      if (extension.equalsIgnoreCase(ENCRYPTABLE_EXTENSIONS[i]))
        return true;
    
    return false;
  }
}
