/*
 * Debug screen listing the files in FileLogger.LOG_DIR and showing one at a time. onCreate
 * collects the directory entries and wires the views. onResume wraps the list in a LogFileAdapter
 * that shows each file name. Tapping a row reads the whole file into the text pane and swaps the
 * list for the content pane and back button. The back button or the Back key swaps them back. A
 * long press opens a context menu whose "Delete" item, id 0, removes the entry from the list and
 * deletes the file.
 */
package com.dordador.imagetalk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import com.dordador.util.FileLogger;

public class DebugInfoViewerActivity extends Activity implements AdapterView.OnItemClickListener {
    
	private final class LogFileAdapter extends ArrayAdapter<File> {

		public LogFileAdapter(Context context, List<File> files) {
			// Passes resource 0 because getView inflates its own row layout and never uses the
			// adapter's resource.
			super(context, 0, files);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so inflation happens only when no reusable view is given.
			if (null == convertView) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
			}
			
			File file = getItem(position);
			TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
			textView.setText(file.getName());
			return convertView;
		}
		
	}
	
	private List<File> logFiles;

	private LogFileAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        logFiles = new ArrayList<File>();
        
        File dr = new File(FileLogger.LOG_DIR);
        File[] fs = null;
        // A missing directory, or a path that is a file, leaves fs null and the list empty;
        // listFiles itself may also return null.
        if (dr.exists() && dr.isDirectory()) {
        	fs = dr.listFiles();
		}
        
        if (fs != null) {
        	// Entries keep the order listFiles returns, with no sorting or filtering.
        	for (File file : fs) {
				logFiles.add(file);
			}
        }
        
        setContentView(R.layout.debug_info_viewer);
        logList = (ListView)findViewById(R.id.debug_info_viewer_log_list);
        logContent = (TextView) findViewById(R.id.debug_info_viewer_log_content);
        backButton = findViewById(R.id.debug_info_viewer_back);
        contentContainer = findViewById(R.id.debug_info_viewr_log_content_container);
        logList.setOnItemClickListener(this);
        registerForContextMenu(logList);
    }
    
    private ListView logList;

	private TextView logContent;

	private View backButton;

	private View contentContainer;
	
	public void onClick(View v) {
        switch(v.getId()){
            case R.id.debug_info_viewer_back:
                contentContainer.setVisibility(View.GONE);
                logList.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (null != logFiles) {
        	// Each resume wraps the same logFiles list, so entries removed through the adapter
        	// stay removed.
        	adapter = new LogFileAdapter(this, logFiles);
        	logList.setAdapter(adapter);
		}
    }

	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (null != adapter) {
			File file = adapter.getItem(position);
			if (null != file) {
				contentContainer.setVisibility(View.VISIBLE);
				logList.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);
				String txt = readFile(file);
				// readFile returns null when the file cannot be opened or read, which shows an
				// empty pane.
				if (TextUtils.isEmpty(txt)) {
					logContent.setText("");
				} else {
					logContent.setText(txt);
				}
			}
		}
	}
    
	/**
	 * Copies the file in 1024-char chunks into a StringWriter, decoding with the platform's
	 * default charset. It returns null on any IO error.
	 */
	private static String readFile(File file) {
		char[] buffer = new char[1024];
		
		try {
			Reader in = new InputStreamReader(new FileInputStream(file));
			Writer writer = new StringWriter(buffer.length);
			while (true) {
				int len = in.read(buffer);
				if (-1 == len) {
					break;
				}
				writer.write(buffer, 0, len);				
			}
			
			return writer.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			// If the menu info is not an adapter context info, returns false so other handlers can
			// process the item.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (Exception e) {
			return consumed;
		}
		
		int position = info.position;
		File file = adapter.getItem(position);
		
		switch (item.getItemId()) {
			// Id 0 is the "Delete" item added in onCreateContextMenu.
			case 0 :
				if (adapter != null) {
					// The entry leaves the list before the file is deleted; the delete result is
					// not checked.
					adapter.remove(file);
					adapter.notifyDataSetChanged();   //通知当前的事件已发生变化
					file.delete();
				}
				consumed = true;
				break;
		}
		
		return consumed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = null;
		      
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (Exception e) {
				return;
			}
			int position = info.position;
			File file = adapter.getItem(position);
			menu.setHeaderTitle(file.getName());
			// Id 0 must match the case handled in onContextItemSelected.
			menu.add(Menu.NONE, 0, Menu.NONE, "Delete");					
	}

	/* 
	 * 隐藏内容视图..依然显示列表..
	 */
	@Override
	public void onBackPressed() {
		// While a file is open, Back returns to the list instead of leaving the screen.
		if (contentContainer.getVisibility() == View.VISIBLE) {
			contentContainer.setVisibility(View.GONE);
			logList.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
		
	}
	
	
    
}
