/*
 * Tests zipping and unzipping, which run as background work and report to Unity. Each test calls
 * the controller with game object "Game" and runs UnityHost.settle() so the work finishes. It then
 * checks the files on disk and the JSON messages that sent() decodes from UnityHost's log.
 */
package com.pelvavex.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvavex.UnityHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final UnzipController controller = new UnzipController();

    @Before
    public void setUp() throws Exception {
        UnityHost.start();
    }

    /**
     * Each entry holds its own name as bytes, so reading an extracted file shows which entry it
     * came from.
     */
    private File zipOf(String... names) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        return zip;
    }

    /** The messages to Unity, as JSON, for one method. */
    private List<JSONObject> sent(String method) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String message : UnityHost.messages()) {
            // Every logged message must go to Game.onUnitySendMessage with its text wrapped in
            // single quotes. The substring drops everything up to the first quote, plus the last
            // character. Example: Game.onUnitySendMessage '{"method":"x"}' gives {"method":"x"}.
            assertTrue(message, message.startsWith("Game.onUnitySendMessage '"));
            String json = message.substring(message.indexOf('\'') + 1, message.length() - 1);
            JSONObject msg = new JSONObject(json);
            if (msg.getString("method").equals(method)) {
                found.add(msg);
            }
        }
        return found;
    }

    private List<String> entryNames(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    /** How many of this process's file handles are open on the file. */
    private static long openHandles(File file) throws Exception {
        // toRealPath resolves symlinks so the file compares equal to the fd link targets, which
        // are absolute resolved paths. Files.list fails where /proc/self/fd does not exist, as
        // outside Linux.
        Path target = file.toPath().toRealPath();
        try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
            return handles.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void unzipExtractsEntriesAndReportsProgressAndCount() throws Exception {
        File out = new File(tmp.getRoot(), "out");

        File zip = zipOf("a.txt", "dir/b.txt", "c.txt");
        controller.unzip(zip.getPath(), out.getPath(), "Game");
        UnityHost.settle();

        assertEquals(0, openHandles(zip));

        assertEquals("dir/b.txt", new String(Files.readAllBytes(new File(out, "dir/b.txt").toPath())));
        assertTrue(new File(out, "a.txt").isFile() && new File(out, "c.txt").isFile());
        List<String> percents = new ArrayList<>();
        for (JSONObject progress : sent("on_unzip_progress_update")) {
            percents.add(progress.getString("percentage"));
        }
        // The expected values show integer truncation: after 2 of 3 entries, 200/3 is 66.67, yet
        // 66 is expected. The values are sent as strings.
        assertEquals(List.of("33", "66", "100"), percents);
        JSONObject complete = sent("on_unzip_complete").get(0);
        assertEquals("3", complete.getString("totalentries"));
        assertEquals("true", complete.getString("result"));
    }

    @Test
    public void unzipSkipsEntriesThatLeaveTheDestinationAndReportsFailure() throws Exception {
        File out = new File(tmp.getRoot(), "out");

        // ../evil.txt would land in tmp's root, outside out. It is expected to be skipped and left
        // out of totalentries, while the run still succeeds. The missing archive reports false,
        // and both results are read in call order after one settle.
        controller.unzip(zipOf("../evil.txt", "ok.txt").getPath(), out.getPath(), "Game");
        controller.unzip(new File(tmp.getRoot(), "missing.zip").getPath(), out.getPath(), "Game");
        UnityHost.settle();

        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertTrue(new File(out, "ok.txt").isFile());
        List<JSONObject> results = sent("on_unzip_complete");
        assertEquals("1", results.get(0).getString("totalentries"));
        assertEquals("true", results.get(0).getString("result"));
        assertEquals("false", results.get(1).getString("result"));
    }

    @Test
    public void zipStoresAFoldersFilesUnderRelativeNames() throws Exception {
        File folder = tmp.newFolder("src");
        new File(folder, "sub").mkdir();
        Files.write(new File(folder, "sub/d.txt").toPath(), "d".getBytes());
        File zip = new File(tmp.getRoot(), "folder.zip");

        controller.zip(folder.getPath(), zip.getPath(), "Game");
        UnityHost.settle();

        // Entries are expected to be relative to the zipped folder, without the folder's own name,
        // and directories get no entry of their own.
        assertEquals(List.of("sub/d.txt"), entryNames(zip));
        assertEquals("true", sent("on_zip_complete").get(0).getString("result"));
    }

    @Test
    public void zipStoresASingleFileUnderItsOwnNameAndReportsFailure() throws Exception {
        File file = tmp.newFile("notes.txt");
        File zip = new File(tmp.getRoot(), "file.zip");

        controller.zip(file.getPath(), zip.getPath(), "Game");
        // A source that does not exist is expected to report result false rather than throw.
        controller.zip(new File(tmp.getRoot(), "missing.txt").getPath(), new File(tmp.getRoot(), "x.zip").getPath(), "Game");
        UnityHost.settle();

        assertEquals(List.of("notes.txt"), entryNames(zip));
        assertEquals(0, openHandles(file));
        List<JSONObject> results = sent("on_zip_complete");
        assertEquals("true", results.get(0).getString("result"));
        assertEquals("false", results.get(1).getString("result"));
    }
}
