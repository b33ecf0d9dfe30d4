/*
 * Shows a list of nearby users fetched through CachedFetcher, where each row has a head image,
 * name, distance and a short summary of that user's books. setupViews shows the waiting dialog,
 * then starts the list request; loadListener parses the response into nearbyBookList, which the
 * adapter reads directly. The overflow button offers "clear", either in a popup list on API 11 and
 * up or in a confirmation dialog on older versions. Confirming sends the clear request, and a
 * successful clear closes the activity. Both request tasks are kept so onDestroy can cancel any
 * that are still running.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.control.CachedFetcher;
import com.zalratec.widget.MessageDialog;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.ScrollAwareAdapter;
import com.zalratec.widget.SimpleActionBar;
import com.suku.book.R;
import com.utils.TaskUtils;

import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.ImageOptions;
import unnamed.ResponseParsers;

public class NearbyActivity extends BaseActivity {

	private NearbyAdapter listAdapter = null;

	/**
	 * A successful clear closes the screen; on error the screen stays open and a network toast is
	 * shown.
	 */
	private CachedFetcher.StringCallback clearListener = new CachedFetcher.StringCallback() {
		@Override
		public void onSuccess(String url) {
			loadingDialog6.hide();
			NearbyActivity.this.finish();
		}

		@Override
		public void onError(String url) {
			loadingDialog6.hide();
			Toast.makeText(NearbyActivity.this, R.string.err_net, Toast.LENGTH_SHORT).show();
		}
	};
	
	private ErrorView errorView = null;
	
	private CachedFetcher.StringCallback loadListener = new CachedFetcher.StringCallback() {
		@Override
		public void onSuccess(String url) {

			// Only a successful parse refreshes the list.
			if(nearbyBookList.parse(url))//解析成功
			{
				errorView.hideError();
				listAdapter.notifyDataSetChanged();
			}
			else//解析失败
			{
				// On a failed parse the list is emptied and the cached response is dropped, so the
				// next load fetches again instead of reusing the bad data. The key must be built
				// exactly as in setupViews to match that entry.
				nearbyBookList.clear();
				errorView.setText(getString(R.string.shelf_data_progress_error));
				errorView.showError();
				
				
				String refreshUrl = AppConfig.getInstance().formatUrl("NEARBYURL", new Object[]{page, pageSize});
				refreshUrl = TaskUtils.buildRequestUrl(refreshUrl, "get_nearby", page, pageSize);
				CachedFetcher.getInstance().removeCached(refreshUrl);
			}
			loadingDialog6.hide();
		}

		@Override
		public void onError(String url) {
			loadingDialog6.hide();
			errorView.setText(getString(R.string.shelf_data_progress_error));
			errorView.showError();
		}
	};
	

	
	private ListView listView = null;
	private AsyncTask clearTask = null;
	private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// ListPopupWindow exists only from API 11, so older devices fall back to the
        	// confirmation dialog.
        	if(Build.VERSION.SDK_INT>=11)//高版本
    		{
    			toggleMorePopup();
    		}
        	else//低版本
        	{
        		showClearDialog();
        	}
        }
    };
	private View moreButton = null;
	private ListPopupWindow popupMenu;
	private AsyncTask loadTask = null;
	/**
	 * Shared by loadListener and NearbyAdapter; it is created in setupViews before the adapter is
	 * attached.
	 */
	private ResponseParsers.NearbyUserList nearbyBookList = null;
	
	private SimpleActionBar actionBar = null;
	private WaitingDialog loadingDialog6 = null;
	private MessageDialog clearDialog;
	
	/**
	 * Both values go into the request URL and into the cache key that a failed parse removes.
	 */
	private int page = 0;
	private int pageSize = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		
		prepare();
		
		initStatusBar();//初始化控件
		setupViews();//初始化页面
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only tasks that are still running are cancelled, so a callback cannot reach views of a
		// destroyed activity.
		if (!TaskUtils.isFinished(clearTask)) {
			clearTask.cancel(true);
		}
		if (!TaskUtils.isFinished(loadTask)) {
			loadTask.cancel(true);
		}

		if (loadingDialog6 != null) {
			// Dismissed so the dialog's window does not outlive the activity.
			loadingDialog6.dismiss();
		}

		release();
	}
	
	private void prepare(){}
	private void release(){}
	
	/**
	 * Must run before setupViews, which uses the action bar and list view found here.
	 */
	private void initStatusBar(){
		actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
		listView = (ListView) findViewById(R.id.list_view_nearby);
	}
	
	private void setupViews(){
		actionBar.setMoreBtnOnClickListener(moreClickListener);
		moreButton = actionBar.getActionBarMoreBtn();
		// Created before either request starts, because both listeners hide it.
		loadingDialog6 = new WaitingDialog(this);
		nearbyBookList = new ResponseParsers.NearbyUserList();

		listAdapter = new NearbyAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

				ResponseParsers.NearbyUserList.NearbyUser user = (ResponseParsers.NearbyUserList.NearbyUser) listAdapter.getItem(position);
				
				Intent intent = new Intent(NearbyActivity.this, NearbyBookshelfActivity.class);
				intent.putExtra("uid", user.getUid());
				intent.putExtra("name", user.getDisplayName());
				intent.putExtra("head", user.getHeadImg());
				intent.putExtra("exp", user.getExp());
				startActivity(intent);
			}
		});
		errorView = new ErrorView(this);
		
		loadingDialog6.setMessage(getString(R.string.shelf_location_progress_msg));
		// The dialog is shown here and hidden by loadListener when the list request ends.
		loadingDialog6.show();//开始加载
		String url = AppConfig.getInstance().formatUrl("NEARBYURL", new Object[]{page, pageSize});
		// The task is kept so onDestroy can cancel it.
		loadTask = CachedFetcher.getInstance().fetchAsync(TaskUtils.buildRequestUrl(url, "get_nearby", page, pageSize), loadListener, 1);
	}
	
	private void requestClearNearby() {// 清除历史
		String url = AppConfig.getInstance().getUrl("NEARBY_CLEAR_URL");
		clearTask = CachedFetcher.getInstance().fetchAsync(TaskUtils.buildRequestUrl(url, "clear_nearby"), clearListener, 1);
	}
	
	private void toggleMorePopup() {
		// The popup is built lazily on first use; later clicks only toggle whether it is showing.
		if(popupMenu == null){
			popupMenu = new ListPopupWindow(this);
			ArrayList<String> optionList = new ArrayList<String>();
			optionList.add(getString(R.string.shelf_location_clear));
			popupMenu.setAdapter(new PopupMenuAdapter(optionList));
			popupMenu.setModal(true);
			popupMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupMenu.setContentWidth(getResources().getDimensionPixelSize(R.dimen.popmenu_item_width));
			popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupMenu.setAnchorView(moreButton);
			popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1,
						int position, long arg3) {
					// Only one option is added, so position 0, clear, is the only case that acts.
					switch(position){
                        default:
                            break;
					case 0://clear
						popupMenu.dismiss();
						loadingDialog6.setMessage(getString(R.string.shelf_location_clear_text));
						loadingDialog6.show();//开始加载
						requestClearNearby();
						break;
					}
				}
				
			});
		}
		
		if(popupMenu.isShowing())
		{
			popupMenu.dismiss();
		}
		else{
			popupMenu.show();
		}
	}
	
	private void showClearDialog(){
		// Built once and reused, and shown only when it is not already on screen.
		if(clearDialog == null){
			clearDialog = new MessageDialog(this);
			clearDialog.setTitle(R.string.alert_title);
			clearDialog.setMessage(R.string.shelf_location_clear);
			clearDialog.setConfirmButton(R.string.dialog_ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearDialog.dismiss();
					loadingDialog6.setMessage(getString(R.string.shelf_location_clear_text));
					loadingDialog6.show();//开始加载
					requestClearNearby();
				}
			});
		}
		
		if(clearDialog.isShowing() == false){
			clearDialog.show();
		}
	}
	
	/**
	 * Builds a new centered TextView of fixed item height for every row and returns 0 for every
	 * item id.
	 */
	private class PopupMenuAdapter extends BaseAdapter{

		private ArrayList<String> items;
		
		public PopupMenuAdapter(ArrayList<String> items){
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView title = new TextView(NearbyActivity.this);
			title.setText(items.get(position));
			title.setHeight(NearbyActivity.this.getResources().getDimensionPixelSize(R.dimen.popmenu_item_height));
			title.setGravity(Gravity.CENTER);
			return title;
		}		
	}

	/**
	 * Reads nearbyBookList directly, so a successful parse appears after notifyDataSetChanged.
	 */
	class NearbyAdapter extends ScrollAwareAdapter{

		@Override
		public int getCount() {
			return nearbyBookList.size();
		}

		@Override
		public Object getItem(int position) {
			return nearbyBookList.getUser(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ResponseParsers.NearbyUserList.NearbyUser item = (ResponseParsers.NearbyUserList.NearbyUser) getItem(position);
			if(item == null)
				return null;
			
			ViewHolder holder = null;
			
			// The row views are looked up once and kept in the tag for recycled rows.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listview_item_nearby, parent, false);
				holder = new ViewHolder();
				holder.headView = (ImageView) convertView.findViewById(R.id.img_view_head);
				holder.nameView = (TextView) convertView.findViewById(R.id.textview_name);
				holder.distanceView = (TextView) convertView.findViewById(R.id.textview_distance);
				holder.descView = (TextView) convertView.findViewById(R.id.textview_desc);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//填充内容
			holder.nameView.setText(item.getDisplayName());
			holder.distanceView.setText(item.getDistanceText());
			
			ArrayList<String> books = item.getBooks();
			// When books is null or empty, descView is left blank.
			holder.descView.setText("");
			if(books != null && books.size()!=0)//本子不为空
			{
				StringBuilder sb = new StringBuilder();
				boolean truncated = false;
				
				// Titles are joined with commas until adding the next one would push the length
				// past 10, and the count suffix is added after them. Example: "abc", "defg",
				// "hijkl": 3+4=7 fits, giving "abc,defg" (8); 8+5=13 does not, so the text becomes
				// "abc,defg等N本书". The comma is not counted in the check.
				for(int i=0; i<books.size(); i++)
				{
					if((sb.length() + books.get(i).length()) > 10)
					{
						if(i==0)//首本长度超出，则截取首本
						{
							// The first title is only cut here when it alone is longer than 10
							// characters, so it always has at least the 7 characters the substring
							// needs.
							sb.append(books.get(i).substring(0, 7)+"...");//仅显示首本的1~7个字。然后后面的“等xx本书”
						}
						
						sb.append("等");
						sb.append(String.valueOf(item.getBookNum()));
						sb.append("本书");
						holder.descView.setText(sb);
						truncated = true;
						break;
					}
					else
					{
						if(i!=0)
							sb.append(",");
						sb.append(books.get(i));
					}
				}
				
				// When every title fits, the count suffix is still appended.
				if (!truncated) {
					sb.append("等").append(String.valueOf(item.getBookNum()));
					sb.append("本书");
					holder.descView.setText(sb);
				}
			}
			
			//填充头像
			ImageLoader.getInstance().displayImage(item.getHeadImg(), holder.headView,ImageOptions.defaultHeadOptions);
			
			
			return convertView;
		}	
		
		private class ViewHolder {
			ImageView headView;
			TextView nameView;
			TextView distanceView;
			TextView descView;
		}

	}
	
}
