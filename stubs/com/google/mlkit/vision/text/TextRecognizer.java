// Stand-in for ML Kit's on-device text recognizer, whose native code cannot run under Robolectric.
// It turns the image upright on its pixels, hands it to Debian's tesseract (packages tesseract-ocr
// and tesseract-ocr-eng) and gives back the words that tesseract is confident of, as lines in blocks.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer implements java.io.Closeable {
    // Words below this confidence (0 to 100) are noise: an upside-down read is full of letters
    // that tesseract scores low.
    private static final float MIN_CONFIDENCE = 70;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        return Tasks.call(worker, () -> read(image));
    }

    @Override public void close() { worker.shutdownNow(); }

    private static Text read(InputImage image) throws Exception {
        File pgm = File.createTempFile("ocr", ".pgm");
        try {
            try (FileOutputStream out = new FileOutputStream(pgm)) { out.write(uprightGray(image)); }
            // Sparse text mode reads text where it stands and does not turn sideways text itself,
            // so the rotation stays the caller's choice.
            Process p = new ProcessBuilder("tesseract", pgm.getPath(), "stdout", "--psm", "11", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv;
            try (InputStream in = p.getInputStream()) { tsv = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            if (p.waitFor() != 0) throw new Exception("tesseract failed");
            return parse(tsv);
        } finally {
            pgm.delete();
        }
    }

    // A binary greyscale PGM of the bitmap, turned clockwise by the image's rotation.
    private static byte[] uprightGray(InputImage image) {
        Bitmap b = image.getBitmapInternal();
        int w = b.getWidth(), h = b.getHeight(), turns = (image.getRotationDegrees() / 90) & 3;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int ow = turns % 2 == 0 ? w : h, oh = turns % 2 == 0 ? h : w;
        byte[] gray = new byte[ow * oh];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int dx = turns == 0 ? x : turns == 1 ? h - 1 - y : turns == 2 ? w - 1 - x : y;
                int dy = turns == 0 ? y : turns == 1 ? x : turns == 2 ? h - 1 - y : w - 1 - x;
                gray[dy * ow + dx] = (byte) ((((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("P5\n" + ow + " " + oh + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(gray);
        return out.toByteArray();
    }

    // tesseract's tsv: level, page, block, paragraph, line, word, left, top, width, height,
    // confidence, text. Level 5 rows are words.
    private static Text parse(String tsv) {
        Map<String, Map<String, StringBuilder>> blocks = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t");
            if (f.length < 12 || !"5".equals(f[0]) || f[11].isBlank()) continue;
            if (Float.parseFloat(f[10]) < MIN_CONFIDENCE) continue;
            StringBuilder line = blocks.computeIfAbsent(f[2], k -> new LinkedHashMap<>())
                    .computeIfAbsent(f[3] + "/" + f[4], k -> new StringBuilder());
            if (line.length() > 0) line.append(' ');
            line.append(f[11].trim());
        }
        List<Text.TextBlock> out = new ArrayList<>();
        for (Map<String, StringBuilder> lines : blocks.values()) {
            List<Text.Line> ls = new ArrayList<>();
            for (StringBuilder s : lines.values()) ls.add(new Text.Line(s.toString()));
            out.add(new Text.TextBlock(ls));
        }
        return new Text(out);
    }
}
