/*
 * Lets the user choose where backups live and hosts ManageBackupFragment for that location. Below
 * Android 13 each resume checks storage read and write permission, requesting it or showing a
 * rationale, before setupLocationSpinner builds an action bar spinner of storage volumes; that
 * method does nothing from Android 10 on. From Android 10 a browse button and menu item open the
 * system folder picker instead, and an accepted folder is stored under the fragment's backup path
 * preference. The paused flag keeps spinner callbacks from replacing the fragment while the
 * activity is paused.
 */
package com.beldetor.qnotelistfree;

import app.adapter.SelectableListAdapter;
import adapters.SpinnerArrayAdapter;
import app.permission.PermissionRationaleDialog;
import androidx.documentfile.provider.DocumentFile;
import app.notes.ManageBackupFragment;
import app.notes2.StorageHelper;
import app.ui.ThemedActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.beldetor.library.ColorResolver;

import java.util.List;

/**
 * Activity for managing backups
 */
@SuppressWarnings({"deprecation"})
public class ManageBackupActivity extends ThemedActivity {

  // Storage volumes from StorageHelper; the code casts each item to StorageHelper.StorageVolume.
  private List locations = null;
  // Path passed to each new ManageBackupFragment; empty until a volume is chosen, and it stays
  // empty from Android 10 on, where the spinner is never built.
  private String selectedPath = "";
  private Spinner locationSpinner;
  private BackupPathAdapter pathAdapter;

  // Request code for the storage permission request, matched in onRequestPermissionsResult.
  private final int permissionRequestCode = 3;

  // True between onPause and onResume; spinner selections reported in that window are ignored.
  boolean paused = false;
  static boolean pickerLaunched;

  @Override
  protected void setupMessageView() {
    setContentView(R.layout.activity_managebackup);
  }

