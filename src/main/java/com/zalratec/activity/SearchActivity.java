/*
 * Hosts a search screen that switches among three fragments in one container: an outline page when
 * the input is empty, live suggestions while the user types, and results after a search. The
 * EditText drives the switching: its text watcher chooses outline or suggestions, and
 * performSearch validates the text before handing it to the result fragment. currentPage records
 * which page is shown (0 outline, 1 suggest, 2 result) and is saved across recreation so that
 * onRestoreInstanceState can show the same page again. A search word passed in the intent is run
 * once, on the first resume.
 */
package com.zalratec.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.suku.book.R;

import unnamed.GlobalConfig;
import unnamed.StringUtils;

public class SearchActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener {

    private ImageButton backButton;
    private ImageButton clearButton;
    private EditText searchInput;
    private TextView submitButton;
    private int fragmentContainerId;
    /**
     * Index of the visible page: 0 outline, 1 suggestions, 2 results; the three show methods set
     * it, and handleBack and onSaveInstanceState read it.
     */
    private int currentPage = 0;

    private SearchResultFragment resultFragment;
    private SearchSuggestFragment suggestFragment;
    private SearchOutlineFragment outlineFragment;
    private String searchWord;
    private int searchType;
    private GlobalConfig.EntrySource searchFrom; // 搜索来源


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ActionBarHelper.bindActionBar(this, "搜索");
        initViews();
        this.initFragments();
        this.bindListeners();

        // Fragments are looked up by tag first, so that after recreation the instances restored by
        // the fragment manager are reused instead of being added a second time.
        FragmentManager mgr = this.getSupportFragmentManager();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        this.resultFragment = (SearchResultFragment) mgr.findFragmentByTag("search");
        if (this.resultFragment == null) {
            this.resultFragment = new SearchResultFragment();
            transaction.add(this.fragmentContainerId, this.resultFragment, "search");
        }

        this.suggestFragment = (SearchSuggestFragment) mgr.findFragmentByTag("suggest");
        if (this.suggestFragment == null) {
            this.suggestFragment = new SearchSuggestFragment();
            transaction.add(this.fragmentContainerId, this.suggestFragment, "suggest");
        }

        this.outlineFragment = (SearchOutlineFragment) mgr.findFragmentByTag("outline");
        if (this.outlineFragment == null) {
            this.outlineFragment = new SearchOutlineFragment();
            transaction.add(this.fragmentContainerId, this.outlineFragment, "outline");
        }

        // Only a fresh start commits this transaction; it hides results and suggestions so the
        // outline is the first page shown, while after recreation onRestoreInstanceState chooses
        // the page.
        if (savedInstanceState == null) {
            transaction.hide(this.resultFragment);
            transaction.hide(this.suggestFragment);
            transaction.commit();
        }
        // The search word and type from the intent are stored here and applied in onResume.
        searchWord = getIntent().getStringExtra("search_word");
        searchType = getIntent().getIntExtra("search_type", 0);

        try {
            // search_from is a string extra holding an index into EntrySource.values(); a missing
            // extra, a non-number or an out-of-range index all throw and end in the catch.
            searchFrom = GlobalConfig.EntrySource.values()[Integer.parseInt(getIntent().getStringExtra("search_from"))];
        } catch (Exception e) {
            // 出错就设成默认值
            searchFrom = GlobalConfig.EntrySource.FROM_OTHER;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs the intent's search once: the field is cleared afterwards, so later resumes do not
        // search again. Setting the text first also fires the text watcher, which shows
        // suggestions until performSearch switches to results.
        if (!TextUtils.isEmpty(searchWord)) {
            searchInput.setText(searchWord);
            this.performSearch(searchType);
            searchWord = "";
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("CurFragmentIndex", this.currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Maps the saved page index back to a page; index 2 reruns the search on the restored
        // input text with -1, so the result fragment keeps its tab. Any other value shows nothing
        // new.
        switch (savedInstanceState.getInt("CurFragmentIndex", 0)) {
            case 0:
                this.showOutlineFragment();
                break;
            case 1:
                this.showSuggestFragment();
                break;
            case 2:
                this.performSearch(-1);
                break;
        }
    }

    private void initFragments() {
    }

    private void initViews() {
        this.searchInput = (EditText) this.findViewById(R.id.searchView);
        this.submitButton = (TextView) this.findViewById(R.id.button_submit);
        this.clearButton = (ImageButton) this.findViewById(R.id.img_button_clear);
        this.fragmentContainerId = R.id.frame_layout;
        this.backButton = (ImageButton) this.findViewById(R.id.button_back);
    }

    private void bindListeners() {
        this.searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Empty text returns to the outline page and hides the clear button; any other
                // text refreshes the suggestions for the result fragment's current tab and shows
                // them.
                if (s.length() == 0) {
                    showOutlineFragment();
                    clearButton.setVisibility(View.GONE);
                } else {
                    suggestFragment.updateSuggestions(s.toString(), resultFragment.getCurrentTab());

                    showSuggestFragment();
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard's search action searches directly with -1 and consumes the event;
                // every other action returns false so default handling goes on.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        performSearch(-1);
                        return true;
                    default:
                        return false;
                }
            }
        });

