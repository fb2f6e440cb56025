package com.CalviTia.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpacks a zip into a folder, and packs a folder's contents into a zip. Failures are logged and
 * answered as false.
 */
public class Unzipper {

	private static final Logger LOG = LoggerFactory.getLogger(Unzipper.class);

	/** Extracts every entry of zipPath under destDir, creating the folders it needs. */
	public boolean unzip(String zipPath, String destDir) {
		File dest = new File(destDir);
		dest.mkdirs();
		try {
			String destRoot = dest.getCanonicalPath() + File.separator;
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
			try {
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					File target = new File(dest, entry.getName());
					if (!target.getCanonicalPath().startsWith(destRoot)) {
						LOG.warn("skipping zip entry outside the folder: " + entry.getName());
						continue;
					}
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						copy(zin, out);
					} finally {
						out.close();
					}
				}
			} finally {
				zin.close();
			}
			return true;
		} catch (IOException e) {
			LOG.error("could not unzip " + zipPath + " to " + destDir, e);
			return false;
		}
	}

	/**
	 * Packs the files under srcDir (names relative to it) into the zip file zipPath. A trailing "/"
	 * on zipPath is dropped, as java.io.File does, so the zip is the file of that name.
	 */
	public boolean zipFolder(String srcDir, String zipPath) {
		File src = new File(srcDir);
		File zip = new File(zipPath);
		if (zip.getParentFile() != null) {
			zip.getParentFile().mkdirs();
		}
		try {
			ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
			try {
				addToZip(zout, src, "");
			} finally {
				zout.close();
			}
			return true;
		} catch (IOException e) {
			LOG.error("could not zip " + srcDir + " to " + zipPath, e);
			return false;
		}
	}

	private void addToZip(ZipOutputStream zout, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("not a folder: " + dir);
		}
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				zout.putNextEntry(new ZipEntry(name + "/"));
				zout.closeEntry();
				addToZip(zout, file, name + "/");
			} else {
				zout.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(file);
				try {
					copy(in, zout);
				} finally {
					in.close();
				}
				zout.closeEntry();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
