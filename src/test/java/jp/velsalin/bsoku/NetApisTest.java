/*
 * Starts the app against an HTTP server on the loopback address that echoes each request's method,
 * X-Test header, content type and body, with a whitelist that limits http.get and download URLs to
 * the server's /ok/ paths. Each test calls the page's http, utilities or webview commands through
 * the bridge and waits for the promise to settle, since these APIs answer from their own threads.
 * result() and error() require a resolve or reject and return its result or error code. Files the
 * tests write or expect live in the extracted web directory, which the whitelist is written into
 * before the activity starts.
 */
package jp.velsalin.bsoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The http, utilities and webview JS APIs (J38, J51, J53), called by the page, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class NetApisTest {

    private HttpServer server;
    private String base;
    private File web;
    private Activity activity;
    private Page page;

    @Before
    public void startWithAnApiWhitelistAndAServer() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the request's method, X-Test header, content type and body; /ok/slow after 3 s.
        server.createContext("/", exchange -> {
            // Any path ending in "slow" waits 3 s before answering, long enough for the 300 ms
            // timeout test to fail first.
            if (exchange.getRequestURI().getPath().endsWith("slow")) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // The sleep is interrupted when the server stops; the handler returns without
                    // answering.
                    return;
                }
            }
            // The echo is "METHOD X-Test Content-Type" then a newline and the body; an absent
            // header prints as null, so a GET with X-Test 1 echoes "GET 1 null\n".
            final byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            // The length is known, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        web = AppHost.extractedWebDir();
        // Only http.get and download URLs are limited to the /ok/ paths; http.post has no rule, so
        // posts to /p pass under the global allowed entry.
        Files.write(new File(web, "whitelist.xml").toPath(), ("<fenmero-whitelist><allowed>*</allowed>"
                + "<rules scope=\"api\" api=\"fenmero.http.get\"><allowed>http://127.0.0.1:*/ok/*</allowed></rules>"
                + "<rules scope=\"api\" api=\"fenmero.utilities.download\" param=\"url\"><allowed>http://127.0.0.1:*/ok/*</allowed></rules>"
                + "</fenmero-whitelist>").getBytes(StandardCharsets.UTF_8));
        // Cleared before start, and again after it so calls made while the page loaded don't count
        // in the tests.
        Page.Recorder.calls.clear();
        activity = AppHost.startLoaded(AppHost.launchIntent()).get();
        page = new Page(activity);
        Page.Recorder.calls.clear();
    }

    @After
    public void endProcess() throws Exception {
        server.stop(0);
        AppHost.endProcess();
    }

    /** The command's answer, waited for while the API works on its own thread. */
    private JSONObject call(String className, String method, JSONObject args) throws Exception {
        // API-level commands use the class name as their instance id.
        return Page.awaitSettled(page.exec(className, method, args, className));
    }

    private Object result(String className, String method, JSONObject args) throws Exception {
        final JSONObject settled = call(className, method, args);
        assertEquals(settled.toString(), "nativeResolve", settled.getString("outcome"));
        // get rather than opt, so a resolve without a result fails here.
        return settled.get("result");
    }

    private String error(String className, String method, JSONObject args) throws Exception {
        final JSONObject settled = call(className, method, args);
        assertEquals(settled.toString(), "nativeReject", settled.getString("outcome"));
        return settled.getString("error");
    }

    @Test
    public void httpGetsAndPostsWithHeadersFieldsFilesAndJsonAsUtf8WithinItsTimeoutAndWhitelist() throws Exception {
        assertEquals("GET 1 null\n", result("fenmero.http", "get", new JSONObject().put("url", base + "/ok/a")
                .put("headers", new JSONObject().put("X-Test", 1))));
        final String posted = (String) result("fenmero.http", "post", new JSONObject().put("url", base + "/p")
                .put("post", new JSONObject().put("name", "a b")));
        // The form body encodes the space as "+", and the content type carries the charset spelled
        // "UTF8".
        assertTrue(posted, posted.endsWith("application/x-www-form-urlencoded; charset=UTF8\nname=a+b"));
        final String uploaded = (String) result("fenmero.http", "post", new JSONObject().put("url", base + "/p")
                .put("post", new JSONObject().put("trip", "旅行 2024"))
                .put("postFile", new JSONArray().put(new JSONObject().put("name", "f").put("fileName", "週報.txt")
                        .put("contentType", "text/plain").put("data", "aGVsbG8="))));
        // The multipart body keeps the UTF-8 file name and field value as raw bytes, with CRLF
        // line ends between header and data.
        assertTrue(uploaded, uploaded.contains("filename=\"週報.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"));
        assertTrue(uploaded, uploaded.contains("name=\"trip\"\r\n\r\n旅行 2024\r\n"));
        final String json = (String) result("fenmero.http", "post", new JSONObject().put("url", base + "/p")
                .put("headers", new JSONObject().put("Content-Type", "application/json")).put("post", new JSONObject().put("title", "週報")));
        // A JSON Content-Type header makes the post object go out as a JSON body instead of form
        // fields.
        assertTrue(json, json.endsWith("application/json\n{\"title\":\"週報\"}"));

        assertEquals("WHITELIST_BLOCKED", error("fenmero.http", "get", new JSONObject().put("url", base + "/no/a")));
        assertEquals("ILLEGAL_PARAMETER", error("fenmero.http", "get", new JSONObject()));
        // The 300 ms timeout ends before the 3 s the server waits, and the call rejects with
        // CONNECT_FAILED.
        assertEquals("CONNECT_FAILED", error("fenmero.http", "get", new JSONObject().put("url", base + "/ok/slow").put("timeout", 300)));
    }

    @Test
    public void httpPostsJsonWhenTheContentTypeHeaderIsNamedInLowerCase() throws Exception {
        final String json = (String) result("fenmero.http", "post", new JSONObject().put("url", base + "/p")
                .put("headers", new JSONObject().put("content-type", "application/json")).put("post", new JSONObject().put("title", "memo")));
        assertTrue(json, json.endsWith("application/json\n{\"title\":\"memo\"}"));
    }

    @Test
    public void utilitiesDownloadWithProgressAndUnzipWithinTheWhitelist() throws Exception {
        final JSONObject downloaded = (JSONObject) result("fenmero.utilities", "download", new JSONObject()
                .put("url", base + "/ok/file").put("destination", "file.txt"));
        assertEquals("file.txt", downloaded.getString("name"));
        assertEquals("GET null null\n", new String(Files.readAllBytes(new File(web, "file.txt").toPath()), StandardCharsets.UTF_8));
        // The highest progress value among the recorded downloadProgress events must reach 100.
        assertEquals(100, Page.events("fenmero.utilities", "downloadProgress").stream().mapToInt(e -> e.optInt("args")).max().getAsInt());
        // The path is outside /ok/, so the url parameter rule blocks the download.
        assertEquals("WHITELIST_BLOCKED", error("fenmero.utilities", "download", new JSONObject().put("url", base + "/no/file")));

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(web, "a.zip")))) {
            zip.putNextEntry(new ZipEntry("d/x.txt"));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
        }
        // The answer names the target directory, and the entry's own folders are recreated under
        // it.
        assertEquals("out", ((JSONObject) result("fenmero.utilities", "unzip", new JSONObject().put("source", "a.zip").put("target", "out"))).getString("name"));
        assertTrue(new File(web, "out/d/x.txt").isFile());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(web, "bad.zip")))) {
            // The entry name climbs out of the target; unzip rejects with UNZIP_ERROR and x.txt is
            // not written into the web directory one level above out.
            zip.putNextEntry(new ZipEntry("../x.txt"));
        }
        assertEquals("UNZIP_ERROR", error("fenmero.utilities", "unzip", new JSONObject().put("source", "bad.zip").put("target", "out")));
        assertFalse(new File(web, "x.txt").exists());
        // Without a target the call rejects with ILLEGAL_PARAMETER.
        assertEquals("ILLEGAL_PARAMETER", error("fenmero.utilities", "unzip", new JSONObject().put("source", "a.zip")));
    }

    @Test
    public void utilitiesDownloadToItsDefaultDirectorySavesTheFileThereUnderTheUrlsName() throws Exception {
        // The documents directory is made first; without a destination the download is saved there
        // under the URL's last path segment.
        assertTrue(new File(web, "documents").mkdir());
        final JSONObject downloaded = (JSONObject) result("fenmero.utilities", "download", new JSONObject().put("url", base + "/ok/report.txt"));
        assertEquals("report.txt", downloaded.getString("name"));
        assertEquals("GET null null\n", new String(Files.readAllBytes(new File(web, "documents/report.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void webViewLoadsRelativeUrlsWithHeadersRejectsNoUrlNavigatesAndKeepsCookies() throws Exception {
        final WebView webView = page.webView;
        final String start = AppHost.loadedUrl(activity);
        final String page2 = Uri.fromFile(new File(web, "page2.html")).toString();
        result("fenmero.webview", "loadUrl", new JSONObject().put("url", "page2.html").put("headers", new JSONObject().put("X-Test", "1")));
        // The relative URL resolves against the directory of the local start page.
        assertEquals("file:" + new File(web, "page2.html").getPath(), shadowOf(webView).getLastLoadedUrl());
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Test"));
        // loadUrl without a url rejects.
        assertEquals("nativeReject", call("fenmero.webview", "loadUrl", new JSONObject()).getString("outcome"));
        // The web view's history: the start page, then page2.
        shadowOf(webView).pushEntryToHistory(start);
        shadowOf(webView).pushEntryToHistory(page2);
        result("fenmero.webview", "goBack", new JSONObject());
        // goBack moves from the second history entry to the first, index 0, and goForward returns
        // to index 1.
        assertEquals(0, webView.copyBackForwardList().getCurrentIndex());
        result("fenmero.webview", "goForward", new JSONObject());
        assertEquals(1, webView.copyBackForwardList().getCurrentIndex());
        result("fenmero.webview", "reload", new JSONObject());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        result("fenmero.webview", "setCookie", new JSONObject().put("url", base).put("cookie", "a=1"));
        // getCookie answers with the cookies for the URL as a JSON object of name to value.
        assertEquals("{\"a\":\"1\"}", result("fenmero.webview", "getCookie", new JSONObject().put("url", base)));
        result("fenmero.webview", "removeAllCookie", new JSONObject());
        // After removeAllCookie, getCookie rejects rather than answering with an empty object.
        assertEquals("nativeReject", call("fenmero.webview", "getCookie", new JSONObject().put("url", base)).getString("outcome"));
    }

    @Test
    public void webViewLoadsARelativeUrlOnTheHostOfTheRemotePageItShows() throws Exception {
        page.webView.loadUrl("https://example.com/news/a.html");
        result("fenmero.webview", "loadUrl", new JSONObject().put("url", "b.html"));
        // A relative URL resolves against the remote page shown: b.html replaces a.html in the
        // same directory.
        assertEquals("https://example.com/news/b.html", shadowOf(page.webView).getLastLoadedUrl());
    }
}
