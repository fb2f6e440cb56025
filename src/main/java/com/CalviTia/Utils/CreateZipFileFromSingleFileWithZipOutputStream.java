package com.CalviTia.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the zip that a chunked upload sends: either one file as a single entry named after the
 * file, or a whole folder with entry names relative to that folder (so "index.html" of an html
 * folder sits at the root of the zip). An existing file at zipPath is overwritten.
 */
public class CreateZipFileFromSingleFileWithZipOutputStream {

	final Logger LOG = LoggerFactory.getLogger(CreateZipFileFromSingleFileWithZipOutputStream.class);

	private String zipPath;
	private String srcPath;

	public CreateZipFileFromSingleFileWithZipOutputStream(String zipPath, String srcPath) {
		this.zipPath = zipPath;
		this.srcPath = srcPath;
	}

	/**
	 * Zips the file at srcPath into zipPath and returns zipPath.
	 */
	public String zipFile() throws IOException {
		LOG.trace(String.format("zipFile started, src: %s, zip: %s", srcPath, zipPath));
		File src = new File(srcPath);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			addEntry(zos, src, src.getName());
		} finally {
			zos.close();
		}
		return zipPath;
	}

	/**
	 * Zips every file under srcDir into zip and returns zip.
	 */
	public File zipDirectory(File zip, File srcDir) throws IOException {
		LOG.trace(String.format("zipDirectory started, src: %s, zip: %s", srcDir, zip));
		if (!new Unzipper().zipFolder(srcDir.getPath(), zip.getPath())) {
			throw new IOException("could not zip " + srcDir);
		}
		return zip;
	}

	private void addEntry(ZipOutputStream zos, File file, String entryName) throws IOException {
		zos.putNextEntry(new ZipEntry(entryName));
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				zos.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		zos.closeEntry();
	}
}
