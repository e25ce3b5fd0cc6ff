package com.brimefen.fb2epub;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * File and folder picker started by MainActivity's Browse buttons. It reads START_PATH,
 * CAN_SELECT_DIR and FORMAT_FILTER, and ends with RESULT_OK and the chosen path in RESULT_PATH, or
 * with RESULT_CANCELED.
 */
public class FileDialog extends ListActivity {
	private TextView pathView;
	private String currentPath;
	private boolean canSelectDir;
	private String[] formatFilter;
	// The rows in list order; the first folderCount of them ("../" included) are folders.
	private ArrayList<File> rows = new ArrayList<File>();
	private int folderCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		pathView = findViewById(R.id.path);
		Button selectButton = findViewById(R.id.fdButtonSelect);
		Button cancelButton = findViewById(R.id.fdButtonCancel);

		Intent intent = getIntent();
		canSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
		formatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
		String startPath = intent.getStringExtra("START_PATH");

		// Only a folder picker has a Select button; a file is picked by clicking it.
		if(!canSelectDir)	selectButton.setVisibility(View.GONE);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finishWith(currentPath);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		getDir(startPath!=null?startPath:"/");
	}

	/**
	 * Lists a folder: "../" unless at root, then its folders, then (when picking a file) the files
	 * that pass the filter, each group sorted by name. A folder that can't be read shows a message
	 * and the list stays as it was.
	 */
	private void getDir(String dirPath)
	{
		File dir = new File(dirPath);
		File[] entries = dir.listFiles();
		if(entries==null)
		{
			Toast.makeText(this, getText(R.string.cant_read_folder), Toast.LENGTH_LONG).show();
			return;
		}
		Arrays.sort(entries);
		currentPath = dir.getAbsolutePath();
		pathView.setText(getText(R.string.location)+": "+currentPath);

		ArrayList<File> folders = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		if(dir.getParentFile()!=null)	folders.add(dir.getParentFile());
		for(File entry : entries)
		{
			if(entry.isDirectory())	folders.add(entry);
			else if(!canSelectDir && accepts(entry.getName()))	files.add(entry);
		}
		rows.clear();
		rows.addAll(folders);
		rows.addAll(files);
		folderCount = folders.size();

		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<rows.size();i++)
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			boolean folder = i<folderCount;
			item.put("image", folder?R.drawable.folder:R.drawable.file);
			if(i==0 && dir.getParentFile()!=null)	item.put("text", "../");
			else	item.put("text", rows.get(i).getName()+(folder?"/":""));
			items.add(item);
		}
		setListAdapter(new SimpleAdapter(this, items, R.layout.file_dialog_row,
				new String[] { "image", "text" }, new int[] { R.id.fdrowimage, R.id.fdrowtext }));
	}

	/**
	 * A file passes when its name ends in "." and one of the filter's endings, in any case.
	 */
	private boolean accepts(String name)
	{
		for(String ending : formatFilter)
		{
			if(name.toLowerCase().endsWith("."+ending.toLowerCase()))	return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File row = rows.get(position);
		if(position<folderCount)	getDir(row.getAbsolutePath());
		else	finishWith(row.getAbsolutePath());
	}

	private void finishWith(String path)
	{
		Intent result = new Intent();
		result.putExtra("RESULT_PATH", path);
		setResult(RESULT_OK, result);
		finish();
	}
}
