/*
 * Imports each .txt file from an Import directory at the root of external storage as a new note in
 * a folder chosen from a spinner. The view shows either the source path with the import button and
 * spinner, or a button that creates the directory. The activity is finished when storage is not
 * mounted or no folders exist. ImportTask reads the spinner choice and shows a non-cancelable
 * progress dialog on the UI thread, inserts one note per file in the background, then dismisses
 * the dialog and shows a toast with the result. onPause also dismisses the dialog, and both paths
 * null the shared progressDialog field.
 */
package app.notes;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.SelectableListAdapter;
import app.base.BaseFragment;
import app.notes2.FolderQuery;
import contract.NoteUris;
import com.beldetor.library.FileUtils;
import com.beldetor.qnotelistfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class ImportFragment extends BaseFragment {

	private ProgressDialog progressDialog;
	private List folders = null;
	private FolderSpinnerAdapter folderAdapter;

	/**
	 * An empty path means storage is unmounted or the directory is missing; in that case only the
	 * create button is shown, otherwise only the import button and spinner.
	 */
	private void updateImportPanel(View mainView) {
		Button btnImport = (Button)mainView.findViewById(R.id.btnImportFiles);
		Button btnSelect = (Button)mainView.findViewById(R.id.btnSelectImportSource);
		TextView txtImportText = (TextView)mainView.findViewById(R.id.txtImportText);
		Spinner spinnerFolder = (Spinner)mainView.findViewById(R.id.spinnerFolder);
		
		String fileName = getImportFolderPath();

		if(!fileName.equals("")) {
			txtImportText.setText(
					"Import files from: \n" +
					"\"" + fileName +  "\"\n\n" +
					"to folder in Note list:");
			btnSelect.setEnabled(false);
			btnSelect.setVisibility(View.GONE);
			btnImport.setEnabled(true);
			btnImport.setVisibility(View.VISIBLE);
			spinnerFolder.setVisibility(View.VISIBLE);
		}
		else {
			txtImportText.setText("Import folder not available");
			btnSelect.setEnabled(true);
			btnSelect.setVisibility(View.VISIBLE);
			btnImport.setEnabled(false);
			btnImport.setVisibility(View.GONE);
			spinnerFolder.setVisibility(View.GONE);
		}
	}

	/**
	 * Throws NoSelectionException for an empty list so onCreateView can finish the activity. The
	 * spinner item layout serves both closed and drop-down views.
	 */
	private void loadFolders() throws SelectableListAdapter.NoSelectionException {	
		FolderQuery q = new FolderQuery(getActivity());
		
		folders = q.getFolders(getActivity(), false, false, 
				false, null, false, "");
		
		if(folders.size() == 0) 
			throw new SelectableListAdapter.NoSelectionException();
		


		folderAdapter = new FolderSpinnerAdapter(getActivity(),
				R.layout.activity_switch_folder_spinner_item,
				R.layout.activity_switch_folder_spinner_item,
				folders); 
	}

	/**
	 * Returns the path only when storage is mounted and the directory exists, and an empty string
	 * otherwise, which updateImportPanel treats as unavailable.
	 */
	private String getImportFolderPath() {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String path =
					Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Import";
			File f = new File(path);
			if(f.exists())
				return path;
		}
		return "";
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	
		String state = Environment.getExternalStorageState();

		// Leaves the screen with a short toast when storage is not mounted.
		if(!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(getActivity(), "Storage device not ready", Toast.LENGTH_SHORT).show();
			getActivity().finish();		
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_import, container, false);

		v
		.findViewById(R.id.btnSelectImportSource)
		.setOnClickListener(importFolderListener);
		
		v
		.findViewById(R.id.btnImportFiles)
		.setOnClickListener(importClickListener);

		updateImportPanel(v);	
		
		try {
			loadFolders();
			((Spinner)v.findViewById(R.id.spinnerFolder))
				.setAdapter(folderAdapter);
		}
		catch(SelectableListAdapter.NoSelectionException ex) {
			Toast.makeText(getActivity(), getString(R.string.no_folders_found), Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
		
			
		return v;
	}
	
	@Override
	public void onPause() {

		super.onPause();
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Its fields are filled in onPreExecute on the UI thread and then read in the background by
	 * runImport.
	 */
	private class ImportTask extends AsyncTask<String, Integer, Long> {

		private String resultMessage = "";
		private String successSuffix = "";
		private ContentResolver resolver = null;
		private int importedCount = 0;
		private long folderId = 0;

		
		private void importFile(File file) throws IOException {
			
			// Drops the last four characters, so "Recipes.txt" becomes title "Recipes". Only names
			// ending in .txt in any case reach here.
			String importTitle =
					file.getName().substring(0, file.getName().length()-4);
			
			FileInputStream input = new FileInputStream(file);
			
			try {
				ContentValues values = new ContentValues();
				values.put("textcontent", FileUtils.readText(input));
				values.put("folder", folderId);
				values.put("title", importTitle);				
				// The count rises only after the insert returns; the finally block closes the
				// stream even when reading or inserting throws.
				resolver.insert(NoteUris.CONTENT_URI, values);			
				importedCount += 1;
			}
			finally {
				input.close();
			}
		}

		private void importFolder() throws IOException {
			String path =
					Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Import";
			
			File folder = new File(path);

			if(folder.exists()) {
				// listFiles returns null when the directory can't be listed; nothing is imported
				// and the count stays 0.
				File [] files = folder.listFiles();
				if(files == null)
					return;

				for(File file: files) {
					// Subdirectories are skipped, and the extension match ignores case.
					if(file.isFile() && (file.getName().toLowerCase().endsWith(".txt")))
						importFile(file);
				}
			}
		}		
		
		/**
		 * Always returns null; the outcome travels in resultMessage. Three imported files give "3
		 * note(s) imported". An IOException stops the loop, leaves earlier notes inserted, and
		 * shows the exception's message instead.
		 */
		protected Long runImport(String... paths) {
			try {				
				String state = Environment.getExternalStorageState();

				if(!Environment.MEDIA_MOUNTED.equals(state)) 
					resultMessage = "storage device not ready";
				else {
					importFolder();
				}

				// A detached fragment gets an empty message, so no toast is shown.
				if(!isDetached()) {
					if(importedCount == 0)
						resultMessage = "No files found to import";
					else
						resultMessage = String.valueOf(importedCount) + " " +
						successSuffix;
				}
				else {
					resultMessage = "";
				}
			}
			catch(IOException e) {
				resultMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			
			return null;
		}		
		protected void onImportFinished(Long result) {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Shows the toast only for a non-empty message while an activity is still attached.
			if(!resultMessage.equals("") && getActivity() != null)
				Toast.makeText(getActivity(), resultMessage, 
						Toast.LENGTH_LONG).show();

			super.onPostExecute(result);
		}

		@Override
		protected Long doInBackground(String... params) {
			return runImport(params);
		}

		@Override
		protected void onPostExecute(Long result) {
			this.onImportFinished(result);
		}

		@Override
		protected void onPreExecute() {
			this.successSuffix = "note(s) imported";
			this.importedCount = 0;
			
			Spinner spinner = (Spinner)getView().findViewById(R.id.spinnerFolder);	
			// The spinner's selected item id becomes the folder column of every imported note.
			this.folderId = spinner.getSelectedItemId();
			resolver = getActivity().getContentResolver();			
			
			// Not cancelable, so the dialog stays up until onImportFinished or onPause dismisses it.
			progressDialog = new ProgressDialog(getActivity(), 0);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage("importing notes");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	View.OnClickListener importClickListener =
		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh task is created for each click, since an AsyncTask instance can run only
				// once.
				new ImportTask().execute();
			}
		};	

		View.OnClickListener importFolderListener =
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String state = Environment.getExternalStorageState();
				
				if(Environment.MEDIA_MOUNTED.equals(state)) {
					String path =
							Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/Import";
					File folder = new File(path);
					
					// Acts only when the directory is missing, then refreshes the panel so the
					// import button appears once creation succeeds.
					if(!folder.exists()) {
						if(folder.mkdirs())
							Toast.makeText(getActivity(), "Import folder created", 
									Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getActivity(), "Could not create folder", 
									Toast.LENGTH_SHORT).show();
						
						updateImportPanel(getView());
					}
					
				}
				else
					Toast.makeText(getActivity(), "Storage device not ready", 
							Toast.LENGTH_SHORT).show();				
			}
		};

		
		/**
		 * Uses a single view type and applies the default font to both the closed spinner and its
		 * drop-down rows.
		 */
		private class FolderSpinnerAdapter extends SelectableListAdapter {

	        public FolderSpinnerAdapter(Context context, int layoutId, int dropDownViewResourceId, List objects) {
	            super(context, layoutId, dropDownViewResourceId, objects);
			}

			@Override
			public int getViewTypeCount() {
				return 1;
			}

			@Override
	        protected LayoutInflater createInflater() {
	            return getActivity().getLayoutInflater();
	        }

	        @Override
	        public View getDropDownView(int position, View convertView, ViewGroup parent) {
	            View v =
	                    super.getDropDownView(position, convertView, parent);
	            
	            applyDefaultFont(v);
	            
				return v;
	        }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v =
	                    super.getView(position, convertView, parent);
				
				applyDefaultFont(v);
				
				return v;
			}
			
	    }
		
		
}
