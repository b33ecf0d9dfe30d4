/*
 * Shows one category, passed in the "book_category" argument, as a list. Each row is a
 * second-level category with a title and a grid of item names. Every row's grid sends clicks back
 * to this fragment. onItemClick then opens BookTagsListActivity with the item's name as query and
 * name, plus the item itself. The argument must be present (BookCategoryActivityV2 supplies it);
 * without it, getArguments() returns null and onCreateView fails.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.suku.book.R;

import java.util.List;

import unnamed.ConfigProto;

/** 书籍分类 */
public class BookCategoryFragment extends Fragment implements AdapterView.OnItemClickListener{

	private View 					rootView		= null;
	protected ListView 				listView 		= null;
	private BookCategoryFragment.CategoryAdapter	categoryAdapter;
	private ConfigProto.Category	category;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_list, container, false);

		listView = (ListView)rootView.findViewById(R.id.list_view);

		// No null check is made here; a null category only yields an empty list, through
		// CategoryAdapter.getCount.
		category = (ConfigProto.Category)getArguments().getSerializable("book_category");
		categoryAdapter = new CategoryAdapter(getActivity(),category);
		listView.setAdapter(categoryAdapter);

		return rootView;
	}


	@Override
	public void onItemClick(AdapterView<?> p, View v, int position, long itemID) {
		// p is the inner grid whose adapter is an ItemAdapter, so the position maps to a
		// BookListItemInfo through getItemAt.
		ConfigProto.BookListItemInfo item = (ConfigProto.BookListItemInfo)p.getItemAtPosition(position);
		String query = item.getItemname();
		String name = query;
		Intent intentAction = new Intent(getActivity(), BookTagsListActivity.class);

		intentAction.putExtra("query", query);
		intentAction.putExtra("name", name);

		// The whole item goes along too, so the target screen gets more than the name.
		intentAction.putExtra("item",item);

		startActivity(intentAction);
	}

	/**
	 * Adapter for one row's grid over a flat item list; a null list gives a count of 0.
	 */
	private class ItemAdapter extends BaseAdapter{

		List<ConfigProto.BookListItemInfo>	items;
		public ItemAdapter(List<ConfigProto.BookListItemInfo> items){
			this.items = items;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public ConfigProto.BookListItemInfo getItemAt(int position){
			// Returns null for a null list; an out-of-range position on a real list throws.
			return items == null ? null : items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null){
				// Inflated without a parent, so the root layout parameters from the XML are not
				// applied to the cell.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gridview_item_category ,null);
			}

			TextView textView = (TextView)(convertView.findViewById(R.id.category_grid_view_button));
			ConfigProto.BookListItemInfo item =  this.items.get(position);
			textView.setText(item.getItemname());

			return convertView;
		}
	}

	/**
	 * One list row per second-level category of the fragment's category.
	 */
	public   class CategoryAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ConfigProto.Category category;

		public CategoryAdapter(Context context,ConfigProto.Category	category) {
			this.context = context;
			this.category = category;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null category yields an empty list instead of failing.
			return this.category == null ? 0 : this.category.getSecondcategoryCount();
		}

		@Override
		public Object getItem(int position) {
			return this.getSecondCategory(position);
		}

		public ConfigProto.Category2 getSecondCategory(int position){
			return (ConfigProto.Category2) this.category.getSecondcategoryList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				// View-holder pattern: the child views are looked up once per inflated row and
				// stored in its tag; recycled rows reuse the stored holder.
				convertView = this.inflater.inflate(R.layout.listview_item_category_list, parent,false);
				holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.category_list_text_list_type);
				holder.gridView = (GridView)convertView.findViewById(R.id.category_list_grid_view);
				holder.divider = convertView.findViewById(R.id.top_divider);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			ConfigProto.Category2 category = this.getSecondCategory(position);
 			holder.titleView.setText(category.getName());

			// A fresh ItemAdapter is built on every bind because a recycled row may now show a
			// different second-level category.
			holder.gridView.setAdapter(new ItemAdapter(category.getCategoryitemsList()));

			// Every row's grid points at the fragment, so all item clicks go through onItemClick
			// above.
			holder.gridView.setOnItemClickListener(BookCategoryFragment.this);

			return convertView;
		}

		private class ViewHolder{
			GridView 		gridView;
			TextView 		titleView;
			View 			divider;
		}
	}


}
