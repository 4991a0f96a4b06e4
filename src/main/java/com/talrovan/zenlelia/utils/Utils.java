/*
 * Copies bundled assets into the cache directory, finds a working directory on external storage,
 * reads text files and extracts zip archives. unpackZip uses zip4j and returns the extracted
 * program.json file. unpackZip2 streams entries with ZipInputStream and reports success as a
 * boolean. Both extractors check each entry name with isInsideDirectory and skip any entry whose
 * canonical path would fall outside the output directory. copy is the stream-to-file helper that
 * fileFromAsset relies on.
 */
package com.talrovan.zenlelia.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class Utils
{
    private final static String    TAG                 = "Unity"; // log tag

    /**
     * Helper method to copy an asset file in the assets directory to the application cache directory
     * @param context The context
     * @param name The asset name
     * @return A File pointing to the newly created file
     * @throws IOException Standard IO exception
     */

    public static File fileFromAsset(Context context, String name)
            throws IOException
    {
        // The asset name becomes a path under the cache directory, so an existing file with that
        // name is overwritten.
        File outFile = new File(context.getCacheDir(), name);
        copy(context.getAssets().open(name), outFile);
        Log.d("Unity", "File.fileFromAsset " + name + " exists " + outFile.exists());

        return outFile;
    }

    public static void copy(InputStream input, File output)
            throws IOException
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(output);
            byte[] buf = new byte[1024];
            int len;
            // Reads up to 1024 bytes at a time until read returns -1. Only len bytes are written,
            // so a short final chunk does not copy leftover buffer contents.
            while((len=input.read(buf))!=-1){
                out.write(buf, 0, len);
            }
        }
        finally
        {
            // Ensure that the streams are closed even if there's an exception.
            try
            {
                // The inner try/finally closes out even when closing input throws. input is closed
                // here even though the caller opened it.
                if( input != null )
                {
                    input.close();
                }
            }
            finally
            {
                if( out != null )
                {
                    out.close();
                }
            }
        }
    }

    /**
     * Gets the working directory, creating it if needed; null if it cannot be created
     */
    public static File getWorkingDirectory()
    {
        File result = new File(Environment.getExternalStorageDirectory() + "/camzip/");
        if(result!=null)
        {
            // mkdir creates only the last folder level, so this returns null when the folder is
            // missing and cannot be made under the storage root. An existing folder is returned as
            // is.
            if (!result.exists() && !result.mkdir())
            {
                result=null;
            }
        }
        return result;
    }

    /**
     * Unzip a zip file
     * @param location the zip file
     * @param outputDir the directory to extract into
     * @return the extracted program.json file, or null if none was found
     */
    public static File unpackZip(File location, File outputDir)
    {
        File programJsonFile = null;

        try
        {
            ZipFile zFile = new ZipFile(location);

            List<FileHeader> fileHeaders = zFile.getFileHeaders();
            if(fileHeaders!=null)
            {
                for(int i=0; i<fileHeaders.size(); i++)
                {
                    // An entry such as ../x that would escape outputDir is logged and skipped
                    // rather than extracted.
                    if(!isInsideDirectory(outputDir, fileHeaders.get(i).getFileName()))
                    {
                        Log.e("Unity", "[FILE] skipping entry outside output directory: " + fileHeaders.get(i).getFileName());
                        continue;
                    }
                    // The check is on the suffix, so a name like myprogram.json also matches. When
                    // several entries match, the last one in header order wins.
                    if(fileHeaders.get(i).getFileName().endsWith("program.json"))
                    {
                        // Records where the entry will land under outputDir; the file is written
                        // only by the extractFile call that follows.
                        programJsonFile = new File(outputDir.getAbsolutePath()+("/")+fileHeaders.get(i).getFileName());
                    }
                    zFile.extractFile(fileHeaders.get(i), outputDir.getAbsolutePath());
                }
            }

            if (programJsonFile != null)
            {
                Log.d("Unity", programJsonFile.getAbsolutePath()+" "+programJsonFile.exists());
            }
        }
        catch (ZipException e)
        {
            // On failure the stack trace is printed, and any program.json path found before the
            // failure is still returned, possibly before that file was extracted.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return programJsonFile;
    }

    private static boolean isInsideDirectory(File dir, String name)
            throws IOException
    {
        // The separator is appended so that a sibling folder does not pass as inside. With dir
        // /out, the entry ../out2/a resolves to /out2/a, which lacks the /out/ prefix.
        String base = dir.getCanonicalPath() + File.separator;
        return new File(dir, name).getCanonicalPath().startsWith(base);
    }

    /**
     * Reads the archive entry by entry, creating directories and writing files under outputDir.
     * Returns true when every entry was read and false after any IOException; entries already
     * written stay in place.
     */
    public static boolean unpackZip2(File location, File outputDir)
    {
        final int BUFFER = 1024;

        String zipFile = location.getAbsolutePath();
        String unzipLocation = outputDir.getAbsolutePath()+("/");

        InputStream is;
        ZipInputStream zis = null;
        try
        {
            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(is);
            ZipEntry ze;
            byte[] buffer = new byte[BUFFER];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                // closeEntry moves past the skipped entry's data before the next getNextEntry
                // call.
                if (!isInsideDirectory(outputDir, ze.getName()))
                {
                    Log.e("Unity", "[FILE] skipping entry outside output directory: " + ze.getName());
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory())
                { // if the current entry is a directory
                    File directory = new File(unzipLocation, ze.getName());
                    if(!directory.exists())
                    {
                        // mkdir creates one level only, so a directory entry is created only when
                        // its parent already exists.
                        directory.mkdir();
                    }
                    Log.i("Unity", "[DIR] " + ze.getName());
                    zis.closeEntry();
                    continue;
                }

                // Opening the output truncates any existing file with the same name.
                FileOutputStream fout = new FileOutputStream(new File(unzipLocation, ze.getName()));
                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                Log.i("Unity", "[FILE] " + ze.getName());

                zis.closeEntry();
            }

            zis.close();
            return true;
        }
        catch (IOException e)
        {
            // Any IOException, including one from getCanonicalPath during the inside check, stops
            // processing of the remaining entries.
            Log.e("Unity", "[FILE] " + e.getMessage());
            // The zip is closed on failure too, so its file is not left open.
            try
            {
                if (zis != null) zis.close();
            }
            catch (IOException closeError)
            {
                Log.e("Unity", "[FILE] " + closeError.getMessage());
            }
        }
        return false;
    }

    /**
     * Joins all lines with no separators, because readLine strips line terminators: a file with
     * lines a and b yields ab. An empty file yields the empty string.
     */
    public static String getFileContents(File file)
            throws IOException
    {
        InputStream inputStream = new FileInputStream(file);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();

        String receiveString = "";

        boolean done = false;
        while(!done)
        {
            // A null from readLine marks end of file and ends the loop.
            receiveString = bufferedReader.readLine();

            if( receiveString == null )
            {
                done = true;
            }
            else
            {
                done = false;
            }

            if (receiveString != null)
            {
                stringBuilder.append(receiveString);
            }
        }

        bufferedReader.close();
        inputStream.close();

        return stringBuilder.toString();
    }

}
