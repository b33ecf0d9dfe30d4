/*
 * Shows the account's level page: the avatar, name, level, experience toward the next level with a
 * progress bar, and title, followed by which perks are unlocked and a filtered list of tasks.
 * initStatusBar runs right after setContentView and reads the view fields marked with @InjectView.
 * All values are read once from the UserInfoManager account at creation.
 */
package com.zalratec.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.control.CreditLevels;
import com.zalratec.control.TaskManager;
import com.zalratec.control.UserInfoManager;
import com.zalratec.database.ReadingTask;
import com.zalratec.view.TaskItemView;
import com.suku.book.R;

import java.util.Arrays;
import java.util.List;

import unnamed.ImageOptions;
import unnamed.UserAccount;

public class PersonalLevelActivity extends BaseActivity {
	
	@InjectView(viewId = R.id.img_view_personal)
	private ImageView avatarView;
	@InjectView(viewId = R.id.text_view_level)
	private TextView levelText;
	@InjectView(viewId = R.id.text_view_title)
	private TextView titleText;
	@InjectView(viewId = R.id.text_view_name)
	private TextView nameText;
	@InjectView(viewId = R.id.text_view_exp)
	private TextView expText;
	@InjectView(viewId = R.id.progress_level)
	private ProgressBar levelProgress;
	@InjectView(viewId = R.id.text_view_power_bookshelf_capacity)
	private TextView bookshelfCapacityText;
	@InjectView(viewId = R.id.text_view_power_bookshelf_capacity)
	private TextView bookshelfGainText;
	@InjectView(viewId = R.id.text_view_power_bookshelf_capacity_name)
	private TextView bookshelfCapacityNameText;
	@InjectView(viewId = R.id.text_view_power_post)
	private TextView postPowerText;
	@InjectView(viewId = R.id.text_view_power_post_request)
	private TextView postRequestText;
	@InjectView(viewId = R.id.layout_task)
	private ViewGroup taskContainer;
	
	/**
	 * Task ids to list; Arrays.binarySearch needs this array in ascending order, so any new id
	 * must keep it sorted.
	 */
	private static final int[] levelsShown = { 0, 2, 4 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_level);
		initStatusBar();
	}
	
	private void initStatusBar() {
		findViewById(R.id.text_view_desc).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActivity(PersonalLevelDescActivity.class);
			}
		});
		
		UserAccount UserAccount = UserInfoManager.getInstance().getUserInfo();
		ImageLoader.getInstance().displayImage(UserAccount.getHeadImg(), avatarView, ImageOptions.defaultHeadOptions);
		nameText.setText(UserAccount.getDisplayName());
		int exp = UserAccount.getExp();
		int nextLevelExp = UserAccount.getExpForNextLevel();
		levelText.setText("LV." + UserAccount.getLevel());
		// The span is set before the appends, and SPAN_INCLUSIVE_EXCLUSIVE does not extend over
		// text added at its end, so only the current experience turns orange and " / next" keeps
		// the default color.
		SpannableStringBuilder builder = new SpannableStringBuilder(String.valueOf(exp));
		builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, builder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		builder.append(" / ");
		builder.append(String.valueOf(nextLevelExp));
		expText.setText(builder);
		// The float ratio is truncated to a percentage: an experience of 45 out of 60 gives 0.75 ×
		// 100 = 75.
		levelProgress.setProgress((int) (((float)exp / (float)nextLevelExp) * 100f));
		titleText.setText("称号 : " + UserAccount.getTitle());
		int grayColor = getResources().getColor(R.color.gray);
		int orange = getResources().getColor(R.color.orange);
		// Below level 2 both posting rows turn gray and show the lock text; below level 5 the
		// bookshelf capacity row shows the auto-transfer lock text. At higher levels the layout's
		// own text stays.
		if (UserAccount.getLevel() < 2) {
			postPowerText.setTextColor(grayColor);
			postPowerText.setText(R.string.personal_power_lock);
			postRequestText.setTextColor(grayColor);
			postRequestText.setText(getString(R.string.personal_power_lock));
		}
		if (UserAccount.getLevel() < 5) {
			bookshelfCapacityText.setTextColor(grayColor);
			bookshelfCapacityText.setText(getString(R.string.personal_power_auto_trans_lock));
		}
		// The step that CreditLevels returns for the current level is shown as the number of books
		// already added.
		int step = CreditLevels.getLevelStep(UserAccount.getLevel());
		bookshelfCapacityNameText.setText("每级书架容量+5");
		bookshelfGainText.setText("已增加" + step + "本");
		bookshelfGainText.setTextColor(orange);
		showTaskRows();
	}
	
	/**
	 * Clears the container first, so a second call does not duplicate rows, then adds only the
	 * tasks whose id appears in levelsShown.
	 */
	private void showTaskRows() {
		taskContainer.removeAllViews();
		List<ReadingTask> tasks = TaskManager.getInstance().getAllTasks();
		for (int i = 0; i < tasks.size(); i++) {
			ReadingTask task = tasks.get(i);
			int position = Arrays.binarySearch(levelsShown, task.getId());
			if (position >= 0) {
				taskContainer.addView(new TaskItemView(this, task).getView());
			}
		}
	}
	

}
