package com.jaltador.tv;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** On-device speech-to-text (Auto AI) over whisper.cpp. Models are fetched
 *  once to the app's private storage. One context is kept loaded and a
 *  single background thread owns ALL of its work — whisper.cpp contexts are
 *  not safe to call from two threads at once. All entry points block;
 *  callers run them on the worker. */
final class Whisper {

    private static final String TAG = "PBSWhisper";
    private static final String BASE =
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/";

    /** tiny (fast, the default) vs base (slower, more accurate) — quantized
     *  single-file ggml models. */
    static String modelFile(String quality) {
        // Anything but "better", including null, selects tiny.
        return "better".equals(quality) ? "ggml-base-q5_1.bin" : "ggml-tiny-q5_1.bin";
    }

    interface Progress { void percent(int p); }   // 0-100

    final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final File dir;
    private long ctx = 0;
    private String ctxModel = "";
    /**
     * Clamped to 1 to 4. An 8-core device uses 4.
     */
    final int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));

    private static boolean loaded;
    static {
        try { System.loadLibrary("pbswhisper"); loaded = true; }
        catch (Throwable t) { Log.w(TAG, "native library not loaded: " + t); }
    }

    Whisper(Context c) {
        dir = new File(c.getFilesDir(), "ai-models");
    }

    /** Whether Auto AI can run on THIS device. Two gates: the native library
     *  must have loaded ({@link #loaded}), and — on 32-bit ARM only — the CPU
     *  must report hardware NEON in /proc/cpuinfo, because the whisper.cpp
     *  build uses NEON and without it the process dies with SIGILL.
     *  An unreadable cpuinfo counts as unavailable. */
    static boolean available() {
        if (!loaded) return false;
        // A missing property becomes "null", which is not ARM and so counts as available.
        String arch = String.valueOf(System.getProperty("os.arch")).toLowerCase();
        if (!arch.startsWith("arm") || arch.contains("64")) return true;  // not the 32-bit ARM in question
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String ln;
            while ((ln = r.readLine()) != null) {
                ln = ln.toLowerCase();
                if (ln.startsWith("features") && (ln.contains(" neon") || ln.contains(" asimd")))
                    return true;
            }
            return false;            // no hardware NEON on a 32-bit ARM CPU → the native code would SIGILL
        } catch (Exception e) {
            return false;             // couldn't read cpuinfo — treat as unavailable
        } finally {
            try { if (r != null) r.close(); } catch (Exception ignored) {}
        }
    }

    /** Make sure the model is installed and loaded. Downloads on first use
     *  (progress via the callback, on the CALLER's thread). Returns an error
     *  sentence for the viewer, or null on success. Worker thread only. */
    String start(String quality, Progress progress) {
        String file = modelFile(quality);
        File mf = new File(dir, file);
        // The same model is already loaded, so there is nothing to do.
        if (ctx != 0 && ctxModel.equals(file)) return null;
        try {
            if (!mf.exists()) {
                download(System.getProperty("whisper.base", BASE) + file, mf, progress);
                // 100 is sent only after the file is saved. An already installed model gets no
                // progress calls.
                progress.percent(100);
            }
        } catch (Exception e) {
            Log.w(TAG, "download failed", e);
            return "The AI model could not be downloaded: "
                    + (e.getMessage() == null ? "network error" : e.getMessage());
        }
        // The old context is freed before loading another, so at most one is held.
        if (ctx != 0) { free(ctx); ctx = 0; ctxModel = ""; }
        long c = init(mf.getAbsolutePath());
        if (c == 0) {
            mf.delete();     // a corrupt file is fetched again on the next start
            return "The AI could not start on this device.";
        }
        ctx = c;
        ctxModel = file;
        Log.i(TAG, "model " + file + " loaded, threads " + threads
                + ", " + systemInfo());
        return null;
    }

    /** One decoded window → { text, detectedLanguageCode }. Worker thread. */
    String[] run(float[] samples, boolean translate, String lang, String initialPrompt) {
        // With no loaded context, both text and language come back empty.
        if (ctx == 0) return new String[] { "", "" };
        String l = lang == null ? "" : lang.trim().toLowerCase(Locale.ROOT);
        // Only 2 to 24 lowercase letters or spaces pass. "en" stays, while "pt-br" (hyphen) or ""
        // becomes "auto".
        if (!l.matches("[a-z ]{2,24}")) l = "auto";
        // the tail of the previous line as context (vocabulary/style)
        String prompt = initialPrompt == null ? "" : initialPrompt;
        // Keeps the last 200 characters. A 350-character prompt keeps characters 150 to 349.
        if (prompt.length() > 200) prompt = prompt.substring(prompt.length() - 200);
        String text = transcribe(ctx, samples, translate, threads, l, prompt);
        return new String[] { text, lastLanguage(ctx) };
    }

    /** Stop the loop and free the context (runs after the current line). */
    void close() {
        // Freeing is queued on the worker, so it runs after work already submitted. shutdown lets
        // queued tasks finish and refuses new ones.
        worker.execute(() -> {
            if (ctx != 0) { free(ctx); ctx = 0; }
        });
        worker.shutdown();
    }

    // --- download -----------------------------------------------------

    private static void download(String url, File dest, Progress progress) throws Exception {
        dest.getParentFile().mkdirs();
        // The body goes to a ".part" file and is renamed only when complete. A cut-off download
        // therefore never sits under the model name that start checks with exists().
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection conn = null;
        for (int hop = 0; hop < 8; hop++) {     // follows redirects manually
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", "JaltaDorTV");
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                // Location may be relative, so it is resolved against the current URL.
                url = new URL(new URL(url), conn.getHeaderField("Location")).toString();
                conn.disconnect();
                continue;
            }
            if (code != 200) { conn.disconnect(); throw new Exception("HTTP " + code); }
            break;
        }
        // After the loop, conn holds the last response. Eight redirects in a row leave a 3xx code
        // here, so this reports them as too many.
        if (conn == null || conn.getResponseCode() != 200)
            throw new Exception("too many redirects");
        long total = conn.getContentLength();
        long done = 0;
        int lastPct = -1;
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                // For example, 3,000,000 of 31,000,000 bytes gives 9. Only multiples of 5 below
                // 100 are reported, each once, so at most 95 arrives here. With no length (-1),
                // only 0 is sent.
                int pct = total > 0 ? (int) (done * 100 / total) : 0;
                if (pct != lastPct && (pct % 5 == 0) && pct < 100) {
                    lastPct = pct;
                    progress.percent(pct);
                }
            }
        } finally {
            try { out.close(); } catch (Exception ignored) {}
            try { in.close(); } catch (Exception ignored) {}
            conn.disconnect();
        }
        // The length check runs only when the server sent one. An unknown length is accepted as
        // is.
        if (total > 0 && done != total) {
            part.delete();
            throw new Exception("download stopped early");
        }
        if (dest.exists()) dest.delete();
        if (!part.renameTo(dest)) { part.delete(); throw new Exception("could not save the file"); }
    }

    // --- JNI ----------------------------------------------------------

    static native long init(String modelPath);
    static native String transcribe(long ctx, float[] pcm, boolean translate,
                                    int threads, String lang, String prompt);
    static native String lastLanguage(long ctx);
    static native void free(long ctx);
    static native String systemInfo();
}
