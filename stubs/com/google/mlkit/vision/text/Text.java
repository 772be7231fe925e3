// Stand-in for ML Kit's recognition result: the lines that were read, grouped in blocks.
package com.google.mlkit.vision.text;

import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) { this.blocks = blocks; }

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) { this.lines = lines; }

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        private final String text;

        Line(String text) { this.text = text; }

        public String getText() { return text; }
    }
}
