package com.jaltador.tv;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhisperTest {

    final Whisper whisper = new Whisper(RuntimeEnvironment.getApplication());
    final List<Integer> progress = new ArrayList<>();

    static File model(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ai-models/" + name);
    }

    static void install(String name, String content) throws Exception {
        model(name).getParentFile().mkdirs();
        Files.writeString(model(name).toPath(), content);
    }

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
        assertArrayEquals(new String[] {"0.50 s of audio, peak 0.50, language en, prompt 5 characters, translated", "en"},
                run(window, true, " EN ", "hello"));
    }

    @Test public void runNormalisesLanguageAndKeepsThePromptsTail() throws Exception {
        install("ggml-tiny-q5_1.bin", "lmgg tiny");
        start("fast");
        assertEquals("auto", run(new float[1], false, "pt-br", null)[1]);
        assertEquals("auto", run(new float[1], false, "", null)[1]);
        String[] r = run(new float[1], false, null, "x".repeat(350));
        assertTrue(r[0], r[0].endsWith("language auto, prompt 200 characters"));
    }

    @Test public void closeFinishesQueuedWorkFreesTheContextAndRefusesMore() throws Exception {
        install("ggml-tiny-q5_1.bin", "lmgg tiny");
        start(null);
        var queued = whisper.worker.submit(() -> whisper.run(new float[1], false, "de", ""));
        whisper.close();
        assertEquals("de", queued.get()[1]);
        assertTrue(whisper.worker.awaitTermination(5, TimeUnit.SECONDS));
        assertArrayEquals(new String[] {"", ""}, whisper.run(new float[1], false, "de", ""));
        assertThrows(RejectedExecutionException.class, () -> whisper.worker.submit(() -> {}));
    }
}
