package com.valdador.hdvideoplayer.Activities;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.valdador.hdvideoplayer.DataLoaders.FolderDataLoader;
import com.valdador.hdvideoplayer.DataLoaders.MediaItemDataLoader;
import com.valdador.hdvideoplayer.Fragments.FoldersFragment;
import com.valdador.hdvideoplayer.Fragments.MediaItemsFragment;
import com.valdador.hdvideoplayer.Models.Folder;
import com.valdador.hdvideoplayer.Models.MediaItem;
import com.valdador.hdvideoplayer.R;
import com.valdador.hdvideoplayer.Utils.AdsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: a navigation drawer over the folder list, all media, the history and the legal and
 * privacy pages. It loads the device's media once it may read the storage.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final int REQUEST_STORAGE_PERMISSION = 1;

    // The fragments show these same list objects, so a reload refills them in place.
    public static List<Folder> folders = new ArrayList<>();
    public static List<MediaItem> mediaItems = new ArrayList<>();

    public AdsUtil adsUtil;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        adsUtil = new AdsUtil(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadVideosAndFoldersList(false);
            // A recreated activity gets its fragments back from the fragment manager.
            if (savedInstanceState == null) {
                showFragment(FoldersFragment.newInstance());
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadVideosAndFoldersList(false);
            showFragment(FoldersFragment.newInstance());
        }
    }

    /**
     * Reads all media from the media store and groups them into folders, into the shared lists.
     * With reloadFragment, the fragment on screen builds its list again, also when a deletion
     * ends after the user has left the app (its state is already saved then).
     */
    public void loadVideosAndFoldersList(boolean reloadFragment) {
        mediaItems.clear();
        mediaItems.addAll(new MediaItemDataLoader(this).fetchAllMediaItems());
        folders.clear();
        folders.addAll(new FolderDataLoader(this).fetchAllFolders(mediaItems));
        Fragment fragment = getFragmentManager().findFragmentById(R.id.flyt_show_frag);
        if (reloadFragment && fragment != null) {
            getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Checks the drawer's item for the list a fragment shows again; only "folders" comes back
     * that way (Back from an opened folder), the drawer checks the others itself.
     */
    public void checkNavigationDrawerItem(String item) {
        if (item.equals("folders")) {
            navigationView.setCheckedItem(R.id.nav_folders);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_folders:
                showFragment(FoldersFragment.newInstance());
                break;
            case R.id.nav_all_media:
                showFragment(MediaItemsFragment.newInstance());
                break;
            case R.id.nav_history:
                Bundle args = new Bundle();
                args.putString("history", "history");
                Fragment historyFragment = new MediaItemsFragment();
                historyFragment.setArguments(args);
                showFragment(historyFragment);
                break;
            case R.id.nav_legal:
                showPolicy(1);
                break;
            case R.id.nav_privacy:
                showPolicy(2);
                break;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows a list from the drawer; an opened folder left on the back stack is dropped.
     */
    private void showFragment(Fragment fragment) {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction().replace(R.id.flyt_show_frag, fragment).commit();
    }

    private void showPolicy(int page) {
        Intent intent = new Intent(this, PolicyActivity.class);
        intent.putExtra(PolicyActivity.LOAD_KEY, page);
        startActivity(intent);
    }
}
