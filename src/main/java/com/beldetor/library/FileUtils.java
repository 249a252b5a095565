/*
 * Gathers static byte, stream and file helpers: hex formatting, reading a whole stream into memory
 * or into a string, and copying an app database to external storage. Every method is synchronized
 * on the class, so calls from different threads run one at a time. The database copy reports its
 * outcome as a message and path pair instead of throwing.
 */
package com.beldetor.library;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Formatter;

public abstract class FileUtils {

    /**
     * Pairs a readable message with the backup path, which is empty whenever no target file was
     * produced or found.
     */
    public static class CopyResult {
        private String message;
        private String path;

        public CopyResult(String message, String path) {
            this.message = message;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, treated as unsigned. For example, bytes 0x0A
     * and -1 give "0aff", and an empty array gives an empty string.
     */
    public static synchronized String toHex(byte[] raw) {
        Formatter formatter = new Formatter();
        for (byte b : raw)
            formatter.format("%02x", b);
        return formatter.toString();
    }

    /**
     * Reads in 1024-byte chunks until end of stream; the caller still owns and closes the source.
     */
    public static synchronized ByteArrayInputStream bufferStream(InputStream inStream) throws IOException {
        ByteArrayBuffer buffer = new ByteArrayBuffer();
        int current = 0;
        byte[] data = new byte[1024];
        while ((current = inStream.read(data)) > -1)
            buffer.write(data, 0, current);
        buffer.flush();
        return buffer.toInputStream();
    }

    public static synchronized CopyResult copyDatabase(String databaseName, String packageName, String targetPath) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            FileChannel source = null;
            FileChannel destination = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                // File collapses the doubled separators, so package p and name n resolve to
                // data/p/databases/n under the data directory.
                String databasePath = "//data//" + packageName + "//databases//" + databaseName;

                File currentDB = new File(data, databasePath);

                if (!currentDB.exists())
                    return new CopyResult("File " + currentDB.getAbsolutePath() + " does not exists", "");

                // targetPath is appended as plain text, so it needs its own leading separator.
                String exportFolderPath = sd.getAbsolutePath() + targetPath;
                File exportFolder = new File(exportFolderPath);
                // mkdirs returns false for a folder that already exists, so only a path that is
                // still not a directory counts as failure.
                if (!exportFolder.mkdirs() && !exportFolder.isDirectory()) {
                    return new CopyResult("Could not create directory " + exportFolder.getPath(), "");
                }
                File backupDB = new File(exportFolder, databaseName);

                // An existing backup is never overwritten, but its path is still returned.
                if (backupDB.exists())
                    return new CopyResult("File " + backupDB.getAbsolutePath() + " allready exists", backupDB.getAbsolutePath());

                try {
                    source = new FileInputStream(currentDB).getChannel();
                    destination = new FileOutputStream(backupDB).getChannel();
                    destination.transferFrom(source, 0, source.size());
                } finally {
                    if (destination != null)
                        destination.close();
                    if (source != null)
                        source.close();
                }
                return new CopyResult("Database copied to " + backupDB.getAbsolutePath(), backupDB.getAbsolutePath());

            }
            return new CopyResult("External storage not ready", "");
        } catch (Exception e) {
            return new CopyResult("Could not copy database " + e.getMessage(), "");
        }
    }

    /**
     * Decodes with the platform default charset, one character at a time; an empty stream yields
     * an empty string.
     */
    public static synchronized String readText(InputStream inStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(inStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder retval = new StringBuilder();
        for (int c = reader.read(); c != -1; c = reader.read())
            retval.append((char)c);
        return retval.toString();
    }
}
