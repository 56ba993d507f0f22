/*
 * Saves and reads text files under the app's private files directory, in two subfolders: one for
 * programs named by the caller and one for a single fixed-name language file. The public methods
 * only choose the folder and name, then delegate to writeFile, readFile or deleteFile, and
 * getProgramsList lists the programs folder. Failures come back as values, not exceptions: false
 * from write and delete, text read so far (usually empty) from read, and an empty list from
 * listing.
 */
package com.google.blockly.android.webview.storage;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class StorageAccess {

    /**
     * Folder names are relative to getFilesDir(). The language file always has the same name, so
     * only one language is stored.
     */
    private final static String programsFolder = "vplPrograms";
    private final static String languageFolder = "vplLanguage";
    private final static String languageFileName = "robotito_vpl_language";

    Context mContext;

    public StorageAccess(Context c) {
        mContext = c;
    }

    /**
     * The name is used exactly as given, with no extension added, and an existing file of that
     * name is overwritten.
     */
    public boolean writeProgram(String sFileName, String sBody) {
        return writeFile(programsFolder, sFileName, sBody);
    }

    public boolean writeLanguage(String language) {
        return writeFile(languageFolder, languageFileName, language);
    }

    public String readProgram(String sFileName) {
        return readFile(programsFolder, sFileName);
    }

    public String readLanguage() {
        return readFile(languageFolder, languageFileName);
    }

    public boolean deleteProgram(String sFileName) {
        return deleteFile(programsFolder, sFileName);
    }

    /**
     * The folder is created on first write. If mkdir fails, the FileWriter below throws and the
     * method returns false.
     */
    private boolean writeFile(String folder, String sFileName, String sBody) {
        boolean writeOK = true;

        File dir = new File(mContext.getFilesDir(), folder);
        if (!dir.exists()) {
            dir.mkdir();
        }

        try {
            File file = new File(dir, sFileName);
            // Without the append flag, FileWriter truncates the file, so the body fully replaces
            // earlier contents.
            FileWriter writer = new FileWriter(file);
            writer.append(sBody);
            writer.flush();
            writer.close();

        } catch (Exception e) {
            writeOK = false;
            e.printStackTrace();
        }

        return writeOK;
    }

    /**
     * Lines are appended with no separator, so a file holding "a\nb" reads back as "ab". A missing
     * file is logged and gives "".
     */
    private String readFile(String folder, String sFileName) {
        String path = mContext.getFilesDir() + "/" + folder + "/" + sFileName;
        File file = new File(path);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        } catch (FileNotFoundException e) {
            Log.e("Error", "No se encuentra el archivo: " + sFileName);
        } catch (IOException e) {
            Log.e("Error", "Error al leer archivo del storage: " + sFileName);
        }

        // If reading fails midway, the lines appended before the failure are still returned.
        return text.toString();
    }

    /**
     * Returns false if the folder or the file does not exist, or if delete refuses.
     */
    private boolean deleteFile(String folder, String sFileName) {
        boolean deleteOK = false;
        try {
            File dir = new File(mContext.getFilesDir(), folder);
            if (dir.exists()) {
                File file = new File(dir, sFileName);
                deleteOK = file.delete();
            }
        } catch (Exception e) {
            deleteOK = false;
            e.printStackTrace();
        }

        return deleteOK;
    }

    /**
     * listFiles returns null when the folder has never been written, which leaves the list empty.
     * Every ".txt" in a name is removed, so "casa.txt" becomes "casa".
     */
    public ArrayList<String> getProgramsList() {
        ArrayList<String> progList = new ArrayList<>();

        String path = mContext.getFilesDir() + "/" + programsFolder;
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                progList.add(f.getName().replace(".txt", ""));
            }
        }

        return progList;
    }
}
