/*
 * Runs a one-time tutorial in a swipeable tab pager and starts a background download of extra
 * content. At first the pager holds only the Uno page. Mostra adds the video page and three more
 * pages, moves to the video, and starts DownloadFileAsync. That task reports progress through a
 * notification and then enables the "Ok" menu item, which is the only exit besides Salta, because
 * Back is ignored. The pager, adapter, action bar, preferences and menu are activity fields that
 * the inner task reads while it runs.
 */
package globe.trotter.bike.milano.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.appmsg.AppMsg;

import globe.trotter.bike.milano.R;
import globe.trotter.graphics.SetActionBarThemed;
import globe.trotter.utils.CostantStrings;
import globe.trotter.utils.FunctionForFile;
import globe.trotter.utils.MySharedPreferences;
import globe.trotter.utils.TabsAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Tutorial extends SherlockFragmentActivity {

    private ActionBar actionBar;
    private TabsAdapter mTabsAdapter;
    private ViewPager mViewPager;
    /**
     * Holds the activity so the inner download task can pass it to AppMsg as the host.
     */
    private Activity act = this;
    /**
     * Kept from onCreateOptionsMenu so onPostExecute can enable the "Ok" item once the download
     * has finished.
     */
    private Menu menu_top;
    private MySharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created before the action bar is themed, because both the theming and the later AppMsg
        // styles read colours from it.
        prefs = new MySharedPreferences(this);

        setContentView(R.layout.activity_tutorial);

        actionBar = SetActionBarThemed.setActionBarHome(getSupportActionBar(), getApplicationContext(), prefs);

        // The second setContentView replaces the layout set above, so the pager becomes the whole
        // content, while the action bar keeps the theme applied in between.
        mViewPager = new ViewPager(this);
        // The pager needs an id so its fragment pages can be attached to it as their container.
        mViewPager.setId(R.id.pager);
        setContentView(mViewPager);

        mTabsAdapter = new TabsAdapter(this, mViewPager);
        // A limit of 10 pages on each side is more than the five pages this activity ever has, so
        // every page stays alive and none is rebuilt when the user swipes.
        mViewPager.setOffscreenPageLimit(10);
        // Only the first page exists at start, and the rest are added by Mostra.
        mTabsAdapter.addTab(actionBar.newTab(), Uno.class, null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        menu_top = menu;

        // Tapping "Ok" closes the tutorial.
        menu_top.add("Ok").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                finish();
                return false;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Item 0 is the "Ok" entry just added, and it stays disabled until DownloadFileAsync
        // reaches onPostExecute.
        menu_top.getItem(0).setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Receives the clicked view and appends four pages after Uno, giving the order Uno(0),
     * Video(1), Due(2), Tre(3), Quattro(4).
     */
    public void Mostra(View view) {

        mTabsAdapter.addTab(actionBar.newTab(), Video.class, null);
        mTabsAdapter.addTab(actionBar.newTab(), Due.class, null);
        mTabsAdapter.addTab(actionBar.newTab(), Tre.class, null);
        mTabsAdapter.addTab(actionBar.newTab(), Quattro.class, null);
        // Disabling the clicked view stops a second tap from adding the four tabs again and
        // starting a second download.
        view.setEnabled(false);
        // Index 1 is the Video page appended just above, and true makes the pager scroll there
        // with animation.
        mViewPager.setCurrentItem(1, true);
        new DownloadFileAsync().execute();
    }

    /**
     * Leaves the tutorial at once, without adding pages or starting the download.
     */
    public void Salta(View view) {

        finish();
    }

    /**
     * Back is swallowed on purpose, so the tutorial can only be left through "Ok" or Salta.
     */
    public void onBackPressed(){
        //non faccio nulla
    }

    public static class Tre extends SherlockFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            return inflater.inflate(R.layout.fragment_tutorial_3,
                    container, false);
        }
    }

    public static class Due extends SherlockFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            return inflater.inflate(R.layout.fragment_tutorial_2,
                    container, false);
        }
    }

    public static class Uno extends SherlockFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // This inflates the same layout the activity first set, so the first page shows that
            // layout inside the pager.
            return inflater.inflate(R.layout.activity_tutorial, container, false);
        }
    }

    public static class Quattro extends SherlockFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            return inflater.inflate(R.layout.fragment_tutorial_4,
                    container, false);
        }
    }

    public static class Video extends SherlockFragment {

        /**
         * The id is appended to the "vnd.youtube:" scheme when the image is tapped.
         */
        String id = "rdlqBnBdfms";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_tutorial_video,
                    container, false);

            ImageView video = (ImageView) view.findViewById(R.id.imageView1);

            video.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // If no installed app handles the vnd.youtube URI, startActivity throws, and
                    // the catch shows a toast instead of crashing.
                    try {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
                        startActivity(intent);

                    } catch (Exception e) {

                        Toast.makeText(getActivity(), "Impossibile riprodurre il video, devi installare YouTube sul tuo telefonino", Toast.LENGTH_LONG).show();
                    }
                }

            });

            return view;
        }
    }

    /**
     * Inner (non-static) task, so it reads the activity's prefs, act and menu_top and calls
     * getString and getSystemService on it.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        /**
         * Holds a string resource id, not a count, and onPostExecute shows it as the final
         * message.
         */
        private int result;
        private NotificationCompat.Builder mBuilder;
        private NotificationManager mNotificationManager;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            AppMsg appMsg = AppMsg.makeText(act, R.string.dwn_progress, new AppMsg.Style(AppMsg.LENGTH_SHORT, prefs.getColorBar()));
            appMsg.show();

            mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.wait))
                    .setContentText(getString(R.string.downloading));

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Maximum 0, progress 0 and indeterminate true show a moving bar with no percentage,
            // because the download length is never read.
            mBuilder.setProgress(0, 0, true);
            // Id 55 is reused in doInBackground to update this same notification and in
            // onPostExecute to remove it.
            mNotificationManager.notify(55, mBuilder.build());
        }

        @Override
        protected String doInBackground(String... params) {

            // Starts as the error message, so any exception before the end of the copy leaves the
            // error text to be shown.
            result = R.string.dwn_error;

            try {

                // The directories are created and the assets copied before the connection opens,
                // so the output file below has a folder to be written into.
                FunctionForFile.createDirIfNotExists(CostantStrings.PATH_DB);
                FunctionForFile.createDirIfNotExists(CostantStrings.PATH_EXTRA);
                FunctionForFile.copyAssets(getApplicationContext());

                String url = "http://downloads.example/mobile/extras/extras-milano.zip";

                //CREO LA CAZZO DI CONNESIONE
                URL downloadUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                //CREO IL FILE NELLA CARTELLA APPROPRIATA
                FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + CostantStrings.PATH_DB + "extras-milano.zip"));
                //QUESTI SONO I BYTE CHE VADO A SCRIVERE NEL FILE
                InputStream in = connection.getInputStream();

                // Copies the stream in 1024-byte chunks, writing only bytesRead bytes of each;
                // read returns -1 at end of stream, which ends the loop.
                byte[] buffer = new byte[1024];
                int bytesRead = 0;

                while ((bytesRead = in.read(buffer)) > 0) {

                    out.write(buffer, 0, bytesRead);
                }

                out.close();
                in.close();
                connection.disconnect();

                // Set only after the copy loop and the closes succeed, so a partial download still
                // reports the error message.
                result = R.string.dwn_ok;

                // Notification 55 is rebuilt with the unzip text and the sync icon, and it keeps
                // the indeterminate bar set in onPreExecute.
                mBuilder.setContentText(getString(R.string.unzip))
                        .setSmallIcon(android.R.drawable.stat_notify_sync);
                mNotificationManager.notify(55, mBuilder.build());

            } catch (Exception e) {

                // Any failure, such as no network, no storage or an HTTP error from
                // getInputStream, ends up here and sets the error message.
                e.printStackTrace();
                result = R.string.dwn_error;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String unused) {

            //CANCELLO LA NOTIFICA DEL PROGRESSO
            AppMsg appMsg = AppMsg.makeText(act, result, new AppMsg.Style(AppMsg.LENGTH_SHORT, prefs.getColorBar()));
            appMsg.show();
            // The progress notification is removed whether the download succeeded or failed.
            mNotificationManager.cancel(55);

            // Enables "Ok" after any outcome, so a failed download does not trap the user in the
            // tutorial.
            menu_top.getItem(0).setEnabled(true);
        }
    }

}
