/*
 * Drives the search-input screen of the discover activity: history while the box is empty, remote
 * suggestions while typing. Submitting saves the keyword with the current search type and hands it
 * to the activity to show results. The search type comes from a radio group, is saved in
 * preferences under DISCOVER_SEARCH_TYPE and is restored when the view is first built. History
 * loads on a background task into the history array read by HistoryAdapter. Suggestions are
 * fetched through CachedFetcher into the suggestions list read by SuggestAdapter. The view tree is
 * built once and reused across onCreateView calls.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.control.CachedFetcher;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.SearchHistory2;
import com.zalratec.view.IRadioGroup;
import com.zalratec.widget.MessageDialog;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.StringUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class DiscoverInputFragment extends Fragment implements OnClickListener, IRadioGroup.CheckedChangeListener {

    /**
     * Radio button per search-type index. Indices 0 and 3 both point at the text radio, so
     * setSearchType(0) and setSearchType(3) check the same button.
     */
    private static final int[] SEARCH_TYPE_IDS = {
            R.id.radio_txt,
            R.id.radio_voice,
            R.id.radio_carton,
            R.id.radio_txt};
    /**
     * Type name per index, in the same order as SEARCH_TYPE_IDS. Read by getSearchTypeName, and
     * stripped out of typed text by formatInput.
     */
    private static final String[] SEARCH_TYPE_NAMES = {
            "txt",
            "有声小说",
            "漫画",
            "txt"};

    private DiscoverActivity activity;
    private View rootView;
    private View backButton;
    private View submitButton;
    private View suggestLayout;
    private EditText searchEdit;
    private View clearInputButton;
    private View historyLayout;
    private IRadioGroup radioGroup;
    private View clearHistoryButton;
    private ListView historyList;
    private HistoryAdapter historyAdapter;
    private ListView suggestList;

    /**
     * Index into both type arrays. onCheckedChanged sets it to 0 to 3, and setSearchType clamps
     * anything outside 0 to 3 back to 0.
     */
    private int searchType = 0;
    /**
     * Three request slots that fetchSuggestions fills in turn. suggestTaskIndex holds the slot
     * used last.
     */
    private AsyncTask[] suggestTasks;
    private int suggestTaskIndex = 0;
    /**
     * At most six suggestion words, refilled by showSuggestions and drawn by SuggestAdapter.
     */
    private ArrayList<String> suggestions;
    /**
     * Null until the first load delivers a result, and again after the user clears history.
     * HistoryAdapter treats null as empty.
     */
    private SearchHistory2.SearchItem[] history = null;
    private HistoryStore historyStore;
    private MessageDialog clearDialog;
    /**
     * Non-null while a history load is running, which makes loadHistory skip starting a second
     * one.
     */
    private AsyncTask loadTask = null;
    private LayoutInflater inflater = null;
    /**
     * Turned off briefly while a picked suggestion is written into the box, so that text change
     * starts no new request.
     */
    private boolean suggestEnabled = true;
    /**
     * A single span object reused for the highlighted prefix of every suggestion row.
     */
    private ForegroundColorSpan highlightSpan = null;

    public DiscoverInputFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyStore = new HistoryStore();
        historyAdapter = new HistoryAdapter();

        // Three slots to match the modulus in fetchSuggestions. The list capacity of six matches
        // the cap in showSuggestions.
        suggestTasks = new AsyncTask[3];
        suggestions = new ArrayList<String>(6);

        highlightSpan = new ForegroundColorSpan(this.getResources().getColor(R.color.orange));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Refreshed on every call because both adapters inflate rows with it, even when the cached
        // rootView is returned.
        this.inflater = inflater;

        // Views and listeners are built only on the first call. Later calls return the same
        // rootView with its wiring intact.
        if (rootView == null) {
            activity = (DiscoverActivity) getActivity();

            rootView = inflater.inflate(R.layout.fragment_discover_input, container, false);

            backButton = rootView.findViewById(R.id.button_back);
            submitButton = rootView.findViewById(R.id.button_submit);
            searchEdit = (EditText) rootView.findViewById(R.id.searchView);
            clearInputButton = rootView.findViewById(R.id.img_button_clear);
            backButton.setOnClickListener(this);
            submitButton.setOnClickListener(this);
            clearInputButton.setOnClickListener(this);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Emptying the box switches back to history and hides the clear icon. Any
                    // other text switches to suggestions and fetches for the whole current text.
                    if (s.length() == 0) {
                        showHistoryView();
                        clearInputButton.setVisibility(View.GONE);
                    } else {
                        onInputChanged(s);
                        clearInputButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is consumed. Others return false so the
                    // default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        submitSearch();
                    } else {
                        return false;
                    }

                    return true;
                }
            });

            historyLayout = rootView.findViewById(R.id.view_histroy);
            clearHistoryButton = rootView.findViewById(R.id.button_clear);
            historyList = (ListView) rootView.findViewById(R.id.listview_history);
            historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a history row puts its keyword back in the box and submits it, so it
                    // is saved again under the current search type.
                    if (position >= 0 && position < history.length) {
                        searchEdit.setText(history[position].keyword);
                        submitSearch();
                        activity.onEvent("discover006");
                    }
                }
            });
            historyList.setAdapter(historyAdapter);
            clearHistoryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is built on the first tap and reused. Confirming clears the
                    // store, drops the in-memory array and hides the history section.
                    if (clearDialog == null) {
                        clearDialog = new MessageDialog(activity);
                        clearDialog.setTitle(R.string.alert_title);
                        clearDialog.setMessage(R.string.search_clear_history);
                        clearDialog.setConfirmButton(R.string.confirm, new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                historyStore.clear2();
                                history = null;
                                refreshHistoryVisibility();
                                historyAdapter.notifyDataSetChanged();
                                activity.onEvent("discover007");
                            }
                        });
                        clearDialog.setNegativeButton(R.string.cancel, null);
                    }
                    clearDialog.show();
                }
            });

            // Started after the adapter is attached, so the notifyDataSetChanged call in the load
            // result reaches the list.
            loadHistory();

            suggestLayout = rootView.findViewById(R.id.view_suggest);
            suggestList = (ListView) rootView.findViewById(R.id.listview_suggest);
            suggestList.setAdapter(new SuggestAdapter());
            suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0 && suggestions != null && suggestions.size() > position) {
                        String keyword = suggestions.get(position);
                        // setText runs the TextWatcher synchronously. With the flag off,
                        // fetchSuggestions returns early, so the layout still switches to
                        // suggestions but no request is made. The flag is restored before
                        // submitting.
                        suggestEnabled = false;
                        setInputText(keyword);
                        suggestEnabled = true;
                        submitSearch();
                        activity.onEvent("discover016");
                    }
                }
            });

            radioGroup = (IRadioGroup) rootView.findViewById(R.id.radio_group_search_type);
            // Restores the saved type, which setSearchType clamps and shows on the radio group.
            // The listener is attached only after this, so the restore does not reach
            // onCheckedChanged through it.
            this.setSearchType(ConfigManager.getPrefs().getInt("DISCOVER_SEARCH_TYPE", 0));
            radioGroup.setOnCheckedChangeListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                activity.onBackPressed();
                break;
            case R.id.button_submit:
                submitSearch();
                break;
            case R.id.img_button_clear:
                // Clearing goes through the TextWatcher, which shows history and hides this icon.
                searchEdit.setText("");
                break;
        }
    }

    public void dismissInput() {
        activity.initStatusBar();
        hideKeyboard();
    }

    public String getSearchTypeName() {
        return SEARCH_TYPE_NAMES[searchType];
    }

    /**
     * Out-of-range values fall back to 0. Before the view exists, only the field is stored and no
     * radio is checked.
     */
    public void setSearchType(int searchType) {
        this.searchType = searchType;
        if (this.searchType < 0 || this.searchType >= SEARCH_TYPE_IDS.length) {
            this.searchType = 0;
        }

        if (radioGroup != null) {
            radioGroup.checkRadioButton(SEARCH_TYPE_IDS[this.searchType]);
        }
    }

    private void submitSearch() {
        // The raw box text is used, without formatInput.
        String keyword = searchEdit.getText().toString();
        // Blank input only shows a toast. Otherwise the keyword is saved with its type before the
        // activity is asked to show results.
        if (StringUtils.isBlank(keyword)) {
            activity.showToast(R.string.err_input_empty);
        } else {
            historyStore.addHistory(keyword, searchType);
            activity.showResult(keyword);
            hideKeyboard();
        }
    }

    public void setInputText(String text) {
        if (searchEdit != null) {
            // Words equal to the current type name are stripped first. The cursor goes to the end
            // unless the result is blank, then the keyboard opens. Nothing happens before the view
            // is built.
            text = formatInput(text);
            searchEdit.setText(text);
            if (!StringUtils.isBlank(text)) {
                searchEdit.setSelection(text.length());
            }

            showKeyboard();
        }
    }

    public void hideKeyboard() {
        // Hides the keyboard only when the window's soft-input mode equals
        // SOFT_INPUT_STATE_UNCHANGED and some view has focus, because that view supplies the
        // window token.
        if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED) {
            if (activity.getCurrentFocus() != null){
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void showKeyboard() {
        searchEdit.requestFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads every time the fragment is shown again, so keywords saved meanwhile appear.
        if (!hidden) {
            loadHistory();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops an unfinished history load when the view is torn down.
        if (!TaskUtils.isFinished(loadTask)) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    public void showHistoryView(){
        historyLayout.setVisibility(View.VISIBLE);
        suggestLayout.setVisibility(View.GONE);
    }

    public void onInputChanged(CharSequence s){
        historyLayout.setVisibility(View.GONE);
        suggestLayout.setVisibility(View.VISIBLE);
        fetchSuggestions(s.toString());
    }

    private void refreshHistoryVisibility() {
        if (history == null || history.length == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadHistory() {
        // Sets visibility from the current array right away, then loads in the background. A null
        // result leaves the old array in place. Either way loadTask is cleared and visibility
        // recomputed. If starting the task throws, loadTask is reset so a later call can try
        // again.
        refreshHistoryVisibility();

        if (loadTask == null) {
            try {
                loadTask = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        if (historyStore != null) {
                            return historyStore.getHistory();
                        } else {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if (result != null) {
                            history = (SearchHistory2.SearchItem[]) result;
                            historyAdapter.notifyDataSetChanged();
                        }
                        loadTask = null;
                        refreshHistoryVisibility();
                    }

                    @Override
                    protected void onCancelled() {
                        loadTask = null;
                        historyAdapter.notifyDataSetChanged();
                    }
                };
                loadTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
                loadTask = null;
            }
        }
    }

    @Override
    public void onCheckedChanged(IRadioGroup group, int checkedId) {
        switch(checkedId){
            case R.id.radio_txt:
                // Tapping the text radio stores 3, not 0. Both indices give "txt" and the same
                // radio, so either saved value restores the same state.
                this.searchType = 3;
                activity.onEvent("discover005");
                break;
            case R.id.radio_voice:
                this.searchType = 1;
                activity.onEvent("discover004");
                break;
            case R.id.radio_carton:
                this.searchType = 2;
                activity.onEvent("discover003");
                break;
            default:
                this.searchType = 0;
                activity.onEvent("discover015");
                break;
        }
        // Saved asynchronously with apply, under the key read back in onCreateView.
        SharedPreferences.Editor editor = ConfigManager.getEditor();
        editor.putInt("DISCOVER_SEARCH_TYPE", this.searchType);
        editor.apply();
    }

    /**
     * Example with type 0 ("txt"): "txt foo txt" loses the leading "txt" to give " foo txt", then
     * the trailing one to give " foo". No " txt " remains, so trimming returns "foo". A blank type
     * name or blank input is returned unchanged.
     */
    public String formatInput(String input){
        String typeName = SEARCH_TYPE_NAMES[this.searchType];
        if (StringUtils.isBlank(typeName) || StringUtils.isBlank(input)) {
            return input;
        }

        int length = typeName.length();

        if (input.startsWith(typeName + " ")) {
            input = input.substring(length);
        }

        if (input.endsWith(" " + typeName)) {
            input = input.substring(0, input.length() - length);
        }

        // Inner occurrences need a space on both sides, so "a txt b" becomes "a b" while "atxt b"
        // is kept.
        input = input.replaceAll(" " + typeName + " ", " ");

        return input.trim();
    }

    class HistoryStore extends SearchHistory2 {

        public HistoryStore() {
            // Gives this store the key "discover" in the historyKey field it inherits from
            // SearchHistory2.
            this.historyKey = "discover";
        }
    }

    class HistoryAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getHistoryItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // A null array counts as zero rows.
            return history == null ? 0 : history.length;
        }

        public SearchHistory2.SearchItem getHistoryItem(int position) {
            return history[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchHistory2.SearchItem item = getHistoryItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_search_history, parent, false);
            }

            ((ImageView)convertView.findViewById(R.id.history_icon_left)).setImageResource(R.drawable.ic_search_search);
            ((TextView)convertView.findViewById(R.id.textview_history)).setText(item.keyword);
            // Re-bound on every call because a recycled row may now show a different item. The add
            // icon copies the keyword into the box without submitting.
            convertView.findViewById(R.id.imgview_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setInputText(item.keyword);
                }
            });

            convertView.setTag(item.keyword);

            return convertView;
        }
    }

    private void fetchSuggestions(final String keyword) {
        // Off only while a suggestion pick writes into the box.
        if (!suggestEnabled) {
            return;
        }

        CachedFetcher.Callback callback = new CachedFetcher.Callback() {

            @Override
            public void onSuccess(Object result) {
                showSuggestions((JSONArray)result);
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public Object parseResponse(String response) {
                return parseSuggestions(response);
            }

            private JSONArray parseSuggestions(String response) {
                if (response == null) {
                    return null;
                }

                JSONArray retArray = null;
                //搜索结果
                try {
                    JSONObject result = new JSONObject(response);

                    //error
                    int ret = result.optInt("errno", -1);
                    // A missing errno reads as -1 and is rejected. Only 0 is accepted, and the
                    // words are then read from data.sug.
                    if (ret != 0) {
                        return null;
                    }

                    retArray = result.optJSONObject("data").optJSONArray("sug");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                if (retArray == null) {
                    return null;
                }
                return retArray;
            }

            public void showSuggestions(final JSONArray array) {
                // Example: a request sent for "abc" whose answer arrives after the box reads "ab"
                // is dropped. If the box reads "abcd", the answer is kept.
                String input = searchEdit.getText().toString();

                //如果用户已经输入了新的文字，就不使用旧的数据
                if (input != null && !input.contains(keyword)) {
                    return;
                }

                // Keeps at most six words, in response order. Entries with a blank "word" are
                // skipped and do not count toward the six.
                suggestions.clear();
                for (int i=0;i<array.length() && suggestions.size() < 6; i++) {
                    JSONObject item = array.optJSONObject(i);
                    String suggest = item.optString("word");
                    if (!StringUtils.isBlank(suggest)) {
                        suggestions.add(suggest);
                    }
                }
                BaseAdapter adapter = (BaseAdapter)suggestList.getAdapter();
                adapter.notifyDataSetChanged();
            }
        };

        //取消同一槽位中的旧任务
        suggestTaskIndex = (suggestTaskIndex + 1) % 3;
        // The slot index moves before use, so calls go to slots 1, 2, 0, 1 and so on. A fourth
        // call cancels the first call's request if it is still unfinished, so at most three run at
        // once.
        if (!TaskUtils.isFinished(suggestTasks[suggestTaskIndex])) {
            suggestTasks[suggestTaskIndex].cancel(true);
        }

        // The keyword is put into the DISCOVER_SUGGEST_URL template kept by AppConfig.
        String url = AppConfig.getInstance().formatUrl(
                "DISCOVER_SUGGEST_URL",
                new Object[]{keyword});
        // Stored in its slot so a later call landing on the same slot can cancel it.
        suggestTasks[suggestTaskIndex] = CachedFetcher.getInstance().fetchAsync(url, callback, 300);
    }

    private class SuggestAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return suggestions == null ? 0 : suggestions.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null for every position. The click listener reads the suggestions list
            // directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions outside the list yield no row.
            if (suggestions == null || position < 0 || position >= suggestions.size()) {
                return null;
            }

            String input = searchEdit.getText().toString();
            final String text = suggestions.get(position);

            // The holder is created only with a fresh row and then travels with it as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_search_suggest, parent, false);

                SuggestViewHolder holder = new SuggestViewHolder();
                holder.textView = (TextView)convertView.findViewById(R.id.suggest_text);
                ((ImageView)convertView.findViewById(R.id.suggest_icon_left)).setImageResource(R.drawable.ic_search_dark);
                convertView.findViewById(R.id.imgview_read_direct).setVisibility(View.GONE);
                holder.addView = convertView.findViewById(R.id.imgview_add);
                convertView.setTag(holder);
            }

            SuggestViewHolder holder = (SuggestViewHolder)convertView.getTag();
            //如果文本与输入的值有重合的部分，高亮显示重合的部分
            int offset = StringUtils.commonPrefixLength(text, input);

            // If the prefix count is 2, the first two characters turn orange. At 0 the plain text
            // is set, so a recycled row drops any earlier highlight.
            if (offset != 0) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(text);
                spannable.setSpan(highlightSpan, 0, offset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                holder.textView.setText(spannable);
            }else{
                holder.textView.setText(text);
            }

            // The add icon copies the suggestion into the box through setInputText. The flag is
            // still on, so this also fetches suggestions for the new text.
            holder.addView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setInputText(text);
                    activity.onEvent("discover016");
                }
            });

            return convertView;
        }

        class SuggestViewHolder {
            TextView textView;
            View addView;
        }
    }
}
