package com.oblevex.justinmobile.obscured;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes text files line by line
 */
public class FileUtils {

    private static final String TAG = LogTag.buildClassTag(AndroidVersionChecker.class);

    /**
     * Reads the lines of a given file. If the file has more than one line the method
     * returns a String array containing all the lines read
     * @param file The file to read
     * @param includeComments will include commented lines
     * @return A String[] with all the lines read
     */
    public static String[] readLines(File file, boolean includeComments) {
        BufferedReader br = null;
        String [] lines = null;
        try {
            if (file != null && file.exists()) {
                br = new BufferedReader(new FileReader(file));
                ArrayList<String> linesList = new ArrayList<>();
                String line;
                while (((line = br.readLine()) != null)) {
                    // Without comments, both empty lines and lines starting with '#' are skipped.
                    if (includeComments || (!line.equals("") && !line.startsWith("#"))) {
                        linesList.add(line);
                    }
                }
                // A readable file that yields no kept lines gives a one-element array holding "".
                // A null or missing file, a read error, or a failed close gives null.
                if (linesList.size() > 0) {
                    lines = linesList.toArray(new String[linesList.size()]);
                } else {
                    lines = new String[1];
                    lines[0] = "";
                }

            }
        } catch (Exception ex) {
            String message = "Error while reading from file "+file.getPath()+".";
            LoggerFactory.getLogger(FileUtils.class).error(message, ex);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                lines = null;
            }
        }

        return lines;
    }

    /**
     * Writes an array of lines to a given file. Each line will be written separated by a new line (end of line)
     * @param file The file to write the lines
     * @param lines an array of Strings (lines) to write to the file
     * @return true if the lines could be written to the file. false otherwise
     */
    public static boolean writeLines(File file, String[] lines) {
        BufferedWriter bw = null;
        boolean result = false;
        try {
            if (file != null) {
                bw = new BufferedWriter(new FileWriter(file));

                for (int i=0; i < lines.length-1; i++) {
                    bw.write(lines[i]);
                    bw.newLine();
                }

                if (lines.length > 0) {
                    bw.write(lines[lines.length-1]);
                }
                result = true;
            }

        } catch (IOException ex) {
            String message = "Error while writing to '" + file.getName() + "' file.";
            LoggerFactory.getLogger(FileUtils.class).error(message, ex);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException ex) {
                result = false;
            }
        }
        return result;
    }
}
