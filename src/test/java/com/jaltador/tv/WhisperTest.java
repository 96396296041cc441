/*
 * Tests Whisper's model choice, native availability, its start, run and close jobs, and the model
 * download, with a local HttpServer answering every model request at the address it puts in the
 * whisper.base system property. Models count as installed when they sit as files under ai-models
 * in the app's files directory. Start and run are always submitted to whisper.worker and awaited,
 * as the app runs them.
 */
package com.jaltador.tv;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhisperTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own Whisper and worker.
     */
    final Whisper whisper = new Whisper(RuntimeEnvironment.getApplication());
    /**
     * Collects the percentages that start reports; it stays empty when the model was already
     * installed.
     */
    final List<Integer> progress = new ArrayList<>();

    HttpServer server;
    /**
     * Volatile because the server's threads read it while serve swaps it between phases of one
     * test.
     */
    volatile HttpHandler answer;
    /**
     * Request paths in arrival order, added on server threads and read by the test thread.
     */
    final List<String> asked = new CopyOnWriteArrayList<>();

    /** The model host, on this machine: every request is answered by {@code h}. */
    void serve(HttpHandler h) throws IOException {
        answer = h;
        // Only one server per test: later calls just swap the handler, so the port and
        // whisper.base stay the same.
        if (server != null) return;
        // Port 0 lets the system pick any free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Closing after the handler ends the exchange even when the handler sends fewer bytes than
        // it announced.
        server.createContext("/", x -> { asked.add(x.getRequestURI().getPath()); answer.handle(x); x.close(); });
        server.start();
        // The model file name is appended to this base, giving paths like /m/ggml-tiny-q5_1.bin.
        System.setProperty("whisper.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/m/");
    }

    static void send(HttpExchange x, int code, String body) throws IOException {
        // A length of -1 means no body; body.length() equals the byte count only because every
        // body here is ASCII.
        x.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
        x.getResponseBody().write(body.getBytes());
    }

    @After public void stopServer() {
        if (server != null) server.stop(0);
        // Cleared so a later test that never calls serve does not reach a stopped server.
        System.clearProperty("whisper.base");
    }

    /**
     * model("") is the directory itself, which tests list to see what is kept.
     */
    static File model(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ai-models/" + name);
    }

    static void install(String name, String content) throws Exception {
        model(name).getParentFile().mkdirs();
        Files.writeString(model(name).toPath(), content);
    }

    /**
     * get() blocks until the worker has run the job.
     */
    String start(String quality) throws Exception {
        return whisper.worker.submit(() -> whisper.start(quality, progress::add)).get();
    }

    String[] run(float[] samples, boolean translate, String lang, String prompt) throws Exception {
        return whisper.worker.submit(() -> whisper.run(samples, translate, lang, prompt)).get();
    }

    @Test public void modelFilePicksBaseOnlyForBetter() {
        assertEquals("ggml-base-q5_1.bin", Whisper.modelFile("better"));
        assertEquals("ggml-tiny-q5_1.bin", Whisper.modelFile(null));
        assertEquals("ggml-tiny-q5_1.bin", Whisper.modelFile("fast"));
    }

    @Test public void availableOnceTheNativeLibraryLoads() {
        assertTrue(Whisper.available());
    }

    @Test public void runBeforeAnyModelGivesEmptyTextAndLanguage() throws Exception {
        assertArrayEquals(new String[] {"", ""}, run(new float[16000], false, "en", ""));
    }

    @Test public void startLoadsAnInstalledModelAndRunTranscribes() throws Exception {
        install("ggml-tiny-q5_1.bin", "lmgg tiny");
        assertNull(start(null));
        assertTrue(progress.isEmpty());
        float[] window = new float[8000];
        window[10] = -0.5f;
        // 8000 samples read as 0.50 s, so 16000 per second; the -0.5 sample gives peak 0.50; " EN
        // " becomes en; "hello" is 5 characters.
        assertArrayEquals(new String[] {"0.50 s of audio, peak 0.50, language en, prompt 5 characters, translated", "en"},
                run(window, true, " EN ", "hello"));
    }

    @Test public void runNormalisesLanguageAndKeepsThePromptsTail() throws Exception {
        install("ggml-tiny-q5_1.bin", "lmgg tiny");
        start("fast");
        assertEquals("auto", run(new float[1], false, "pt-br", null)[1]);
        assertEquals("auto", run(new float[1], false, "", null)[1]);
        String[] r = run(new float[1], false, null, "x".repeat(350));
        // A 350-character prompt keeps only its last 200 characters.
        assertTrue(r[0], r[0].endsWith("language auto, prompt 200 characters"));
    }

    @Test public void closeFinishesQueuedWorkFreesTheContextAndRefusesMore() throws Exception {
        install("ggml-tiny-q5_1.bin", "lmgg tiny");
        start(null);
        var queued = whisper.worker.submit(() -> whisper.run(new float[1], false, "de", ""));
        whisper.close();
        // Work queued before close still runs and returns its result.
        assertEquals("de", queued.get()[1]);
        assertTrue(whisper.worker.awaitTermination(5, TimeUnit.SECONDS));
        // After close, run gives empty text and language, as before any start.
        assertArrayEquals(new String[] {"", ""}, whisper.run(new float[1], false, "de", ""));
        assertThrows(RejectedExecutionException.class, () -> whisper.worker.submit(() -> {}));
    }

    @Test public void startDownloadsOnceThroughARelativeRedirect() throws Exception {
        serve(x -> {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/m/")) {
                // "../files/x" resolved against /m/x gives /files/x, the second path asserted
                // below.
                x.getResponseHeaders().set("Location", "../files/" + path.substring(3));
                send(x, 302, "");
            } else send(x, 200, "lmgg" + " ".repeat(300000));
        });
        assertNull(start(null));
        assertEquals(List.of("/m/ggml-tiny-q5_1.bin", "/files/ggml-tiny-q5_1.bin"), asked);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int p : progress) assertEquals(0, p % 5);
        // Only the finished model is left, with no partial file beside it.
        assertArrayEquals(new String[] {"ggml-tiny-q5_1.bin"}, model("").list());

        progress.clear();
        assertNull(start("fast"));
        // Still two requests, so the installed tiny model was loaded without downloading.
        assertEquals(2, asked.size());
        assertTrue(progress.isEmpty());

        assertNull(start("better"));
        assertTrue(model("ggml-base-q5_1.bin").exists());
    }

    @Test public void startReportsAFailedDownloadAndKeepsNoBadFile() throws Exception {
        serve(x -> send(x, 200, "<html>not a model</html>"));
        assertEquals("The AI could not start on this device.", start(null));
        assertFalse(model("ggml-tiny-q5_1.bin").exists());

        serve(x -> send(x, 404, ""));
        assertEquals("The AI model could not be downloaded: HTTP 404", start(null));

        serve(x -> {
            // Announces 100 bytes but sends only 4 before the exchange is closed.
            x.sendResponseHeaders(200, 100);
            x.getResponseBody().write("lmgg".getBytes());
        });
        assertEquals("The AI model could not be downloaded: download stopped early", start(null));
        assertArrayEquals(new String[0], model("").list());

        asked.clear();
        serve(x -> {
            x.getResponseHeaders().set("Location", "again");
            send(x, 302, "");
        });
        assertEquals("The AI model could not be downloaded: too many redirects", start(null));
        // The looping redirect is followed until 8 requests have been made, then start gives up.
        assertEquals(8, asked.size());
    }
}
