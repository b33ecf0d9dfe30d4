/*
 * Shows a ranking screen: a ListView with a header of six buttons that open BookListActivity for a
 * query, a footer that opens the statement page, and one group of books for each entry in
 * top_list_query fetched through BookListRepository. The per-query loaded flags and the tasks
 * array let the error view's refresh button retry only the queries that have not succeeded,
 * leaving running requests alone. Groups can arrive in any order, so the list is kept sorted by
 * query index before the adapter is notified. onDestroy cancels every request that is still
 * running.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.zalratec.control.BookListRepository;
import com.zalratec.control.BookListRepository.BookListCallback;
import com.zalratec.view.TopListAdapter2;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AppConfig;
import unnamed.BookDetail;
import unnamed.LogUtil;

public class TopListActivity extends BaseActivity implements OnItemClickListener
{

    private final static String TAG = TopListActivity.class.getName();

    private TopListAdapter2 adapter = null;
    protected String[] names = null;
    private List<TopListGroup> groups = null;
    protected ErrorView errorView = null;
    protected ListView listView = null;

    protected String[] moreLabels = null;
    protected String[] queries = null;
    /**
     * Runs parallel to queries. An entry is set true when its group arrives and is never reset, so
     * a loaded query is not fetched again.
     */
    private boolean[] loaded = null;
    private AsyncTask[] tasks = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_list);
        // The same list object is handed to the adapter. Fetch callbacks add to it and then call
        // notifyDataSetChanged.
        groups = new ArrayList<TopListActivity.TopListGroup>();
        adapter = new TopListAdapter2(this, groups);
        initStatusBar();
    }
    
    /**
     * Sets up the views and starts the first load. The header is added before the adapter is
     * attached, and queries and loaded are filled before loadAllLists because it indexes both.
     */
    protected void initStatusBar() {

    	LogUtil.info(TAG, "initViews()");
        listView = (ListView) findViewById(R.id.list_view);

        addHeaderButtons();
        listView.setAdapter(adapter);
        
        errorView = new ErrorView(this);
        errorView.setRefreshButtonListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                // A retry reloads only the queries that have not succeeded yet.
                loadAllLists();
            }
        });

        
        queries = getResources().getStringArray(R.array.top_list_query);
        moreLabels = getResources().getStringArray(R.array.top_list_more);

        // getQuery, getMoreLabel and getName all index their arrays with the same group number. An
        // index past an array's length throws.
        loaded = new boolean[queries.length];
        for (int i = 0; i < queries.length; ++i)
        {
            loaded[i] = false;
        }

        names = getResources().getStringArray(R.array.top_list_name);

        SimpleActionBar action_bar = (SimpleActionBar) findViewById(R.id.action_bar);

        action_bar.bindBackButton();
        loadAllLists();
        addFooter();
	}

    protected void onResume()
    {
        super.onResume();
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onDestroy()
    {
        // Unfinished fetches are cancelled before super.onDestroy, so their callbacks do not
        // update views that are being torn down.
        if (tasks != null)
        {
            for (AsyncTask task : tasks)
            {
                if (!TaskUtils.isFinished(task))
                {
                    task.cancel(true);
                }
            }
        }
        super.onDestroy();
    }

    public String getQuery(int index)
    {
        return queries[index];
    }

    public String getMoreLabel(int index)
    {
        return moreLabels[index];
    }

    public String getName(int index)
    {
        return names[index];
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        LogUtil.info(TAG, "onItemSelected, position=" + position);

        // The position counts the header view. getItemAtPosition on the ListView resolves it
        // through the adapter that the ListView wraps around headers.
        BookDetail book = (BookDetail) parent.getItemAtPosition(position);
        String bid = book.id;
        BookIntroPage.start(this, bid, "toplist");
    }

    private void addHeaderButtons()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with listView as parent but without attaching gives the header ListView layout
        // params. addHeaderView attaches it below.
        View v = inflater.inflate(R.layout.header_button_group_top_list, listView, false);
        if (v != null)
        {
            int ids[] = new int[] { R.id.top_list_header_button1, R.id.top_list_header_button2, R.id.top_list_header_button3,
                    R.id.top_list_header_button4, R.id.top_list_header_button5, R.id.top_list_header_button6 };

            for (int i = 0, n = ids.length; i < n; ++i)
            {
                View button = v.findViewById(ids[i]);
                button.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Each button's tag supplies the query and its label supplies the name.
                        // Both go inside a Bundle stored under the "bundle" extra.
                        LogUtil.info(TAG, "header button clicked, button=" + ((Button) v).getText());
                        Intent intent = new Intent(TopListActivity.this, BookListActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("query", (String) v.getTag());
                        bundle.putString("name", ((Button) v).getText().toString());
                        intent.putExtra("bundle", bundle);
                        startActivity(intent);
                    }
                });
            }

            listView.addHeaderView(v);
        }
    }

    private void addFooter()
    {
        View v = LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, listView, false);
        v.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                startActivity(new Intent(TopListActivity.this, ReaderWebActivity.class).putExtra("title", getString(R.string.statement))
                        .putExtra("url", AppConfig.getInstance().getStatementUrl()));
            }
        });

        listView.addFooterView(v);
    }

    /**
     * Pairs a group number, which is the book list's position in queries, with the books fetched
     * for it. isMoreGroup is true only for group 3.
     */
    public static class TopListGroup
    {
        int group;
        List<BookDetail> books;

        public TopListGroup(int group, List<BookDetail> books)
        {
            this.group = group;
            this.books = books;
        }

        public int getGroup()
        {
            return group;
        }

        public List<BookDetail> getBooks()
        {
            return books;
        }

        public boolean isMoreGroup()
        {
            return group == 3;
        }

    }
    
    /**
     * For example, with three queries where 0 has loaded, 1 is still running and 2 failed: slot 0
     * stays null, slot 1 keeps the old task, and only query 2 is fetched again.
     */
    private void loadAllLists()
    {
        // The array is rebuilt on every load; requests still pending are carried over so onDestroy
        // can cancel them.
        AsyncTask[] previous = tasks;
        tasks = new AsyncTask[queries.length];
        for (int i = 0, n = queries.length; i < n; ++i)
        {
            if (loaded[i])
            {
                continue;
            }

            if (previous != null && previous[i] != null && !TaskUtils.isFinished(previous[i]))
            {
                tasks[i] = previous[i];
                continue;
            }

            // A final copy of i, so each callback files its results under its own query index.
            final int group = i;
            tasks[i] = BookListRepository.getInstance().fetchTopList(queries[i], 0, 0, new BookListCallback()
            {
                public void onSuccess(List<BookDetail> infoList, int total)
                {
                    LogUtil.info(TAG, "infoList:" + infoList.size());
                    groups.add(new TopListGroup(group, infoList));
                    // Sorting by group keeps the list in query order whatever order results arrive
                    // in. If group 2 arrives before group 0, the list reads [0, 2] once 0 is
                    // added.
                    Collections.sort(groups, new Comparator<TopListGroup>()
                    {
                        public int compare(TopListGroup object1, TopListGroup object2)
                        {
                            return object1.group - object2.group;
                        }
                    });
                    adapter.notifyDataSetChanged();
                    // Any success dismisses the error view, since at least one group is now on
                    // screen.
                    loaded[group] = true;

                    errorView.dismiss();

                }

                public void onError(String msg)
                {
                    LogUtil.error(TAG, msg);
                    // The error view appears only if no query has succeeded yet, so a failure does
                    // not hide lists already shown.
                    boolean hasResult = false;
                    for (boolean b : loaded)
                    {
                        if (b)
                        {
                            hasResult = true;
                            break;
                        }
                    }

                    if (!hasResult)
                    {
                        errorView.showError();
                    }
                }
            }, 0);
        }
    }

}
