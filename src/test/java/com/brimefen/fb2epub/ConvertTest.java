/*
 * Runs whole conversions through MainActivity under Robolectric, on books the tests write into a
 * temporary folder. Each test points the source and destination Browse results at those files and
 * at out/, then clicks Convert. It runs the main looper, waits on the converter task and reads the
 * message of the alert dialog left showing. The EPUB is then read back as a zip and its entries
 * are checked by name and text. fb2 and entries are shared with ConverterTest, while start,
 * remember and text come from MainActivityTest.
 */
package com.brimefen.fb2epub;

import static com.brimefen.fb2epub.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Conversions run from the main screen's Convert button, on books the tests write. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The sample has two authors, a cover image, nested sections (one with no id), a link into a
	 * separate notes body and one png binary, so every EPUB part checked below has something to
	 * hold.
	 */
	static final String BOOK = fb2("<title-info><author><first-name>Anna</first-name><last-name>Smith</last-name></author>"
			+ "<author><first-name>Bob</first-name><last-name>Brown</last-name></author><book-title>Test Book</book-title>"
			+ "<coverpage><image l:href=\"#cover.png\"/></coverpage><lang>en</lang></title-info>",
			"<body><title><p>Test Book</p></title>"
			+ "<section id=\"s1\"><title><p>Part One</p></title>"
			+ "<section id=\"s1a\"><title><p>Chapter 1</p></title><p>See<a l:href=\"#n1\">1</a>.</p><image l:href=\"#cover.png\"/></section>"
			+ "<section><title><p>Chapter 2</p></title><p>Text</p></section></section>"
			+ "<section id=\"s2\"><title><p>Part Two</p></title><p>End</p></section></body>"
			+ "<body name=\"notes\"><section id=\"n1\"><p>A note.</p></section></body>"
			+ "<binary id=\"cover.png\" content-type=\"image/png\">iVBORw0KGgo=</binary>");

	/**
	 * Puts the description and the rest of the book inside the FictionBook root with the default
	 * and l: namespaces declared, because every l:href in the samples needs the l prefix bound.
	 */
	static String fb2(String description, String rest) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\""
				+ " xmlns:l=\"http://www.w3.org/1999/xlink\"><description>" + description + "</description>" + rest + "</FictionBook>";
	}

	/**
	 * Reads every entry as UTF-8 text into a map keyed by entry name. LinkedHashMap keeps archive
	 * order, so a test can check which entry comes first. Binary entries come back as garbled text
	 * and are fit only for presence checks.
	 */
	static Map<String, String> entries(File zip) throws Exception {
		Map<String, String> entries = new LinkedHashMap<String, String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			entries.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
		in.close();
		return entries;
	}

	File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * The archive always starts with readme.txt and only then holds the named entry, so a test
	 * shows the book is found by its entry name and not by its position.
	 */
	File zip(String name, String entry, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		out.putNextEntry(new ZipEntry("readme.txt"));
		out.write("not a book".getBytes());
		out.putNextEntry(new ZipEntry(entry));
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** The main screen with the book picked as source and out/ as destination. */
	MainActivity screen(File book) throws Exception {
		// out/ is made before it is picked, so the destination exists when Convert writes into it.
		File out = new File(tmp.getRoot(), "out");
		out.mkdir();
		MainActivity main = MainActivityTest.start();
		pick(main, R.id.dst_browse_button, out);
		pick(main, R.id.src_browse_button, book);
		return main;
	}

	/**
	 * Answers the Browse click's request with RESULT_OK and RESULT_PATH, the same shape
	 * FileDialog.finishWith returns, without running the dialog itself.
	 */
	static void pick(MainActivity main, int button, File path) {
		main.findViewById(button).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", path.getPath()));
	}

	/** Clicks Convert, waits for the background work and shows what it reported. */
	static String convert(MainActivity main) throws Exception {
		main.findViewById(R.id.convert_button).performClick();
		return finish(main);
	}

	/**
	 * The first idle runs the work the click posted so the task starts. get blocks up to 60
	 * seconds for the background part and rethrows its failure. The second idle then delivers the
	 * task's main-thread result, which must leave alertDialog showing.
	 */
	static String finish(MainActivity main) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		((AsyncTask<?, ?, ?>) main.converterTask).get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.alertDialog.isShowing());
		return shadowOf(main.alertDialog).getMessage().toString();
	}

	@Test
	public void convertsFb2IntoEpubInTheChosenFolder() throws Exception {
		MainActivity main = screen(write("book.fb2", BOOK));
		assertEquals(main.getString(R.string.doneText), convert(main));
		Map<String, String> epub = entries(new File(tmp.getRoot(), "out/book.epub"));

		// mimetype must be the archive's first entry, as the EPUB container format requires.
		assertEquals("mimetype", epub.keySet().iterator().next());
		assertEquals("application/epub+zip", epub.get("mimetype"));
		assertTrue(epub.get("META-INF/container.xml").contains("full-path=\"OPS/content.opf\""));
		// The stylesheet must equal the epub_style raw resource byte for byte.
		InputStream css = main.getResources().openRawResource(R.raw.epub_style);
		assertEquals(new String(css.readAllBytes(), "UTF-8"), epub.get("OPS/style.css"));
		// Binaries are numbered from zero, so the one image becomes pic0000.png.
		assertTrue(epub.containsKey("OPS/pic0000.png"));

		String opf = epub.get("OPS/content.opf");
		assertTrue(opf.contains("<dc:title>Test Book</dc:title>"));
		assertTrue(opf.contains("<dc:creator opf:role=\"aut\">Anna Smith</dc:creator>"));
		assertTrue(opf.contains("<dc:creator opf:role=\"aut\">Bob Brown</dc:creator>"));
		assertTrue(opf.contains("<dc:language>en</dc:language>"));
		// The cover meta names img1, the manifest id of pic0000.png: manifest ids count from 1
		// while picture file names count from 0.
		assertTrue(opf.contains("<meta name=\"cover\" content=\"img1\" />"));
		assertTrue(opf.contains("<item id=\"img1\" href=\"pic0000.png\" media-type=\"image/png\" />"));
		assertTrue(opf.contains("href=\"notes.xhtml\""));
		// The notes page closes the spine with linear="no", so it stays out of the reading order.
		// Whitespace is collapsed so the check ignores indentation.
		assertTrue(opf.replaceAll("\\s+", " ").endsWith("<itemref idref=\"xhtml8\" linear=\"no\" /> </spine> </package>"));

		assertTrue(epub.get("OPS/ch0001.xhtml").contains("<img src=\"pic0000.png\""));
		// Each section opens its own page: Part One is ch0003, Chapter 1 is ch0004 and Chapter 2
		// is ch0005. Chapter 1 sits one level deep, so it gets title2. Its note link is pointed at
		// notes.xhtml#n1.
		String chapter = epub.get("OPS/ch0004.xhtml");
		assertTrue(chapter.contains("<div id=\"s1a\" class=\"section\"><div class=\"title2\"><p class=\"p-title\">Chapter 1</p></div>"));
		assertTrue(chapter.contains("<a href=\"notes.xhtml#n1\">1</a>"));
		assertTrue(chapter.contains("<div class=\"illustration\"><img src=\"pic0000.png\""));
		// The section without an id is given the generated id sec0001, and the table of contents
		// uses that as its anchor.
		assertTrue(epub.get("OPS/ch0005.xhtml").contains("<div id=\"sec0001\" class=\"section\">"));
		assertTrue(epub.get("OPS/notes.xhtml").contains("<div id=\"n1\" class=\"section\"><p class=\"p\">A note.</p>"));

		// Chapter 1's navPoint must sit inside Part One's. playOrder goes 1 and 2, Chapter 2 takes
		// 3, and so Part Two is 4.
		String ncx = epub.get("OPS/toc.ncx").replaceAll("\\s+", " ");
		assertTrue(ncx.contains("<navPoint id=\"s1\" playOrder=\"1\"> <navLabel> <text>Part One</text> </navLabel>"
				+ " <content src=\"ch0003.xhtml#s1\" /> <navPoint id=\"s1a\" playOrder=\"2\">"));
		assertTrue(ncx.contains("<content src=\"ch0005.xhtml#sec0001\" /> </navPoint> </navPoint> <navPoint id=\"s2\" playOrder=\"4\">"));
		// The cache copy tmpfile.fb2 made during the conversion must be gone afterwards.
		assertFalse(new File(main.getCacheDir(), "tmpfile.fb2").exists());

		// a destination folder gone since it was chosen: the failed write is reported
		File gone = tmp.newFolder("gone");
		pick(main, R.id.dst_browse_button, gone);
		// Deleting the folder after it was picked leaves MainActivity holding its path. The
		// failure message must name the book.epub it could not write.
		gone.delete();
		assertTrue(convert(main).contains("book.epub"));
	}

	@Test
	public void convertsFirstFb2EntryOfAnArchive() throws Exception {
		// Both endings are dropped whatever their case, so Book.FB2.ZIP gives Book.epub. inner.fb2
		// is found behind the readme.txt entry.
		MainActivity main = screen(zip("Book.FB2.ZIP", "inner.fb2", BOOK));
		assertEquals(main.getString(R.string.doneText), convert(main));
		assertTrue(entries(new File(tmp.getRoot(), "out/Book.epub")).get("OPS/content.opf").contains("Test Book"));

		// An archive with no .fb2 entry reports failed_archive and leaves no EPUB behind.
		main = screen(zip("other.zip", "inner.txt", BOOK));
		assertEquals(main.getString(R.string.failed_archive), convert(main));
		assertFalse(new File(tmp.getRoot(), "out/other.epub").exists());
	}

	@Test
	public void brokenFb2ShowsFailureAndTheAppGoesOn() throws Exception {
		// Unclosed markup reports failed_fb2 with no partial EPUB. The second conversion on the
		// same screen shows that a failure does not block later runs.
		MainActivity main = screen(write("broken.fb2", "<FictionBook><body>"));
		assertEquals(main.getString(R.string.failed_fb2), convert(main));
		assertFalse(new File(tmp.getRoot(), "out/broken.epub").exists());

		pick(main, R.id.src_browse_button, write("book.fb2", BOOK));
		assertEquals(main.getString(R.string.doneText), convert(main));
	}

	@Test
	public void existingEpubIsOverwrittenOnlyAfterOk() throws Exception {
		MainActivity main = screen(write("book.fb2", BOOK));
		File epub = new File(tmp.getRoot(), "out/book.epub");
		Files.write(epub.toPath(), "old".getBytes());

		main.findViewById(R.id.convert_button).performClick();
		// An existing target makes Convert ask first through confirmDialog rather than start at
		// once.
		assertTrue(main.confirmDialog.isShowing());
		main.confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining starts no task and leaves the old bytes as they were.
		assertNull(main.converterTask);
		assertEquals("old", new String(Files.readAllBytes(epub.toPath())));

		main.findViewById(R.id.convert_button).performClick();
		main.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// finish is called directly because the positive button already started the task.
		assertEquals(main.getString(R.string.doneText), finish(main));
		assertTrue(entries(epub).containsKey("OPS/content.opf"));
	}

	@Test
	public void opensBookFromAnotherApp() throws Exception {
		File book = write("book.fb2", BOOK);
		File out = new File(tmp.getRoot(), "out");
		out.mkdir();
		// The destination is stored under dstPath, since this path never goes through a Browse
		// button.
		MainActivityTest.remember("dstPath", out.getPath());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book));
		ArrayList<String> handlers = new ArrayList<String>();
		// Each probe asks the package manager which activity opens that file. .fb2 and .fb2.zip
		// resolve to MainActivity, while .txt resolves to nothing, which String.valueOf turns into
		// "null".
		for (String name : new String[] { "book.fb2", "book.fb2.zip", "book.txt" }) {
			Intent probe = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tmp.getRoot(), name)));
			handlers.add(String.valueOf(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(probe, 0)));
		}
		assertTrue(handlers.get(0).contains(MainActivity.class.getSimpleName()));
		assertTrue(handlers.get(1).contains(MainActivity.class.getSimpleName()));
		assertEquals("null", handlers.get(2));

		// The component is set from the resolved activity, so the activity is built from the same
		// intent the system would deliver.
		view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		// The source field shows only the file name, not the full path.
		assertEquals("book.fb2", text(main, R.id.src_edit));
		assertTrue(main.findViewById(R.id.convert_button).isEnabled());
		assertEquals(main.getString(R.string.doneText), convert(main));
		assertTrue(new File(out, "book.epub").exists());

		// a view request with no data, or with a Uri that is not a file, sets no source
		for (Uri data : new Uri[] { null, Uri.parse("content://books/1") }) {
			main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, data)).setup().get();
			assertEquals("", text(main, R.id.src_edit));
			assertFalse(main.findViewById(R.id.convert_button).isEnabled());
		}
	}
}
