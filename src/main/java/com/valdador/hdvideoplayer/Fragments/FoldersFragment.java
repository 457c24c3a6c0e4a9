package com.valdador.hdvideoplayer.Fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valdador.hdvideoplayer.Activities.MainActivity;
import com.valdador.hdvideoplayer.Adapters.FoldersAdapter;
import com.valdador.hdvideoplayer.CustomViews.MyRecyclerView;
import com.valdador.hdvideoplayer.DataLoaders.FolderDataLoader;
import com.valdador.hdvideoplayer.Models.Folder;
import com.valdador.hdvideoplayer.R;
import com.valdador.hdvideoplayer.Utils.AdsUtil;
import com.valdador.hdvideoplayer.Utils.TimeAndDateUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the folder list. A long press opens a contextual action bar for selecting, deleting and
 * showing details. A tap opens the folder, or toggles its selection while the bar is open.
 */
public class FoldersFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener {

    private Context context;

    // Adapter
    private FoldersAdapter foldersAdapter;

    private List<Folder> folders = new ArrayList<>();


    // CAB for controlling behaviour of the list of folders.
    private ActionMode actionMode;

    private View view;

    // RecyclerView for showing list of folders.
    private MyRecyclerView rvFolders;

    // An object to detect gestures for a RecyclerView.
    private GestureDetectorCompat gestureDetector;

    // Banner Ads Unit
    private AdsUtil adsUtil;
    private AdView adView;

    public FoldersFragment() {
        // Empty Constructor
    }