  // A title only from Android 10 on; earlier the action bar shows the volume spinner and
  // setupLocationSpinner clears the title.
  @Override
  protected CharSequence getTitleText() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return getString(R.string.backup_browse_label);
    }
    return "";
  }

  @Override
  protected int getStatusBarColor() {
    return ColorResolver.getDarkerNamedColor(this, "", R.color.windowBackground);
  }

  // Builds the volume spinner below Android 10; with no volumes it shows a toast and finishes.
  // setDisplayOptions with this mask turns the custom view on and title and home off. The external
  // storage root is preselected when a volume has exactly that path, otherwise the first volume.
  private void setupLocationSpinner() throws SelectableListAdapter.NoSelectionException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return;
    }

    ActionBar ab = getSupportActionBar();
    // Hide page title for the spinner dropdown selection
    ab.setTitle("");

    StorageHelper helper = new StorageHelper();
    locations = helper.listVolumes();

    if (locations.size() == 0) {
      Toast.makeText(this, getString(R.string.backup_no_permission), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    pathAdapter = new BackupPathAdapter(this, R.layout.actionbar_spinner_item_main,
        R.layout.actionbar_spinner_dropdown_item_main, locations);

    // Inflate spinner layout
    LayoutInflater inflater = (LayoutInflater) ab.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.actionbar_spinner_main, null);
    locationSpinner = v.findViewById(R.id.locationSpinner);
    locationSpinner.setAdapter(pathAdapter);

    ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
        ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

    locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (paused) {
          return;
        }
        selectedPath = ((StorageHelper.StorageVolume) pathAdapter.getItem(position)).getPath();
        showBackupFragment();
      }

      @Override
      public void onNothingSelected(AdapterView parent) {}
    });

    ab.setCustomView(v);

    // Preselect the internal storage
    String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    int preselected = -1;
    // The preselected == -1 test stops the loop at the first matching volume.
    for (int i=0; preselected == -1 && i < pathAdapter.getCount(); i++) {
      String path = ((StorageHelper.StorageVolume) pathAdapter.getItem(i)).getPath();
      if (path.equals(defaultPath)) {
        selectedPath = ((StorageHelper.StorageVolume) pathAdapter.getItem(i)).getPath();
        preselected = i;
      }
    }
    if (preselected == -1) {
      selectedPath = ((StorageHelper.StorageVolume) pathAdapter.getItem(0)).getPath();
      preselected = 0;
    }
    // When the spinner reports this selection, the listener rebuilds the fragment with the
    // preselected path unless paused.
    locationSpinner.setSelection(preselected);
  }

  // Inflates with the activity's inflater and applies the activity fonts to both the closed
  // spinner view and each dropdown row.
  private class BackupPathAdapter extends SpinnerArrayAdapter {
    public BackupPathAdapter(Context context, int textViewResourceId,
        int dropDownResourceId, List data) {
      super(context, textViewResourceId, dropDownResourceId, data);
    }

    @Override
    protected LayoutInflater createInflater() {
      return ManageBackupActivity.this.getLayoutInflater();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = super.getDropDownView(position, convertView, parent);
      ManageBackupActivity.this.applyFonts(view);
      return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      ManageBackupActivity.this.applyFonts(view);
      return view;
    }
  }

  // Starts the system folder-tree picker with request code 10011; the initial location extra
  // exists only from Android 8, so it is added there and only for a non-null uri.
  public void openFolderPicker(Uri uri) {
    pickerLaunched = true;
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (uri != null) {
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
      }
    }
    startActivityForResult(i, 10011);
  }

  // Handles only a successful picker result; anything else goes to the superclass. A folder
  // DocumentFile cannot open, that is missing or not writable, or that already holds a backup
  // summary clears the stored path and shows a dialog. Otherwise the uri string becomes the backup
  // path.
  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent resultData) {
    if (requestCode == 10011 && resultCode == Activity.RESULT_OK) {
      // The result data contains a URI for the document or directory that
      // the user selected.
      Uri uri = null;
      if (resultData != null) {
        uri = resultData.getData();
      }
      if (uri != null) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

        DocumentFile doc = DocumentFile.fromTreeUri(this, uri);

        // validate path
        if (doc == null || !doc.exists() || !doc.canWrite()) {
          prefsEditor.putString(ManageBackupFragment.BACKUP_PATH_PREF_KEY, "");
          prefsEditor.commit();

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(getString(R.string.path_no_permission_title));
          builder.setMessage(getString(R.string.path_no_permission_message));
          builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });
          AlertDialog alert = builder.create();
          alert.show();
          return;
        }
        if (hasBackupSummary(doc)) {
          prefsEditor.putString(ManageBackupFragment.BACKUP_PATH_PREF_KEY, "");
          prefsEditor.commit();

          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(getString(R.string.path_no_permission_title));
          builder.setMessage(getString(R.string.directory_contains_summary));
          builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });
          AlertDialog alert = builder.create();
          alert.show();
          return;
        }

        // A persistable grant keeps read and write access to the tree across app and device
        // restarts, so the stored uri stays usable.
        getContentResolver().takePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefsEditor.putString(ManageBackupFragment.BACKUP_PATH_PREF_KEY, uri.toString());
        prefsEditor.commit();

        findViewById(R.id.browse_backup_error_parent).setVisibility(View.GONE);

        Log.d("ManageBackup", "Folder selected " + uri.toString());
      } else {
        Toast.makeText(this, "Problem selecting folder", Toast.LENGTH_LONG).show();
      }

    } else {
      super.onActivityResult(requestCode, resultCode, resultData);
    }
  }

  // True when the folder exists and has a file named summary.txt or, failing that, one named
  // summary; a null or missing folder gives false.
  private boolean hasBackupSummary(DocumentFile backupDir) {
    boolean hasSummary = false;
    if (backupDir != null && backupDir.exists()) {
      DocumentFile summaryDoc = backupDir.findFile("summary.txt");
      if (summaryDoc == null || !summaryDoc.exists()) {
        // check for a summary named "summary"
        summaryDoc = backupDir.findFile("summary");
        if (summaryDoc == null || !summaryDoc.exists()) {
          hasSummary = false;
        } else {
          hasSummary = true;
        }
      } else {
        hasSummary = true;
      }
    }
    return hasSummary;
  }

  // The fragment is shown at once with the current selectedPath, empty on first start. From
  // Android 10 the browse button is shown and opens the picker with no initial location; earlier
  // it is hidden.
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showBackupFragment();

    Button browseButton = findViewById(R.id.browse_backup_error_parent);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      browseButton.findViewById(R.id.browse_backup_error_parent).setVisibility(View.VISIBLE);
      browseButton.setOnClickListener(browseClickListener);
    }
    else {
      browseButton.findViewById(R.id.browse_backup_error_parent).setVisibility(View.GONE);
    }
  }

  private final View.OnClickListener browseClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      openFolderPicker(null);
    }
  };

  // Each call replaces the fragment with a new one for selectedPath and re-enables Up in the
  // action bar.
  private void showBackupFragment() {
    Fragment fragment = new ManageBackupFragment();
    Bundle arguments = new Bundle();
    arguments.putString("path", selectedPath);
    fragment.setArguments(arguments);
    getSupportFragmentManager().beginTransaction().replace(R.id.backup_fragment_container, fragment).commit();

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  private final String[] storagePermissions = new String[] {
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
  };

  // Below Android 13 both permissions must be granted before the spinner is built; a rationale
  // dialog whose negative button finishes the activity stands in for the request when the system
  // says one is due. From Android 13 no runtime check is made here.
  private void checkStoragePermissions() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

      // Android 12 or older
      int readPermissionCheck = ContextCompat.checkSelfPermission(this,
          Manifest.permission.READ_EXTERNAL_STORAGE);
      int writePermissionCheck = ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (readPermissionCheck != PackageManager.PERMISSION_GRANTED
          || writePermissionCheck != PackageManager.PERMISSION_GRANTED) {

        // should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.READ_EXTERNAL_STORAGE)) {

          // Show explanation why permission is required in a dialog, no explicit request is made
          PermissionRationaleDialog dialog = new PermissionRationaleDialog()
              .setNegativeButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                  finish();
                }
              });
          dialog.show(this, "STORAGE");

        } else {

          // no permission to access storage, request permission
          ActivityCompat.requestPermissions(
              this,
              storagePermissions,
              permissionRequestCode);
        }

        // wait for user to make a choice, skip populating the list
        return;
      }
    }

    // NoSelectionException is handled like missing permission: toast and finish.
    try {
      setupLocationSpinner();
    } catch (SelectableListAdapter.NoSelectionException e) {
      Toast.makeText(this, getString(R.string.backup_no_permission), Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  // Only the first result, for read permission, is checked: granted builds the spinner, anything
  // else finishes the activity.
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case permissionRequestCode: {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0
            &&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          try {
            setupLocationSpinner();
          } catch (SelectableListAdapter.NoSelectionException e) {
            Toast.makeText(this, getString(R.string.backup_no_permission), Toast.LENGTH_SHORT).show();
            finish();
          }
          return;
        } else {
          finish();
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  // The folder picker menu item is kept only from Android 10 on.
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      menu.removeItem(R.id.menu_select_backup_folder);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.menu_select_backup_folder:
        openFolderPicker(null);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cleared before the permission check so the spinner built during it can show its fragment.
    paused = false;
    // Checked on every resume, so a permission granted outside this screen takes effect on return.
    checkStoragePermissions();
  }

  @Override
  protected void onPause() {
    // Set before super.onPause so selections reported while pausing are ignored.
    paused = true;
    super.onPause();
  }
}
