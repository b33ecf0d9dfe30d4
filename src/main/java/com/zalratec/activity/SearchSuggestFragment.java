/*
 * Shows live search suggestions for the text typed into the search screen and turns a tapped
 * suggestion into a search. updateSuggestions normalizes the text and calls requestSuggestions,
 * which fetches suggestions asynchronously through CachedFetcher. The callback fills the inactive
 * one of two suggestion lists and then swaps it in, so the adapter always reads a complete list at
 * currentIndex. A late response is dropped unless the current keyword still contains the keyword
 * it was requested for. Tapping a row either opens a book directly, or records the word in search
 * history and searches through SearchActivity.
 */
package com.zalratec.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.control.CachedFetcher;
import com.zalratec.control.SearchHistory2;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.StringUtils;

public class SearchSuggestFragment
    extends Fragment
    implements AdapterView.OnItemClickListener {

    private FragmentActivity activity;

    private ListView listView;
    private LayoutInflater inflater;

    /**
     * Two request slots used in turn by requestSuggestions; a new request cancels the unfinished
     * task still held in the slot it reuses.
     */
    private AsyncTask[] requestTasks;
    private int requestIndex;
    private int currentIndex;
    /**
     * Two suggestion lists used as a double buffer; the one at currentIndex is on screen.
     */
    private ArrayList<SuggestItem>[] suggestions;
    /**
     * The last keyword a request was sent for. New input and incoming responses are both compared
     * against it.
     */
    private String keyword;
    private ForegroundColorSpan highlightSpan = null;

    /**
     * Gates new requests in updateSuggestions; it is cleared while a tap is handled.
     */
    private boolean enabled;

    private static int authorIcon = R.drawable.ic_search_author;
    private static int bookIcon = R.drawable.ic_search_book;


    private class SuggestItem {
        String keyword = null;
        String id = null;
        String category = null;
        boolean checked = false; // when set, a click opens the book intro page directly
    }

    public SearchSuggestFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTasks = new AsyncTask[2];
        suggestions = new ArrayList[2];
        suggestions[0] = new ArrayList<SuggestItem>();
        suggestions[1] = new ArrayList<SuggestItem>();

        currentIndex = 0;
        requestIndex = 0;

        // A single span instance, colored from resources, is used for every highlighted row.
        highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));

        activity = getActivity();

        enabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_search_suggest, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview_suggest);
        listView.setAdapter(new SuggestAdapter());

        bindListeners();

        return rootView;
    }
    private void bindListeners() {
        listView.setOnItemClickListener(this);
    }

    private void notifyDataChanged() {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Example: after a request for "har", typing "hb" no longer contains "har", so the shown list
     * is cleared at once, while typing "harr" keeps it until new results arrive. Blank text, or a
     * disabled fragment, sends no request and leaves keyword unchanged.
     */
    public void updateSuggestions(String text, int type) {

        String trimmed;

        trimmed = StringUtils.normalize(text);

        if (keyword != null && !trimmed.contains(keyword)) {
            suggestions[currentIndex].clear();
            notifyDataChanged();
        }

        if (!StringUtils.isBlank(trimmed) && enabled) {
            keyword = trimmed;
            requestSuggestions(keyword, type);
        }
    }

    // two lists alternate: new results fill the inactive one, which then becomes current
    private int nextIndex() {
        return (currentIndex + 1) % 2;
    }

    private void requestSuggestions(final String keyword, final int type) {

        CachedFetcher.Callback callback;
        String url;

        callback = new CachedFetcher.Callback() {

            @Override
            public void onSuccess(Object result) {
                JSONArray arr;
                JSONObject entry;
                SuggestItem item;
                int nextIndex;

                arr = (JSONArray) result;

                // Accepts the response only while the latest keyword still contains the keyword
                // this request was for. A response for "ha" is used when the user has typed
                // "harr", and dropped once the text is "xy".
                if (SearchSuggestFragment.this.keyword == null || SearchSuggestFragment.this.keyword.contains(keyword)) {

                    nextIndex = nextIndex();
                    suggestions[nextIndex].clear();

                    // Keeps at most 6 suggestions; entries that are not objects, or that lack
                    // "word", are skipped.
                    for (int i = 0; i < arr.length() && suggestions[nextIndex].size() < 6; i++) {

                        entry = arr.optJSONObject(i);

                        if (entry == null || !entry.has("word")) {
                            continue;
                        }

                        item = new SuggestItem();
                        item.keyword = entry.optString("word");
                        // optString gives an empty string for a missing key, so id and category
                        // are not null here.
                        item.id = entry.optString("id");
                        item.category = entry.optString("category");

                        // Entries whose category is "all" are left out.
                        if (keyword != null && item.category != null && !item.category.equals("all")) {
                            suggestions[nextIndex].add(item);
                        }
                    }

                    // An empty filtered result leaves the current list on screen rather than
                    // blanking it.
                    if (suggestions[nextIndex].size() == 0) {
                        return;
                    }

                    // The swap happens only after the list is fully filled, so the adapter never
                    // sees a list that is half built.
                    currentIndex = nextIndex;
                    notifyDataChanged();
                }
            }

            @Override
            public Object parseResponse(String raw) {
                return parseArray(raw);
            }

            public JSONArray parseArray(String raw) {
                if (raw == null) {
                    return null;
                }

                JSONObject obj;
                JSONArray arr;

                try {
                    obj = new JSONObject(raw);
                    arr = obj.optJSONArray("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                if (arr == null) {
                    return null;
                }

                return arr;
            }

            @Override
            public void onError(String alert) {

            }
        };

        // Example: requests A, B and C go to slots 1, 0 and 1, so C cancels A if A is still
        // running and leaves B alone.
        requestIndex = (requestIndex + 1) % 2;

        if (!TaskUtils.isDone(requestTasks[requestIndex])) {
            requestTasks[requestIndex].cancel(true);
        }

        url = TaskUtils.format(AppConfig.getInstance().getFullUrl("SEARCH_SUGGEST_URL"), keyword, "");

        requestTasks[requestIndex] = CachedFetcher.getInstance().fetchAsync(url, callback, 300);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean isNameCategory(String category) {
        return category == null || category.equals("name");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        SuggestItem item;

        // Positions beyond the current list, for instance after a swap to a shorter list, are
        // ignored.
        if (suggestions[currentIndex].size() <= position) {
            return;
        }

        item = suggestions[currentIndex].get(position);

        // Requests are disabled while the tap is handled, so an updateSuggestions call made
        // synchronously during the search fetches nothing. They are enabled again afterwards.
        setEnabled(false);

        if (item.checked) {
            BookIntroPage.start(activity, item.id, "search-direct");
        } else {
            // Type 0 is used for the name category or no category, and type 1 otherwise; the same
            // type goes to both the history and the search.
            int type = isNameCategory(item.category) ? 0 : 1;
            SearchHistory2.getInstance().addHistory(StringUtils.normalize(item.keyword), type, true);
            ((SearchActivity) activity).searchWithType(item.keyword, type);
        }

        setEnabled(true);
    }

    private class SuggestAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getSuggestItem(i);
        }

        @Override
        public int getCount() {
            return suggestions[currentIndex].size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reads the list at currentIndex, so the adapter follows a swap as soon as currentIndex
         * changes; notifyDataChanged redraws it.
         */
        public SuggestItem getSuggestItem(int position) {
            return suggestions[currentIndex].get(position);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            SuggestItem item;

            item = getSuggestItem(i);

            if (view == null) {
                view = inflater.inflate(R.layout.listview_item_search_suggest, viewGroup, false);
                SuggestViewHolder holder = new SuggestViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.suggest_text);
                holder.iconView = (ImageView) view.findViewById(R.id.suggest_icon_left);
                holder.addView = view.findViewById(R.id.imgview_read_direct);
                holder.actionView = view.findViewById(R.id.imgview_add);
                view.setTag(holder);
            }

            SuggestViewHolder viewHolder = (SuggestViewHolder) view.getTag();

            // The read-direct view is hidden on every bind.
            viewHolder.addView.setVisibility(View.INVISIBLE);

            // Highlights the part of the suggestion shared with the typed keyword. For keyword
            // "har" and suggestion "harry", overlap is 3, and the first three characters get the
            // highlight color.
            int overlap = StringUtils.commonPrefixLength(item.keyword, keyword);

            if (overlap != 0) {

                if (overlap == keyword.length() && overlap == item.keyword.length() && isNameCategory(item.category)) {
                    String suggestId = item.id;
                }

                SpannableStringBuilder ssb = new SpannableStringBuilder(item.keyword);
                ssb.setSpan(highlightSpan, 0, overlap, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                viewHolder.textView.setText(ssb);
            } else {
                viewHolder.textView.setText(item.keyword);
            }

            viewHolder.iconView.setImageResource(categoryIcon(item.category));

            final String word = item.keyword;
            // The add button copies this row's word into the search box instead of searching.
            viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SearchActivity)activity).setSearchText(word);
                }
            });

            return view;
        }

        /**
         * Maps author to icon index 1, tag to 2, and any other category to 0.
         */
        private int categoryIcon(String category) {
            int index = 0;
            switch (category) {
                case "author":
                    index = 1;
                    break;
                case "tag":
                    index = 2;
                    break;
            }
            return SearchActivity.getSearchIcon(index);
        }

        class SuggestViewHolder {
            TextView textView;
            ImageView iconView;
            View addView;
            View actionView;
        }
    }
}
