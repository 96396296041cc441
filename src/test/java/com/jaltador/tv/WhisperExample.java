package com.jaltador.tv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example, left out of the normal test run: Whisper's jobs as the app runs them. Its input,
 *  as system properties: quality, lang, translate, and wav, 16 kHz mono 16-bit WAV files split by commas. */
@RunWith(RobolectricTestRunner.class)
public class WhisperExample {

    @Test public void run() throws Exception {
        System.out.println("Auto AI available: " + Whisper.available());
        if (!Whisper.available()) return;
        Whisper whisper = new Whisper(RuntimeEnvironment.getApplication());
        String error = whisper.worker.submit(() -> whisper.start(System.getProperty("quality"),
                p -> System.out.println("model download: " + p + "%"))).get();
        if (error != null) System.out.println(error);
        else {
            String prompt = "";
            for (String wav : System.getProperty("wav", "").split(",")) {
                float[] window = samples(wav);
                String previous = prompt;
                String[] r = whisper.worker.submit(() -> whisper.run(window, Boolean.getBoolean("translate"),
                        System.getProperty("lang"), previous)).get();
                System.out.println(wav + " [" + r[1] + "] " + r[0]);
                prompt = r[0];
            }
        }
        whisper.close();
    }

    /** The samples of a WAV file's data chunk, scaled to -1 to 1. */
    static float[] samples(String wav) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(wav))).order(ByteOrder.LITTLE_ENDIAN);
        int at = 12;
        while (b.getInt(at) != 0x61746164) at += 8 + b.getInt(at + 4);   // "data"
        b.position(at + 8);
        float[] s = new float[Math.min(b.getInt(at + 4), b.remaining()) / 2];
        for (int i = 0; i < s.length; i++) s[i] = b.getShort() / 32768f;
        return s;
    }
}