        this.backButton.setOnClickListener(this);
        this.submitButton.setOnClickListener(this);
        this.clearButton.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the activity hides the soft keyboard through initStatusBar before normal
        // handling.
        initStatusBar();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        initStatusBar();
        // Returns false so the touched view still receives the event after the keyboard is hidden.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                this.handleBack();
                break;
            case R.id.button_submit:
                this.submitSearch(-1);
                break;
            case R.id.img_button_clear:
                // Clearing the text fires the watcher, which switches back to the outline page.
                searchInput.setText("");
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to handleBack; the method returns true for every key code, so all key presses
        // stop here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        }
        return true;
    }

    /**
     * Hides the soft keyboard only when the window's softInputMode is SOFT_INPUT_STATE_UNSPECIFIED
     * and some view has focus, because the focused view supplies the window token.
     */
    public void initStatusBar() {
        if (this.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED &&
                this.getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Fills the input with word, with the cursor at its end, and then searches with the given
     * type; the setText call also triggers the text watcher.
     */
    public void searchWithType(String word, int type) {
        this.setSearchText(word);
        this.performSearch(type);
    }

    public void setSearchText(String word) {
        searchInput.setText(word);
        searchInput.setSelection(searchInput.getText().length());
    }

    private void submitSearch(int type) {
        // Rejects blank input with a toast before any normalization; performSearch then repeats
        // its own checks.
        if (StringUtils.isBlank(searchInput.getText())) {
            Toast.makeText(this, this.getString(R.string.err_content_empty),
                    Toast.LENGTH_SHORT).show();
        } else {
            this.performSearch(type);
        }
    }

    private void handleBack() {
        // On the results page, back clears the input, and the watcher then shows the outline
        // instead of closing the activity; when the search came from FROM_COMMUNITY, or on any
        // other page, the activity finishes.
        if (this.currentPage == 2 && this.searchFrom != GlobalConfig.EntrySource.FROM_COMMUNITY) {
            searchInput.setText("");
        } else {
            this.finish();
        }
    }

    private void performSearch(int type) {
        // The local searchWord is the normalized input and hides the field of the same name.
        String searchWord = StringUtils.normalize(searchInput.getText().toString());

        // Checks run in this order: raw text blank, normalized text blank (both show the empty
        // message), normalized text longer than 15 characters, and then the "./switchdebug"
        // command, which flips GlobalConfig.logEnabled instead of searching. Only text that passes
        // all of these reaches the result fragment.
        if (StringUtils.isBlank(searchInput.getText())) {
            Toast.makeText(this,
                    R.string.search_err_empty,
                    Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(searchWord)) {
            Toast.makeText(this, this.getString(R.string.search_err_empty),
                    Toast.LENGTH_SHORT).show();
        } else if (searchWord.length() > 15) {
            Toast.makeText(this, this.getString(R.string.search_err_too_long),
                    Toast.LENGTH_SHORT).show();
        } else if("./switchdebug".equals(searchWord)) {
            GlobalConfig.logEnabled = !GlobalConfig.logEnabled;
            Toast.makeText(this, GlobalConfig.logEnabled ? "switched to debug" : "switched to normal",
                    Toast.LENGTH_SHORT).show();
        } else {
            // A negative type, as passed by the submit button, the IME action and the restore
            // step, keeps the result fragment's current tab.
            if (type >= 0) {
                this.resultFragment.setCurrentTab(type);
            }

            this.resultFragment.search(searchWord);
            this.showResultFragment();
            this.initStatusBar();
        }
    }

    private void showResultFragment() {
        // currentPage is set before the visibility check, so it stays right even when the page is
        // already visible and no transaction runs.
        this.currentPage = 2;
        if (!this.resultFragment.isVisible()) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.hide(this.suggestFragment);
            transaction.hide(this.outlineFragment);
            transaction.show(this.resultFragment);
            // commitAllowingStateLoss lets this run after the state has been saved without
            // throwing, though the change may then be lost if the activity is recreated.
            transaction.commitAllowingStateLoss();
        }
    }

    private void showSuggestFragment() {
        this.currentPage = 1;
        if (!this.suggestFragment.isVisible()) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.hide(this.resultFragment);
            transaction.hide(this.outlineFragment);
            transaction.show(this.suggestFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void showOutlineFragment() {
        this.currentPage = 0;
        if (!this.outlineFragment.isVisible()) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.hide(this.resultFragment);
            transaction.hide(this.suggestFragment);
            transaction.show(this.outlineFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Maps a search type to its icon: 0 book, 1 author, 2 tag, and any other value the generic
     * search icon.
     */
    public static int getSearchIcon(int type)
    {
        switch (type) {
            case 0:
                return R.drawable.ic_search_book;
            case 1:
                return R.drawable.ic_search_author;
            case 2:
                return R.drawable.ic_search_tag;
            default:
                return R.drawable.ic_search;
        }
    }

}
