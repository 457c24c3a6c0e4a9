/*
 * Groups media items into one Folder per parent directory with a running video count and size, and
 * deletes folders by passing each path to MediaItemDataLoader.deleteMediaItemByFolder. Folders
 * keep the order in which their first item appears.
 */
package com.valdador.hdvideoplayer.DataLoaders;

import android.content.Context;

import com.valdador.hdvideoplayer.Models.Folder;
import com.valdador.hdvideoplayer.Models.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderDataLoader {

	MediaItemDataLoader mediaItemDataLoader;

	public FolderDataLoader(Context context) {
		mediaItemDataLoader = new MediaItemDataLoader(context);
	}

	public void deleteFolders(List<String> paths){
		for (String path : paths){
			mediaItemDataLoader.deleteMediaItemByFolder(path);
		}
	}

	public List<Folder> fetchAllFolders(List<MediaItem> videos) {

		List<Folder> folders = new ArrayList<>();

		for (MediaItem media : videos) {

			File file = new File(media.getData());
			String folderPath = file.getParent();
			File folderFile = new File(folderPath);
			String folderName = folderFile.getName();
			if (folderName.equals("0")){
				folderName = "Internal Storage";
			}

			Folder folder = new Folder();
			folder.setName(folderName);
			folder.setPath(folderPath);
			folder.videosPP();
			folder.sizePP(media.getSize());

			// Matching relies on Folder's equals through contains and indexOf; for a repeat folder
			// the new Folder is dropped and the stored entry gets videosPP and this item's size,
			// e.g. sizes 10 and 20 under /a both go to one /a entry.
			if (!folders.contains(folder)) {
				folders.add(folder);
			} else {
				folders.get(folders.indexOf(folder)).videosPP();
				folders.get(folders.indexOf(folder)).sizePP(media.getSize());
			}
		}

		return folders;
	}

}
