/*
 * Integration tests that start S3Mock as a child JVM on a free local port and rewrite the example
 * app's config.xml to point at it. They then drive each huaweiObs jsmethod through a
 * UZModuleContext whose callback collects every event. startServer must run first, because it
 * writes config.xml before it creates the one module that all tests share. Jobs report
 * asynchronously, so call blocks until an event flagged last arrives, and stored then reads the
 * results back from the server over HTTP.
 */
package com.dorrobex.huaweiObs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obs.services.ObsClient;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through huaweiObs, loaded as the engine's stand-in loads it, against S3Mock started as
 * its own process; results are checked on the server.
 */
public class HuaweiObsTest {
    /**
     * As a class rule, the folder exists before startServer and is deleted after stopServer; it
     * holds the S3Mock store, the app folder and download targets.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Process server;
    private static String endPoint;
    private static File config;
    private static huaweiObs module;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 only finds a free port number; the socket is closed so S3Mock can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        endPoint = "http://127.0.0.1:" + port;
        // httpPort fixes S3Mock's HTTP listener on the chosen port, while server.port=0 lets
        // Spring Boot pick its own port freely; photos and backup are created at start.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/s3mock.jar",
                "--server.port=0", "--com.adobe.testing.s3mock.httpPort=" + port,
                "--com.adobe.testing.s3mock.domain.initialBuckets=photos,backup",
                "--com.adobe.testing.s3mock.domain.root=" + tmp.newFolder("s3"))
                .redirectErrorStream(true).redirectOutput(new File("target/s3mock-test.log")).start();
        // The example app, its endPoint pointed at this server.
        File app = tmp.newFolder("app");
        // newFolder builds app/widget, the layout that UZModule reads widget/config.xml from.
        config = new File(tmp.newFolder("app", "widget"), "config.xml");
        String example = new String(Files.readAllBytes(new File("stubs/widget/config.xml").toPath()), "UTF-8");
        Files.write(config.toPath(), example.replaceAll("http://[^\"]*", endPoint).getBytes("UTF-8"));
        module = new huaweiObs(new UZWebView(app));
        // Polls every 200 ms until the port accepts a connection; after 60 s the last connect
        // failure is rethrown and the whole class fails.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // waitFor makes sure the process has exited before the class rule deletes the folder that
        // holds its store.
        server.waitFor();
    }

    /** Calls a job as a script does and returns its events once the last has come. */
    private static List<JSONObject> call(Consumer<UZModuleContext> job, String params) throws Exception {
        // A concurrent list, because events may be added from threads the module starts while the
        // test thread later reads them.
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        job.accept(new UZModuleContext(new JSONObject(params), (ret, last) -> {
            events.add(ret);
            if (last) done.countDown();
        }));
        // A job that never sends a last event fails here after 30 s instead of hanging the run.
        assertTrue("no last event", done.await(30, TimeUnit.SECONDS));
        return events;
    }

    private static JSONObject last(List<JSONObject> events) {
        return events.get(events.size() - 1);
    }

    private static List<JSONObject> put(String key, String text) throws Exception {
        return call(module::jsmethod_putData, new JSONObject().put("bucket", "photos").put("objectKey", key)
                .put("uploadType", 1).put("uploadFile", text).toString());
    }

