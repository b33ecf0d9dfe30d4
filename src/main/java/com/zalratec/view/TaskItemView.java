/*
 * Builds one row view for a reading task: it inflates the row layout, fills in the task name and
 * reward text, and styles the status area from the task's progress. The constructor does all the
 * binding, so getView returns the same finished view on every call, and the row does not change if
 * the task changes later.
 */
package com.zalratec.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalratec.control.TaskManager;
import com.zalratec.database.ReadingTask;
import com.suku.book.R;

public class TaskItemView {
	private Context context;
	RelativeLayout taskView;
	TextView statusText;
	TextView expText;

	public TaskItemView(Context context, ReadingTask task) {
		this.context = context;
		bind(task);
	}

	@SuppressLint("InflateParams")
	private void bind(ReadingTask task) {
		// Inflated without a parent, so the row's own layout params apply only once a caller adds
		// it to a container.
		taskView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.listview_item_task, null);
		TextView taskName = (TextView) taskView
				.findViewById(R.id.text_view_task_name);
		taskName.setText(task.getTaskName());
		expText = (TextView) taskView
				.findViewById(R.id.text_view_task_exp);
		// The reward text indexes TaskManager.rewardUnits by task id, so every task id must be a
		// valid index into that array.
		expText.setText("+" + task.getReaderId() + "经验"
				+ TaskManager.rewardUnits[task.getId()]);
		statusText = (TextView) taskView
				.findViewById(R.id.text_view_task_status);
		updateStatus(task);
	}

	private void updateStatus(ReadingTask task) {
		Resources res = context.getResources();
		int orange = res.getColor(R.color.orange);
		// A completed task only turns the reward text orange and leaves the status view as the
		// layout defines it.
		if (task.isCompleted()) {
			expText.setTextColor(orange);
			return;
		}
		if (task.getTargetCount() <= 1) {
			statusText.setText(context.getString(R.string.task_status_todo));
			statusText.setTextColor(res.getColor(R.color.gray));
			statusText.setBackgroundResource(R.drawable.background_border_gray);
		} else {
			// Progress reads done / target with only the done count in orange; for example, 3 done
			// of 5 shows 3 / 5. INCLUSIVE_EXCLUSIVE keeps the appended text outside the orange
			// span.
			SpannableStringBuilder sb = new SpannableStringBuilder(String
					.valueOf(task.getCompleteTime()));
			ForegroundColorSpan span = new ForegroundColorSpan(orange);
			sb.setSpan(span, 0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			sb.append(" / ");
			sb.append(String.valueOf(task.getTargetCount()));
			statusText.setText(sb);
			statusText.setTextColor(res.getColor(R.color.gray));
			// A zero color is fully transparent, so the status text has no background.
			statusText.setBackgroundColor(0);
		}
	}

	public View getView() {
		return taskView;
	}
}
