/*
 * Exercises the page's file system API through the bridge. Each test launches the app and sends
 * commands with Page.exec to the fenmero.filesystem.* API instances. It then checks both the
 * settled outcome and the files on disk under the activity's cache and files directories. The
 * static helpers call, result, error and event turn the bridge traffic recorded by Page into
 * values; result and error first assert nativeResolve or nativeReject. Transfer tests start a
 * local HttpServer whose /data, /upload and /slow contexts answer downloads and uploads, and
 * @After stops it before ending the app process.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J33, J34: the page's file system, reader, writer and file transfer, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class FilesTest {
    /**
     * Prefix of the API names used here; the instance helpers result and error prepend it.
     */
    private static final String FS = "fenmero.filesystem.";

    private Activity activity;
    private Page page;
    private File cache;
    private HttpServer server;

    private void start() throws Exception {
        // Clears the calls that Page.Recorder keeps in a static list, so only this launch's calls
        // are seen.
        Page.Recorder.calls.clear();
        activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        page = new Page(activity);
        cache = activity.getCacheDir();
    }

    @After
    public void endProcess() throws Exception {
        if (server != null) {
            // A stop delay of 0 returns without waiting for open exchanges, such as /slow still
            // sending.
            server.stop(0);
        }
        AppHost.endProcess();
    }

    /** The command of the page's API instance (named like its class), once it has settled. */
    static JSONObject call(Page page, String api, String method, JSONObject args) throws Exception {
        // Uses the API name as the instance id as well, then waits for that command to settle and
        // returns its record, which carries outcome and either result or error.
        return Page.awaitSettled(page.exec(api, method, args, api));
    }

    static Object result(Page page, String api, String method, JSONObject args) throws Exception {
        final JSONObject settled = call(page, api, method, args);
        // The whole settled record is the assertion message, so a failure shows the full reply.
        assertEquals(settled.toString(), "nativeResolve", settled.getString("outcome"));
        return settled.opt("result");
    }

    static Object error(Page page, String api, String method, JSONObject args) throws Exception {
        final JSONObject settled = call(page, api, method, args);
        assertEquals(settled.toString(), "nativeReject", settled.getString("outcome"));
        return settled.opt("error");
    }

    /** Waits for the API instance's next event of the name and returns its args. */
    static JSONObject event(String instanceId, String name) throws Exception {
        // The one-slot array carries the last fetched list out of the lambda, which cannot assign
        // a local. Checked exceptions from Page.events become an AssertionError inside it. It
        // polls up to 10 seconds and returns the args of the first event in the list.
        final List<?>[] events = new List<?>[1];
        assertTrue(name, AppHost.runUntil(() -> {
            try {
                return !(events[0] = Page.events(instanceId, name)).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, Duration.ofSeconds(10)));
        return ((JSONObject) events[0].get(0)).optJSONObject("args");
    }

    /**
     * Shorthands for this test's page, with the fenmero.filesystem. prefix added to the API name.
     */
    private Object result(String api, String method, JSONObject args) throws Exception {
        return result(page, FS + api, method, args);
    }

    private Object error(String api, String method, JSONObject args) throws Exception {
        return error(page, FS + api, method, args);
    }

    private static JSONObject at(File file) throws Exception {
        // An entry argument whose fullPath is the absolute path; tests add each method's other
        // keys to the returned object with put.
        return new JSONObject().put("fullPath", file.getAbsolutePath());
    }

    @Test
    public void theFactoryGivesTheTemporaryAndPersistentFileSystemsAndTheAppsRoots() throws Exception {
        start();
        // Type 0 gives the temporary file system rooted at the cache directory and type 1 the
        // persistent one at the files directory; an unknown type is refused further down.
        final JSONObject temporary = (JSONObject) result("filesystemfactory", "requestFileSystem", new JSONObject().put("type", 0));
        assertEquals("temporary", temporary.getString("name"));
        assertEquals(cache.getAbsolutePath(), temporary.getString("root_path"));
        final JSONObject persistent = (JSONObject) result("filesystemfactory", "requestFileSystem", new JSONObject().put("type", 1));
        assertEquals("persistent", persistent.getString("name"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), persistent.getString("root_path"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), result("filesystemfactory", "getApplicationFilesRoot", new JSONObject()));
        assertEquals(cache.getAbsolutePath(), result("filesystemfactory", "getApplicationCacheRoot", new JSONObject()));
    }

    @Test
    public void directoriesAreCreatedListedAndRemovedWithTheirFiles() throws Exception {
        start();
        // getDirectory resolves path against fullPath; the reply is an entry whose fullPath is
        // cache/docs.
        final JSONObject docs = (JSONObject) result("directoryentry", "getDirectory", at(cache).put("path", "docs").put("create", true));
        assertEquals(new File(cache, "docs").getAbsolutePath(), docs.getString("fullPath"));
        // put adds filePath and create to the docs entry itself, so this same object, with these
        // extra keys, is later passed to removeRecursively.
        result("directoryentry", "getFile", docs.put("filePath", "a.txt").put("create", true));
        assertTrue(new File(cache, "docs/a.txt").isFile());

        // The listing holds one entry, a.txt, flagged as a file.
        final JSONArray entries = (JSONArray) result("directoryreader", "readEntries", new JSONObject().put("path", docs.getString("fullPath")));
        assertEquals(1, entries.length());
        assertEquals("a.txt", entries.getJSONObject(0).getString("name"));
        assertTrue(entries.getJSONObject(0).getBoolean("isFile"));

        // Removes the directory together with the a.txt inside it.
        result("directoryentry", "removeRecursively", docs);
        assertFalse(new File(cache, "docs").exists());
    }

    @Test
    public void anEmptyDirectoryListsNoEntries() throws Exception {
        start();
        final JSONObject empty = (JSONObject) result("directoryentry", "getDirectory", at(cache).put("path", "empty").put("create", true));
        assertEquals(0, ((JSONArray) result("directoryreader", "readEntries", new JSONObject().put("path", empty.getString("fullPath")))).length());
    }

    @Test
    public void aFileEntryGivesItsMetadataAndParentAndIsCopiedMovedAndRemoved() throws Exception {
        start();
        final File file = new File(cache, "note.txt");
        Files.write(file.toPath(), "note".getBytes(StandardCharsets.UTF_8));

        // size is the byte length of "note", which is 4; type reports the file system the path
        // falls in, which is temporary for the cache.
        final JSONObject meta = (JSONObject) result("fileentry", "file", at(file).put("name", "note.txt"));
        assertEquals(4, meta.getInt("size"));
        assertEquals("temporary", meta.getString("type"));
        assertEquals(cache.getAbsolutePath(), ((JSONObject) result("fileentry", "getParent", at(file))).getString("fullPath"));

        // copyTo and moveTo take the destination directory in parentPath and the new name in
        // newName.
        result("fileentry", "copyTo", at(file).put("parentPath", cache.getAbsolutePath()).put("newName", "copy.txt"));
        assertEquals("note", new String(Files.readAllBytes(new File(cache, "copy.txt").toPath()), StandardCharsets.UTF_8));
        result("fileentry", "moveTo", at(file).put("parentPath", cache.getAbsolutePath()).put("newName", "moved.txt"));
        assertFalse(file.exists());
        result("fileentry", "remove", at(new File(cache, "moved.txt")));
        assertFalse(new File(cache, "moved.txt").exists());
    }

    @Test
    public void theReaderGivesTheFileAsTextAndAsDataUrl() throws Exception {
        start();
        final File file = new File(cache, "read.txt");
        // "héllo" is five characters but six UTF-8 bytes. Read as text it comes back intact; as a
        // data URL it is those six bytes in base64 under text/plain.
        Files.write(file.toPath(), "héllo".getBytes(StandardCharsets.UTF_8));

        // Events go to the instance id reader, which event() reads back.
        page.exec(FS + "filereader", "readAsText", at(file), "reader");
        assertEquals("héllo", event("reader", "onLoad").getJSONObject("target").getString("result"));
        page.exec(FS + "filereader", "readAsDataURL", at(file), "reader");
        assertEquals("data:text/plain;base64,aMOpbGxv", event("reader", "onLoad").getJSONObject("target").getString("result"));
    }

    @Test
    public void theWriterWritesAppendsAndTruncates() throws Exception {
        start();
        final File file = new File(cache, "write.txt");
        // Writing "hello" leaves the position at 5; appending " world" makes the length 11;
        // truncating to size 5 leaves "hello".
        page.exec(FS + "filewriter", "write", at(file).put("data", "hello"), "writer");
        assertEquals(5, event("writer", "onWriteEnd").getJSONObject("target").getLong("position"));
        page.exec(FS + "filewriter", "append", at(file).put("data", " world"), "writer");
        assertEquals(11, event("writer", "onWriteEnd").getJSONObject("target").getLong("length"));
        assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        page.exec(FS + "filewriter", "truncate", at(file).put("size", 5), "writer");
        assertEquals(5, event("writer", "onWriteEnd").getJSONObject("target").getLong("length"));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and the returned base
        // URL carries that port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", exchange -> {
            // /data echoes the X-Token request header and then pads with 9000 x characters, giving
            // a body of over 9000 bytes; the transfer test expects at least two progress events
            // from it.
            final byte[] body = ("token=" + exchange.getRequestHeaders().getFirst("X-Token") + "\n" + "x".repeat(9000))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/upload", exchange -> {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            // /upload answers with the X-Token header, a space and the raw request body, so the
            // test can read back the multipart form the app sent.
            final String reply = exchange.getRequestHeaders().getFirst("X-Token") + " " + new String(body, StandardCharsets.UTF_8);
            // A length of 0 makes the response chunked, since the reply's size is not declared in
            // advance.
            exchange.sendResponseHeaders(201, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/slow", exchange -> {
            // /slow declares 100,000 bytes and sends them as 100 chunks of 1000 with 50 ms pauses,
            // about five seconds in all. A download is therefore still running while a test aborts
            // it or starts a second one, and a write failing after the client leaves is swallowed.
            exchange.sendResponseHeaders(200, 100 * 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the app gave up the download
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void theTransferDownloadsAndUploadsWithHeadersAndProgress() throws Exception {
        final String base = serve();
        start();
        final JSONObject headers = new JSONObject().put("X-Token", "t1");
        final File target = new File(cache, "dl/data.txt");
        final JSONObject file = (JSONObject) result("filetransfer", "download", new JSONObject()
                .put("source", base + "/data").put("target", "file://" + target).put("headers", headers));
        assertEquals("file://" + target, file.getString("fullPath"));
        assertTrue(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8).startsWith("token=t1\n"));
        // The progress events of the filetransfer instance; the last one's loaded value equals the
        // size of the file written.
        final List<JSONObject> progress = Page.events(FS + "filetransfer", "onProgress");
        assertTrue(progress.size() >= 2);
        assertEquals(target.length(), progress.get(progress.size() - 1).getJSONObject("args").getLong("loaded"));

        // Uploads the downloaded file as field doc named data.txt, with a kind=memo form parameter
        // and the same X-Token header.
        final JSONObject sent = (JSONObject) result("filetransfer", "upload", new JSONObject().put("filePath", file.getString("fullPath"))
                .put("server", base + "/upload").put("fileKey", "doc").put("fileName", "data.txt")
                .put("params", new JSONObject().put("kind", "memo")).put("headers", headers));
        assertEquals(201, sent.getInt("responseCode"));
        final String response = sent.getString("response");
        // The reply starts with the token echoed by /upload and a multipart boundary. It also
        // holds the parameter part, the file part's name and filename, and the file's own text.
        assertTrue(response, response.startsWith("t1 --") && response.contains("name=\"kind\"") && response.contains("memo")
                && response.contains("name=\"doc\"; filename=\"data.txt\"") && response.contains("token=t1"));
        // bytesSent matches the size of the file on disk.
        assertEquals(target.length(), sent.getLong("bytesSent"));
    }

    @Test
    public void anAbortedDownloadEndsWithTheAbortCodeAndTransferErrorsCarryTheirCodes() throws Exception {
        final String base = serve();
        start();
        final File target = new File(cache, "slow.bin");
        // Started with the API name as its instance id, which is the instance that result()
        // addresses below, so the abort reaches this download; its command id is kept to wait on
        // later.
        final String download = page.exec(FS + "filetransfer", "download", new JSONObject()
                .put("source", base + "/slow").put("target", target.getAbsolutePath()), FS + "filetransfer");
        // Waiting for a first progress event makes the abort land mid-transfer.
        event(FS + "filetransfer", "onProgress");
        result("filetransfer", "abort", new JSONObject());
        // The aborted download settles with error code 4 and leaves no partial file at the target.
        assertEquals(4, Page.awaitSettled(download).getJSONObject("error").getInt("code"));
        assertFalse(target.exists());

        // A download without a target fails with code 2; a 404 source gives code 3 plus
        // http_status 404; uploading a missing file gives code 1.
        assertEquals(2, ((JSONObject) error("filetransfer", "download", new JSONObject().put("source", base + "/data"))).getInt("code"));
        final JSONObject missing = (JSONObject) error("filetransfer", "download", new JSONObject()
                .put("source", base + "/none").put("target", new File(cache, "none").getAbsolutePath()));
        assertEquals(3, missing.getInt("code"));
        assertEquals(404, missing.getInt("http_status"));
        assertEquals(1, ((JSONObject) error("filetransfer", "upload", new JSONObject()
                .put("filePath", new File(cache, "absent").getAbsolutePath()).put("server", base + "/upload"))).getInt("code"));
    }

    @Test
    public void aSecondDownloadToTheSameTargetIsRefusedAndTheFirstStillCompletes() throws Exception {
        final String base = serve();
        start();
        final File target = new File(cache, "slow.bin");
        final JSONObject args = new JSONObject().put("source", base + "/slow").put("target", target.getAbsolutePath());
        // The first download of /slow is left running. After its first progress event, a second
        // download with the same args is refused with code 3, while the first still resolves with
        // all 100,000 bytes.
        final String first = page.exec(FS + "filetransfer", "download", args, FS + "filetransfer");
        event(FS + "filetransfer", "onProgress");
        assertEquals(3, ((JSONObject) error("filetransfer", "download", args)).getInt("code"));
        assertEquals("nativeResolve", Page.awaitSettled(first).getString("outcome"));
        assertEquals(100 * 1000, target.length());
    }

    @Test
    public void entryErrorsCarryTheirCodesAndAnExclusiveCreateFailsOnAnExistingFile() throws Exception {
        start();
        // The same dir object collects filePath and create, then exclusive, so the second getFile
        // is an exclusive create of the file just made and is refused with 12.
        final JSONObject dir = at(cache);
        result("directoryentry", "getFile", dir.put("filePath", "once.txt").put("create", true));
        assertEquals(12, error("directoryentry", "getFile", dir.put("exclusive", true)));
        // A missing file without create gives 1, an entry without fullPath 8, an unknown file
        // system type 11, reading a missing file 1, copying a file onto its own name 12, and
        // remove on a non-empty directory 9.
        assertEquals(1, error("directoryentry", "getFile", at(cache).put("filePath", "absent.txt")));
        assertEquals(8, error("directoryentry", "getFile", new JSONObject().put("filePath", "a.txt")));
        assertEquals(11, error("filesystemfactory", "requestFileSystem", new JSONObject().put("type", 5)));
        assertEquals(1, error("filereader", "readAsText", at(new File(cache, "absent.txt"))));
        assertEquals(12, error("fileentry", "copyTo", at(new File(cache, "once.txt"))
                .put("parentPath", cache.getAbsolutePath()).put("newName", "once.txt")));
        result("directoryentry", "getDirectory", at(cache).put("path", "full/sub").put("create", true));
        assertEquals(9, error("fileentry", "remove", at(new File(cache, "full"))));
    }

    @Test
    public void theWhitelistKeepsDownloadsAndWritesInsideTheirAllowedRoot() throws Exception {
        final File web = AppHost.extractedWebDir();
        Files.write(new File(web, "whitelist.xml").toPath(), ("<fenmero-whitelist><allowed>*</allowed>"
                + "<rules scope=\"api\" api=\"fenmero.filetransfer.download\" param=\"target\"><allowed>app-cache://*</allowed></rules>"
                + "<rules scope=\"api\" api=\"fenmero.filewriter\"><allowed>app-cache://*</allowed></rules>"
                + "</fenmero-whitelist>").getBytes(StandardCharsets.UTF_8));
        final String base = serve();
        start();
        final File files = activity.getFilesDir();
        // Both the direct path into the files directory and a path that reaches it from the cache
        // through .. are refused with code 2, so the check follows where the path leads.
        for (String target : new String[] {files + "/x.txt", cache + "/../files/x.txt"}) {
            assertEquals(2, ((JSONObject) error("filetransfer", "download", new JSONObject()
                    .put("source", base + "/data").put("target", target))).getInt("code"));
        }
        assertEquals(2, error("filewriter", "write", at(new File(files, "w.txt")).put("data", "x")));
        // Neither refused call left a file in the files directory.
        assertArrayEquals(new String[0], files.list());

        // Inside the cache both calls go through: the downloaded text ends in x, the appended !
        // follows it, and the reported length equals the file's size.
        result("filetransfer", "download", new JSONObject().put("source", base + "/data").put("target", cache + "/x.txt"));
        page.exec(FS + "filewriter", "append", at(new File(cache, "x.txt")).put("data", "!"), "writer");
        final long length = event("writer", "onWriteEnd").getJSONObject("target").getLong("length");
        assertTrue(new String(Files.readAllBytes(new File(cache, "x.txt").toPath()), StandardCharsets.UTF_8).endsWith("x!"));
        assertEquals(new File(cache, "x.txt").length(), length);
    }
}
