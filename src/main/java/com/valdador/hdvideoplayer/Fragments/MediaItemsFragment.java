/*
 * Shows a vertical list of media items, drawn from the play history, from one folder, or from the
 * activity's full list, depending on the fragment arguments, and sorts it by title. Taps and long
 * presses are read by a gesture detector fed from the RecyclerView's touch stream. A tap plays an
 * item, or toggles its selection while a contextual action mode is open. A long press opens that
 * mode, whose menu deletes, shows details for, shares or plays the selection. Deletion updates the
 * list and history at once, then removes the files on a background task and asks the host activity
 * to reload.
 */
package com.valdador.hdvideoplayer.Fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valdador.hdvideoplayer.Activities.MainActivity;
import com.valdador.hdvideoplayer.Activities.PlayerActivity;
import com.valdador.hdvideoplayer.Adapters.MediaItemsAdapter;
import com.valdador.hdvideoplayer.CustomViews.MyRecyclerView;
import com.valdador.hdvideoplayer.DataLoaders.MediaItemDataLoader;
import com.valdador.hdvideoplayer.Models.Audio;
import com.valdador.hdvideoplayer.Models.MediaItem;
import com.valdador.hdvideoplayer.Models.Video;
import com.valdador.hdvideoplayer.R;
import com.valdador.hdvideoplayer.Utils.AdsUtil;
import com.valdador.hdvideoplayer.Utils.HistoryUtility;
import com.valdador.hdvideoplayer.Utils.TimeAndDateUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaItemsFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback, View.OnClickListener {

    /**
     * Backing list for the adapter and for every position lookup below; replaced in onCreateView,
     * and kept empty if the history lookup returns null.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    private GestureDetectorCompat gestureDetector;
    /**
     * Non-null only while the contextual action bar is open; taps, long presses and onPause all
     * branch on it.
     */
    private ActionMode actionMode;
    private MediaItemsAdapter mediaItemsAdapter;
    private MyRecyclerView rvVideos;
    private View view;
    private Context context;
    /**
     * Kept so onResume can pick the action bar title using the same argument case that chose the
     * list.
     */
    private Bundle fragArgs;
    private AdsUtil adsUtil;
    private AdView adView;

    /**
     * Creates the fragment with no arguments, so onCreateView falls through to
     * MainActivity.mediaItems and shows all media.
     */
    public static MediaItemsFragment newInstance() {
        return new MediaItemsFragment();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Positions are read once, when the menu item is clicked, and the delete button's listener
        // reuses this same list later.
        final List<Integer> selectedItemPositions = mediaItemsAdapter.getSelectedItems();
        switch (item.getItemId()) {
            case R.id.menu_delete:
                final View viewDeleteDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_delete, null);
                TextView title = viewDeleteDialog.findViewById(R.id.title_text);
                TextView message = viewDeleteDialog.findViewById(R.id.message);
                title.setText(getResources().getString(R.string.delete));
                message.setText(getResources().getString(R.string.this_will_delete_video));
                Button btnOK = viewDeleteDialog.findViewById(R.id.btn_ok);
                Button btnCancel = viewDeleteDialog.findViewById(R.id.btn_cancel);
                final Dialog deleteDialog = new Dialog(getActivity(), R.style.CustomDialog);
                deleteDialog.setContentView(viewDeleteDialog);
                deleteDialog.show();
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<Long> idsForDeletion = new ArrayList<>();
                        // Walks the selection from its last entry backwards, reading each item's
                        // id and history entry before the adapter removes that position.
                        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                            int position = selectedItemPositions.get(i);
                            long itemId = mediaItems.get(position).get_ID();
                            idsForDeletion.add(itemId);
                            HistoryUtility.removeItem(context, mediaItems.get(position));
                            mediaItemsAdapter.removeItem(position);
                        }
                        // Only the files are deleted off the UI thread; the adapter and history
                        // have already dropped the items, so the list updates before the deletion
                        // finishes.
                        new AsyncDeleteVideos().execute(idsForDeletion);
                        deleteDialog.dismiss();
                        // Closing the mode runs onDestroyActionMode, which clears the adapter's
                        // selection.
                        mode.finish();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });
                return true;
            case R.id.menu_details:
                View viewDetailsDialog;
                Dialog detailsDialog;
                Button btnOk;
                // Exactly one selected item gets the full per-item layout; any other count gets
                // the summary layout with a count and total size.
                if (mediaItemsAdapter.getSelectedItemCount() == 1) {
                    viewDetailsDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_details_media_item, null);
                    TextView title_text = viewDetailsDialog.findViewById(R.id.title_text);
                    TextView item_title = viewDetailsDialog.findViewById(R.id.item_title);
                    TextView item_name = viewDetailsDialog.findViewById(R.id.item_name);
                    TextView item_path = viewDetailsDialog.findViewById(R.id.item_path);
                    TextView item_date_added = viewDetailsDialog.findViewById(R.id.item_date_added);
                    TextView item_mime = viewDetailsDialog.findViewById(R.id.item_mime);
                    TextView item_resolution = viewDetailsDialog.findViewById(R.id.item_resolution);
                    TextView item_artist = viewDetailsDialog.findViewById(R.id.item_artist);
                    TextView item_album = viewDetailsDialog.findViewById(R.id.item_album);
                    TextView item_duration = viewDetailsDialog.findViewById(R.id.item_duration);
                    TextView item_size = viewDetailsDialog.findViewById(R.id.item_size);
                    btnOk = viewDetailsDialog.findViewById(R.id.btn_ok);
                    LinearLayout lyt_resolution = viewDetailsDialog.findViewById(R.id.lyt_resolution);
                    LinearLayout lyt_artist = viewDetailsDialog.findViewById(R.id.lyt_artist);
                    LinearLayout lyt_album = viewDetailsDialog.findViewById(R.id.lyt_album);
                    for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                        int position = selectedItemPositions.get(i);
                        item_title.setText(mediaItems.get(position).getTitle());
                        item_name.setText(mediaItems.get(position).getName());
                        item_path.setText(mediaItems.get(position).getData());
                        item_date_added.setText(mediaItems.get(position).getDateAdded());
                        item_mime.setText(mediaItems.get(position).getMime());
                        // A Video hides the artist and album rows and fills in resolution; any
                        // other item is cast to Audio, which hides the resolution row and fills in
                        // artist and album.
                        if (mediaItems.get(position) instanceof Video) {
                            title_text.setText("Video Details");
                            lyt_artist.setVisibility(View.GONE);
                            lyt_album.setVisibility(View.GONE);
                            Video video = (Video) mediaItems.get(position);
                            item_resolution.setText(video.getResolution());
                        } else {
                            title_text.setText("Audio Details");
                            lyt_resolution.setVisibility(View.GONE);
                            Audio audio = (Audio) mediaItems.get(position);
                            item_artist.setText(audio.getArtist());
                            item_album.setText(audio.getAlbum());
                        }
                        item_duration.setText(mediaItems.get(position).getDuration());
                        item_size.setText(mediaItems.get(position).getSizeReadable());
                    }
                } else {
                    viewDetailsDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_box_details_multiple_media_items, null);
                    TextView totalSelected = viewDetailsDialog.findViewById(R.id.total_selected);
                    TextView item_size = viewDetailsDialog.findViewById(R.id.item_size);
                    btnOk = viewDetailsDialog.findViewById(R.id.btn_ok);
                    totalSelected.setText(mediaItemsAdapter.getSelectedItemCount() + "");
                    // Sizes are summed into a long before formatting, so two items of 1,000 and
                    // 2,000 bytes show as the readable form of 3,000 bytes.
                    long size = 0;
                    for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                        int itemPosition = selectedItemPositions.get(i);
                        size += mediaItems.get(itemPosition).getSize();
                    }
                    item_size.setText(TimeAndDateUtility.humanReadableByteCount(size, false));
                }
                detailsDialog = new Dialog(getActivity(), R.style.CustomDialog);
                detailsDialog.setContentView(viewDetailsDialog);
                detailsDialog.show();
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detailsDialog.dismiss();
                    }
                });
                // Unlike the other cases this breaks out of the switch, so the method returns
                // false after showing the dialog.
                break;
            case R.id.menu_share:
                // Only the first selected item is shared. Scanning its path first gives the
                // listener a content Uri for it, and the listener puts that Uri in the share
                // intent as the stream.
                MediaScannerConnection.scanFile(getActivity(), new String[]{mediaItems.get(selectedItemPositions.get(0)).getData()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(mediaItems.get(selectedItemPositions.get(0)).getMediaType().equals("video") ? "video/*" : "audio/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mediaItems.get(selectedItemPositions.get(0)).getTitle());
                        shareIntent.putExtra(Intent.EXTRA_TITLE, mediaItems.get(selectedItemPositions.get(0)).getTitle());
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        context.startActivity(Intent.createChooser(shareIntent, "Share this video"));
                    }
                });
                return true;
            case R.id.menu_play:
                // Plays only the first selected position, with the same checks as a normal tap.
                int selectedPosition = selectedItemPositions.get(0);
                playVideo(selectedPosition);
                return true;
            default:
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflates the contextual menu each time a mode starts; onPrepareActionMode then shows or
        // hides entries by selection count.
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_cab_videos, menu);
        return true;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is stored in a field because the delete task and the share callback use it
        // later through context.
        context = getActivity();
        view = inflater.inflate(R.layout.fragment_videos_list, container, false);
        fragArgs = getArguments();
        if (fragArgs != null) {
            // The presence of a "history" string, whatever its value, picks the history list;
            // otherwise "folder_path" selects which folder to load.
            if (fragArgs.getString("history") != null) {
                List<MediaItem> history = HistoryUtility.getHistory(context);
                if (history != null) {
                    mediaItems = history;
                }
            } else {
                mediaItems = new MediaItemDataLoader(getActivity()).fetchMediaItemByFolder(fragArgs.getString("folder_path"));
            }
        } else {
            mediaItems = MainActivity.mediaItems;
        }
        // Sorts in place. When the list is MainActivity.mediaItems, the shared list itself is
        // reordered. Titles are lowercased before comparing, so "apple" comes before "Banana",
        // which plain compareTo would reverse because uppercase letters sort first.
        Collections.sort(mediaItems, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem mediaItem, MediaItem otherItem) {
                return (mediaItem.getTitle().toLowerCase().compareTo(otherItem.getTitle().toLowerCase()));
            }
        });
        mediaItemsAdapter = new MediaItemsAdapter(context, mediaItems);
        rvVideos = view.findViewById(R.id.rv_videos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvVideos.setLayoutManager(layoutManager);
        rvVideos.setHasFixedSize(true);
        rvVideos.setAdapter(mediaItemsAdapter);
        // This second layout manager replaces the one configured just above.
        rvVideos.setLayoutManager(new LinearLayoutManager(context));
        // The fragment listens to the list's touch events itself so the gesture detector below can
        // tell single taps from long presses.
        rvVideos.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(context, new RecyclerViewOnGestureListener());
        //load ad
        adsUtil = new AdsUtil(getActivity());
        adView = view.findViewById(R.id.adView);
        adsUtil.loadBannerAd(adView);
        return view;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs whenever the mode ends, through finish or by the user; clearing actionMode makes
        // the next tap play again rather than toggle.
        actionMode = null;
        mediaItemsAdapter.clearSelections();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every touch goes through the gesture detector, and returning false leaves the event with
        // the RecyclerView so scrolling still works.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // With one selection the first two menu entries are shown; with several they are hidden;
        // with none they are left unchanged. Either way the menu is reported as updated.
        if (mediaItemsAdapter.getSelectedItemCount() == 1) {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
            return true;
        } else if (mediaItemsAdapter.getSelectedItemCount() > 1) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Uses the same argument cases as onCreateView to set the host activity's title; the host
        // is cast to MainActivity.
        if (fragArgs != null) {
            if (fragArgs.getString("history") != null) {
                ((MainActivity) getActivity()).setActionBarTitle(context.getResources().getString(R.string.history));
            } else {
                ((MainActivity) getActivity()).setActionBarTitle(fragArgs.getString("folder_name"));
            }
        } else {
            ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.all_media));
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        // Ends any open selection mode when the fragment pauses, so it is not still open on
        // return.
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Turns raw touches into the two gestures the list reacts to, resolving the touched row with
     * findChildViewUnder.
     */
    private class RecyclerViewOnGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // May be null if the tap lands between rows; onClick ignores a null view.
            View view = rvVideos.findChildViewUnder(e.getX(), e.getY());
            onClick(view);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            View view = rvVideos.findChildViewUnder(e.getX(), e.getY());
            // A long press while the mode is already open, or over no row, does nothing.
            if (actionMode != null) {
                return;
            }
            if (view == null) {
                return;
            }
            // Start the CAB using the ActionMode.Callback implemented by this fragment
            actionMode = getActivity().startActionMode(MediaItemsFragment.this);
            int selectedPosition = rvVideos.getChildAdapterPosition(view);
            myToggleSelection(selectedPosition);
            super.onLongPress(e);
        }
    }

    /**
     * Needs actionMode to be non-null. It toggles the position in the adapter and then sets the
     * mode's title from the resulting selection count.
     */
    private void myToggleSelection(int selectedPosition) {
        mediaItemsAdapter.toggleSelection(selectedPosition);
        String title = getString(R.string.selected_count, mediaItemsAdapter.getSelectedItemCount());
        actionMode.setTitle(title);
    }

    @Override
    public void onClick(final View v) {
        // Also called by the gesture listener with the row under a tap, which can be null, and
        // with other views, which are ignored unless their id is R.id.item.
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.item) {
            // Get the position of the clicked item
            final int selectedPosition = rvVideos.getChildAdapterPosition(v);
            // If ActionMode is not null someItem is selected
            if (actionMode != null) {
                // While selecting, a tap toggles the row instead of playing it, and the menu is
                // re-prepared so the entries shown match the new count.
                myToggleSelection(selectedPosition);
                // To force calling onPrepareActionMode(ActionMode mode, Menu menu)
                actionMode.invalidate();
                // Hide the CAB if no items are selected
                if (mediaItemsAdapter.getSelectedItemCount() == 0) {
                    // Deselecting the last item closes the mode, which in turn clears actionMode
                    // through onDestroyActionMode.
                    actionMode.finish();
                }
            } else {
                // Only if no Items are selected we proceed to play the video
                playVideo(selectedPosition);
            }
        }
    }

    private void playVideo(int selectedPosition) {
        // Returns early when the fragment is no longer attached, because the intent and
        // startActivity need the activity.
        if (!isAdded()) {
            return;
        }
        // A negative position, such as the no-position result of getChildAdapterPosition, starts
        // nothing.
        if (selectedPosition >= 0) {
            Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);
            // Items with no file path are skipped silently. Otherwise the player gets the index
            // and the whole list, so it can move through the list from the chosen item.
            if (mediaItems.get(selectedPosition).getData() != null) {
                Bundle extras = new Bundle();
                extras.putInt("video_index", selectedPosition);
                // The list is cast to Serializable so it can travel in the Bundle under
                // "video_list".
                extras.putSerializable("video_list", (Serializable) mediaItems);
                playerIntent.putExtra("video_info", extras);
                startActivity(playerIntent);
            }
        }
    }

    /**
     * Takes one list of media ids, deletes them through the data loader off the UI thread, then
     * reloads the host activity's lists.
     */
    public class AsyncDeleteVideos extends AsyncTask<List<Long>, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(List<Long>... idLists) {
            // Only the first argument list is used; execute is called with a single list.
            List<Long> idsForDeletion = idLists[0];
            // context keeps the activity, as getActivity is null once the user has left the list.
            MediaItemDataLoader dataLoader = new MediaItemDataLoader(context);
            dataLoader.deleteVideos(idsForDeletion);
            return null;
        }

        /**
         * Runs on the UI thread once deletion finishes. The activity the list was shown in reloads,
         * unless it has gone (a new one loads its own).
         */
        @Override
        protected void onPostExecute(Void result) {
            // Assumes the context stored in onCreateView is a MainActivity. Passing true to
            // loadVideosAndFoldersList requests the reload after the deletion.
            MainActivity mainActivity = (MainActivity) context;
            if (!mainActivity.isDestroyed()) {
                mainActivity.loadVideosAndFoldersList(true);
            }
        }
    }
}
