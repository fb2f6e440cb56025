/*
 * Computes MD5 digests as 32-character lowercase hexadecimal strings, either for a whole file or
 * for an in-memory byte array. checkMD5 compares an expected digest with the one calculateMD5
 * produces for a file. Both calculators are synchronized static methods, so all calls share the
 * class lock and run one at a time. Failures are mostly logged and reported as a null result, with
 * one exception: a read error while hashing a file is rethrown as a RuntimeException.
 */
package com.CalviTia.Utils;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MD5 {

    static final Logger MD5_LOG = LoggerFactory.getLogger(MD5.class);

    /**
     * Returns false for an empty or null expected digest, a null file, or a file whose digest
     * could not be computed; the comparison ignores case, so an uppercase expected value still
     * matches.
     */
    public static boolean checkMD5(String md5, File updateFile) {
        boolean bResult = false;
        MD5_LOG.info("MD5", "MD5- checkMD5 ++ START/Demarrer ++  :) ");
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            MD5_LOG.error("OkSr - MD5- string empty or updateFile null");
        } else {
            String calculatedDigest = calculateMD5(updateFile);
            if (calculatedDigest == null) {
                MD5_LOG.error("OkSr - MD5- calculatedDigest null");
            } else {
                MD5_LOG.trace("OkSr - MD5- Calculated digest: " + calculatedDigest);
                MD5_LOG.trace("OkSr - MD5- Provided digest: " + md5);
                MD5_LOG.trace("OkSr - MD5- checkMD5 ---END/FIN--- ");
                bResult = calculatedDigest.equalsIgnoreCase(md5);
            }
        }
        return bResult;
    }

    public synchronized static String calculateMD5(File updateFile) {
        String output = null;
        MD5_LOG.info("OkSr - MD5- calculateMD5 ++ START/Demarrer ++  :) ");
        MessageDigest digest;
        try {
            MD5_LOG.trace("OkSr - MD5- calculateMD5 @try#1 ");
            // MD5 is a standard MessageDigest algorithm; the null return below is reached only if
            // the provider lacks it.
            digest = MessageDigest.getInstance("MD5");
            MD5_LOG.trace("OkSr - MD5- calculateMD5 digest : " + digest);
        } catch (NoSuchAlgorithmException e1) {
            MD5_LOG.error("OkSr - MD5- Exception while getting digest", e1);
            e1.printStackTrace();
            return output;
        }
        InputStream is;
        try {
            MD5_LOG.info("OkSr - MD5- calculateMD5 @try#2 ");
            is = new FileInputStream(updateFile);
            MD5_LOG.trace("OkSr - MD5- calculateMD5 InputStream is : " + is);
            MD5_LOG.info("OkSr - MD5- InputStream is.available() ? : " + is.available());
        } catch (FileNotFoundException e) {
            MD5_LOG.error("OkSr - MD5- FileNotFoundException while getting FileInputStream");
            MD5_LOG.error("OkSr - MD5- FileNotFoundException Cause() : ", e.getCause());
            MD5_LOG.error("OkSr - MD5- FileNotFoundException Message : ", e.getMessage());
            MD5_LOG.error("OkSr - MD5- FileNotFoundException while getting FileInputStream", e);
            e.printStackTrace();
            return output;
        } catch (IOException e) {
            MD5_LOG.error("OkSr - MD5- IOException while getting FileInputStream");
            MD5_LOG.error("OkSr - MD5- IOException Cause() : ", e.getCause());
            MD5_LOG.error("OkSr - MD5- IOException Message : ", e.getMessage());
            MD5_LOG.error("OkSr - MD5- IOException while getting FileInputStream", e);
            e.printStackTrace();
            return output;
        }

        int read;
        byte[] buffer = new byte[8192];
        try {
            MD5_LOG.info("OkSr - MD5- calculateMD5 @try#3");
            // Reads in 8192-byte blocks and feeds only the bytes actually read to the digest, so
            // the last partial block is hashed correctly.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0a gives 31 hex
            // digits; the padding below restores the missing "0" to reach 32.
            output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            MD5_LOG.trace("OkSr - MD5- calculateMD5 output : " + output);
        } catch (IOException e) {
            // Unlike the earlier failures, which return null, a read error here reaches the caller
            // as an unchecked exception, and the stream is still closed in finally.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                MD5_LOG.info("OkSr - MD5- calculateMD5 @try#4 ");
                is.close();
                MD5_LOG.trace("OkSr - MD5- calculateMD5 is.close() : ");
            } catch (IOException e) {
                MD5_LOG.error("OkSr - MD5- Exception on closing MD5 input stream", e);
                e.printStackTrace();
            }
            MD5_LOG.info("OkSr - MD5- calculateMD5 ---- END/FIN --- ");
        }
        return output;
    }

    /**
     * Hashes the whole given array and returns it in the same padded hex form as calculateMD5, or
     * null if the MD5 algorithm is unavailable.
     */
    public synchronized static String calculateChunkMD5(byte[] stream) {

        MD5_LOG.info("OkSr - chnkMD5- calculateChunkMD5 ++ START/Demarrer ++  :) ");
        MessageDigest digest;
        try {
            MD5_LOG.trace("OkSr - chnkMD5- calculateChunkMD5 @try#1 ");
            digest = MessageDigest.getInstance("MD5");
            MD5_LOG.trace("OkSr - chnkMD5- calculateChunkMD5 digest : " + digest);
        } catch (NoSuchAlgorithmException e1) {
            MD5_LOG.error("OkSr - chnkMD5- Exception while getting digest", e1);
            e1.printStackTrace();
            return null;
        }
        InputStream is;
        MD5_LOG.info("OkSr - MD5- calculateMD5 @try#2 ");
        is = new ByteArrayInputStream(stream);
        MD5_LOG.trace("OkSr - MD5- calculateMD5 InputStream is; : " + is);

        int read;
        // The array is both the source of the stream and the read buffer, so the single read
        // copies it onto itself and the digest covers all of its bytes.
        byte[] buffer = stream;
        String output = null;
        try {
            MD5_LOG.info("OkSr - chnkMD5- calculateChunkMD5 @try#3");
            // An empty array makes the first read return -1, so the loop ends at once and the
            // result is the digest of zero bytes.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            MD5_LOG.trace("OkSr - chnkMD5- calculateChunkMD5 output : " + output);
        } catch (IOException e) {
            MD5_LOG.error("OkSr - chnkMD5- Unable to process file for MD5", e);
            e.printStackTrace();
        } finally {
            try {
                MD5_LOG.info("OkSr - chnkMD5- calculateChunkMD5 @try#4 ");
                // Closing a ByteArrayInputStream has no effect, so the catch here is reached only
                // because the close signature declares IOException.
                is.close();
                MD5_LOG.trace("OkSr - chnkMD5- calculateChunkMD5 is.close() : ");
            } catch (IOException e) {
                MD5_LOG.error("OkSr - chnkMD5- Exception on closing MD5 input stream", e);
                e.printStackTrace();
            }
            MD5_LOG.info("OkSr - chnkMD5- calculateChunkMD5 ---- END/FIN --- ");
        }
        return output;
    }

}
