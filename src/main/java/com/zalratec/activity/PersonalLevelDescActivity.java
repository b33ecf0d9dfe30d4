/*
 * Fills three tables on the level description screen from static data: titles with their required
 * levels from two string arrays, experience rules from the TaskManager reward tables, and
 * bookshelf perks from CreditLevels.LEVEL_EXP. Each row is followed by a horizontal divider.
 */
package com.zalratec.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;

import com.zalratec.control.CreditLevels;
import com.zalratec.control.TaskManager;
import com.zalratec.view.TableRowView;
import com.suku.book.R;

public class PersonalLevelDescActivity extends BaseActivity {
	
	@InjectView(viewId = R.id.layout_exp_rule)
	private ViewGroup levelRuleContainer;
	@InjectView(viewId = R.id.layout_title_map)
	private ViewGroup titleMapContainer;
	@InjectView(viewId = R.id.layout_power)
	private ViewGroup powerContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_level_desc);
		initStatusBar();
	}

	private void initStatusBar() {
		Resources res = getResources();
		String[] titleNames = res.getStringArray(R.array.title_name);
		String[] titleLevelRequests = res.getStringArray(R.array.title_request_level);
		if (titleMapContainer != null && titleNames != null && titleLevelRequests != null) {
			// Uses the shorter of the two arrays so neither index runs past its end; with 6 names
			// and 5 levels, 5 rows are added.
			int length = titleNames.length > titleLevelRequests.length
								? titleLevelRequests.length : titleNames.length;
			for (int i = 0; i < length; i++) {
				titleMapContainer.addView(new TableRowView(this,
						titleLevelRequests[i], titleNames[i]));
				titleMapContainer.addView(TableRowView.createHorizontalDivider(this));
			}
		}
		if (levelRuleContainer != null) {
			for (int i = 0; i < TaskManager.taskLabels.length; i++) {
				// Rewards below 10 get a leading space so the columns line up: 5 gives " +5" and
				// 12 gives "+12". Indices 1 and 5 are skipped. The third column is
				// rewardValues[i][0] × rewardValues[i][1]; for example, 3 and 5 give "15".
				String exp = TaskManager.rewardValues[i][1] >= 10 ? "+" : " +";
				if (i == 1) {
					continue;
				} else if (i == 5){
					continue;
				}
				levelRuleContainer.addView(new TableRowView(this,
						TaskManager.taskLabels[i], 
						exp + TaskManager.rewardValues[i][1] + TaskManager.rewardUnits[i],
						String.valueOf(TaskManager.rewardValues[i][0] * TaskManager.rewardValues[i][1])));
				levelRuleContainer.addView(TableRowView.createHorizontalDivider(this));
			}
		}
		if (powerContainer != null) {
			for (int i = 0; i < CreditLevels.LEVEL_EXP.length; i++) {
				// Zero entries are skipped, and index i is labeled "LV" + i × 5, so index 2 with a
				// value of 10 reads "书架上限+10本" next to "LV10".
				if (CreditLevels.LEVEL_EXP[i] == 0) {
					continue;
				}
				powerContainer.addView(new TableRowView(this,
										"书架上限+" + CreditLevels.LEVEL_EXP[i] + "本",
										"LV" + i * 5));
				powerContainer.addView(TableRowView.createHorizontalDivider(this));
			}
		}
		
	}
}
