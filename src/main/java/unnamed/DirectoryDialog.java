/*
 * Bottom-sliding dialog for picking a chapter group, shown as a three-column grid with one extra
 * cell at the end for creating a new group. populateDirs rebuilds the dirs list from a
 * ChapterDownloadQueue and is how the dialog reaches the screen, because show() is overridden to
 * do nothing. Tapping a group passes its id to OnDirSelectedListener. The extra cell and the
 * new-dir button both open an input dialog; the entered name goes through DirectoryMap to get an
 * id, which then reaches the same listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalratec.control.BookshelfController.BookshelfItem;
import com.zalratec.control.DirectoryMap;
import com.zalratec.widget.CoverGridDrawable;
import com.zalratec.widget.GridView;
import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.ChapterDownloadQueue.ChapterGroup;
import unnamed.InputDialog.InputListener;

import java.util.ArrayList;
import java.util.List;

public class DirectoryDialog extends BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private View newDirButton;
	private GridView gridView;
	private OnDirSelectedListener selectListener;
	/**
	 * Backs the grid: adapter positions 0 to size-1 map straight onto this list, and position size
	 * is the create cell.
	 */
	private List<ChapterGroup> dirs = new ArrayList<ChapterGroup>();
	
	public DirectoryDialog(Context context, OnDirSelectedListener listener)
	{
		super(context,R.style.CustomDialog);
		selectListener = listener;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Dims the content behind to half, unlike AnimatedDialog, which uses 0.
        wlp.dimAmount=0.5f;
        onWindowAttributesChanged(wlp);
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setWindowAnimations(R.style.BottomPopupAnimation);
    }
	
	protected void initViews()
	{ 
		  setContentView(R.layout.dialog_dir_manager);
		  gridView = (GridView)findViewById(R.id.grid_view_dir_list);
	      newDirButton = (View)findViewById(R.id.tv_new_dir);
	      newDirButton.setOnClickListener(this);
	      gridView.setOnItemClickListener(this);
	      gridView.setAdapter(new DirAdapter());
	      gridView.setNumColumns(3);
	      // A tap on the background view outside the grid closes the dialog.
	      findViewById(R.id.dialog_bg).setOnClickListener(new View.OnClickListener()
	      {
			
			@Override
			public void onClick(View v)
			{
			    if(isShowing())
			    {
			        dismiss();
			    }
			}
	      });
	}
    
    
    
    /**
     * Reads dirs through getDirCount and getDirAt on every call, so the grid shows whatever
     * populateDirs last put in the list.
     */
    private class DirAdapter extends BaseAdapter
    {
    	@Override
		public Object getItem(int position)
		{
			return getDirItem(position);
		}
		@Override
		public int getCount()
		{
			// One more than the number of groups, to make room for the create cell: 3 groups give
			// 4 cells, and position 3 is the create cell.
			return getDirCount() + 1;
		}
		public ChapterGroup getDirItem(int position)
		{
			// The create cell has no group behind it, so it yields null.
			if(position == getDirCount())
				return null;
			else
				return getDirAt(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A recycled view is reused only if its tag is a ViewHolder; otherwise a fresh cell is
			// inflated and tagged.
			if ( convertView == null || !(convertView.getTag() instanceof ViewHolder) )
			{
				View v = getLayoutInflater().inflate(R.layout.listview_item_dir_manager, parent, false);
				holder = new ViewHolder();
				holder.cover = (ImageView)v.findViewById(R.id.dir_cover);
				holder.name = (TextView)v.findViewById(R.id.tv_dir_name);
				holder.bookCount = (TextView)v.findViewById(R.id.tv_dir_book_num);
				v.setTag(holder);
				convertView = v;
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			if(position==getDirCount())// 最后一格为新建
			{
				holder.cover.setScaleType(ImageView.ScaleType.CENTER);
				holder.cover.setImageDrawable(getContext().getResources().getDrawable(R.drawable.plus));
				// Drops any display task ImageLoader holds for this ImageView before the cell
				// shows the plus icon.
				ImageLoader.getInstance().cancelDisplayTask(holder.cover);
				holder.cover.setBackgroundResource(R.color.bookshelf_background);
				// Made INVISIBLE rather than GONE, so the create cell keeps the same size as the
				// group cells.
				holder.name.setVisibility(View.INVISIBLE);
				holder.bookCount.setVisibility(View.INVISIBLE);
			}
			else
			{
				ChapterGroup dir = getDirAt(position);
				if(dir==null)
				{  
					return null;
				}
				holder.name.setText(dir.getName());
				// Uses the fixed GlobalConfig.defaultLocale so the number does not follow the
				// device locale; a group of 5 gives 共5本.
				holder.bookCount.setText(String.format(GlobalConfig.defaultLocale, "共%d本", dir.getSize()));
				holder.name.setVisibility(View.VISIBLE);
				holder.bookCount.setVisibility(View.VISIBLE);
				
				// draw cover
				final CoverGridDrawable d = new CoverGridDrawable();
				Context context = DirectoryDialog.this.getContext();
	            int bgw = context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundWidthForGrid);
	            int bgh = context.getResources().getDimensionPixelSize(R.dimen.SplitImgBackgroundHeightForGrid);
	            int cdw = context.getResources().getDimensionPixelSize(R.dimen.SplitImgChildWidthForGrid);
	            int cdh = context.getResources().getDimensionPixelSize(R.dimen.SplitImgCHildHeightForGrid);
	            // Sets the overall size and the per-cover size from dimension resources before any
	            // bitmap is placed.
	            d.layout(bgw, bgh, cdw, cdh);
				// Walks every item but fills only slots 0 to 3, so a group of 6 books shows its
				// first 4 covers.
				for(int i=0; i<dir.getSize(); i++)
					    {
							BookshelfItem item = dir.getItem(i);
							if (i < 4)
							{
								// A blank cover URL leaves that slot empty.
								if (StringUtils.isBlank(item.meta.getCoverUrl()))
			                    {
									d.setBitmap(i, null);
			                    }
			                    else
			                    {
			                        // On a memory-cache hit the bitmap is placed at once; a miss
			                        // starts an asynchronous load.
			                        Bitmap bmp = ImageLoader.getInstance().getMemoryCache().get(ImageOptions.buildCacheKey(holder.cover, item.meta.getCoverUrl()));
			                        if (bmp == null)
			                        {
			                        	// Copied to a final local because the anonymous listener
			                        	// can only capture final variables.
			                        	final int index=i;
			                            ImageLoader.getInstance().loadImage(item.meta.getCoverUrl(), ImageOptions.defaultOptions, new ImageLoadingListener()
			                            {
			                                @Override
			                                public void onLoadingStarted(String imageUri, View view)
			                                {
			                                    
			                                }
			
			                                @Override
			                                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			                                {
			                                    
			                                }
			
			                                @Override
			                                public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage)
			                                {
			                                	// Fills the slot on this cell's drawable, then asks
			                                	// the grid to rebind so the new bitmap gets drawn.
			                                	d.setBitmap(index, loadedImage);
			                                    notifyDataSetChanged();                                        
			                                }
			
			                                @Override
			                                public void onLoadingCancelled(String imageUri, View view)
			                                {
			                                    
			                                }
			                            });
			                            
			                        }
			                        else
			                        {
			                        	d.setBitmap(i, bmp);
			                        }
			                    }
							}
			            }			
				 holder.cover.setImageDrawable(d);
				 // postInvalidate queues a redraw and may be called from any thread.
				 holder.cover.postInvalidate();
			}
			return convertView;
		}
		
		class ViewHolder
		{
			public TextView name;
			public ImageView cover;
			public TextView bookCount;
		}
    }    
	@Override
	public void onClick(View v)
	{
		  switch (v.getId())
          {
              case R.id.tv_new_dir:
                  showCreateDirDialog();
                  // Logs an analytics event after the input dialog has been opened.
                  Analytics.logEvent(getContext(),"shujia023");
                  break;
              default:
                  break;
          }	
	}
 
	/**
	 * Example: if hasItems(1) is false and the queue holds groups 2 (4 items), 3 (2 items) and 5
	 * (0 items), dirs becomes [0, 1, 2] and the grid has 4 cells.
	 */
	public void populateDirs(ChapterDownloadQueue queue)
	{
			// A null queue leaves both the list and the dialog's visibility unchanged.
			if ( queue == null ) return;
			dirs.clear();
			// The first entry is always group 0, built from the queue's loose items.
			dirs.add(new ChapterGroup(0, queue.getLooseItems()));
			// Group 1 is added as an empty placeholder when the queue has no items for it.
			if ( !queue.hasItems(1) )
				dirs.add(new ChapterGroup(1, null));
			for (int i = 0; i < queue.groupCount(); i++)
			{
				ChapterGroup dir = queue.getGroup(i);
				// Null or empty groups are skipped, and so is group 3 below.
				if ( dir == null || dir.getSize() == 0 )
				{
					continue;
				}
				
				if ( dir.getId() == 3 )
				{
					continue;
				}
				dirs.add(dir);
			}
			// Calls super.show() because this class's own show() does nothing.
			super.show();
	}
	private int getDirCount()
	{
		return dirs == null ? 0 : dirs.size();
	}
    
	private ChapterGroup getDirAt(int pos)
	{
		// Out-of-range positions, including the create cell's, return null.
		if (pos < 0 || pos >= dirs.size())
			return null;
		return dirs.get(pos);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// With no listener set, every cell tap is ignored, the create cell included.
		if (selectListener == null)
			return;
		if ( position == getDirCount() )
		{
			showCreateDirDialog();
		}
		else
		{
			// Passes the stored group id, not the grid position.
			int dirId = getDirAt(position).getId();
			selectListener.onDirSelected(dirId);
		}
	}
	
    public void showCreateDirDialog()
    {
        DialogUtils.showInput(getContext(), R.string.notice_please_input_dir_name, dirNameListener);
    }
    
    /**
     * Empty text, or text of 20 or more characters, shows a toast and returns false, which keeps
     * the input dialog open; a 19-character name passes.
     */
    private InputListener dirNameListener = new InputListener()
    {
        @Override
        public boolean onSubmit(String text)
        {
            if ( TextUtils.isEmpty(text) )
            {
                TaskUtils.showToast(getContext(), R.string.err_dir_name_is_empty);
                return false;
            }
            else if ( text.length() >= 20)
            {
                TaskUtils.showToast(getContext(), R.string.err_dir_name_too_long);
                return false;
            }
            createDir(text);
            return true;
            
        }
    };
    
    public void createDir(String name)
    {
        // A positive id is a usable group. -1 means the name already exists, and any other
        // non-positive value is reported as too long.
        int id = DirectoryMap.getInstance().getOrCreateId(name);
        if ( id <= 0)
        {
        	if ( id == -1)
        	{
        		TaskUtils.showToast(getContext(), R.string.err_dir_name_is_exist);
        	}
        	else
        	{
        		TaskUtils.showToast(getContext(), R.string.err_dir_name_too_long);
        	}
        }
        else
        {
            // The new id is passed on only when a listener is set.
            if (selectListener == null)
                return;
            selectListener.onDirSelected(id);
        }
    }
    // shown only through populateDirs
    @Override
    public void show()
    {
    }
	/**
	 * Receives the chosen group id, whether from an existing cell or from a group just created.
	 */
	public static interface OnDirSelectedListener
	{
		void onDirSelected(int dirId);
	}
}
