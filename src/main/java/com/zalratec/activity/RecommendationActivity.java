/*
 * Builds a recommendation screen of four book grids: a guess-you-like grid fed from the user's
 * recently read book IDs, and three top lists (keys "djzz", "xinkeng", "newbook") that each show
 * at most six entries. onCreate wires all views through initStatusBar before loadRecommendations
 * starts the fetches, because the callbacks write into the lists and adapters that initStatusBar
 * creates. The suggestion data is fetched once into suggestData, and later pages of three are cut
 * from it locally, so the change button makes no request after the first successful fetch. A tap
 * on a grid item opens the book intro page with a source tag chosen by the item's type.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zalratec.control.BookListRepository;
import com.zalratec.control.CachedFetcher;
import com.zalratec.view.TopListAdapter;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.NoScrollingGridView;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import unnamed.AppConfig;
import unnamed.BookDetail;
import unnamed.LogUtil;
import unnamed.ReadSettings;
import unnamed.RecommendParser;

public class RecommendationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = RecommendationActivity.class.getName();

    private View suggestLayout;
    private GridView suggestGridView;
    /**
     * Backing list of the suggestion grid's adapter; it holds only the page of up to three books
     * on screen, and fillSuggestPage refills it in place.
     */
    private List<RecommendParser.RecommendedBook> suggestList;
    /**
     * Holds every suggestion parsed from the last successful fetch; while its size is zero,
     * refreshSuggestData goes to the network instead of paging.
     */
    private RecommendParser suggestData;

    private View editorLayout;
    private GridView editorGridView;
    private List<BookDetail> editorList;
    private TopListAdapter editorAdapter;

    private ErrorView errorView;

    private View authorBookLayout;
    private NoScrollingGridView authorBookGridView;
    private List<BookDetail> authorBookList;
    private TopListAdapter authorBookAdapter;
    private View authorListMoreView;

    private View newBookLayout;
    private NoScrollingGridView newBookGridView;
    private List<BookDetail> newBookList;
    private TopListAdapter newBookAdapter;
    private View newBookListMoreView;

    /**
     * Pending suggestion fetch, kept so onDestroy can cancel it; both fetch callbacks set it back
     * to null when they run.
     */
    private AsyncTask refreshTask = null;
    /**
     * Index into suggestData's book list where the next page of suggestions starts;
     * fillSuggestPage advances it and wraps it past the end.
     */
    private int suggestOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation);
        initStatusBar();
        loadRecommendations();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels the suggestion fetch unless TaskUtils reports it inactive, before the activity
        // is torn down.
        if (!TaskUtils.isInactive(refreshTask)) {
            refreshTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Finds and wires every view of the screen: each grid gets a new backing list and adapter, and
     * each "more" link opens BookListActivity with a display name and the matching list query. It
     * must run before loadRecommendations, whose callbacks fill these lists.
     */
    protected void initStatusBar() {
        LogUtil.info(TAG, "initViews()");

        suggestLayout = findViewById(R.id.suggest_layout);

        suggestGridView = (GridView) findViewById(R.id.grid_view_guess_you_like);
        suggestData = new RecommendParser();
        suggestList = new ArrayList<RecommendParser.RecommendedBook>();
        // The suggestion adapter is built on suggestList itself, so clearing and refilling that
        // list and then notifying the adapter is enough to change the page.
        TopListAdapter adapter = new TopListAdapter(this, suggestList);
        suggestGridView.setAdapter(adapter);
        suggestGridView.setOnItemClickListener(this);

        editorLayout = findViewById(R.id.editor_recommendation_layout);

        editorGridView = (GridView) findViewById(R.id.list_view_editor_recommendation);
        editorList = new ArrayList<>();
        editorAdapter = new TopListAdapter(this, editorList, 0);
        editorGridView.setAdapter(editorAdapter);

        View view = LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RecommendationActivity.this, ReaderWebActivity.class)
                        .putExtra("title", getString(R.string.statement))
                        .putExtra("url", AppConfig.getInstance().getStatementUrl()));
            }
        });

        editorGridView.setOnItemClickListener(this);


        // Both this button and the error view's refresh button call refreshSuggestData, which
        // pages locally when data is present and fetches otherwise.
        TextView textViewChange = (TextView) findViewById(R.id.button_change_recommendation);
        textViewChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSuggestData();
            }
        });

        errorView = new ErrorView(this);
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSuggestData();
            }
        });

        authorBookLayout = findViewById(R.id.author_book_layout);
        authorBookGridView = (NoScrollingGridView) findViewById(R.id.grid_view_author_book_list);
        authorBookList = new ArrayList<BookDetail>();
        authorBookAdapter = new TopListAdapter(this, authorBookList, 0);
        authorBookGridView.setAdapter(authorBookAdapter);
        authorBookGridView.setOnItemClickListener(this);
        authorListMoreView = findViewById(R.id.text_view_author_list_more);
        authorListMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecommendationActivity.this, BookListActivity.class);
                // BookListActivity receives the name and query inside a nested bundle under the
                // "bundle" extra, not as top-level extras.
                Bundle bundle = new Bundle();
                bundle.putString("name", getString(R.string.book_list_author_book_new));
                bundle.putString("query", "xinkeng");
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });


        newBookLayout = findViewById(R.id.newbook_layout);
        newBookGridView = (NoScrollingGridView) findViewById(R.id.list_view_newbook_recommendation);
        newBookList = new ArrayList<>();
        newBookAdapter = new TopListAdapter(this, newBookList, 0);
        newBookGridView.setAdapter(newBookAdapter);
        newBookGridView.setOnItemClickListener(this);

        newBookListMoreView = findViewById(R.id.text_view_new_book_more);
        newBookListMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecommendationActivity.this, BookListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name", getString(R.string.recommendation_name_newbook));
                bundle.putString("query", "newbook");
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });

        SimpleActionBar ab = (SimpleActionBar) findViewById(R.id.action_bar);
        ab.init();

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only rows with a non-negative id are handled; the item is then read by position, and its
        // type decides which book ID and source tag are passed on.
        if (l >= 0) {
            Object item = adapterView.getAdapter().getItem(i);
            if (item instanceof BookDetail) {
                BookIntroPage.start(this, ((BookDetail) item).id, "recommend-top");
            } else if (item instanceof RecommendParser.RecommendedBook) {
                BookIntroPage.start(this, ((RecommendParser.RecommendedBook) item).getId(), "recommend-guess");
            }
        }
    }

    // Shows the next three suggestions, wrapping around to the start of the list.
    private void fillSuggestPage() {
        suggestList.clear();
        // With three books or fewer there is nothing to page through, so the whole list is shown
        // every time and suggestOffset is not touched.
        if (suggestData.size() <= 3) {
            suggestList.addAll(suggestData.getBooks());
        } else {
            List<RecommendParser.RecommendedBook> srcList = suggestData.getBooks();
            // sub is the number of books left from suggestOffset to the end. Example with seven
            // books: the offset goes 0, 3, 6; at 6, sub is 1, so book 6 is taken, suggestOffset
            // becomes 2, and books 0 and 1 complete the page.
            int sub = srcList.size() - suggestOffset;
            if (sub < 3) {
                suggestList.addAll(srcList.subList(suggestOffset, srcList.size()));
                suggestOffset = 3 - sub;
                suggestList.addAll(srcList.subList(0, suggestOffset));
            } else {
                suggestList.addAll(srcList.subList(suggestOffset, suggestOffset + 3));
                suggestOffset += 3;
            }
        }
    }

    private void refreshSuggestData() {
        LogUtil.info(TAG, "refreshSuggestData");
        // Once a fetch has filled suggestData, later calls only advance the page locally and make
        // no new request.
        if (suggestData.size() > 0) {
            fillSuggestPage();
            ((BaseAdapter) suggestGridView.getAdapter()).notifyDataSetChanged();
            suggestLayout.setVisibility(View.VISIBLE);
            errorView.hide();
            return;
        }

        // Joins the recently read book IDs with commas and puts each new ID in front, so the
        // iteration order a, b, c yields "c,b,a"; an empty set leaves an empty string.
        String lastId = "";
        Set<String> readBooks = ReadSettings.getInstance().getLastReadBookIds();
        for (String id : readBooks) {
            if (lastId.isEmpty()) {
                lastId = id;
            } else {
                lastId = id + "," + lastId;
            }
        }
        String bookIds = lastId;

        // The joined IDs and the number 30 go into the "BOOK_PR_URL" template; the returned task
        // is stored so onDestroy can cancel it.
        refreshTask = CachedFetcher.getInstance().fetchAsync(AppConfig.getInstance().formatUrl("BOOK_PR_URL", bookIds, 30),
                new CachedFetcher.StringCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // If parsing fails, the grid, the layout and the error view are left
                        // unchanged, and only the task reference is cleared.
                        boolean result = suggestData.parse(s);
                        if (result) {
                            LogUtil.info(TAG, "get pr count: " + suggestData.size());
                            fillSuggestPage();
                            ((BaseAdapter) suggestGridView.getAdapter()).notifyDataSetChanged();
                            errorView.hide();
                            suggestLayout.setVisibility(View.VISIBLE);
                        }

                        refreshTask = null;
                    }

                    @Override
                    public void onError(String errorMessage) {
                        LogUtil.error(TAG, errorMessage);
                        refreshTask = null;
                        // Shows the error view, whose refresh button retries through
                        // refreshSuggestData.
                        errorView.showError();
                    }
                }, 300);
    }


    private void loadRecommendations() {
        // Starts the suggestion fetch first; the three top-list requests below run independently,
        // and each fills its own grid when it succeeds.
        refreshSuggestData();

        // Requests six entries of the "djzz" list for the editor grid; a longer answer is cut to
        // its first six.
        BookListRepository.getInstance().fetchTopList("djzz", 0, 6,
                new BookListRepository.BookListCallback() {

                    @Override
                    public void onSuccess(List<BookDetail> infoList, int total) {
                        LogUtil.info(
                                TAG,
                                "Get data for ListView OK, "
                                        + "infoList:" + infoList.size());
                        // Items are appended, not replaced; this relies on loadRecommendations
                        // running once from onCreate while the list is still empty.
                        if (infoList.size() > 6) {
                            editorList.addAll(infoList.subList(0, 6));
                        } else {
                            editorList.addAll(infoList);
                        }

                        // The adapter is handed its own backing list again before being notified,
                        // and the section is made visible only on success.
                        editorAdapter.setItems(editorList);
                        editorAdapter.notifyDataSetChanged();
                        editorLayout.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A failed top list is only logged; its section's visibility is not
                        // changed.
                        LogUtil.error(TAG, errorMessage);

                    }
                }, 0);

        // Same flow for the "xinkeng" list, which fills the author-book grid; the matching "more"
        // link opens that list in full.
        BookListRepository.getInstance().fetchTopList("xinkeng", 0, 6,
                new BookListRepository.BookListCallback() {
                    @Override
                    public void onSuccess(List<BookDetail> infoList, int total) {

                        LogUtil.info(
                                TAG,
                                "Get data for GridListView OK, "
                                        + "infoList:" + infoList.size());


                        if (infoList.size() > 6) {
                            authorBookList.addAll(infoList.subList(0, 6));
                        } else {
                            authorBookList.addAll(infoList);
                        }
                        authorBookAdapter.setItems(authorBookList);
                        authorBookAdapter.notifyDataSetChanged();
                        authorBookLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        LogUtil.error(TAG, errorMessage);
                    }
                }, 0);

        // Same flow for the "newbook" list and the new-book grid.
        BookListRepository.getInstance().fetchTopList("newbook", 0, 6,
                new BookListRepository.BookListCallback() {

                    @Override
                    public void onSuccess(List<BookDetail> infoList, int total) {
                        LogUtil.info(
                                TAG,
                                "Get data for GridListView OK, "
                                        + "infoList:" + infoList.size());


                        if (infoList.size() > 6) {
                            newBookList.addAll(infoList.subList(0, 6));
                        } else {
                            newBookList.addAll(infoList);
                        }

                        newBookAdapter.setItems(newBookList);
                        newBookAdapter.notifyDataSetChanged();
                        newBookLayout.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onError(String errorMessage) {
                        LogUtil.error(TAG, errorMessage);

                    }
                }, 0);

    }
}
