/*
 * Shows a scrollable list of ranking lists for one category label, each row holding the list's
 * name, a grid of its books and a "more" link. onCreateView builds the list with an empty adapter,
 * reads the label from the fragment's arguments, adds a footer, and then asks BookListRepository
 * for the lists. When a non-null result arrives, the fragment and the adapter both store it and
 * the rows are redrawn. Tapping a book opens either the author detail screen or the book intro
 * page, depending on the list's type, and "more" opens BookListActivity for that list.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.control.BookListRepository;
import com.suku.book.R;
import com.utils.ImageLoader2;

import java.util.List;

import unnamed.AppConfig;
import unnamed.ImageOptions;
import unnamed.TopListMessage;
import unnamed.TopListMessage.BookInfo;
import unnamed.TopListMessage.TopList;
import unnamed.TopListMessage.TopListCategory;

public class TopListFragment extends Fragment implements AdapterView.OnItemClickListener{

	protected ListView listView = null;
    /**
     * Null until the first successful fetch. TopListAdapter keeps its own reference, and onSuccess
     * updates both.
     */
    private TopListMessage.TopListCategory topLists;
	private TopListAdapter adapter;
	/**
	 * Sent to the repository and compared with "chubanwu" by the "more" link. The initial value is
	 * always replaced in onCreateView before any fetch.
	 */
	private String label = "nanshengxiang";
	private AsyncTask loadTask = null;
    private View rootView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_list, container, false);
		listView = (ListView) rootView.findViewById(R.id.list_view);

		// On the first creation topLists is still null, so getCount returns 0 and the list starts
		// empty until loadTopLists succeeds.
		adapter = new TopListAdapter(getActivity(), topLists);
		listView.setAdapter(adapter);
		// Must be read before loadTopLists, which passes the label to the repository. The fragment
		// therefore needs arguments carrying a "label" entry.
		label = getArguments().getString("label");
		
        addStatementFooter();
		loadTopLists();
		return rootView;
	}

    /**
     * Appends a footer row below the lists that opens ReaderWebActivity with the statement title
     * and the statement URL from AppConfig.
     */
    private void addStatementFooter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View bottomLayout = inflater.inflate(R.layout.layout_bottom_statement, listView, false);
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ReaderWebActivity.class)
                        .putExtra("title", getString(R.string.statement))
                        .putExtra("url", AppConfig.getInstance().getStatementUrl()));
            }
        });
        listView.addFooterView(bottomLayout);
    }

	/**
	 * Requests the category with the fixed arguments (label, 0, 0, callback, 0). A null result or
	 * an error leaves the current rows unchanged, so a failed first load shows only the footer.
	 */
	private void loadTopLists() {
		loadTask = BookListRepository.getInstance()
        	.fetchTopCategory(label, 0, 0, new BookListRepository.TopCategoryCallback() {
						
						@Override
						public void onSuccess(TopListCategory topLists) {
							if (topLists != null) {
								TopListFragment.this.topLists = topLists;
								adapter.setTopLists(topLists);
								adapter.notifyDataSetChanged();
							}
						}
						
						@Override
						public void onError(String error) {
							
						}
					}, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Registered on each row's GridView rather than on listView, so parent is the grid and
		// getItemAtPosition returns the BookInfo from BookGridAdapter.getItem.
		BookIntroPage.start(getActivity(), ((BookInfo)parent.getItemAtPosition(position)).getId(), "toplist");
	}
	
	/**
	 * Provides one row per TopList in the category, using the list's position as its id.
	 */
	public class TopListAdapter extends BaseAdapter {
		private final String className = TopListAdapter.class.getName();
		
		private Context context;
		private LayoutInflater inflater;
		private TopListCategory topLists = null;

		public TopListAdapter(Context context, TopListCategory topLists) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.topLists = topLists;
		}
		
		public void setTopLists(TopListCategory topLists) {
			this.topLists = topLists;
		}

		@Override
		public int getCount() {
			return topLists == null ? 0 : topLists.getToplistsCount();
		}

		@Override
		public Object getItem(int position) {
			return getTopList(position);
		}
		
		public TopList getTopList(int position) {
			// Assumes topLists is non-null. It is only reached for positions below getCount, which
			// is 0 while topLists is null.
			return topLists.getToplistsList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SectionViewHolder viewHolder = null;
			// A new row is inflated and its child views are cached in a holder. A recycled row
			// reuses the holder stored in its tag.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.listview_item_top_list, parent, false);
				viewHolder = new SectionViewHolder();
				viewHolder.listTypeText = (TextView) convertView.findViewById(R.id.top_list_text_list_type);
				viewHolder.gridView = (GridView) convertView.findViewById(R.id.top_list_grid_view);
				viewHolder.moreLayout = convertView.findViewById(R.id.top_list_layout_more);
				viewHolder.moreText = (TextView) convertView.findViewById(R.id.top_list_text_view_more);
				viewHolder.divider = convertView.findViewById(R.id.top_divider);
				
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (SectionViewHolder) convertView.getTag();
			}
			
			final TopList topList = getTopList(position);
            List<BookInfo> books = topList.getBooksList();
            final String listName = topList.getListname();
            final String listId = topList.getListid();
            
			viewHolder.listTypeText.setText(listName);
			// A fresh grid adapter is set on every bind because a recycled row may still show
			// another list's books.
			viewHolder.gridView.setAdapter(new BookGridAdapter(context, books));
			
			// Lists of type "1" open AuthorDetailActivity with the tapped book's fields, and the
			// others go to the fragment's onItemClick. A listener is set in both branches so a
			// recycled row never keeps the previous row's behaviour.
			if ("1".equals(topList.getListtype())) {
				viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						BookInfo bookInfo = (BookInfo)parent.getItemAtPosition(position);
						AuthorDetailActivity.start(context, bookInfo.getCover(), bookInfo.getName(), bookInfo.getAuthor(), bookInfo.getClassify(), bookInfo.getDesc());
					}
				});
			}
			else {
				viewHolder.gridView.setOnItemClickListener(TopListFragment.this);
			}
			
			viewHolder.moreText.setText(R.string.toplist_label_more);
			// Captures this row's listName, listId and topList, so each row's "more" link opens
			// its own list.
			viewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent intent = new Intent(context, BookListActivity.class);
					
					Bundle bundle = new Bundle();
					bundle.putString("name", listName);
					bundle.putString("query", listId);
					
					// Both flags are added only when true. Example: label "chubanwu" with list
					// type "1" puts isPublishList and isAuthorList into the bundle.
					if ("chubanwu".equals(label)) {
						bundle.putBoolean("isPublishList", true);
					}
					if ("1".equals(topList.getListtype())) {
						bundle.putBoolean("isAuthorList", true);
					}
					
					intent.putExtra("bundle", bundle);
					context.startActivity(intent);
                }
            });
			
			return convertView;
		}

		private class SectionViewHolder {
			TextView listTypeText;
			GridView gridView;
			View moreLayout;
			TextView moreText;
			View divider;
		}
	}
	
	/**
	 * Feeds one list's books into a row's grid, showing each book's name and cover.
	 */
	private class BookGridAdapter extends BaseAdapter {
		private final String className = BookGridAdapter.class.getName();
		
		private List<BookInfo> books;
		private Context context;
		private LayoutInflater inflater;
		
		public BookGridAdapter(Context context, List<BookInfo> books) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.books = books;
		}
		
		@Override
		public int getCount() {
			// The books list must be non-null. An empty list gives an empty grid.
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookItemViewHolder viewHolder = null;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.gridview_item_top_list, parent, false);
				viewHolder = new BookItemViewHolder();
				viewHolder.bookName = (TextView) convertView.findViewById(R.id.top_list_book_name_in_grid_view);
				viewHolder.cover = (ImageView) convertView.findViewById(R.id.top_list_cover_in_grid_view);
				
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (BookItemViewHolder) convertView.getTag();
			}
			
			BookInfo book = (BookInfo)getItem(position);
			viewHolder.bookName.setText(book.getName());
			// The cover is loaded through ImageLoader2 with the shared default options, into the
			// holder's ImageView, which may be a recycled one.
			ImageLoader2.getInstance().displayImage(book.getCover(),
					viewHolder.cover, ImageOptions.defaultOptions);
			
			return convertView;
		}
		
		private class BookItemViewHolder {
			TextView bookName;
			ImageView cover;
		}
	}
}