    /** The object's bytes as the server holds them, or null when it holds none. */
    private static byte[] stored(String bucket, String key) throws IOException {
        // Path-style GET straight to the mock; HttpURLConnection throws FileNotFoundException on a
        // 404, which becomes null, while other failures propagate.
        try (InputStream in = new URL(endPoint + "/" + bucket + "/" + key).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return out.toByteArray();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static void assertUploaded(List<JSONObject> events, byte[] expected, String key) throws IOException {
        // An upload must report progress first and end in onComplete with a non-empty etag, and
        // the server must then hold exactly the expected bytes.
        assertEquals("onProgress", events.get(0).getString("eventType"));
        assertEquals("onComplete", last(events).getString("eventType"));
        assertFalse(last(events).getString("etag").isEmpty());
        assertArrayEquals(expected, stored("photos", key));
    }

    @Test
    public void initBuildsAClientThatReachesTheServer() throws Exception {
        // init gets a null context, so it is expected to need no parameters.
        module.jsmethod_init(null);
        ObsClient client = module.obsClient;
        // Other jobs use a client of their own and leave init's in place, open.
        put("beside-init.txt", "x");
        assertSame(client, module.obsClient);
        // true for an initial bucket and false for an unknown one shows that the client really
        // reaches the mock.
        assertTrue(client.headBucket("photos"));
        assertFalse(client.headBucket("nosuch"));
        client.close();
    }

    @Test
    public void putDataStoresTextUrlContentAndAssets() throws Exception {
        // The text upload must come first, because the URL upload below fetches text.txt back from
        // the mock; org.json accepts the unquoted keys and single quotes used there.
        assertUploaded(put("text.txt", "hello, obs"), "hello, obs".getBytes("UTF-8"), "text.txt");
        assertUploaded(call(module::jsmethod_putData, "{bucket:photos,objectKey:url.txt,uploadType:2,uploadFile:'"
                + endPoint + "/photos/text.txt'}"), "hello, obs".getBytes("UTF-8"), "url.txt");
        assertUploaded(call(module::jsmethod_putData,
                "{bucket:photos,objectKey:asset.xml,uploadType:3,uploadFile:'widget://config.xml'}"),
                Files.readAllBytes(config.toPath()), "asset.xml");
    }

    @Test
    public void putFileStoresAnAsset() throws Exception {
        assertUploaded(call(module::jsmethod_putFile,
                "{bucket:photos,objectKey:file.xml,uploadFile:'widget://config.xml'}"),
                Files.readAllBytes(config.toPath()), "file.xml");
    }

    @Test
    public void downloadObjectWritesTheGivenFileOrDownloadKey() throws Exception {
        put("dl/a.txt", "to download");
        String target = new File(tmp.getRoot(), "a.txt").getPath();
        JSONObject done = last(call(module::jsmethod_downloadObject,
                "{bucket:photos,objectKey:'dl/a.txt',downloadFile:'" + target + "'}"));
        assertEquals(target, done.getString("localPath"));
        assertEquals("to download", new String(Files.readAllBytes(new File(target).toPath()), "UTF-8"));

        File fallback = new File("download/dl/a.txt");
        // An empty downloadFile is expected to fall back to download/ plus the object key, under
        // the working directory.
        done = last(call(module::jsmethod_downloadObject, "{bucket:photos,objectKey:'dl/a.txt',downloadFile:''}"));
        assertEquals("download/dl/a.txt", done.getString("localPath"));
        assertEquals("to download", new String(Files.readAllBytes(fallback.toPath()), "UTF-8"));
        // The file goes first, then dl, then download, since File.delete removes only empty
        // folders.
        fallback.delete();
        fallback.getParentFile().delete();
        new File("download").delete();
    }

    @Test
    public void deleteObjectRemovesTheKey() throws Exception {
        put("gone.txt", "x");
        assertEquals("onComplete", last(call(module::jsmethod_deleteObject,
                "{bucket:photos,objectKey:'gone.txt'}")).getString("eventType"));
        assertNull(stored("photos", "gone.txt"));
    }

    @Test
    public void deletesObjectRemovesAllKeysInOneCall() throws Exception {
        put("one.txt", "1");
        put("two.txt", "2");
        assertEquals("onComplete", last(call(module::jsmethod_deletesObject,
                "{bucket:photos,objectKeys:['one.txt','two.txt']}")).getString("eventType"));
        assertNull(stored("photos", "one.txt"));
        assertNull(stored("photos", "two.txt"));
    }

    @Test
    public void copyObjectCopiesOnTheServer() throws Exception {
        put("src.txt", "copied");
        // The copy crosses buckets, so the check reads backup.
        assertEquals("onComplete", last(call(module::jsmethod_copyObject,
                "{srcBucket:photos,srcObjectKey:'src.txt',dstBucket:backup,dstObjectKey:'dst.txt'}"))
                .getString("eventType"));
        assertArrayEquals("copied".getBytes("UTF-8"), stored("backup", "dst.txt"));
    }

    @Test
    public void uploadsOfInputThatCannotBeReadEndInOnError() throws Exception {
        // Two unreadable sources: a URL to an object that was never stored, which the mock answers
        // with 404, and a local path that does not exist.
        String[] calls = {"{uploadType:2,uploadFile:'" + endPoint + "/photos/never-stored.txt'}",
                "{uploadType:3,uploadFile:'" + tmp.getRoot() + "/no-such-file'}"};
        for (String params : calls) {
            JSONObject error = last(call(module::jsmethod_putData,
                    new JSONObject(params).put("bucket", "photos").put("objectKey", "unread.txt").toString()));
            // params is the failure message, so a failure names its case.
            assertEquals(params, "onError", error.getString("eventType"));
            assertFalse(error.getString("msg").isEmpty());
        }
        assertEquals("onError", last(call(module::jsmethod_putFile,
                "{bucket:photos,objectKey:'unread.txt',uploadFile:'" + tmp.getRoot() + "/no-such-file'}"))
                .getString("eventType"));
        // None of the three failed uploads may leave an object behind.
        assertNull(stored("photos", "unread.txt"));
    }

    @Test
    public void serverErrorsEndInOnError() throws Exception {
        // nosuch is not an initial bucket, so the mock's NoSuchBucket code is expected to come
        // through as errCode.
        JSONObject error = last(call(module::jsmethod_deleteObject, "{bucket:nosuch,objectKey:'k'}"));
        assertEquals("onError", error.getString("eventType"));
        assertEquals("NoSuchBucket", error.getString("errCode"));
        assertEquals("onError", last(call(module::jsmethod_downloadObject,
                "{bucket:photos,objectKey:'missing.txt',downloadFile:'" + tmp.getRoot() + "/missing.txt'}"))
                .getString("eventType"));
    }
}