    /**
     * Toggles the selection of a RecyclerView item when clicked or long clicked.
     *
     * @param position Position of the RecyclerView item toggled.
     */
    private void myToggleSelection(int position) {
        // Toggle selection of an item in the adapter.
        foldersAdapter.toggleSelection(position);
        // Prepare title to be set according to the number of  items selected in the CAB.
        String title = getString(R.string.selected_count, foldersAdapter.getSelectedItemCount());
        // Set the title of the File CAB.
        actionMode.setTitle(title);
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static FoldersFragment newInstance() {

        return new FoldersFragment();
    }

    /**
     * Handles delete and details. Selected positions are read once, when the menu item is tapped.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // Get all selected items of the list.
        final List<Integer> selectedItems = foldersAdapter.getSelectedItems();
        // Used only for the multi-folder details.
        long total;

        switch (item.getItemId()) {
            case R.id.menu_delete:
                // After confirmation, deletes the selected folders, clears the selections and destroys the CAB.
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                final View deleteDialog = layoutInflater.inflate(R.layout.dialog_box_delete, null);
                TextView title = deleteDialog.findViewById(R.id.title_text);
                TextView message = deleteDialog.findViewById(R.id.message);
                title.setText(getResources().getString(R.string.delete_folder));
                message.setText(getResources().getString(R.string.this_will_delete_folder));
                // Get a reference of UI Components in the dialog for the deletion.
                final Button ok = deleteDialog.findViewById(R.id.btn_ok);
                final Button cancel = deleteDialog.findViewById(R.id.btn_cancel);
                final Dialog deletePrompt = new Dialog(getActivity(), R.style.CustomDialog);
                deletePrompt.setContentView(deleteDialog);
                // Display the delete prompt box to the user.
                deletePrompt.show();
                // When ok button is clicked.
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectedItems was captured when the menu item was tapped, not when OK is
                        // pressed.
                        List<String> paths = new ArrayList<String>();
                        // Walks from the last selection so that, with positions in ascending
                        // order, removing one item does not shift positions still to be read. Each
                        // path is read before its item is removed.
                        for (int i = selectedItems.size() - 1; i >= 0; i--) {
                            int pos = selectedItems.get(i);
                            paths.add(folders.get(pos).getPath());
                            foldersAdapter.removeItem(pos);
                        }
                        // Files are deleted on a background thread, and the lists are reloaded
                        // when it finishes.
                        new AsyncDeleteFolders().execute(paths);
                        deletePrompt.dismiss();
                        // Finishing the bar runs onDestroyActionMode, which clears the selections.
                        mode.finish();
                    }
                });
                // When cancel button is clicked.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deletePrompt.dismiss();
                    }
                });
                return true;

            case R.id.menu_details:
                /*
                 * Displays details about the selected folder/s: name, path, number of videos and size if one
                 * folder is selected, or else the number of selected folders and their total size.
                 */
                View foldersDialog;
                Button okButton;
                // One selection shows that folder's own fields. Otherwise the dialog shows the
                // count and the summed size.
                if (foldersAdapter.getSelectedItemCount() == 1) {
                    // Get a reference of View Components in the dialog.
                    LayoutInflater layout = LayoutInflater.from(getActivity());
                    foldersDialog = layout.inflate(R.layout.dialog_box_details_folder, null);
                    TextView folderName = foldersDialog.findViewById(R.id.folder_name);
                    // To show path of the folder.
                    TextView filePath = foldersDialog.findViewById(R.id.folder_path);
                    // To show number of videos in a folder.
                    TextView totalVideos = foldersDialog.findViewById(R.id.total_videos);
                    TextView size = foldersDialog.findViewById(R.id.size);
                    okButton = foldersDialog.findViewById(R.id.btn_ok);

                    // Traverse through the all of the selections made in the RecyclerView in a reverse order.
                    for (int i = selectedItems.size() - 1; i >= 0; i--) {
                        int pos = selectedItems.get(i);
                        folderName.setText(folders.get(pos).getName());
                        filePath.setText(folders.get(pos).getPath());
                        totalVideos.setText(String.format(Locale.US, "%d", folders.get(pos).getTotalVideos()));
                        size.setText(TimeAndDateUtility.humanReadableByteCount(folders.get(pos).getTotalSize(), false));
                    }
                } else {
                    // Get a reference of View Components in the dialog.
                    LayoutInflater layout = LayoutInflater.from(getActivity());
                    foldersDialog = layout.inflate(R.layout.dialog_box_details_multiple_folders, null);
                    TextView totalSelected = foldersDialog.findViewById(R.id.total_selected);
                    TextView itemSize = foldersDialog.findViewById(R.id.item_size);
                    okButton = foldersDialog.findViewById(R.id.btn_ok);
                    total = 0;
                    totalSelected.setText("" + foldersAdapter.getSelectedItemCount());

                    // Traverse through the all of the selections made in the RecyclerView in a reverse order.
                    for (int i = selectedItems.size() - 1; i >= 0; i--) {
                        int pos = selectedItems.get(i);
                        total += folders.get(pos).getTotalSize();
                    }
                    itemSize.setText(TimeAndDateUtility.humanReadableByteCount(total, false));
                }
                final Dialog detailsDialog = new Dialog(getActivity(), R.style.CustomDialog);
                detailsDialog.setContentView(foldersDialog);
                detailsDialog.show();
                // When ok button is clicked.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detailsDialog.dismiss();
                    }
                });
                // The bar is not finished here, so the selection remains after the details dialog
                // closes.
                return false;
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        // findChildViewUnder gives null when the tap is not over an item.
        if (v == null) {return;}

        if (v.getId() == R.id.folder_item) {
            // Position of the tapped item in the RecyclerView.
            int selectedPos = rvFolders.getChildAdapterPosition(v);
            // If an item is selected in the RecyclerView then select deselect the item in the RecyclerView when tapped and
            // update the CAB title with the total count of selected items and
            // if the number of selected items are zero, dismiss the CAB.
            if (actionMode != null) {
                // While the bar is open, a tap changes the selection instead of opening the
                // folder.
                myToggleSelection(selectedPos);
                // If number of selected items becomes zero then destroy the File CAB.
                if (foldersAdapter.getSelectedItemCount() == 0) {
                    actionMode.finish();
                }
            } else {
                // Bundle to pass the folder path to the next fragment.
                final Bundle args = new Bundle();
                args.putString("folder_path", folders.get(selectedPos).getPath());
                args.putString("folder_name", folders.get(selectedPos).getName());
                Fragment showFragment = new MediaItemsFragment();
                showFragment.setArguments(args);
                // Replace the current fragment with the list of media items for the folder tapped.
                FragmentTransaction transaction = getFragmentManager().beginTransaction()
                        .replace(R.id.flyt_show_frag, showFragment, "open_folder");
                // Add the replaced fragment to the back stack if it is empty.
                if (getFragmentManager().getBackStackEntryCount() <= 0) {
                    // Keeps at most one back stack entry, so one Back press from an opened folder
                    // returns here.
                    transaction.addToBackStack(null);
                }
                // Commit this fragment.
                transaction.commit();

                // show the interstitial ad.
                MainActivity mainActivity = ((MainActivity) getActivity());
                // Shown only after the transaction is committed.
                mainActivity.adsUtil.showInterstitialAd();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // This is called when a CAB is invoked. This is used to define the menu items of the CAB.
        // Get a reference of the menu inflater.
        MenuInflater menuInflater = mode.getMenuInflater();
        // Inflate the menu resource providing the menu items.
        menuInflater.inflate(R.menu.menu_cab_folders, menu);
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.fragment_folders, container, false);
        // Reads the same list object that MainActivity holds, not a copy of it.
        this.folders = MainActivity.folders;
        this.foldersAdapter = new FoldersAdapter(context, folders);
        this.rvFolders = view.findViewById(R.id.rv_folders);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvFolders.setLayoutManager(linearLayoutManager);
        rvFolders.setHasFixedSize(true);
        rvFolders.setAdapter(foldersAdapter);
        rvFolders.addOnItemTouchListener(this);

        // Item touches reach this detector through onInterceptTouchEvent.
        gestureDetector = new GestureDetectorCompat(context, new RecyclerViewOnGestureListener());

        // show ads.
        adsUtil = new AdsUtil(getActivity());
        adView = view.findViewById(R.id.adView);
        adsUtil.loadBannerAd(adView);
        return view;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // With actionMode null, taps open folders again.
        actionMode = null;
        foldersAdapter.clearSelections();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false never consumes the event, so scrolling and item views still receive it;
        // gestures are only observed.
        return false;
    }

    @Override
    public void onPause() {
        // If we move to some other activity while the CAB is open, destroy the CAB.
        if (actionMode != null) {
            // Finishing the bar clears the selection through onDestroyActionMode.
            actionMode.finish();
        }

        // pause ads.
        if (adView != null){
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // This is called each time the CAB is shown; nothing is updated here.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Update the actionbar title of the Navigation Drawer.
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.folders));

        // Update the Navigation Drawer for this fragment.
        ((MainActivity) getActivity()).checkNavigationDrawerItem("folders");

        // resume ads
        if (adView != null){
            adView.resume();
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    /**
     * Turns observed touches into long presses for selection and confirmed single taps for
     * onClick.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        // Starts the CAB on a long press when it is not yet invoked and selects the pressed item.
        @Override
        public void onLongPress(MotionEvent e) {
            // Get the item/view in the RecyclerView which is selected and set it to a View variable.
            View selectedView = rvFolders.findChildViewUnder(e.getX(), e.getY());
            // A long press while the bar is open does nothing. Otherwise the bar must be started
            // before the toggle, because myToggleSelection sets the bar's title.
            if (actionMode != null) return;
            // If the item/view is null, then do nothing.
            if (selectedView == null) {
                return;
            }
            // Starting the CAB.
            actionMode = getActivity().startActionMode(FoldersFragment.this);

            // Get the position of the selected item/view in the RecyclerView.
            int selectedPosition = rvFolders.getChildAdapterPosition(selectedView);
            // Call this method to perform selection action.
            myToggleSelection(selectedPosition);

            super.onLongPress(e);
        }

        // On single tapping or click, calls onClick() method to handle user input.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Get the item/view in the RecyclerView which is selected and set it to a View variable.
            View selectedView = rvFolders.findChildViewUnder(e.getX(), e.getY());
            // Pass the view of the selected item to on click method.
            onClick(selectedView);
            // Fires only once the tap cannot be part of a double tap. The view may be null, which
            // onClick ignores.
            return super.onSingleTapConfirmed(e);
        }

    }

    /**
     * Deletes the given folder paths in the background, then asks MainActivity to reload its video
     * and folder lists.
     */
    public class AsyncDeleteFolders extends AsyncTask<List<String>, Void, Void>{


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(List<String>... paths) {
            // Create a class object that loads folder items.
            FolderDataLoader dataLoader;
            // The activity the list was shown in, kept in context: getActivity is null once the
            // user has left the list.
            dataLoader = new FolderDataLoader(context);
            // Only the first list passed to execute is used.
            dataLoader.deleteFolders(paths[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // reload the videos and folders lists, unless the activity has gone (a new one loads
            // its own)
            MainActivity mainActivity = (MainActivity) context;
            if (!mainActivity.isDestroyed()) {
                mainActivity.loadVideosAndFoldersList(true);
            }

            super.onPostExecute(aVoid);
        }
    }

}
