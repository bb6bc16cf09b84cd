/*
 * Builds small zip archives in temp files and checks what HMXUncompress extracts in its full and
 * project-only modes, including that an entry naming a parent folder lands nowhere outside the
 * target, then checks IniFile lookups that fall back to defaults.
 */
package org.qtproject.qt5.android.bindings.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HMXUncompressTest {
    private static final String DB = "Databases/0b23eb213bfdf6e58468b21ce3e98ab5.sqlite";

    /**
     * Each file entry holds its own name as UTF-8, so a read-back can be compared with its path;
     * names ending in "/" become empty folder entries.
     */
    private static File archive(String... names) throws Exception {
        File file = File.createTempFile("hmx", ".w7z");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            zip.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/")) {
                zip.write(name.getBytes("UTF-8"));
            }
        }
        zip.close();
        return file;
    }

    @Test
    public void fullAndProjectOnlyUnpackStayInsideTheFolder() throws Exception {
        // "../evil.txt" would resolve to parent/evil.txt if extracted as named, which the asserts
        // below rule out for both modes.
        File zip = archive("Screens/", "Screens/main.xml", "Databases/", DB, "Project.wex", "../evil.txt");
        File parent = Files.createTempDirectory("unzip").toFile();
        File full = new File(parent, "full");
        // The destination is passed with a trailing "/", as a folder prefix.
        new HMXUncompress(zip.getPath(), full.getPath() + "/").unzipFull();
        assertEquals("Screens/main.xml", new String(Files.readAllBytes(new File(full, "Screens/main.xml").toPath()), "UTF-8"));
        assertTrue(new File(full, DB).exists());
        assertFalse(new File(parent, "evil.txt").exists());

        File ini = new File(parent, "ini");
        // unzipINI extracts Project.wex and the database and creates the Screens folder, but no
        // screen files.
        new HMXUncompress(zip.getPath(), ini.getPath() + "/").unzipINI();
        assertTrue(new File(ini, "Project.wex").exists());
        assertTrue(new File(ini, DB).exists());
        assertTrue(new File(ini, "Screens").isDirectory());
        assertFalse(new File(ini, "Screens/main.xml").exists());
        assertFalse(new File(parent, "evil.txt").exists());

        // Folders that the archive doesn't list are made; a missing archive reports failure.
        File bare = archive("Screens/main.xml", DB);
        assertTrue(new HMXUncompress(bare.getPath(), parent.getPath() + "/bare/").unzipFull());
        assertTrue(new File(parent, "bare/Screens/main.xml").exists());
        assertTrue(new HMXUncompress(bare.getPath(), parent.getPath() + "/bareIni/").unzipINI());
        assertTrue(new File(parent, "bareIni/" + DB).exists());
        assertFalse(new HMXUncompress(bare.getPath() + ".missing", parent.getPath() + "/bare/").unzipFull());
    }

    @Test
    public void iniFileGivesDefaultsForMissingFilesAndKeys() throws Exception {
        File wex = File.createTempFile("Project", ".wex");
        // The quotes around the value are stripped on read; Key exists only under [Other], so the
        // Information lookup falls back.
        Files.write(wex.toPath(), "[Information]\nProjectName=\"Line 1\"\n[Other]\nKey=v\n".getBytes("UTF-8"));
        IniFile ini = new IniFile(wex.getPath());
        assertEquals("Line 1", ini.getString("Information", "ProjectName", ""));
        assertEquals("none", ini.getString("Information", "Key", "none"));
        assertEquals("none", new IniFile("/missing/Project.wex").getString("Information", "ProjectName", "none"));
    }
}
