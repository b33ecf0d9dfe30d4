/*
 * Builds a reading-screen panel with buttons to the community page and the bookshelf, a list of
 * other sources for the current book, and a row of suggested books. Child views are looked up once
 * in onFinishInflate, so loadSources, which wires the buttons and starts both network fetches,
 * must run after inflation. Each fetch goes through CachedFetcher, and its callback stores the
 * result in a field and then builds an adapter only once, guarded by otherSourcesLoaded and
 * suggestAdapterReady. The change button pages the suggestions three at a time through
 * suggestOffset, and cancelTasks stops any fetch still pending.
 */
package com.zalratec.activity.readview;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.BuildInfo.BookCache;
import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.WapContentActivity;
import com.zalratec.activity.WebViewActivity;
import com.zalratec.control.CachedFetcher;
import com.zalratec.view.ChangeSourceDialog;
import com.zalratec.view.ChangeSourceDialog.SourceSite;
import com.zalratec.widget.ExpandableListView;
import com.zalratec.widget.FixedListView;
import com.suku.book.R;
import com.utils.ImageLoader;
import com.utils.TaskUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.BookMeta;
import unnamed.ImageOptions;
import unnamed.LogUtil;
import unnamed.MessageDialog;
import unnamed.RecommendParser;
import unnamed.RecommendParser.RecommendedBook;

public class EndPage extends LinearLayout {
	private static final String TAG = "EndPage";

	private ChangeSourceDialog.SelectListener sourceChangedListener;

	private View communityButton;
	private View bookshelfButton;

	private View otherSourceLayout;
	ExpandableListView otherSourceList;
	TextView expandCollapseText;
	/**
	 * Compared against each source's sid to highlight the one in use; refreshed from the current
	 * book on every updateOtherSources call and set to empty when there is no current book.
	 */
	private String currentSourceId = "";
	/**
	 * Index of the first suggestion shown; it grows by 3 per change click and is wrapped back to 0
	 * inside the adapter's getCount.
	 */
	private int suggestOffset = 0;

	// 其他书源 变量
	private ArrayList<SourceSite> otherSources = null;
	private BaseAdapter otherSourceAdapter = null;
	/**
	 * Kept so cancelTasks can stop the fetch; each callback clears it once the fetch ends.
	 */
	private AsyncTask otherSourcesTask = null;
	/**
	 * True once the source adapter has been built; later loadSources calls then only refresh the
	 * list, until a source switch resets it to force a new fetch.
	 */
	private boolean otherSourcesLoaded = false;

	// 推书 变量
	private View suggestLayout;
	FixedListView suggestList;
	private View changeSuggestButton;
	private BaseAdapter suggestAdapter = null;
	private AsyncTask suggestTask = null;
	private RecommendParser suggestData = null;
	/**
	 * Once true, fetchSuggestBooks returns without any network call and showSuggestBooks will not
	 * rebuild the adapter.
	 */
	private boolean suggestAdapterReady = false;

	public EndPage(Context context) {
		super(context);
	}

