/*
 * Writes a string to a file as UTF-8 text, creating the file's folder first.
 */
package com.lorsavia.android.HealthDataManagement.service.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes plain-text cache files as UTF-8, the form readCache reads when no cipher applies.
 */
public class CacheWriter {

    public static void writeToFile(String data, String path) throws IOException {
        File file = new File(path);
        File folder = file.getParentFile();
        // A bare file name has no parent, so there is no folder to create.
        if (folder != null) {
            folder.mkdirs();
        }
        // Opening the stream truncates an existing file, so the old content is gone even if the
        // write then fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(data);
        } finally {
            writer.close();
        }
    }
}
