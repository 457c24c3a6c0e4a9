/*
 * Supplies a RecyclerView with folder cards showing each folder's name and video count, and tracks
 * which rows the user has marked. Marked rows are kept in a SparseBooleanArray keyed by adapter
 * position. toggleSelection and clearSelections change that array and notify the view, and
 * onBindViewHolder reads it to choose the highlighted or plain background. getSelectedItems and
 * getSelectedItemCount report the marked positions to callers, and removeItem deletes a folder
 * from the shared list and animates the row away.
 */
package com.valdador.hdvideoplayer.Adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdador.hdvideoplayer.Models.Folder;
import com.valdador.hdvideoplayer.R;
import com.valdador.hdvideoplayer.Utils.UnitConversionUtility;

import java.util.ArrayList;
import java.util.List;

public class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderViewHolder> {

    /**
     * Caches the card's child views, looked up once when the row is inflated, so each rebind only
     * sets text and background.
     */
    static class FolderViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        RelativeLayout itemLayout;
        TextView nameView;
        TextView totalVideosView;

        FolderViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.folder_item);
            itemLayout = itemView.findViewById(R.id.folder_item_layout);
            nameView = itemView.findViewById(R.id.tv_folder_name);
            totalVideosView = itemView.findViewById(R.id.tv_total_videos);
        }

        /**
         * Swaps the inner layout's background to the selection drawable; setItemDeactivated
         * restores the primary colour.
         */
        public void setItemActivated() {
            itemLayout.setBackgroundResource(R.drawable.selected_item);
        }

        public void setItemDeactivated() {
            itemLayout.setBackgroundResource(R.color.colorPrimary);
        }
    }

    private Context context;
    private List<Folder> folders;
    /**
     * Holds only true entries, because toggleSelection deletes a key rather than storing false, so
     * size() equals the number of marked rows.
     */
    private SparseBooleanArray selectedItems;

    public FoldersAdapter(Context context, List<Folder> folders) {
        this.context = context;
        // Keeps the caller's list object itself, so removeItem's removal is visible to whoever
        // passed the list in.
        this.folders = folders;
        selectedItems = new SparseBooleanArray();
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Copies the array's keys in index order, which SparseBooleanArray keeps ascending; for
     * example, marking rows 4 then 1 returns [1, 4].
     */
    public List<Integer> getSelectedItems() {
        List<Integer> selectedItemList = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItemList.add(selectedItems.keyAt(i));
        }
        return selectedItemList;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        Folder folder = folders.get(position);
        holder.nameView.setText(folder.getName());
        // Appends the count directly to the localized label with no separator, so any spacing must
        // be part of the string resource.
        holder.totalVideosView.setText(context.getString(R.string.total) + folder.getTotalVideos());

        // Both branches are needed because holders are reused: a row bound while marked would
        // otherwise keep the highlight when rebound to an unmarked folder.
        if (selectedItems.get(position, false)) {
            holder.setItemActivated();
        } else {
            holder.setItemDeactivated();
        }

        // The last item gets its own wrap_content layout params with fixed margins
        if(position == folders.size() - 1) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The dp values go through the conversion helper for the screen's density, and the int
            // cast drops any fractional pixel.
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
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_item, parent, false);
        return new FolderViewHolder(view);
    }

    public void removeItem(int pos) {
        folders.remove(pos);
        // The item must be removed from the list before notifying, so that getItemCount already
        // reflects the removal when the RecyclerView animates it.
        notifyItemRemoved(pos);
    }

    /**
     * Flips the mark on one position and redraws only that row, so its background changes on the
     * next bind.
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
