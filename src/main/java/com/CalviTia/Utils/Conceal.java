/*
 * Encrypts and decrypts whole directory trees with the Conceal Crypto library. The key is held by
 * a SharedPrefsBackedKeyChain on the given Context. Each public method builds its own Crypto and
 * Entity, checks that native crypto is available, recurses into children first, and then handles
 * the node itself. Plain encryption overwrites each file in place with ciphertext. The HTML
 * variant writes a sibling carrying an "Encrypted" marker and deletes the original. Decryption
 * either mirrors the tree into the app's internal files directory relative to outerPath, or writes
 * the plaintext beside the source with the marker removed. Failures are logged and never thrown to
 * the caller.
 */
package com.CalviTia.Utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Conceal {
    /**
     * Shared by every method here for progress and failure logging.
     */
    final static Logger LOG = LoggerFactory.getLogger(Conceal.class);

    public static void encryptFilesRecursive(File dirPath, Context ctx) {
        LOG.debug("encryptFilesRecursive +++ START +++");
        // The key comes from this Context's shared preferences, so files can only be read back
        // through a keychain over the same preferences.
        Crypto crypto = new Crypto(
                new SharedPrefsBackedKeyChain(ctx),
                new SystemNativeCryptoLibrary());
        // Conceal binds the entity name into the ciphertext, so every decrypt method uses this
        // same name; a different one makes reading fail.
        Entity entity = new Entity("TEST");
        if (!crypto.isAvailable()) {
            LOG.error("==== CRYPTO IS UNAVAILABLE =====");
        } else {
            // Children are handled before the node itself (post-order). A directory node gets only
            // the log line below and no cryptographic work.
            if (dirPath.isDirectory()) {
                for (File child : dirPath.listFiles())
                    encryptFilesRecursive(child, ctx);
            }
            LOG.debug(String.format("==========================directory name: %s", dirPath.getName()));
            if (!dirPath.isDirectory()) {
                FileInputStream fis = null;
                OutputStream fos = null;
                try {

                    // Ciphertext goes to a sibling file named "<path>Encrypted". The original is
                    // then deleted and the sibling renamed onto the original path. On success the
                    // file keeps its name but holds ciphertext. If the rename fails, only the
                    // "Encrypted" file is left, and this is just logged. If the copy fails, the
                    // original is kept and the partial "Encrypted" file is deleted.
                    fis = new FileInputStream(dirPath.getAbsolutePath());
                    LOG.debug(String.format("***********************absolute path: %s", dirPath.getAbsolutePath()));
                    fos = new BufferedOutputStream(
                            new FileOutputStream(dirPath.getAbsolutePath() + "Encrypted"));
                    // The cipher stream wraps the buffered file stream. doCopy closes it, and that
                    // close completes the ciphertext; without the close the output would be
                    // incomplete.
                    OutputStream outputStream = crypto.getCipherOutputStream(fos, entity);
                    doCopy(fis, outputStream);
                    FileManager fm = FileManager.getInstance(Navigator.getInstance(ctx), ctx);
                    // The original is deleted through the FileManager singleton before the rename,
                    // so the original path is free to receive the ciphertext file.
                    fm.deleteCertainFile(dirPath.getAbsolutePath());
                    File encrypted = new File(dirPath.getAbsolutePath() + "Encrypted");
                    boolean doneRenaming = encrypted.renameTo(new File(dirPath.getAbsolutePath()));
                    LOG.debug(String.format("done Renaming: %b", doneRenaming));

                } catch (FileNotFoundException e) {
                    LOG.error("encryption failed - FileNotFoundException e : " + e);
                } catch (Throwable e) {
                    LOG.error("encryption failed - Throwable : " + e);
                    new File(dirPath.getAbsolutePath() + "Encrypted").delete();
                } finally {
                    // doCopy has normally closed both streams already; these second closes cover a
                    // failure part way through, and closeQuietly swallows their IOException.
                    closeQuietly(fis);
                    closeQuietly(fos);
                }

            }
            LOG.debug("encryptFilesRecursive --- END/FIN ---");
        }
    }

    /**
     * Decrypts every file under dirPath into getFilesDir(), keeping the layout below outerPath;
     * the source files stay unchanged.
     */
    public static void decryptFilesRecursive(File dirPath, Context ctx, String outerPath) {
        LOG.debug("decryptFilesRecursive +++ START +++");
        Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(ctx),
                new SystemNativeCryptoLibrary());
        Entity entity = new Entity("TEST");
        if (!crypto.isAvailable()) {
            LOG.error("==== CRYPTO IS UNAVAILABLE =====");
        } else {
            if (dirPath.isDirectory()) {
                for (File child : dirPath.listFiles())
                    decryptFilesRecursive(child, ctx, outerPath);
            }
            // replace() removes every occurrence of outerPath, not only the prefix. Example:
            // outerPath "/sdcard/pack" and file "/sdcard/pack/a/b.txt" give "/a/b.txt", whose
            // target is filesDir + "/" + "/a/b.txt".
            String innerPath = dirPath.getAbsolutePath().replace(outerPath, "");
            LOG.debug(String.format("-------------inner path: %s", innerPath));
            ContextWrapper wrapper = new ContextWrapper(ctx);
            // Directories are recreated under the files directory. Files also create their own
            // missing parents below, so the order of creation does not matter.
            if (dirPath.isDirectory()) {
                File innerDir = new File(wrapper.getFilesDir().toString().concat("/").concat(innerPath));
                LOG.debug(String.format("------------- new dir path: %s", wrapper.getFilesDir().toString().concat("/").concat(innerPath)));
                innerDir.mkdirs();
            } else {
                FileInputStream fis = null;
                OutputStream out = null;
                File f = null;
                try {
                    fis = new FileInputStream(dirPath.getAbsolutePath());
                    // getFreeMemory is called only for this log line; it has no effect on the
                    // copy.
                    LOG.debug(String.format("-------------FREEE MEMORYYYY (DiskSpace)======: %s", getFreeMemory(ctx)));
                    f = new File(wrapper.getFilesDir().toString().concat("/").concat(innerPath));
                    LOG.debug(String.format("-------------new  file name: %s", f.getName()));
                    if (!f.getParentFile().exists()) {
                        LOG.debug("***************PARENT FILE DOESNOT EXIST*****************");
                        f.getParentFile().mkdirs();
                    }

                    LOG.debug(String.format("-------------new decrypted file path: %s", wrapper.getFilesDir().toString().concat("/").concat(innerPath)));
                    InputStream inputStream = crypto.getCipherInputStream(fis, entity);
                    out = new FileOutputStream(f);
                    doCopy(inputStream, out);
                    // Clearing out marks success. If doCopy throws, out is still set, so the
                    // finally block closes it and deletes the partial plaintext file.
                    out = null;
                } catch (FileNotFoundException e) {
                    LOG.error("decryption failed - FileNotFoundException : " + e);
                } catch (Throwable e) {
                    LOG.error("decryption failed - Throwable : " + e);
                } finally {
                    closeQuietly(fis);
                    // f is always assigned before out, so it is non-null whenever out is.
                    if (out != null) {
                        closeQuietly(out);
                        f.delete();
                    }
                }

            }
            LOG.debug("decryptFilesRecursive --- END/FIN ---");
        }
    }

    /**
     * Encrypts only the files that pass the filter below. Each one is written to a sibling path
     * with "Encrypted" before its extension, and the original is then deleted; there is no rename
     * back.
     */
    public static void encryptHtmlFilesRecursive(File dirPath, Context ctx) {
        LOG.debug("encryptHtmlFilesRecursive +++ START +++");
        Crypto crypto = new Crypto(
                new SharedPrefsBackedKeyChain(ctx),
                new SystemNativeCryptoLibrary());
        Entity entity = new Entity("TEST");
        if (!crypto.isAvailable()) {
            LOG.error("==== CRYPTO IS UNAVAILABLE =====");
        } else {
            if (dirPath.isDirectory()) {
                for (File child : dirPath.listFiles())
                    encryptHtmlFilesRecursive(child, ctx);
            }
            LOG.debug(String.format("==========================directory name: %s", dirPath.getName()));
            if (!dirPath.isDirectory()) {
                FileInputStream fis = null;
                OutputStream fos = null;
                try {
                    // && binds tighter than ||, so a file matches if it is an .html file other
                    // than main.html, or if its whole lower-cased absolute path, directories
                    // included, contains any of the four substrings. Example: "/x/images/logo.png"
                    // matches through "image".
                    if (dirPath.getName().endsWith(".html") && !dirPath.getName().equals("main.html")
                            || dirPath.getAbsolutePath().toLowerCase().contains("image")
                            || dirPath.getAbsolutePath().toLowerCase().contains("sound")
                            || dirPath.getAbsolutePath().toLowerCase().contains("script")
                            || dirPath.getAbsolutePath().toLowerCase().contains("js")) {

                        fis = new FileInputStream(dirPath.getAbsolutePath());
                        LOG.debug(String.format("***********************absolute path: %s", dirPath.getAbsolutePath()));
                        //add Encrypted to the filename before the extension
                        String encPath = dirPath.getAbsolutePath();
                        // The marker goes before the last dot of the file name: "/d/page.html"
                        // becomes "/d/pageEncrypted.html"; a name without a dot gets it appended.
                        int pos = dirPath.getAbsolutePath().lastIndexOf(".");
                        // Comparing the dot with the last separator ignores dots in directory
                        // names. Example: in "/d.v/readme" the dot comes before the last '/', so
                        // the marker is appended instead.
                        if (pos > dirPath.getAbsolutePath().lastIndexOf(File.separatorChar)) {
                            encPath = dirPath.getAbsolutePath().substring(0, pos)+"Encrypted."+
                                    dirPath.getAbsolutePath().substring(pos+1);
                        } else {
                            encPath = dirPath.getAbsolutePath() + "Encrypted";
                        }
                        fos = new BufferedOutputStream(
                                new FileOutputStream(encPath));
                        OutputStream outputStream = crypto.getCipherOutputStream(fos, entity);
                        doCopy(fis, outputStream);
                        FileManager fm = FileManager.getInstance(Navigator.getInstance(ctx), ctx);
                        // The original is deleted only after doCopy returns, so a failed copy
                        // keeps it in place.
                        fm.deleteCertainFile(dirPath.getAbsolutePath());
                    }
                } catch (FileNotFoundException e) {
                    LOG.error("encryption failed", e);
                } catch (Throwable e) {
                    LOG.error("encryption failed", e);
                } finally {
                    closeQuietly(fis);
                    closeQuietly(fos);
                }
            }
            LOG.debug("encryptHtmlFilesRecursive --- END/FIN ---");
        }
    }

    /**
     * Applies the same filter as encryptHtmlFilesRecursive. It writes each matching file's
     * plaintext beside it at the path with every "Encrypted" removed, for example
     * "/d/pageEncrypted.html" gives "/d/page.html", and keeps the encrypted source.
     */
    public static void decryptHtmlFilesRecursive(File dirPath, Context ctx, String outerPath) {
        LOG.debug("decryptHtmlFilesRecursive +++ START +++");
        Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(ctx),
                new SystemNativeCryptoLibrary());
        Entity entity = new Entity("TEST");
        if (!crypto.isAvailable()) {
            LOG.error("==== CRYPTO IS UNAVAILABLE =====");
        } else {
            if (dirPath.isDirectory()) {
                for (File child : dirPath.listFiles())
                    decryptHtmlFilesRecursive(child, ctx, outerPath);
            }

            if (!dirPath.isDirectory()) {
                FileInputStream fis = null;
                OutputStream out = null;
                String decFilePath = null;
                try {
                    if (dirPath.getName().endsWith(".html") && !dirPath.getName().equals("main.html")
                            || dirPath.getAbsolutePath().toLowerCase().contains("image")
                            || dirPath.getAbsolutePath().toLowerCase().contains("sound")
                            || dirPath.getAbsolutePath().toLowerCase().contains("script")
                            || dirPath.getAbsolutePath().toLowerCase().contains("js")) {

                        fis = new FileInputStream(dirPath.getAbsolutePath());
                        InputStream inputStream = crypto.getCipherInputStream(fis, entity);
                        //get the new file name
                        decFilePath = dirPath.getAbsolutePath().replace("Encrypted", "");
                        //copy to the new file
                        out = new FileOutputStream(decFilePath);
                        doCopy(inputStream, out);
                        // As in decryptFilesRecursive, clearing out marks success. On failure
                        // decFilePath is already set whenever out is, so the partial file can be
                        // deleted.
                        out = null;

                    }
                } catch (Exception e) {
                    LOG.error("decryption failed: ", e);
                } finally {
                    closeQuietly(fis);
                    if (out != null) {
                        closeQuietly(out);
                        new File(decFilePath).delete();
                    }
                }
            }
            LOG.debug("decryptHtmlFilesRecursive --- END/FIN ---");
        }
    }


    /**
     * Copies through a 64-byte buffer, then flushes and closes both streams. Closing a cipher
     * stream here is what completes encryption or verifies decryption.
     */
    private static void doCopy(InputStream is, OutputStream os) throws IOException {
        LOG.debug("doCopy +++ START +++");
        byte[] bytes = new byte[64];
        int numBytes;
        while ((numBytes = is.read(bytes)) != -1) {
            os.write(bytes, 0, numBytes);
        }
        os.flush();
        os.close();
        is.close();
        LOG.debug("doCopy --- END/FIN ---");
    }

    /**
     * Accepts null so the finally blocks can call it before their streams have been opened.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reports available space on the data partition as available blocks times block size. For
     * example, 1000 blocks of 4096 bytes give 4096000 bytes, formatted into a readable size
     * string.
     */
    private static String getFreeMemory(Context ctx) {
        LOG.debug("getFreeMemory(DiskSpace) +++ START +++");
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        LOG.debug("getFreeMemory(DiskSpace) --- END/FIN --- then return");
        return Formatter.formatFileSize(ctx, availableBlocks * blockSize);
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar". A null name, or a name without a dot, is
     * returned unchanged.
     */
    private static String getFileNameWithoutExtension(String nameWithExt) {
        String nameWithoutExt = nameWithExt;
        if (nameWithExt != null) {
            int pos = nameWithExt.lastIndexOf(".");
            if (pos != -1) {
                nameWithoutExt = nameWithExt.substring(0, pos);
            }
        }

        return nameWithoutExt;
    }

    /**
     * Performs the same per-file steps as encryptFilesRecursive. Children are handed to
     * encryptFilesRecursive, so only the top node runs through this method's body.
     */
    public static void encryptFilesRecursiveExternalDir(File dirPath, Context ctx) {
        LOG.debug("encryptFilesRecursive +++ START +++");
        Crypto crypto = new Crypto(
                new SharedPrefsBackedKeyChain(ctx),
                new SystemNativeCryptoLibrary());
        Entity entity = new Entity("TEST");
        if (!crypto.isAvailable()) {
            LOG.error("==== CRYPTO IS UNAVAILABLE =====");
        } else {
            if (dirPath.isDirectory()) {
                for (File child : dirPath.listFiles())
                    encryptFilesRecursive(child, ctx);
            }
            LOG.debug(String.format("==========================directory name: %s", dirPath.getName()));
            if (!dirPath.isDirectory()) {
                FileInputStream fis = null;
                OutputStream fos = null;
                try {

                    fis = new FileInputStream(dirPath.getAbsolutePath());
                    LOG.debug(String.format("***********************absolute path: %s", dirPath.getAbsolutePath()));
                    fos = new BufferedOutputStream(
                            new FileOutputStream(dirPath.getAbsolutePath() + "Encrypted"));
                    OutputStream outputStream = crypto.getCipherOutputStream(fos, entity);
                    doCopy(fis, outputStream);
                    FileManager fm = FileManager.getInstance(Navigator.getInstance(ctx), ctx);
                    fm.deleteCertainFile(dirPath.getAbsolutePath());
                    File encrypted = new File(dirPath.getAbsolutePath() + "Encrypted");
                    boolean doneRenaming = encrypted.renameTo(new File(dirPath.getAbsolutePath()));
                    LOG.debug(String.format("done Renaming: %b", doneRenaming));


                } catch (FileNotFoundException e) {
                    LOG.error("encryption failed - FileNotFoundException e : " + e);
                } catch (Throwable e) {
                    LOG.error("encryption failed - Throwable : " + e);
                    new File(dirPath.getAbsolutePath() + "Encrypted").delete();
                } finally {
                    closeQuietly(fis);
                    closeQuietly(fos);
                }

            }
            LOG.debug("encryptFilesRecursive --- END/FIN ---");
        }
    }
    /**
     * Mirrors directories under getFilesDir() like decryptFilesRecursive, but writes each file's
     * plaintext to the path outerPath rather than into the files directory.
     */
    public static void decryptFilesRecursiveExternalDir(File dirPath, Context ctx, String outerPath) {
        LOG.debug("decryptFilesRecursiveExternalDir +++ START +++");
        Crypto crypto = new Crypto(new SharedPrefsBackedKeyChain(ctx),
                new SystemNativeCryptoLibrary());
        Entity entity = new Entity("TEST");
        if (!crypto.isAvailable()) {
            LOG.error("==== CRYPTO IS UNAVAILABLE =====");
        } else {
            if (dirPath.isDirectory()) {
                for (File child : dirPath.listFiles())
                    decryptFilesRecursiveExternalDir(child, ctx, outerPath);
            }
            String innerPath = dirPath.getAbsolutePath().replace(outerPath, "");
            LOG.debug(String.format("-------------inner path: %s", innerPath));
            ContextWrapper wrapper = new ContextWrapper(ctx);
            if (dirPath.isDirectory()) {
                File innerDir = new File(wrapper.getFilesDir().toString().concat("/").concat(innerPath));
                LOG.debug(String.format("------------- new dir path: %s", wrapper.getFilesDir().toString().concat("/").concat(innerPath)));
                innerDir.mkdirs();
            } else {
                FileInputStream fis = null;
                OutputStream out = null;
                File f = null;
                try {
                    fis = new FileInputStream(dirPath.getAbsolutePath());
                    LOG.debug(String.format("-------------FREEE MEMORYYYY (DiskSpace)======: %s", getFreeMemory(ctx)));
                    // The target is outerPath itself. When the tree holds several files, each one
                    // is written in turn to that same path, and FileOutputStream truncates it
                    // every time.
                    f = new File(outerPath);
                    LOG.debug(String.format("-------------new  file name: %s", f.getName()));
                    if (!f.getParentFile().exists()) {
                        LOG.debug("***************PARENT FILE DOESNOT EXIST*****************");
                        f.getParentFile().mkdirs();
                    }

                    LOG.debug(String.format("-------------new decrypted file path: %s", wrapper.getFilesDir().toString().concat("/").concat(innerPath)));
                    InputStream inputStream = crypto.getCipherInputStream(fis, entity);
                    out = new FileOutputStream(f);
                    doCopy(inputStream, out);
                    // Clearing out marks success. If the copy fails, the finally block closes out
                    // and deletes f, which here is the outerPath file.
                    out = null;
                } catch (FileNotFoundException e) {
                    LOG.error("decryption failed - FileNotFoundException : " + e);
                    e.printStackTrace();

                } catch (Throwable e) {
                    LOG.error("decryption failed - Throwable : " + e);
                } finally {
                    closeQuietly(fis);
                    if (out != null) {
                        closeQuietly(out);
                        f.delete();
                    }
                }

            }
            LOG.debug("decryptFilesRecursiveExternalDir --- END/FIN ---");
        }
    }




}
