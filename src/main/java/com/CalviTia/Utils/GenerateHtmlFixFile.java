/*
 * Writes a small HTML file named main.html next to a content item's entry point; the page's script
 * sends the browser straight to that entry file. generateHtmlFile splits the content's entry-point
 * path into a directory and a file name and passes both to generateFile. generateFile leaves any
 * existing main.html untouched. It reports failures only by printing stack traces.
 */
package com.CalviTia.Utils;

import com.CalviTia.Entities.Content;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateHtmlFixFile {
    final Logger LOG = LoggerFactory.getLogger(GenerateHtmlFixFile.class);
    /**
     * The %s is filled with the entry file name, so the redirect is relative to the folder that
     * holds main.html.
     */
    private final String htmlData = "<!doctype html><html><head><title>tittle</title>" +
            "<script>window.location='%s';</script><body></body></html>";

    public GenerateHtmlFixFile() {
    }

    private void generateFile(String fileName, String entryPoint, String path) {
        LOG.debug(String.format("generateFile started with fileName: %s , entryPoint: %s , path: %s ",
                fileName, entryPoint, path));
        File file;

        FileOutputStream fileOutputStream;
        OutputStream outputStream;
        file = new File(path + File.separator + fileName);
        // An existing file is never overwritten, so later changes to the entry point do not reach
        // a file that is already there.
        if (file.exists()) {
            LOG.info("Html file already exists, exiting generateFile method");
            return;
        }
        try {
            fileOutputStream = new FileOutputStream(file);
            outputStream = new BufferedOutputStream(fileOutputStream);
            // Escape the entry point so it stays inside the JavaScript string literal
            String escapedEntryPoint = entryPoint.replace("\\", "\\\\").replace("'", "\\'");
            // getBytes uses the platform default charset, so non-ASCII entry names are encoded
            // with it.
            byte[] bytes = String.format(htmlData, escapedEntryPoint).getBytes();
            try {
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing again in finally covers a write failure; on the success path the streams
                // are already closed.
                try {
                    outputStream.close();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * generatehtmlFile. This method will generate the Fix file in the correct path
     * if the entry point string starts with "/" it is stripped before building the path
     *
     * @param synchronizedContent content whose entry point and file path are used
     */
    public void generateHtmlFile(Content synchronizedContent) {
        String fileName = "main.html";
        // Text after the last slash, e.g. "/app/web/index.html" gives "index.html"; with no slash,
        // lastIndexOf is -1 and the whole string is kept.
        String entryPoint = synchronizedContent.getEntryPoString().substring(synchronizedContent.getEntryPoString().lastIndexOf("/") + 1);
        if (synchronizedContent.getEntryPoString().startsWith("/")) {
            // This changes the passed Content itself, so the caller sees the entry point without
            // its leading slash.
            synchronizedContent.setEntryPoString(synchronizedContent.getEntryPoString().substring(1));
        }
        // Continuing the example with filePath "/data/c/", the directory is "/data/c/" +
        // "app/web/" = "/data/c/app/web/"; with no slash in the entry point, the directory is
        // filePath alone.
        String path = synchronizedContent.getFilePath() + synchronizedContent.getEntryPoString().substring(0, synchronizedContent.getEntryPoString().lastIndexOf("/") + 1);
        generateFile(fileName, entryPoint, path);
    }
}
