/*
 * Tests MainActivity's Browse flow by running FileDialog for real. browse clicks a button, peeks
 * at the started request and builds FileDialog from it. click finds a row by its text and clicks
 * it. returnResult then takes the request off the queue and hands the dialog's result code and
 * intent back to MainActivity. remember writes a path into MainActivity's preferences before
 * start, so the screen opens as it would after an earlier run.
 */
package com.brimefen.fb2epub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its two Browse buttons and the FileDialog they start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starts the screen the way the launcher does, and setup carries it through to resumed.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/**
	 * commit writes at once, so the value is in place before the next activity is built.
	 */
	static void remember(String key, String path) {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, path).commit();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a Browse button and starts the FileDialog it asks for. */
	static FileDialog browse(MainActivity main, int button) {
		main.findViewById(button).performClick();
		// Peeking leaves the request queued, so returnResult can later take it with get.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FileDialog.class, request).setup().get();
	}

	/** Hands the dialog's result back to the main screen, as Android does when it finishes. */
	static void returnResult(MainActivity main, FileDialog dialog) {
		// The dialog must already have finished. Its result code and intent are read from its
		// shadow.
		assertTrue(dialog.isFinishing());
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	static List<String> rows(FileDialog dialog) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < dialog.getListAdapter().getCount(); i++)
			rows.add((String) ((Map<?, ?>) dialog.getListAdapter().getItem(i)).get("text"));
		return rows;
	}

	static void click(FileDialog dialog, String row) {
		ListView list = dialog.getListView();
		int position = rows(dialog).indexOf(row);
		assertTrue(row, position >= 0);
		// A null view still reaches onListItemClick with the given position.
		list.performItemClick(null, position, 0);
	}

	@Test
	public void startShowsDefaultDestinationAndDisablesConvert() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = start();
		// The default destination is expected to be /sdcard when that exists on the machine
		// running the test, and otherwise the external storage folder.
		String expected = new File("/sdcard").exists() ? "/sdcard"
				: Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(expected, text(main, R.id.dst_view));
		assertFalse(main.findViewById(R.id.convert_button).isEnabled());
	}

	@Test
	public void chooseSourceBookIsRememberedAfterRestart() throws Exception {
		File books = tmp.newFolder("books");
		new File(books, "book.fb2").createNewFile();
		remember("srcPath", tmp.getRoot().getPath());
		MainActivity main = start();
		FileDialog dialog = browse(main, R.id.src_browse_button);
		Intent request = dialog.getIntent();
		assertEquals(FileDialog.class.getName(), request.getComponent().getClassName());
		assertEquals(tmp.getRoot().getPath(), request.getStringExtra("START_PATH"));
		assertFalse(request.getBooleanExtra("CAN_SELECT_DIR", true));
		// A source picker lists files, so it comes without folder selection and with these three
		// endings in this order.
		assertEquals(Arrays.asList("fb2", "fb2.zip", "zip"), Arrays.asList(request.getStringArrayExtra("FORMAT_FILTER")));
		click(dialog, "books/");
		click(dialog, "book.fb2");
		returnResult(main, dialog);
		assertEquals("book.fb2", text(main, R.id.src_edit));
		assertTrue(main.findViewById(R.id.convert_button).isEnabled());

		MainActivity restarted = start();
		restarted.findViewById(R.id.src_browse_button).performClick();
		Intent again = shadowOf(restarted).getNextStartedActivityForResult().intent;
		// After a book is picked from books/, its folder replaces the remembered start path.
		assertEquals(books.getPath(), again.getStringExtra("START_PATH"));
	}

	@Test
	public void chooseOutputFolderIsShownAndRemembered() throws Exception {
		File out = tmp.newFolder("out");
		remember("dstPath", tmp.getRoot().getPath());
		MainActivity main = start();
		FileDialog dialog = browse(main, R.id.dst_browse_button);
		assertTrue(dialog.getIntent().getBooleanExtra("CAN_SELECT_DIR", false));
		assertEquals(tmp.getRoot().getPath(), dialog.getIntent().getStringExtra("START_PATH"));
		click(dialog, "out/");
		// Select returns the folder the dialog is showing, which is the one just entered.
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		returnResult(main, dialog);
		assertEquals(out.getPath(), text(main, R.id.dst_view));
		// A fresh start shows the chosen folder again, so the choice was stored.
		assertEquals(out.getPath(), text(start(), R.id.dst_view));
	}

	@Test
	public void fileDialogMovesAroundAndCancelLeavesMainScreen() throws Exception {
		File sub = tmp.newFolder("sub");
		File gone = tmp.newFolder("gone");
		remember("srcPath", tmp.getRoot().getPath());
		MainActivity main = start();
		FileDialog dialog = browse(main, R.id.src_browse_button);
		// The root has a parent, so "../" comes first, followed by the folders sorted by name.
		assertEquals(Arrays.asList("../", "gone/", "sub/"), rows(dialog));
		click(dialog, "sub/");
		assertEquals("Location: " + sub.getPath(), text(dialog, R.id.path));
		click(dialog, "../");
		assertEquals("Location: " + tmp.getRoot().getPath(), text(dialog, R.id.path));

		gone.delete();
		// The row for gone is still listed, but listFiles now returns null. The result is a toast,
		// an unchanged location and a dialog that stays open.
		click(dialog, "gone/");
		assertEquals(dialog.getText(R.string.cant_read_folder), ShadowToast.getTextOfLatestToast());
		assertEquals("Location: " + tmp.getRoot().getPath(), text(dialog, R.id.path));
		assertFalse(dialog.isFinishing());

		dialog.findViewById(R.id.fdButtonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		returnResult(main, dialog);
		// A cancel returns no path, so the source stays empty and Convert stays disabled.
		assertEquals("", text(main, R.id.src_edit));
		assertFalse(main.findViewById(R.id.convert_button).isEnabled());
	}

	@Test
	public void fileFilterMatchesEndingsInAnyCaseAndFolderPickerListsNoFiles() throws Exception {
		// efb2 has no dot before its ending and d.txt matches no ending, so only the first three
		// pass, with folders listed ahead of them.
		for (String name : new String[] { "a.FB2", "b.fb2.zip", "c.Zip", "d.txt", "efb2" })
			tmp.newFile(name);
		tmp.newFolder("dir");
		Intent intent = new Intent().putExtra("START_PATH", tmp.getRoot().getPath())
				.putExtra("FORMAT_FILTER", new String[] { "fb2", "fb2.zip", "zip" });
		FileDialog files = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
		assertEquals(Arrays.asList("../", "dir/", "a.FB2", "b.fb2.zip", "c.Zip"), rows(files));
		assertEquals(android.view.View.GONE, files.findViewById(R.id.fdButtonSelect).getVisibility());

		// The same intent with CAN_SELECT_DIR set lists folders only.
		FileDialog folders = Robolectric.buildActivity(FileDialog.class, intent.putExtra("CAN_SELECT_DIR", true)).setup().get();
		assertEquals(Arrays.asList("../", "dir/"), rows(folders));
	}

	@Test
	public void openActivityStartsAndLogs() {
		Robolectric.buildActivity(OpenActivity.class).setup();
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fb2Epub"))
			logged |= item.msg.equals("OpenActivity");
		assertTrue(logged);
	}
}
