/*
 * Builds the list of promoted apps from two parallel string-array resources on a background thread
 * and hands it to a callback on the main thread. load keeps only the application context, so the
 * task holds no activity. It starts a Task and returns it, so the caller can cancel it. Each
 * AppItem opens its package's store page through MarketHelper.
 */
package app.list;

import android.content.Context;
import android.os.AsyncTask;

import com.beldetor.library.MarketHelper;
import com.beldetor.qnotelistfree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the "more apps" list from the string arrays more_apps_titles / more_apps_packages.
 */
public class ItemLoader {

    public interface LoadCallback {
        void onItemsLoaded(List list);
    }

    /**
     * The task is started with execute, so it runs on AsyncTask's default executor rather than on
     * the thread pool that NoteHelper's loads use.
     */
    public static Task load(Context context, LoadCallback callback) {
        Task task = new Task(context.getApplicationContext(), callback);
        task.execute();
        return task;
    }

    public static class Task extends AsyncTask<Void, Void, List> {
        private final Context context;
        private final LoadCallback callback;

        Task(Context context, LoadCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected List doInBackground(Void... params) {
            String[] titles = context.getResources().getStringArray(R.array.more_apps_titles);
            String[] packages = context.getResources().getStringArray(R.array.more_apps_packages);
            List<ListItem> items = new ArrayList<ListItem>();
            // Titles and packages are paired by index, and the loop stops at the shorter array, so
            // a length mismatch drops the extra entries: 5 titles and 4 packages give 4 items. The
            // index becomes the item id.
            for (int i = 0; i < titles.length && i < packages.length; i++)
                items.add(new AppItem(titles[i], i, packages[i]));
            return items;
        }

        @Override
        protected void onPostExecute(List list) {
            // Runs on the main thread; after a cancel the platform calls onCancelled instead, so
            // the callback is skipped.
            callback.onItemsLoaded(list);
        }
    }

    /** An app row; opening it shows the app's store page. */
    public static class AppItem extends ListItem {
        private final String packageName;

        public AppItem(String title, int id, String packageName) {
            super(title, id, true);
            this.packageName = packageName;
        }

        @Override
        public void open(Context context) {
            // Hands MarketHelper both a market: URI and a web store URL formatted from
            // store_web_url with the package name.
            MarketHelper.openMarketPage(context, "market://details?id=" + packageName,
                    context.getString(R.string.store_web_url, packageName));
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }
}
