/*
 * Reads and writes whole text files in the app's private internal storage by name, turning I/O
 * errors into an empty read or a silent skipped write.
 */
package com.brilalix.com.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileStorage {

    /**
     * A missing file throws FileNotFoundException, which is an IOException, so the result is "".
     * Any lines read before an error are still returned.
     */
    public static String readFile(Context context, String fileName){
        StringBuilder content = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            FileInputStream in = context.openFileInput(fileName);
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // readLine drops line terminators, so the lines are joined with no separator and
            // "a\nb" comes back as "ab".
            while ((line = bufferedReader.readLine()) != null){
               content.append(line);
            }
        }catch (IOException e){

        }finally {
            try {
                if(bufferedReader != null){
                    bufferedReader.close();
                }
            } catch (IOException e) {
            }
        }
        return content.toString();
    }


    public static void writeFile(Context context, String content, String fileName){
        BufferedWriter bufferedWriter = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            FileOutputStream fileOutputStream = context.openFileOutput(
                    fileName, Context.MODE_PRIVATE);
            bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(fileOutputStream));
            bufferedWriter.write(content);
        } catch (IOException e) {
        } finally {
            // Closing the writer flushes its buffer, so without this call the content could stay
            // unwritten.
            try {
                if(bufferedWriter != null)
                    bufferedWriter.close();
            } catch (IOException e) {
            }
        }
    }
}
