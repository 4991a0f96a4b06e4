/*
 * Robolectric tests for the Utils file helpers: copying an asset into the cache and reading it
 * back, making the working directory under external storage, and unpacking a zip with folders.
 * Each test works in its own TemporaryFolder and a fresh Robolectric application.
 */
package com.talrovan.zenlelia.utils;

import android.content.Context;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileFromAssetCopiesTheAssetIntoTheCacheAndFileContentsReadsIt() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();

        // The copy is placed in the cache directory under the asset's own name.
        File copy = Utils.fileFromAsset(context, "warmup.txt");

        assertEquals(new File(context.getCacheDir(), "warmup.txt"), copy);
        // Lines are joined with no separator.
        assertEquals("Warm upfor five minutes", Utils.getFileContents(copy));
    }

    @Test(expected = FileNotFoundException.class)
    public void fileFromAssetFailsForAMissingAsset() throws Exception
    {
        // A missing asset throws FileNotFoundException instead of producing an empty copy.
        Utils.fileFromAsset(RuntimeEnvironment.getApplication(), "missing.txt");
    }

    @Test
    public void workingDirectoryIsCamzipUnderExternalStorageMadeWhenMissing()
    {
        File expected = new File(Environment.getExternalStorageDirectory(), "camzip");
        // A fresh sandbox has no camzip folder, so the later check shows that getWorkingDirectory
        // creates it.
        assertFalse(expected.exists());

        assertEquals(expected, Utils.getWorkingDirectory());
        assertTrue(expected.isDirectory());
    }

    @Test
    public void unpackZip2MakesFoldersAndSkipsEntriesThatEscape() throws Exception
    {
        File zip = folder.newFile("program.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The directory entry has no data; putNextEntry closes it when the next entry begins.
        out.putNextEntry(new ZipEntry("days/"));
        out.putNextEntry(new ZipEntry("days/one.txt"));
        out.write("Day one".getBytes("UTF-8"));
        // This entry resolves to the folder root, beside "out", if it is written.
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write("outside".getBytes("UTF-8"));
        out.close();
        File output = folder.newFolder("out");

        // Still expected to return true even though the escaping entry is skipped.
        assertTrue(Utils.unpackZip2(zip, output));

        assertEquals("Day one", Utils.getFileContents(new File(output, "days/one.txt")));
        assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
    }
}