	public EndPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EndPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only after inflation, and loadSources dereferences the buttons
		// found here.
		bindViews();
	}

	public void setOnChapterSourceChangedListener(
			ChangeSourceDialog.SelectListener listener) {
		sourceChangedListener = listener;
	}

	/**
	 * 取消EndPage所有延缓任务
	 */
	public void cancelTasks() {
		TaskUtils.cancelTask(suggestTask);
		TaskUtils.cancelTask(otherSourcesTask);
	}

	void bindViews() {
		// 接下来还要看
		communityButton = findViewById(R.id.btn_community);
		bookshelfButton = findViewById(R.id.btn_bookshelf);
		// 其他书源
		otherSourceLayout = findViewById(R.id.layout_other_src);
		otherSourceList = (ExpandableListView) findViewById(R.id.listview_other_src);
		expandCollapseText = (TextView) findViewById(R.id.expand_collapse_view);
		// Swaps the label under the source list whenever the list opens or closes: the open state
		// shows the end_page_other_src_more string and the closed state the
		// end_page_other_src_close string.
		otherSourceList.setOnStateChangeListener(new ExpandableListView.OnStateChangeListener() {
			@Override
			public void onStateChanged(boolean isOpen) {
				if(isOpen){
					expandCollapseText.setText(getContext().getString(R.string.end_page_other_src_more));
				}else {
					expandCollapseText.setText(getContext().getString(R.string.end_page_other_src_close));
				}
			}
		});
		// 看过此书的人还看了
		suggestLayout = findViewById(R.id.layout_suggest);
		suggestList = (FixedListView) findViewById(R.id.layout_suggest_books);

		// 换一换
		changeSuggestButton = findViewById(R.id.button_change_suggest);
		changeSuggestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 换一换数据源
				// Nothing to page until suggestions were parsed and their adapter was built.
				if (suggestData == null || suggestData.size() == 0 || suggestAdapter == null) {
					return;
				}
				Analytics.onEvent(getContext(), "huanyuan008");
				// Example with 7 suggestions: the offset goes 0, 3, 6 and the last page shows one
				// book (min(9,7) - 6 = 1); the next click gives 9, which getCount resets to 0.
				suggestOffset += 3;
				suggestAdapter.notifyDataSetChanged();
			}
		});
	}

	public void loadSources(int sourceId) {
		// The parser is created before the fetch starts because the suggestion callback parses
		// straight into it; it is kept across calls.
		if (suggestData == null) {
			suggestData = new RecommendParser();
		}
		// Listeners are set again on every call and replace any earlier ones.
		communityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getContext() instanceof Activity) {
					Analytics.onEvent(getContext(), "huanyuan005");
					// The book id is read when the button is clicked, not when the listener is
					// set.
					WebViewActivity.start((Activity) getContext(),
							AppConfig.getInstance().formatUrl("BOOKREVIEW_SORTTOP_URL", new Object[]{BookCache.currentBookId}));
				}
			}
		});
		bookshelfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.onEvent(getContext(), "huanyuan006");
				// Opens tab 0 of the main screen and then closes the reading activity when the
				// context is an Activity.
				MainActivity.openTab(getContext(), 0);
				if (getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
		// Both fetches run independently; either section appears only when its own data arrives.
		fetchOtherSources(sourceId);
		fetchSuggestBooks();
		postInvalidate();
	}

	/**
	 * Refreshes the highlighted source id, then either builds the adapter and click handling the
	 * first time there is data, or just redraws the existing list; with a null or empty list it
	 * changes nothing else.
	 */
	private void updateOtherSources() {
		if (BookCache.getCurrentBook() != null) {
			currentSourceId = BookCache.getCurrentBook().getSiteBookId();
		} else {
			currentSourceId = "";
		}

		if (otherSources == null || otherSources.size() == 0) {
			return;
		}
		if (!otherSourcesLoaded) {
			otherSourcesLoaded = true;
			otherSourceAdapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return otherSources == null ? 0 : otherSources.size();
				}

				@Override
				public Object getItem(int i) {
					return getSource(i);
				}

				@Override
				public long getItemId(int i) {
					return 0;
				}

				public SourceSite getSource(int i) {
					// Out-of-range positions give null, and getView then leaves the row unfilled.
					if (i < 0 || i >= otherSources.size()) {
						return null;
					}
					return otherSources.get(i);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					SourceSite source = getSource(position);
					SourceViewHolder holder = null;
					// Standard holder reuse: a new row gets its holder stored as the tag, and a
					// recycled row reads it back.
					if (convertView == null) {
						convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_endpage_other_src, parent, false);
						holder = new SourceViewHolder();
						holder.infoText = (TextView) convertView.findViewById(R.id.textview_info);
						holder.titleText = (TextView) convertView.findViewById(R.id.textview_title);
						convertView.setTag(holder);
					}
					if (holder == null) {
						holder = (SourceViewHolder) convertView.getTag();
					}
					if (source != null) {
						holder.titleText.setText(source.getLastChapterTitle());
						holder.infoText.setText(getContext().getString(R.string.end_page_sbook_update_time, source.getSiteName(),
								source.formatUpdateTime(getContext())));
						// 若是当前书源，设置为橙色
						if (currentSourceId.equals(source.getSid())) {
							holder.titleText.setTextColor(getContext().getResources().getColor(R.color.orange));
							holder.infoText.setTextColor(getContext().getResources().getColor(R.color.orange));
						} else {
							holder.titleText.setTextColor(getContext().getResources().getColor(R.color.text_brown));
							holder.infoText.setTextColor(getContext().getResources().getColor(R.color.gray));
						}
					}
					return convertView;
				}

				class SourceViewHolder {
					TextView infoText;
					TextView titleText;
				}
			};
			otherSourceList.setAdapter(otherSourceAdapter);
			otherSourceList.setOnItemClickLinstener(new FixedListView.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int i) {
					// Clicks outside the current list are ignored.
					if (i >= otherSources.size() || i < 0) {
						return;
					}
					// Clicking the source already in use does nothing.
					if (currentSourceId!=null && currentSourceId.equals(otherSources.get(i).getSid())) {
						return;
					}
					// In read mode 0 a confirmation dialog comes first; in any other mode the
					// switch happens at once.
					if (BookCache.getInstance().getReadMode() == 0) {
						showChangeSourceDialog(R.string.change_source_notice, new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (sourceChangedListener!=null) {
									Analytics.onEvent(getContext(), "huanyuan004");
									sourceChangedListener.onSourceSelected(otherSources.get(i));
									if (getContext() instanceof BaseReadViewActivity) {
										// Clearing the flag and hiding the section makes the next
										// loadSources fetch the list again for the new source
										// instead of showing the old one.
										otherSourcesLoaded=false;
										otherSourceLayout.setVisibility(View.GONE);
										((BaseReadViewActivity) getContext()).onReaderResume();
									}
								}
							}
						});
					} else {
						Analytics.onEvent(getContext(), "huanyuan004");
						sourceChangedListener.onSourceSelected(otherSources.get(i));
						if (getContext() instanceof WapContentActivity) {
							otherSourcesLoaded=false;
							otherSourceLayout.setVisibility(View.GONE);
							((WapContentActivity) getContext()).onReaderResume();
						}
					}
				}
			});
			otherSourceLayout.setVisibility(View.VISIBLE);
		} else {
			if (otherSourceAdapter != null) {
				otherSourceAdapter.notifyDataSetChanged();
			}
		}
	}

	// 获取其他书源
	private void fetchOtherSources(final int sourceId) {
		// Already built: only the highlight and rows are refreshed, with no network call.
		if (otherSourcesLoaded) {
			updateOtherSources();
			return;
		}

		BookMeta cache = BookCache.getCurrentBook();
		String siteBookId = "";
		if (cache != null) {
			siteBookId = cache.getSiteBookId();
		}
		final String url = AppConfig.getInstance()
				.formatUrl("CHANGE_SOURCE_URL", 8, BookCache.currentBookId, "", "", "", siteBookId, sourceId);
		otherSourcesTask = CachedFetcher.getInstance().fetchAsync(url, new CachedFetcher.Callback<ArrayList<SourceSite>>() {
			@Override
			public void onError(String reason) {
				otherSources = null;
				otherSourcesTask = null;
				// The failed URL's cache entry is dropped and the list is cleared, so the section
				// is not shown from this result.
				CachedFetcher.getInstance().removeCached(url);
			}

			@Override
			public void onSuccess(ArrayList<SourceSite> result) {
				otherSources = result;
				// updateOtherSources copes with a null result from parseResponse by returning
				// early.
				updateOtherSources();
				otherSourcesTask = null;
			}

			@Override
			public ArrayList<SourceSite> parseResponse(String data) {
				try {
					JSONObject jobj = new JSONObject(data);
					// A missing errno defaults to 1 and is treated as a failure.
					int errno = jobj.optInt("errno", 1);
					if (errno == 0) {
						JSONArray jsources = jobj.optJSONArray("sources");
						// At least two entries are required; a response with a single source
						// returns null, so the section is never made visible for it.
						if (jsources != null && jsources.length() > 1) {
							int size = jsources.length();
							ArrayList<SourceSite> array = new ArrayList<SourceSite>(jsources.length());
							for (int i = 0; i < size; ++i) {
								JSONObject data1 = jsources.optJSONObject(i);
								if (data1 != null) {
									SourceSite source = new SourceSite(
											data1.optString("site_name")
											, data1.optString("sid")
											, data1.optString("site")
											, data1.optString("last_chapter_title")
											, data1.optInt("chapter_count")
											, data1.optInt("update_time"));
									// Entries failing isValid are skipped, so the list may end up
									// shorter than the response, even empty.
									if (source.isValid()) {
										array.add(source);
									}
								}
							}
							return array;
						}
					}
				} catch (Exception e) {
					LogUtil.logException(TAG, e);
				}
				// Reached on a non-zero errno, fewer than two sources, or any parse exception.
				return null;
			}
		},300);
	}

	/**
	 * Builds the suggestion adapter once, only after data has been parsed, and makes the
	 * suggestion section visible.
	 */
	private void showSuggestBooks() {
		if (suggestData == null || suggestData.size() == 0 || suggestAdapterReady) {
			return;
		}
		suggestAdapterReady = true;
		suggestAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				if (suggestData == null) {
					return 0;
				}
				int size = suggestData.size();
				// getCount also wraps the offset, so getSuggest and the click handler see the
				// reset value after the list recounts.
				if(suggestOffset!=0 && suggestOffset >= size) {
					suggestOffset = 0;
				}
				// Shows at most three books from the offset. Example with 5 books: offset 3 gives
				// iEnd = min(6, 5) = 5 and a count of 2.
				int iEnd = suggestOffset + 3 > size ? size : suggestOffset + 3;
				return iEnd - suggestOffset > 0 ? iEnd - suggestOffset : 0;
			}

			@Override
			public Object getItem(int i) {
				return getSuggest(i);
			}

			public RecommendedBook getSuggest(int i) {
				// Positions are shifted by the current offset before indexing; anything past the
				// data gives null.
				if (suggestOffset + i >= suggestData.size() || suggestOffset + i < 0) {
					return null;
				}
				return suggestData.getBook(suggestOffset + i);
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public View getView(int i, View convertView, ViewGroup viewGroup) {
				RecommendedBook book = getSuggest(i);
				SuggestViewHolder holder = null;
				if (book == null) {
					return null;
				}
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_endpage_suggest_book, viewGroup, false);
					holder = new SuggestViewHolder();
					holder.coverImage = (ImageView) convertView.findViewById(R.id.imageview_cover);
					holder.nameText = (TextView) convertView.findViewById(R.id.textview_name);
					convertView.setTag(holder);
				}
				if (holder == null) {
					holder = (SuggestViewHolder) convertView.getTag();
				}
				ImageLoader.getInstance().display(book.getCover(), holder.coverImage, ImageOptions.defaultOptions);
				holder.nameText.setText(book.getName());
				
				// Each item gets layout weight 1, so items share the parent's spare space equally
				// along its orientation.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				convertView.setLayoutParams(lp);
				return convertView;
			}

			class SuggestViewHolder {
				ImageView coverImage;
				TextView nameText;
			}
		};
		suggestList.setAdapter(suggestAdapter);
		suggestList.setOnItemClickListener(new FixedListView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int i) {
				// Maps the tapped position to the data index using the offset of the page on
				// screen.
				int index = suggestOffset + i;
				if (suggestData == null || index < 0 || index >= suggestData.size()) {
					return;
				}
				RecommendedBook book = suggestData.getBook(index);
				if (getContext() instanceof Activity) {
					Analytics.onEvent(getContext(), "huanyuan007");
					// Opens the book's intro page, tagged with "endpage-suggest" as where it came
					// from.
					BookIntroPage.start((Activity) getContext(), book.getId(), "endpage-suggest");
				}
			}
		});
		suggestLayout.setVisibility(View.VISIBLE);
	}

	private void fetchSuggestBooks() {
		// Suggestions already shown are not fetched again.
		if (suggestAdapterReady) {
			return;
		}
		final String bookId = BookCache.currentBookId;
		final String suggestUrl = AppConfig.getInstance().formatUrl("BOOKSUGGESTURL", new Object[]{bookId});
		suggestTask = CachedFetcher.getInstance().fetchAsync(suggestUrl, new CachedFetcher.StringCallback() {
			@Override
			public void onError(String reason) {
				LogUtil.error(TAG, "callSuggest failure:" + reason + ",bookId:"+bookId);
				CachedFetcher.getInstance().removeCached(suggestUrl);
				suggestTask = null;
			}

			@Override
			public void onSuccess(String data) {
				// parse fills the shared suggestData; only a successful parse shows the section.
				if (suggestData.parse(data)) {
					showSuggestBooks();
				}
				suggestTask = null;
			}
		},300);
	}

	// 展示换源对话框
	void showChangeSourceDialog(int msgResId, View.OnClickListener handler) {
		// Confirm runs the given handler; the cancel button gets no handler.
		MessageDialog messageDialog = new MessageDialog(getContext());
		messageDialog.setTitle(getContext().getString(R.string.alert_title));
		messageDialog.setMessage(getContext().getString(msgResId));
		messageDialog.setConfirmButton(R.string.confirm, handler);
		messageDialog.setNegativeButton(getContext().getString(R.string.cancel), null);
		messageDialog.show();
	}
}
