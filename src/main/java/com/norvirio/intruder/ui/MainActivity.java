/*
 * Gallery screen for the saved captures. loadImages lists the .jpg files in the storage folder on
 * a background thread, sorts them newest first, and hands the array to imageFiles and the
 * PhotoGridAdapter. Grid positions index straight into that array for opening, selecting and
 * deleting. A long press or the edit menu item starts a contextual action mode whose callback
 * deletes the selected files or all files and then reloads the list. onResume reloads the files
 * and matches the uninstall menu item to the phone-lock setting, while the options menu opens
 * other screens and stops ads before leaving.
 */
package com.norvirio.intruder.ui;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvirio.intruder.IntruderStorage;
import com.norvirio.intruder.R;
import com.norvirio.intruder.adapter.PhotoGridAdapter;
import com.norvirio.intruder.ads.AdManager;
import com.norvirio.intruder.core.Settings;
import com.norvirio.intruder.receiver.DeviceAdminReceiver;
import com.norvirio.intruder.util.Analytics;
import com.norvirio.intruder.util.DeviceAdminUtil;
import com.norvirio.intruder.util.EmailUtils;
import com.norvirio.intruder.util.LegalDialog;
import com.norvirio.intruder.util.SelectionState;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity {

    private Context context;
    /**
     * Shared by the loader, the adapter and the click handlers. It is replaced whole after each
     * load and stays null until the first load finishes.
     */
    private File[] imageFiles;
    private PhotoGridAdapter adapter;
    private GridView gridView;
    private RelativeLayout noFolderLayout;

    /**
     * Non-null while the contextual selection mode is shown. During that time, taps toggle
     * selection instead of opening a photo.
     */
    private ActionMode actionMode;
    private Menu menu;
    private Toolbar toolbar;
    private android.support.v7.app.ActionBar supportActionBar;
    private SelectionState selectionState;
    /**
     * Pixel sizes from dimension resources, used to work out the column count once the grid has a
     * width.
     */
    private int thumbnailSize;
    private int thumbnailSpacing;
    private Settings settings;
    private AdManager adManager;

    private class ActionModeCallback implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.menu_actionmode, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so the one inflated in
            // onCreateActionMode is kept.
            return false;
        }

        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Keys are grid positions and therefore indexes into imageFiles. Only entries
                    // whose value is true are deleted.
                    SparseBooleanArray checkedItems = adapter.getCheckedItems();
                    for (int i = checkedItems.size() - 1; i >= 0; i--) {
                        if (checkedItems.valueAt(i)) {
                            String imageFile = imageFiles[checkedItems.keyAt(i)].getAbsolutePath();
                            EmailUtils.deleteFile(imageFile);
                        }
                    }
                    // Selection is reset before reloading, so old positions are not applied to the
                    // new file list.
                    adapter.setSelectionState(0);
                    loadImages();
                    actionMode.finish();
                    result = true;
                    break;
                case R.id.menu_delete_all:
                    // The null check covers a load whose folder listing returned null.
                    for (int i = 0; imageFiles != null && i < imageFiles.length; i++) {
                        EmailUtils.deleteFile(imageFiles[i].getAbsolutePath());
                    }
                    loadImages();
                    actionMode.finish();
                    Toast.makeText(context, "Delete completed", Toast.LENGTH_LONG).show();
                    result = true;
                    break;
            }

            return result;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by the Done button, Back or finish(). It clears
            // the selection and nulls actionMode so the next long press can start a new mode.
            adapter.clearSelection();
            actionMode = null;
        }
    }

    /**
     * Flips the adapter's checked state for the position and shows the current selected count as
     * the mode title, for example "3" after three items are checked.
     */
    private void toggleSelection(int position) {
        adapter.toggleChecked(position);
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    /**
     * Lists the captures without blocking the UI thread. doInBackground delegates to
     * loadInBackground, and onPostExecute, back on the UI thread, delegates to showLoadedImages,
     * where imageFiles is assigned. Each call starts a new task, so onResume and every delete
     * trigger a fresh listing.
     */
    void loadImages() {
        AsyncTask imageLoaderTask = new AsyncTask<Void, String, Void>() {

            // Listed off the UI thread; the screen takes it over only when the load is done.
            File[] loadedFiles;

            @Override
            protected void onPreExecute() {
            }

            protected Void loadInBackground(Void... params) {
                File folder = IntruderStorage.getStorageDir();
                if (!folder.exists()) {
                    // Creating the folder first means listFiles sees a directory, so on a first
                    // run it returns an empty array rather than null.
                    folder.mkdirs();
                }

                loadedFiles = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // The suffix match is case-sensitive, so a name ending in ".JPG" is not
                        // listed.
                        return name.endsWith(".jpg");
                    }
                });

                // newest first
                if (loadedFiles != null) {
                    Arrays.sort(loadedFiles, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            // Compares instead of subtracting, so large timestamp gaps cannot
                            // overflow an int. A file modified at 200 gets -1 against one at 100
                            // and sorts ahead of it.
                            if (o1.lastModified() > o2.lastModified()) {
                                return -1;
                            } else if (o1.lastModified() < o2.lastModified()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }

                return null;
            }

            protected void showLoadedImages(Void result) {
                imageFiles = loadedFiles;
                // After a null listing, the adapter keeps its previous files.
                if (imageFiles != null) {
                    if (adapter != null) {
                        adapter.setFiles(imageFiles);
                        adapter.refreshContent();
                    }
                    super.onPostExecute(result);
                }
            }

            @Override
            protected Void doInBackground(Void[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showLoadedImages(aVoid);
            }
        };

        imageLoaderTask.execute(new Void[0]);
    }

    @Override
    public void onBackPressed() {
        // While selecting, Back only ends the mode; a second Back leaves the activity.
        if (actionMode != null) {
            actionMode.finish();
            adapter.clearSelection();
            actionMode = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;

        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        supportActionBar = getSupportActionBar();

        IntruderStorage.setNoMediaEnabled(true);

        gridView = (GridView) findViewById(R.id.gridView);
        noFolderLayout = (RelativeLayout) findViewById(R.id.layout_no_folder);

        selectionState = new SelectionState();
        // imageFiles is still null here. The first file list reaches the adapter through
        // loadImages in onResume.
        adapter = new PhotoGridAdapter(context, selectionState, imageFiles);
        adapter.setContentListener(new PhotoGridAdapter.ContentListener() {
            @Override
            public void onFilesAvailable(boolean available) {
                // The adapter reports whether it has files, and the no-folder layout is shown only
                // when it has none.
                if (available) {
                    noFolderLayout.setVisibility(View.GONE);
                } else {
                    noFolderLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionMode != null) {
                    toggleSelection(position);
                } else {
                    Intent intent = new Intent(context, ImageDetailActivity.class);
                    // This is the same extra key that ImageDetailActivity reads. The position
                    // indexes the array the adapter was last given.
                    intent.putExtra("extra_image", imageFiles[position].getAbsolutePath());
                    if (EmailUtils.isJellyBeanOrLater()) {
                        // Scales the new screen up from the tapped cell's bounds.
                        ActivityOptions options =
                                ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionMode == null) {
                    actionMode = MainActivity.this.startSupportActionMode(new ActionModeCallback());
                    toggleSelection(position);
                }
                // Returning true consumes the long press, so the normal click handler does not
                // also fire for it.
                return true;
            }
        });
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                // Runs on every layout pass until the columns are set. For example, width 1080,
                // thumbnail 200 and spacing 10 give 1080 / 210 = 5 columns with integer division,
                // and a row height of 1080 / 5 - 10 = 206. While the width is still 0 the count is
                // 0, so the listener stays registered for the next pass.
                if (adapter.getNumColumns() == 0) {
                    int numColumns = (int) Math.floor(gridView.getWidth() / (thumbnailSize + thumbnailSpacing));
                    if (numColumns > 0) {
                        int rowHeight = (gridView.getWidth() / numColumns) - thumbnailSpacing;
                        adapter.setNumColumns(numColumns);
                        adapter.setRowHeight(rowHeight);
                        // Jelly Bean introduced removeOnGlobalLayoutListener; earlier versions
                        // only have removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            }
        });

        Analytics analytics = new Analytics(context);

        // The legal dialog shows on each launch until the terms_of_use flag has been set.
        if (!analytics.getFlag("terms_of_use")) {
            new LegalDialog(context).createDialog().show();
        }

        adManager = new AdManager(this);
        adManager.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        // The uninstall entry is visible only when phone-lock capture is on, the mode served by
        // DeviceAdminReceiver.
        menu.findItem(R.id.action_uninstall).setVisible(new Settings(context).phoneLockEnabled);
        // Kept so onResume can update the uninstall item after the settings screen changes it.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_setting:
                Intent settingActivity = new Intent(this, UserSettingActivity.class);
                startActivity(settingActivity);
                // Ads are stopped when the user leaves this screen for another one; the rate
                // action does not stop them.
                if (adManager != null)
                    adManager.stop();
                break;
            case R.id.action_help:
                Intent helpActivity = new Intent(this, HelpActivity.class);
                startActivity(helpActivity);
                if (adManager != null)
                    adManager.stop();
                break;
            case R.id.action_more_apps:
                EmailUtils.openStoreSearch(this, "Sample Dev Team");
                if (adManager != null)
                    adManager.stop();
                break;
            case R.id.action_share:
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The shared text is the share link resource with this app's package name
                // appended.
                share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.link_share_plus) + getPackageName());
                Intent shareIntent = Intent.createChooser(share, context.getString(R.string.lib_share_dlg_tit));
                context.startActivity(shareIntent);
                if (adManager != null)
                    adManager.stop();
                break;
            case R.id.action_edit:
                actionMode = this.startSupportActionMode(new ActionModeCallback());
                // Starts selection mode from the menu. The adapter is switched to state 1 and
                // refreshed; it goes back to state 0 after a delete.
                adapter.setSelectionState(1);
                adapter.refreshContent();
                if (adManager != null)
                    adManager.stop();
                break;
            case R.id.action_rate:
                EmailUtils.openStorePage(this);
                break;
            case R.id.action_terms_of_use:
                new LegalDialog(context).createDialog().show();
                if (adManager != null)
                    adManager.stop();
                break;
            case R.id.action_uninstall:
                // DeviceAdminUtil is prepared and pointed at DeviceAdminReceiver before
                // removeAdmin is called.
                DeviceAdminUtil.prepare(this);
                DeviceAdminUtil.init(this, DeviceAdminReceiver.class);
                DeviceAdminUtil.removeAdmin();
                Toast.makeText(context, "Now, you can uninstall this same with other third party app", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        settings = new Settings(context);
        // Settings are reread on each resume because UserSettingActivity may have changed them.
        // menu is null until the options menu exists, and onCreateOptionsMenu then sets the
        // visibility itself.
        if (settings.phoneLockEnabled) {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_uninstall);
                if (item != null) {
                    item.setVisible(true);
                }
            }
        } else {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_uninstall);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }
        // Reloading here picks up captures taken while the activity was in the background.
        loadImages();
    }

}
