package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Turns a docx or pptx into a PDF that carries the document's text, with PDFBox: the paragraphs
 * of word/document.xml (docx) or of each ppt/slides/slideN.xml (pptx, one page or more per slide),
 * wrapped to the page in Helvetica. Characters Helvetica cannot encode print as "?".
 */
final class DocPdf {

	private static final PDFont FONT = PDType1Font.HELVETICA;
	private static final float SIZE = 11;
	private static final float LEADING = 14;
	private static final float MARGIN = 50;

	private DocPdf() {
	}

	static byte[] docxToPdf(byte[] docx) throws IOException {
		String xml = entries(docx).get("word/document.xml");
		List<List<String>> pages = new ArrayList<>();
		pages.add(paragraphs(xml == null ? "" : xml, "w"));
		return pdf(pages);
	}

	static byte[] pptxToPdf(byte[] pptx) throws IOException {
		TreeMap<Integer, String> slides = new TreeMap<>();
		Pattern name = Pattern.compile("ppt/slides/slide(\\d+)\\.xml");
		for (java.util.Map.Entry<String, String> e : entries(pptx).entrySet()) {
			Matcher m = name.matcher(e.getKey());
			if (m.matches()) {
				slides.put(Integer.parseInt(m.group(1)), e.getValue());
			}
		}
		List<List<String>> pages = new ArrayList<>();
		for (String slide : slides.values()) {
			pages.add(paragraphs(slide, "a"));
		}
		return pdf(pages);
	}

	private static java.util.Map<String, String> entries(byte[] zip) throws IOException {
		java.util.Map<String, String> map = new java.util.HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				if (e.getName().endsWith(".xml")) {
					map.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/** The text of each <ns:p> paragraph: its <ns:t> runs, tabs and breaks. */
	static List<String> paragraphs(String xml, String ns) {
		List<String> list = new ArrayList<>();
		Pattern run = Pattern.compile("<" + ns + ":t(?:\\s[^>]*)?>([^<]*)</" + ns + ":t>|<" + ns + ":(tab|br)\\b[^>]*/>");
		for (String p : xml.split("</" + ns + ":p>")) {
			StringBuilder text = new StringBuilder();
			Matcher m = run.matcher(p);
			boolean any = false;
			while (m.find()) {
				any = true;
				if (m.group(1) != null) {
					text.append(unescape(m.group(1)));
				} else {
					text.append(m.group(2).equals("tab") ? "    " : "\n");
				}
			}
			if (any || p.contains("<" + ns + ":p")) {
				for (String line : text.toString().split("\n", -1)) {
					list.add(line);
				}
			}
		}
		return list;
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/** One PDF page or more per entry; the lines wrapped to the page width. */
	private static byte[] pdf(List<List<String>> pages) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			for (List<String> paragraphs : pages) {
				List<String> lines = new ArrayList<>();
				for (String p : paragraphs) {
					lines.addAll(wrap(printable(p), PDRectangle.A4.getWidth() - 2 * MARGIN));
				}
				int perPage = (int) ((PDRectangle.A4.getHeight() - 2 * MARGIN) / LEADING);
				int i = 0;
				do {
					PDPage page = new PDPage(PDRectangle.A4);
					doc.addPage(page);
					try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
						out.beginText();
						out.setFont(FONT, SIZE);
						out.setLeading(LEADING);
						out.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN);
						for (int n = 0; n < perPage && i < lines.size(); n++, i++) {
							out.showText(lines.get(i));
							out.newLine();
						}
						out.endText();
					}
				} while (i < lines.size());
			}
			if (doc.getNumberOfPages() == 0) {
				doc.addPage(new PDPage(PDRectangle.A4));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			doc.save(bytes);
			return bytes.toByteArray();
		}
	}

	private static String printable(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			try {
				FONT.encode(String.valueOf(c));
				b.append(c);
			} catch (IOException | IllegalArgumentException e) {
				b.append('?');
			}
		}
		return b.toString();
	}

	private static List<String> wrap(String text, float width) throws IOException {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ", -1)) {
			String next = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && FONT.getStringWidth(next) / 1000 * SIZE > width) {
				lines.add(line.toString());
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(next);
			}
		}
		lines.add(line.toString());
		return lines;
	}
}
