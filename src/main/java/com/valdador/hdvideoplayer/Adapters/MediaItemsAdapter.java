/*
 * Binds a mixed list of video and audio items to RecyclerView rows and loads each row's thumbnail
 * off the main thread. Videos and other items use different view types and layouts, and only video
 * rows show a resolution. Each bind starts an AsyncLoadThumbs task that finds an image Uri in the
 * background, from the video's thumbnail file or the audio's album art. Picasso then draws that
 * image on the main thread, and any earlier task for the same holder is cancelled first.
 * onViewRecycled stops Picasso and shows a default image, while selection by position works
 * through toggleSelection, clearSelections and getSelectedItems.
 */
package com.valdador.hdvideoplayer.Adapters;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdador.hdvideoplayer.DataLoaders.MediaItemThumbLoader;
import com.valdador.hdvideoplayer.Models.Audio;
import com.valdador.hdvideoplayer.Models.MediaItem;
import com.valdador.hdvideoplayer.Models.Video;
import com.valdador.hdvideoplayer.R;
import com.valdador.hdvideoplayer.Utils.UnitConversionUtility;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaItemsAdapter extends RecyclerView.Adapter<MediaItemsAdapter.MediaItemViewHolder> {

    /**
     * Resolves a thumbnail Uri in doInBackground and hands it to Picasso in onPostExecute; a null
     * result means there is nothing to draw.
     */
    private class AsyncLoadThumbs extends AsyncTask<MediaItemAndView, Void, MediaItemAndView> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected MediaItemAndView doInBackground(MediaItemAndView... mediaItemAndViews) {
            // Only the first argument is used, matching the single-argument execute call in
            // onBindViewHolder.
            MediaItemAndView mediaItemAndView = mediaItemAndViews[0];
            Uri uri;
            if(mediaItemAndView.mediaItem instanceof Video) {
                Uri videoContentUri = MediaItemThumbLoader.getVideoContentUri(context, mediaItemAndView.mediaItem.getData());
                // Skips the thumbnail lookup if the task was cancelled after the content Uri was
                // found; both a cancel and a missing thumbnail return null, leaving the view's
                // current image in place.
                String thumbnailPath  = !isCancelled() ? MediaItemThumbLoader.getThumbnailPathForLocalFile(context, videoContentUri) : null;
                if(thumbnailPath == null)
                    return null;
                File thumbFile = new File(thumbnailPath);
                uri = Uri.fromFile(thumbFile);
            } else {
                // Every item that is not a Video is cast to Audio here, so the list must hold only
                // those two kinds.
                uri = MediaItemThumbLoader.getAudioAlbumArtContentUri(((Audio) mediaItemAndView.mediaItem).getAlbumId());
            }
            mediaItemAndView.uri = uri;
            return mediaItemAndView;
        }

        @Override
        protected void onPostExecute(MediaItemAndView mediaItemAndView) {
            if(isCancelled() || mediaItemAndView == null)
                return;
            Picasso.with(context).load(mediaItemAndView.uri).into(mediaItemAndView.imageView);
        }
    }

    /**
     * Carries a task's input (item and target view) and, once doInBackground fills it in, its
     * output Uri.
     */
    class MediaItemAndView {
        MediaItem mediaItem;
        ImageView imageView;
        Uri uri;
    }

    static class MediaItemViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        RelativeLayout itemLayout;
        TextView titleView;
        TextView durationView;
        TextView resolutionView;
        ImageView thumbView;
        /**
         * Most recent thumbnail task started for this holder, kept so that a rebind can cancel it.
         */
        AsyncLoadThumbs thumbLoader;

        MediaItemViewHolder(View itemView, int viewType) {
            super(itemView);
            cardView = itemView.findViewById(R.id.item);
            itemLayout = itemView.findViewById(R.id.item_layout);
            titleView = itemView.findViewById(R.id.tv_title);
            durationView = itemView.findViewById(R.id.tv_duration);
            thumbView = itemView.findViewById(R.id.iv_thumb);
            // Only video rows have a resolution field; for other view types it stays null, which
            // is why binding touches it only for Video items.
            if(viewType == 1)
                resolutionView = itemView.findViewById(R.id.tv_resolution);
        }

        void setItemActivated() {
            itemLayout.setBackgroundResource(R.drawable.selected_item);
        }

        void setItemDeactivated() {
            itemLayout.setBackgroundResource(R.color.colorPrimary);
        }
    }

    private Context context;
    private List<MediaItem> mediaItems;
    private SparseBooleanArray selectedItems;

    public MediaItemsAdapter(Context context, List<MediaItem> mediaItems) {
        this.context = context;
        this.mediaItems = mediaItems;
        selectedItems = new SparseBooleanArray();
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }

    // 1 for videos, 2 for everything else
    @Override
    public int getItemViewType(int position) {
        if(mediaItems.get(position) instanceof Video)
            return 1;
        return 2;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedItems() {
        List<Integer> selectedItemList = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItemList.add(selectedItems.keyAt(i));
        }
        return selectedItemList;
    }

    @Override
    public void onBindViewHolder(MediaItemViewHolder holder, int position) {
        MediaItem mediaItem = mediaItems.get(position);

        holder.titleView.setText(mediaItem.getTitle());
        holder.durationView.setText(mediaItem.getDuration());
        // Safe to dereference because getItemViewType returns 1 exactly for Video items, and only
        // view type 1 looks up resolutionView.
        if(mediaItem instanceof Video)
            holder.resolutionView.setText(((Video) mediaItem).getResolution());

        MediaItemAndView mediaItemAndView = new MediaItemAndView();
        mediaItemAndView.imageView = holder.thumbView;
        mediaItemAndView.mediaItem = mediaItem;
        // A fresh task is started on every bind; when one already exists, cancel(false) lets its
        // background work finish without interrupting it, but it stops a stale Uri from being
        // drawn into a holder that now shows a different item.
        if(holder.thumbLoader == null) {
            holder.thumbLoader = (AsyncLoadThumbs) new AsyncLoadThumbs().execute(mediaItemAndView);
        } else {
            holder.thumbLoader.cancel(false);
            holder.thumbLoader = (AsyncLoadThumbs) new AsyncLoadThumbs().execute(mediaItemAndView);
        }

        if (selectedItems.get(position, false)) {
            holder.setItemActivated();
        } else {
            holder.setItemDeactivated();
        }

        // The last item gets its own wrap_content layout params with fixed margins
        if(position == mediaItems.size() - 1) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            int topMargin = (int) UnitConversionUtility.convertDpToPixel(3, context);
            int leftMargin = (int) UnitConversionUtility.convertDpToPixel(10, context);
            int rightMargin = (int) UnitConversionUtility.convertDpToPixel(10, context);
            int bottomMargin = (int) UnitConversionUtility.convertDpToPixel(3, context);

            params.topMargin = topMargin;
            params.leftMargin = leftMargin;
            params.rightMargin = rightMargin;
            params.bottomMargin = bottomMargin;

            holder.cardView.setLayoutParams(params);
        }
    }

    @Override
    public MediaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // View type 1 (Video) inflates the video layout; any other type inflates the audio layout.
        if(viewType == 1)
            layout = R.layout.video_item;
        else
            layout = R.layout.audio_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new MediaItemViewHolder(view, viewType);
    }

    @Override
    public void onViewRecycled(MediaItemViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending Picasso load for this view and shows the default artwork, so a
        // reused row does not briefly display the previous item's thumbnail.
        Picasso.with(context).cancelRequest(holder.thumbView);
        Picasso.with(context).load(R.drawable.default_media).into(holder.thumbView);
    }

    public void removeItem(int pos) {
        // Same order as the folder adapter: the list shrinks before notifyItemRemoved so the count
        // already matches during the animation.
        mediaItems.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Adds or removes the position's mark and rebinds only that row to update its background.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

}
