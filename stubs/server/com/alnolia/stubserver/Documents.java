/*
 * Stand-in replacement of the app's REST server: the documents it hands out.
 * The real server renders the CV and the theme previews with its own renderer; this is a plain
 * stand-in document standing for that renderer's output: a minimal PDF written by hand, listing the
 * lines it is given.
 */
package com.alnolia.stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a PDF 1.4 in memory. wrap breaks any line longer than 95 characters at a space and
 * carries the rest on with four spaces. pdf then slices the result into pages of 50, with one
 * empty page when there are no lines. Page i becomes object 4+2i and its content stream 5+2i. Each
 * object's byte offset is recorded for the xref table that the trailer points to.
 */
final class Documents {

	private static final int LINES_PER_PAGE = 50;
	private static final int LINE_WIDTH = 95;

	private Documents() {
	}

	/**
	 * A PDF with the title on top of the first page and the lines below it, 50 lines a page, in
	 * Helvetica. Characters outside Latin-1 are written as "?".
	 */
	static byte[] pdf(String title, List<String> lines) {
		List<String> wrapped = wrap(lines);
		List<List<String>> pages = new ArrayList<>();
		for (int i = 0; i < wrapped.size() || pages.isEmpty(); i += LINES_PER_PAGE) {
			pages.add(wrapped.subList(Math.min(i, wrapped.size()), Math.min(i + LINES_PER_PAGE, wrapped.size())));
		}

		// Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream per page.
		List<byte[]> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(4 + i * 2).append(" 0 R ");
		}
		objects.add(latin1("<< /Type /Catalog /Pages 2 0 R >>"));
		objects.add(latin1("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
		objects.add(latin1("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
		for (int i = 0; i < pages.size(); i++) {
			StringBuilder text = new StringBuilder("BT\n");
			int y = 800;
			if (i == 0) {
				text.append("/F1 16 Tf 50 ").append(y).append(" Td (").append(escape(title)).append(") Tj\n");
				text.append("/F1 10 Tf 0 -30 Td\n");
			} else {
				text.append("/F1 10 Tf 50 ").append(y).append(" Td\n");
			}
			for (String line : pages.get(i)) {
				text.append("(").append(escape(line)).append(") Tj 0 -14 Td\n");
			}
			text.append("ET\n");
			byte[] stream = latin1(text.toString());
			objects.add(latin1("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + i * 2) + " 0 R >>"));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.writeBytes(latin1("<< /Length " + stream.length + " >>\nstream\n"));
			content.writeBytes(stream);
			content.writeBytes(latin1("endstream"));
			objects.add(content.toByteArray());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(latin1("%PDF-1.4\n"));
		long[] offsets = new long[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.size();
			out.writeBytes(latin1((i + 1) + " 0 obj\n"));
			out.writeBytes(objects.get(i));
			out.writeBytes(latin1("\nendobj\n"));
		}
		long xref = out.size();
		StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (long offset : offsets) {
			trailer.append(String.format("%010d 00000 n \n", offset));
		}
		trailer.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		out.writeBytes(latin1(trailer.toString()));
		return out.toByteArray();
	}

	private static List<String> wrap(List<String> lines) {
		List<String> wrapped = new ArrayList<>();
		for (String line : lines) {
			String rest = line;
			while (rest.length() > LINE_WIDTH) {
				int cut = rest.lastIndexOf(' ', LINE_WIDTH);
				if (cut <= 0) {
					cut = LINE_WIDTH;
				}
				wrapped.add(rest.substring(0, cut));
				rest = "    " + rest.substring(cut).trim();
			}
			wrapped.add(rest);
		}
		return wrapped;
	}

	private static String escape(String text) {
		StringBuilder s = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\\' || c == '(' || c == ')') {
				s.append('\\').append(c);
			} else if (c < 32 || c > 255) {
				s.append(c == '\t' ? ' ' : '?');
			} else {
				s.append(c);
			}
		}
		return s.toString();
	}

	private static byte[] latin1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
