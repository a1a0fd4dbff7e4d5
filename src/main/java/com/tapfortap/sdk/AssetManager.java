/*
 * Stores server-sent assets as files named "tft-" plus a key in the directory given to initialize,
 * and keeps the asset version in the "tft-version" file. writeAssets writes every asset before the
 * version, and getVersion supplies the asset_version that each request reports. Every name goes
 * through getFile, which rejects names that resolve outside the directory and creates missing
 * files empty.
 */
package com.tapfortap.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class AssetManager {

    private static final String TAG = AssetManager.class.getName();

    private static File cacheDir;

    static void initialize(File cacheDirectory) {
        cacheDir = cacheDirectory;
    }

    /**
     * Returns the path even when no asset was ever written, because getFile creates an empty file
     * for it.
     */
    static String getAssetFor(String fileName) throws IOException {
        return getFile(fileName).getAbsolutePath();
    }

    /**
     * The version is written only after every asset succeeds, so a failure partway through keeps
     * the old version.
     */
    static void writeAssets(String version, JSONObject assets) throws JSONException, IOException {
        Iterator<?> it = assets.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            String javascript = assets.getString(key);
            write(key, javascript);
        }
        writeVersion(version);
    }

    static String getVersion() throws IOException {
        return read("version");
    }

    static void writeVersion(String version) throws IOException {
        write("version", version);
    }

    private static void write(String name, String value) throws IOException {
        // FileWriter replaces the existing content instead of appending to it.
        FileWriter fileWriter = new FileWriter(getFile(name));
        try {
            fileWriter.write(value);
        } finally {
            fileWriter.close();
        }
    }

    private static String read(String name) throws IOException {
        return readFile(getFile(name));
    }

    /**
     * Lines are joined with no separator, because readLine drops line endings. For example, a file
     * holding "a\nb" reads back as "ab".
     */
    private static String readFile(File file) throws IOException {
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(file.getAbsolutePath());
            reader = new BufferedReader(fileReader, 8192);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(new String(line.getBytes(), "UTF-8"));
            }
            return stringBuilder.toString();
        } finally {
            if(fileReader != null) fileReader.close();
            if(reader != null) reader.close();
        }
    }

    /**
     * If initialize was not called, the file resolves against the working directory, and the check
     * uses "." as its base. A separator is appended to the base so that a sibling such as "cache2"
     * does not pass a prefix test against "cache". A name like "a/../../x" resolves to the parent
     * of the directory and raises IOException.
     */
    private static File getFile(String name) throws IOException {
        File file = new File(cacheDir, "tft-" + name);
        File base = (cacheDir != null ? cacheDir : new File(".")).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Asset name resolves outside the cache directory: " + name);
        }
        // A missing file is created empty, so getVersion returns "" before any version has been
        // written.
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

}
