/*
 * Shows a user's avatar, name, level and title in an inflated panel, or a logged-out message with
 * the default avatar. Every constructor inflates the layout and binds the given account; the
 * account is null except in the UserAccount constructor. setOnClickListener and setClickable act
 * on the inflated root view rather than on this frame.
 */
package com.zalratec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.suku.book.R;

import unnamed.ImageOptions;
import unnamed.UserAccount;
import unnamed.UserProfile;

/** 个人信息面板 */
public class PersonalPanel extends FrameLayout{
	/** 内容 */
	private TextView descText = null;
	/** 头像 */
	private ImageView headImage = null;
	/** 等级 */
	private TextView levelText = null;
	/** 名称 */
	private TextView nameText = null;
	/** 称号 */
	private TextView titleText = null;
	/** 根View */
	private View rootView = null;
	
	public PersonalPanel(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		// A null account leaves the inflated layout's default texts in place.
		inflateLayout(ctx, null);
	}

	public PersonalPanel(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		inflateLayout(ctx, null);
	}
	
	public PersonalPanel(Context ctx) {
		super(ctx);
		inflateLayout(ctx, null);
	}
	
	public PersonalPanel(Context ctx, UserAccount acc) {
		super(ctx);
		inflateLayout(ctx, acc);
	}
	
	/** 设置为未登录状态的界面 */
	public void setNoLogin() {
		levelText.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		descText.setVisibility(View.VISIBLE);
		nameText.setText("未登录");
		descText.setText("登陆后可升级获得自动转码、书架扩容和社区发帖等多种特权。");
		headImage.setImageResource(R.drawable.default_head);
	}

	/** 设置数据 */
	public void bindUser(UserProfile user) {
		if (user != null) {
			if (user.getDisplayName() == null) {
				nameText.setText(getResources().getString(R.string.default_user_name));
			} else {
				nameText.setText(user.getDisplayName());
			}
			descText.setVisibility(View.GONE);
			levelText.setText("LV." + String.valueOf(user.getLevel()));
			levelText.setVisibility(View.VISIBLE);
			titleText.setText("称号 : " + user.getTitle());
			titleText.setVisibility(View.VISIBLE);
			if (headImage != null) {
				ImageLoader.getInstance().displayImage(user.getHeadImg(), headImage, ImageOptions.defaultHeadOptions);
			}
		}
	}

	@Override
	public void setClickable(boolean enable) {
		if (enable) { // 可点击状态
			rootView.setBackgroundResource(R.drawable.clickable_white); 
			rootView.findViewById(R.id.imgview_forward).setVisibility(View.VISIBLE);
		} else {
			rootView.setBackgroundColor(getResources().getColor(R.color.white)); 
			rootView.findViewById(R.id.imgview_forward).setVisibility(View.GONE);
		}
	}
	
	public ImageView getHeadImageView() {
		return headImage;
	}

	@Override
	public void setOnClickListener(final OnClickListener l) {
		setClickable(true);
		rootView.setOnClickListener(l);
	}

	private void inflateLayout(Context ctx, UserAccount acc) {
		// Inflates with attachToRoot false and then adds the result explicitly, so the layout's
		// own layout params are applied.
		rootView = LayoutInflater.from(ctx).inflate(R.layout.panel_personal_info, this, false);
		addView(rootView);
		headImage = (ImageView) rootView.findViewById(R.id.img_view_personal);
		nameText = (TextView) rootView.findViewById(R.id.text_view_name);
		levelText = (TextView) rootView.findViewById(R.id.text_view_level);
		titleText = (TextView) rootView.findViewById(R.id.text_view_title);
		descText = (TextView) rootView.findViewById(R.id.text_view_desc);
		
		bindUser(acc);
	}
}
