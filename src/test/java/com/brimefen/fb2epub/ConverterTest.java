package com.brimefen.fb2epub;

import static com.brimefen.fb2epub.ConvertTest.entries;
import static com.brimefen.fb2epub.ConvertTest.fb2;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The converter's own rules, on the Converter as ConverterTask drives it. */
@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Map<String, String> convert(String book) throws Exception {
		File fb2 = tmp.newFile("book.fb2");
		Files.write(fb2.toPath(), book.getBytes("UTF-8"));
		File work = tmp.newFolder("work");
		Converter converter = new Converter(work.getPath());
		converter.css = "p {}".getBytes();
		String epub = new File(tmp.getRoot(), "book.epub").getPath();
		converter.convert("file://" + fb2.getPath(), epub);
		converter.cleanup();
		// cleanup must leave nothing in the work folder.
		assertEquals(0, work.list().length);
		return entries(new File(epub));
	}

	@Test
	public void metadataAuthorsBinariesAndBodyImage() throws Exception {
		Map<String, String> epub = convert(fb2("<title-info><author><first-name>A</first-name><middle-name>B</middle-name>"
				+ "<nickname>N</nickname><last-name>C</last-name></author><author><last-name>Solo</last-name></author>"
				+ "<coverpage><image l:href=\"#c1\"/><image l:href=\"#c2\"/></coverpage></title-info>",
				"<body><image l:href=\"#b\"/><section><p>x</p></section></body>"
				+ "<binary id=\"c1\" content-type=\"image/jpg\">AAAA</binary><binary id=\"c2\" content-type=\"image/svg+xml\">AAAA</binary>"
				+ "<binary content-type=\"image/png\">AAAA</binary><binary id=\"b\" content-type=\"image/png\">AAAA</binary><binary id=\"u\">AAAA</binary>"));
		String opf = epub.get("OPS/content.opf");
		// Middle name and quoted nickname join the name in order. An author with only a last name
		// keeps the leading space before it.
		assertTrue(opf.contains(">A B \"N\" C</dc:creator>"));
		assertTrue(opf.contains("> Solo</dc:creator>"));
		// image/jpg is written as image/jpeg with a .jpg file, and svg+xml gets .svg.
		assertTrue(opf.contains("href=\"pic0000.jpg\" media-type=\"image/jpeg\""));
		assertTrue(opf.contains("href=\"pic0001.svg\" media-type=\"image/svg+xml\""));
		assertTrue(opf.contains("href=\"pic0002.png\""));
		// The binary with no id gets no file and no number. So b takes pic0002.png, no pic0003.png
		// exists, and u, which has no content-type, becomes pic0003.gif as image/gif.
		assertFalse(epub.containsKey("OPS/pic0003.png"));
		assertTrue(opf.contains("href=\"pic0003.gif\" media-type=\"image/gif\""));
		// each cover on a page of its own, then the body's own page with its image
		assertTrue(epub.get("OPS/ch0001.xhtml").contains("src=\"pic0000.jpg\""));
		assertTrue(epub.get("OPS/ch0002.xhtml").contains("src=\"pic0001.svg\""));
		// The body's own image goes on a page whose body has class cover, after the two cover
		// pages.
		assertTrue(epub.get("OPS/ch0003.xhtml").contains("<body class=\"cover\"><div class=\"illustration\"><img src=\"pic0002.png\""));
		assertTrue(epub.get("OPS/toc.ncx").contains("<!DOCTYPE ncx PUBLIC"));
	}

	@Test
	public void markupLinksImagesAndTitleLevels() throws Exception {
		String deep = "<p id=\"deep\">bottom</p>";
		// The loop wraps from L7 outward, so L2 ends up outermost and the deep paragraph sits
		// inside L7.
		for (int i = 7; i >= 2; i--)
			deep = "<section><title><p>L" + i + "</p></title>" + deep + "</section>";
		Map<String, String> epub = convert(fb2("<title-info/>",
				"<body><epigraph><p>Motto</p><text-author>Sage</text-author></epigraph>"
				+ "<section id=\"top\"><title><p>L1</p></title>" + deep + "</section>"
				+ "<section><p><emphasis>e</emphasis><strikethrough>s</strikethrough><a l:href=\"#deep\">in</a>"
				+ "<a l:href=\"#missing\">out</a><image l:href=\"#i\"/><image l:href=\"#none\"/></p>"
				+ "<poem><stanza><v>line</v></stanza></poem><subtitle>Sub</subtitle><table border=\"1\"><tr><td>t</td></tr></table></section></body>"
				+ "<binary id=\"i\" content-type=\"image/png\">AAAA</binary>"));
		assertTrue(epub.get("OPS/ch0001.xhtml").contains("<div class=\"epigraph\"><p class=\"p\">Motto</p><p class=\"text-author\">Sage</p></div>"));
		// Pages run ch0001 for the epigraph, then ch0002 to ch0008 for L1 to L7. L2 gets title2,
		// and L7 still gets title6, so the class stops at 6.
		assertTrue(epub.get("OPS/ch0003.xhtml").contains("class=\"title2\""));
		assertTrue(epub.get("OPS/ch0008.xhtml").contains("<div class=\"title6\"><p class=\"p-title\">L7</p></div><p id=\"deep\" class=\"p\">bottom</p>"));
		String last = epub.get("OPS/ch0009.xhtml");
		// #deep is rewritten to its page, ch0008.xhtml#deep. A link to a missing id keeps its text
		// but loses href. An image with no binary is dropped, and alt repeats the file name.
		// emphasis becomes em and strikethrough becomes del.
		assertTrue(last.contains("<p class=\"p\"><em>e</em><del>s</del><a href=\"ch0008.xhtml#deep\">in</a><a>out</a><img src=\"pic0000.png\" alt=\"pic0000.png\" /></p>"));
		assertTrue(last.contains("<div class=\"poem\"><div class=\"stanza\"><p class=\"v\">line</p></div></div><p class=\"subtitle\">Sub</p>"));
		// Table markup and its attributes pass through unchanged.
		assertTrue(last.contains("<table border=\"1\"><tr><td>t</td></tr></table>"));
	}
}
