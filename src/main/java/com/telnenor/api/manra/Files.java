/*
 * Small file helpers that log through Logs: they check whether a path exists, create directories
 * with mkdirs, delete a path, and write or read a text file in a folder of external storage. The
 * instance methods set the shared tag field before logging, so one Files object used on several
 * threads can log under another method's tag. readJson returns null when the file cannot be read.
 */
package com.telnenor.api.manra;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class Files {

    String TAG = "Files";

    public boolean exists(File file) {
        tag = TAG + ".Files.exists";
        if (file.exists()) {
            Logs.i(tag, "The file exists", file.toString());
            return true;
        } else {
            Logs.i(tag, "No file", file.toString());
            return false;
        }
    }

    /**
     * Static and silent, unlike the instance exists(File), which logs.
     */
    public static boolean exists(String file) {

        return new File(file).exists();
    }

    String tag;

    public void create(File file) {
        tag = TAG + ".Files.create";
        if (!file.exists()) {
            // mkdirs creates the path and any missing parents as directories, so this never
            // produces a regular file.
            file.mkdirs();
            Logs.i(tag, "The file was created", file.toString());
        } else {
            Logs.i(tag, "The file already exists", file.toString());

        }
    }

    public void delete(File file) {
        tag = TAG + ".Files.delete";
        if (file.exists()) {
            file.delete();
            Logs.i(tag, "The file was deleted", file.toString());

        } else {
            Logs.i(tag, "This file does not already", file.toString());
        }
    }

    public void createJson(String folder, String name, String write) {
        tag = TAG + ".Files.createJson";
        try {
            File root = new File(Environment.getExternalStorageDirectory(), folder);
            if (!root.exists()) {
                root.mkdirs();
                Logs.i(tag, "The file already exists", root.toString());
            }
            File gpxfile = new File(root, name);
            // FileWriter without an append flag truncates an existing file, so each call replaces
            // the whole content; try-with-resources closes the writer even on error.
            try (FileWriter writer = new FileWriter(gpxfile)) {
                writer.append(write);
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public String readJson(String folder, String name) {
        tag = TAG + ".Files.readJson";

        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        String value = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            Logs.i(tag, "The file already exists", "1");

            try {
                FileChannel fc = stream.getChannel();
                // The whole file is mapped read-only and decoded in one step with the platform's
                // default charset.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                /* Instead of using default, pass in a decoder. */
                value = Charset.defaultCharset().decode(bb).toString();
            } finally {
                Logs.i(tag, "The file already exists", "2");
                stream.close();
            }
        } catch (Exception e) {
            // Any failure, including a missing file, is only logged, and value stays null.
            Logs.i(tag, "The file already exists", e.toString());
        }

        Logs.i(tag, "The file already exists", value);
        return value;
    }

}
