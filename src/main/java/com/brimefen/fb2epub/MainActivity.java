/*
 * Lets the user pick an FB2 source file, plain or inside a zip, and a destination folder, then
 * converts the source to an EPUB of the same base name in a background task. The source and
 * destination folders are kept in shared preferences and restored in onCreate, with fallback
 * defaults when nothing is saved. A view intent carrying a file: Uri preselects the source. The
 * browse buttons start FileDialog, and onActivityResult stores what the user picked; the convert
 * button builds the output path, asks before overwriting, and calls doConvert. ConverterTask
 * copies or unzips the input into a temp file in the cache, runs Converter on it, deletes the temp
 * file and reports the outcome in one shared dialog.
 */
package com.brimefen.fb2epub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {
	// Reference to the shared preferences
	public static final String PREFS_NAME = "Fb2EpubPrefsFile";
	/**
	 * Request codes given to startActivityForResult; onActivityResult uses them to tell a picked
	 * source file from a picked destination folder.
	 */
	public static final int REQUEST_SRC = 1000;
	public static final int REQUEST_DST = 1001;
	
	// reference to the buttons and text 
	private TextView dstText;
	private TextView srcText;
	private Button convertButton;
	private Button srcBrowseButton;
	private Button dstBrowseButton;
	
	// The source and destination file Uri
	Uri fb2FileUri;
	/**
	 * Set by the convert button just before doConvert reads its path; fb2FileUri stays null until
	 * a source is chosen.
	 */
	Uri epubFileUri;

	// Source and Destination path settings
	String dstPath;
	/**
	 * These hold folders: srcPath is the parent folder of the last picked source and serves only
	 * as the browser's start point, while dstPath is where the EPUB is written.
	 */
	String srcPath;
	
	// The Dialog to display the convert/done/error messages
	AlertDialog alertDialog;
	// The progress dialog
	private ProgressDialog mProgressDialog;
	
	/**
	 * A new task is made for each conversion, since an AsyncTask instance can run only once.
	 */
	ConverterTask converterTask;
	
	/**
	 * Shown only when the output EPUB already exists; its OK button runs doConvert and its cancel
	 * button does nothing.
	 */
	AlertDialog confirmDialog;

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Fb2Epub","MainActivity onCreate");
		String state;
		boolean externalStorageAvailable = false;
		boolean externalStorageWriteable = false;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		convertButton = findViewById(R.id.convert_button);
		srcText = findViewById(R.id.src_edit);
		dstText = findViewById(R.id.dst_view);
		srcBrowseButton = findViewById(R.id.src_browse_button);
		dstBrowseButton = findViewById(R.id.dst_browse_button);

		// The storage state only affects the default destination chosen below.
		state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
		    externalStorageAvailable = externalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    externalStorageAvailable = true;
		    externalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write.
			externalStorageAvailable = externalStorageWriteable = false;
		}			
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		dstPath = settings.getString("dstPath", null);
		// With no saved destination, the default is /sdcard when that path exists, else the
		// external storage root when it is mounted writable, else /data.
		if(dstPath==null)
		{
			if((new File("/sdcard").exists()))
			{
				dstPath = "/sdcard";
			}
			else if (externalStorageAvailable && externalStorageWriteable) {
				dstPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			else
			{
				dstPath = "/data";
			}
		}
		dstText.setText(dstPath);
		
		srcPath = settings.getString("srcPath", null);
		// The source default does not check the storage state; it is /sdcard when that path
		// exists, else the root.
		if(srcPath==null)
		{
			if((new File("/sdcard").exists()))
			{
				srcPath = "/sdcard";
			}
			else
			{
				srcPath = "/";
			}
		}
		
		Intent intent = getIntent();
		if(intent!=null)
		{
			Log.i("Fb2Epub","Intent is not null");
			if(intent.getAction()!=null)	Log.i("Fb2Epub","Action: "+intent.getAction());
		}
		else
		{
			Log.i("Fb2Epub","Intent is  null");
		}

		// When started to view a file, its "file:" data Uri becomes the source and fills in the
		// name; a view request with any other Uri, or none, leaves the source unset.
		if(intent!=null && intent.getAction()!=null && Intent.ACTION_VIEW.compareToIgnoreCase(intent.getAction())==0)
		{	
			if(intent.getData()!=null && intent.getData().toString().startsWith("file:"))
			{
				fb2FileUri = intent.getData();
				srcText.setText(fb2FileUri.getLastPathSegment());
			}
		}
		
		
		// Without a source the button stays disabled until onActivityResult enables it after a
		// file is picked.
		if(fb2FileUri==null)	convertButton.setEnabled(false);
		
		mProgressDialog = new ProgressDialog(this);
		alertDialog = new AlertDialog.Builder(this).create();
		// Initialize the confirm dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface arg0, int arg1) {
	            	doConvert();
	            }
	        });
		builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
		confirmDialog = builder.create();
		confirmDialog.setMessage(getText(R.string.file_exists));
		
		srcBrowseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Select the FB2 file
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
				
				// Falls back to the root when the remembered folder no longer exists, for example
				// after the card was removed.
				intent.putExtra("START_PATH", (new File(srcPath).exists())?srcPath:"/");

				//can user select directories or not
				intent.putExtra("CAN_SELECT_DIR", false);
				
				// file filter
				intent.putExtra("FORMAT_FILTER", new String[] { "fb2","fb2.zip","zip" });
				
				startActivityForResult(intent, REQUEST_SRC);
			}
		});
		
		dstBrowseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Select the EPUB folder
				Intent intent = new Intent(getBaseContext(), FileDialog.class);
				
				intent.putExtra("START_PATH", (new File(dstPath).exists())?dstPath:"/");
				
				// Can user select directories
				intent.putExtra("CAN_SELECT_DIR", true);
				
				// empty file filter
				intent.putExtra("FORMAT_FILTER", new String[] { });
				
				startActivityForResult(intent, REQUEST_DST);
			}
		});


		convertButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(fb2FileUri!=null)
				{
					String epubPath = dstPath;
					String epubName;
					File epubFile;
					
					// The output name comes from the displayed source name, so a file from a view
					// intent and a picked file are named the same way.
					epubName = srcText.getText().toString();
					
					// Suffixes are stripped in order and case-insensitively: book.fb2.zip loses
					// .zip, then .fb2, giving book.epub; book.FB gives book.epub; notes.txt keeps
					// its name and becomes notes.txt.epub.
					if(epubName.toLowerCase().endsWith(".zip"))
					{
						// Strip "*.zip"
						epubName = epubName.substring(0,epubName.length()-4);
					}
					
					if(epubName.toLowerCase().endsWith(".fb2"))
					{
						// Strip "*.fb2"
						epubName = epubName.substring(0,epubName.length()-4);
					}
					else if (epubName.toLowerCase().endsWith(".fb"))
					{
						// Strip "*.fb"
						epubName = epubName.substring(0,epubName.length()-3);
					}
					epubName += ".epub";
					alertDialog.setTitle(epubName);
					epubPath +="/"+epubName;
					// Set before either branch, so a conversion started later from the confirm
					// dialog's OK button still sees this path.
					epubFileUri = Uri.fromFile(new File(epubPath));
					
					// Check if this file already exists...
					epubFile = new File(epubPath);
					
					if(epubFile.exists())
					{
						confirmDialog.setTitle(epubName);
						// Not cancelable, so the dialog closes only through OK or cancel.
						confirmDialog.setCancelable(false);
						confirmDialog.show();
					}
					else
					{
						doConvert();
					}
				}
			}
		});
	}
	private void doConvert()
	{
		converterTask = new ConverterTask();
		// Both arguments are plain filesystem paths: doInBackground reads the input type from the
		// first one's extension and writes the EPUB to the second.
		converterTask.execute(fb2FileUri.getPath(),epubFileUri.getPath());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items are added.
		return true;
	}

	


	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Any other result code, such as a cancelled pick, leaves the state and preferences
		// unchanged.
		if(resultCode == Activity.RESULT_OK){
			String filePath= data.getStringExtra("RESULT_PATH");
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			if(requestCode==REQUEST_SRC)
			{
				fb2FileUri = Uri.fromFile(new File(filePath));
				srcText.setText(fb2FileUri.getLastPathSegment());
				srcPath = fb2FileUri.getPath();
				
				// Remove the file part
				if(srcPath.lastIndexOf('/')>=0)
				{
					srcPath = srcPath.substring(0,srcPath.lastIndexOf('/'));
					if("".equalsIgnoreCase(srcPath))	srcPath = "/";
				}
				
				editor.putString("srcPath", srcPath);
				convertButton.setEnabled(true);
			}
			else if(requestCode==REQUEST_DST)
			{
				// The chosen folder is stored as returned, with no trailing slash added; the
				// convert button appends one.
				dstPath = filePath;
				dstText.setText(dstPath);
				editor.putString("dstPath", dstPath);
			}
			
			// Commit the edits!
			editor.commit();
		}
	}

	/**
	 * Runs one conversion off the UI thread; errorMsg carries the outcome from doInBackground to
	 * onPostExecute, and null means success.
	 */
	private class ConverterTask extends AsyncTask<String, Integer, String>
	{
		private String errorMsg;
		private boolean msgUpdated = false;
		boolean converting = false;
		private int fileLength = -1;
		File fb2File;
		File epubFile;
		private String epubPath;
		/**
		 * Temp copy of the input in the cache directory, set in onPreExecute; extract or copy
		 * writes it and convert reads it.
		 */
		private String fb2TmpPath;
		
		/**
		 * Writes the first entry whose name ends in fb2, in any case, to the temp path and then
		 * stops; it returns false when no entry matches. Reading zi stops at the end of the
		 * current entry, so only that entry's bytes are copied.
		 */
		private boolean extract(String archivePath) throws IOException
		{
			boolean found = false;
			byte[] buffer = new byte[1024];

			FileInputStream fin = new FileInputStream(archivePath);
			ZipEntry ze;
			int count;
			
			
			try(ZipInputStream zi = new ZipInputStream(fin))
			{
				while((ze = zi.getNextEntry())!=null)
				{
					String fileName = ze.getName();
					if(fileName.toLowerCase().endsWith("fb2"))
					{
						
						found = true;
						try(BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(fb2TmpPath)))
						{
							while((count = zi.read(buffer)) != -1)
							{
								fout.write(buffer,0,count);
							}
						}
					}
					if(found)	break;
				}
			}
			return found;
		}
		
		/**
		 * Streams the source into the temp path in 1 KB chunks, replacing any earlier temp file.
		 */
		private void copy(String sourceFile) throws IOException
		{
			byte[] buffer = new byte[1024];

			int count;
			
			try(BufferedInputStream fin = new BufferedInputStream(new FileInputStream(sourceFile));
				BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(fb2TmpPath)))
			{
				while((count = fin.read(buffer)) != -1)
				{
					fout.write(buffer,0,count);
				}
			}
		}

		private void convert()
		{
			converting = true;
			this.publishProgress(0);
			int size = 0;
			
			Converter converter = new Converter(getCacheDir().getAbsolutePath());
			
			// Initialize converter here
			try
			{    
				InputStream is = getApplicationContext().getResources().openRawResource(R.raw.epub_style);
				// The buffer is sized from available() and then handed to the converter as the
				// EPUB stylesheet.
				size = is.available();

				// Read the entire resource into a local byte buffer.
				byte[] buffer = new byte[size];
				is.read(buffer, 0, size);
				is.close();
				converter.css = buffer;
				converter.tmpDir = getCacheDir().getAbsolutePath();
				epubFile = new File(epubPath);
				String fb2URL = "file://"+fb2TmpPath;
				converter.convert(fb2URL,epubPath);
			}
			catch(RuntimeException e)
			{
				// A RuntimeException gets the generic failed_fb2 text; any other exception reports
				// its own message through messageOf.
				errorMsg = getText(R.string.failed_fb2).toString();
			}
			catch(Exception e)
			{
				errorMsg = messageOf(e);
			}
			// Reached after either catch as well as after success, because neither catch returns.
			converter.cleanup();
		}
		
		/**
		 * The exception's message, or its name when it carries none, since a null errorMsg means
		 * success.
		 */
		private String messageOf(Exception e)
		{
			return (e.getLocalizedMessage()!=null)?e.getLocalizedMessage():e.toString();
		}
		
		/**
		 * Deletes the temp input; it is called from both onPostExecute and onCancelled, so it runs
		 * however the task ends.
		 */
		protected void cleanup()
		{
			if(fb2File!=null && fb2File.exists())	fb2File.delete();
		}

		protected String doInBackground(String... paths) {
			String extension = "";
			boolean extracted;
			// Only the text after the last dot counts: /sdcard/book.fb2.zip gives zip, and a name
			// without a dot keeps the empty extension.
			if(paths[0].lastIndexOf('.')>=0)	extension = paths[0].substring(paths[0].lastIndexOf('.')+1,paths[0].length()).toLowerCase();
			
			epubPath = paths[1];
			// Only a zip extension goes through extract; every other extension, fb2 included, is
			// copied as it is.
			if("zip".equals(extension)) //non-gzipped
			{
				try {
					extracted = extract(paths[0]);
				} catch (IOException e) {
					errorMsg = messageOf(e);
					return null;
				}
				
				if(!extracted)
				{
					errorMsg = getText(R.string.failed_archive).toString();
					return null;
				}
			}
			else
			{
				try {
					copy(paths[0]);
				} catch (IOException e) {
					errorMsg = messageOf(e);
					return null;
				}
			}
			
			// Also catches anything thrown outside convert's own try block, such as from the
			// Converter constructor or its cleanup.
			try {
				convert();
			} catch (Exception e) {
				errorMsg = messageOf(e);
			}
			// The result is always null; onPostExecute judges success by errorMsg alone.
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// initialize the progress dialog
			fb2TmpPath = getCacheDir().getAbsolutePath()+"/tmpfile.fb2";
			fb2File = new File(fb2TmpPath);

			mProgressDialog.setMessage(getText(R.string.convertingText));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The bar is indeterminate and the null format hides its number label, since no real
			// counts are reported.
			mProgressDialog.setProgressNumberFormat(null);
			mProgressDialog.show();
			errorMsg = null;
			converting = false;
		}
		/**
		 * @see android.os.AsyncTask#onCancelled(Object)
		 */
		@Override
		protected void onCancelled(String result) {
			// AsyncTask calls this instead of onPostExecute after cancellation, so the temp file
			// is removed here.
			cleanup();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress dialog is hidden rather than dismissed, so the same instance can be
			// shown again on the next run.
			mProgressDialog.hide();
			cleanup();
			if(errorMsg!=null)
			{
				alertDialog.setMessage(errorMsg);
				
				// The same alertDialog serves every result, so its message and OK button are set
				// again on each run.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
			else
			{
				alertDialog.setMessage(getText(R.string.doneText));
				
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
		}
	}
}
