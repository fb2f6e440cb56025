/*
 * Stand-in for com.artifex.mupdf.MuPDFCore, the binding to MuPDF's native renderer (libmupdf,
 * built for Android only and served by no registry here), with the three static text functions the
 * app added to it. It hands the work on to Apache PDFBox 2.0: PDFRenderer draws a page into a
 * java.awt BufferedImage whose pixels are copied into an android Bitmap, and PDFTextStripper with
 * TextPosition finds the words and their rectangles. Like the native binding, the static functions
 * read one document: the one opened or moved in (gotoPage) last. Coordinates are page coordinates:
 * PDF points from the top-left corner of the page's crop box.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class MuPDFCore {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** The document the static text functions read. */
    private static MuPDFCore current;

    private final PDDocument document;
    private final PDFRenderer renderer;
    /** Per page: its lines, each a list of words, each a list of characters. */
    private final Map<Integer, List<List<List<TextPosition>>>> pageText = new HashMap<>();

    public MuPDFCore(String filename) throws Exception {
        document = PDDocument.load(new File(filename));
        renderer = new PDFRenderer(document);
        current = this;
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    /**
     * Makes this the document the static text functions read; each drawing call names its page.
     */
    public void gotoPage(int page) {
        current = this;
    }

    /**
     * The page's size in points, width and height as the page is shown (rotation applied).
     */
    public PointF getPageSize(int page) {
        PDPage pdPage = document.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0)
            return new PointF(box.getHeight(), box.getWidth());
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Draws the page scaled to pageW x pageH pixels and returns the patch at patchX, patchY of
     * patchW x patchH pixels, on white.
     */
    public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page with the background colour before drawing it
            g.setBackground(Color.WHITE);
            g.translate(-patchX, -patchY);
            PointF size = getPageSize(page);
            synchronized (document) {
                renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
            }
        } catch (IOException e) {
            throw new IllegalStateException("page " + page + " could not be drawn", e);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, patchW, patchH, null, 0, patchW);
        Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
        return bitmap;
    }

    /** Closes the document. */
    public void onDestroy() {
        if (current == this)
            current = null;
        try {
            synchronized (document) {
                document.close();
            }
        } catch (IOException e) {
            // the file stays as it was; nothing more to release
        }
    }

    /**
     * The characters of the word under x, y, one rectangle for the word; none when no word is
     * there.
     */
    public static RectF[] getLongPressUnderRect(int page, int x, int y) {
        List<RectF> rects = new ArrayList<>();
        for (List<List<TextPosition>> line : lines(page)) {
            for (List<TextPosition> word : line) {
                RectF box = bounds(word);
                if (box.contains(x, y))
                    rects.add(box);
            }
        }
        return rects.toArray(new RectF[0]);
    }

    /**
     * The text whose characters have their centre inside the box: words joined by a space, lines
     * by "\n". "" when there is none.
     */
    public static String getSelectedAreaText(int page, int left, int top, int right, int bottom) {
        StringBuilder text = new StringBuilder();
        RectF area = new RectF(left, top, right, bottom);
        for (List<List<TextPosition>> line : lines(page)) {
            StringBuilder lineText = new StringBuilder();
            for (List<TextPosition> word : line) {
                StringBuilder wordText = new StringBuilder();
                for (TextPosition c : inside(word, area))
                    wordText.append(c.getUnicode());
                if (wordText.length() > 0)
                    lineText.append(lineText.length() > 0 ? " " : "").append(wordText);
            }
            if (lineText.length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(lineText);
        }
        return text.toString();
    }

    /**
     * One rectangle per word for the part of it whose characters have their centre inside the box.
     */
    public static RectF[] getSelectedAreaTextRct(int page, int left, int top, int right, int bottom) {
        List<RectF> rects = new ArrayList<>();
        RectF area = new RectF(left, top, right, bottom);
        for (List<List<TextPosition>> line : lines(page)) {
            for (List<TextPosition> word : line) {
                List<TextPosition> chars = inside(word, area);
                if (!chars.isEmpty())
                    rects.add(bounds(chars));
            }
        }
        return rects.toArray(new RectF[0]);
    }

    private static List<TextPosition> inside(List<TextPosition> word, RectF area) {
        List<TextPosition> chars = new ArrayList<>();
        for (TextPosition c : word) {
            RectF r = rect(c);
            if (area.contains(r.centerX(), r.centerY()))
                chars.add(c);
        }
        return chars;
    }

    private static RectF rect(TextPosition c) {
        float x = c.getXDirAdj();
        float baseline = c.getYDirAdj();
        return new RectF(x, baseline - c.getHeightDir(), x + c.getWidthDirAdj(), baseline);
    }

    private static RectF bounds(List<TextPosition> chars) {
        RectF box = rect(chars.get(0));
        for (TextPosition c : chars)
            box.union(rect(c));
        return box;
    }

    /** The lines of the page of the current document; none when no document is open. */
    private static List<List<List<TextPosition>>> lines(int page) {
        MuPDFCore core = current;
        if (core == null || page < 0 || page >= core.countPages())
            return new ArrayList<>();
        synchronized (core.document) {
            List<List<List<TextPosition>>> lines = core.pageText.get(page);
            if (lines == null) {
                lines = core.readLines(page);
                core.pageText.put(page, lines);
            }
            return lines;
        }
    }

    private List<List<List<TextPosition>>> readLines(int page) {
        final List<List<List<TextPosition>>> lines = new ArrayList<>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                private boolean newLine = true;

                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    if (newLine) {
                        lines.add(new ArrayList<List<TextPosition>>());
                        newLine = false;
                    }
                    List<List<TextPosition>> line = lines.get(lines.size() - 1);
                    List<TextPosition> word = new ArrayList<>();
                    for (TextPosition c : positions) {
                        if (c.getUnicode().trim().isEmpty()) {
                            if (!word.isEmpty())
                                line.add(word);
                            word = new ArrayList<>();
                        } else {
                            word.add(c);
                        }
                    }
                    if (!word.isEmpty())
                        line.add(word);
                }

                @Override
                protected void writeLineSeparator() {
                    newLine = true;
                }

                @Override
                protected void writeParagraphStart() throws IOException {
                    super.writeParagraphStart();
                    newLine = true;
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(page + 1);
            stripper.setEndPage(page + 1);
            stripper.writeText(document, new StringWriter());
        } catch (IOException e) {
            throw new IllegalStateException("text of page " + page + " could not be read", e);
        }
        return lines;
    }
}
