/*
 * Extracts a zip archive into a folder on the calling thread and reports success as a boolean. It
 * creates the destination if needed and sets the password when the archive is encrypted. It then
 * checks that every entry path stays inside the destination before extracting anything. Any
 * ZipException, including a rejected entry or a wrapped IOException from path resolution, makes it
 * return false.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Extracts all entries of a (possibly encrypted) zip file into a destination folder.
 */
public class ExtractAllFilesWithInputStreams {

    /**
     * Blocks until extraction ends, because setRunInThread is not used here, so it should not be
     * called on the UI thread.
     */
    public static boolean unzip(String source, String destination, String password) {
        boolean result;
        try {
            File destinationFile = new File(destination);
            if (!destinationFile.exists()) {
                if (destinationFile.mkdirs()) {
                    Log.i("Create folder before extract");
                }
            }
            ZipFile zipFile = new ZipFile(source);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            zipFile.getProgressMonitor();
            checkEntries(zipFile, destinationFile);
            zipFile.extractAll(destination);
            // Reached only when extractAll returns without throwing.
            result = true;
        } catch (ZipException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private static void checkEntries(ZipFile zipFile, File destination) throws ZipException {
        try {
            // Same rule as MainActivity.checkEntries: each canonical target must equal the base or
            // start with the base plus a separator, so "../" entries are rejected before any file
            // is written.
            String base = destination.getCanonicalPath();
            for (Object header : zipFile.getFileHeaders()) {
                String name = ((FileHeader) header).getFileName();
                String target = new File(destination, name).getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                    throw new ZipException("Entry outside destination: " + name);
                }
            }
        } catch (IOException e) {
            // Wrapping lets unzip's single ZipException catch handle path-resolution errors as a
            // failed extraction.
            throw new ZipException(e);
        }
    }

}
