/*
 * Edits a single text value for a caller that waits for a result. start packs the title, initial
 * content, input type and maximum length into extras, and onCreate reads them and binds the views.
 * Save or the keyboard's Done action runs validateInput, and only valid text is returned under
 * "data" with RESULT_OK. Cancel finishes without setting a result.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.suku.book.R;
import com.utils.TaskUtils;

import unnamed.StringUtils;

public class EditorActivity extends BaseActivity {

    TextView titleView;
    EditText editText;
    View cancelButton;
    View saveButton;
    View clearButton;
    /**
     * Zero means no length limit.
     */
    private int maxLength = 0;

    public static void start(Activity activity, int requestCode, String title, String content, int inputType, int maxLength) {
        Intent intent = new Intent(activity, EditorActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("type", inputType);
        intent.putExtra("len", maxLength);
        TaskUtils.startActivityForResult(activity, intent, requestCode);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_editor);
		
		// Must run before any view field is used below, because it is what fills those fields.
		initStatusBar();
		
		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		// Missing extras default to plain text with no length limit.
		int inputType = getIntent().getIntExtra("type", InputType.TYPE_CLASS_TEXT);
        maxLength = getIntent().getIntExtra("len", 0);
		
		titleView.setText(title);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskUtils.finishActivity(EditorActivity.this);
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInput();
			}
		});
		
		editText.setInputType(inputType);
		// Shows the clear button only while there is text; the watcher is attached before the
		// initial setText, so preset content also shows the button.
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					clearButton.setVisibility(View.GONE);
				} else {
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
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the Done action saves; every other action is left to default handling.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	saveInput();
		            return true;
		        }
		        return false;
		    }
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
		if (content != null) {
			editText.setText(content);
			// Puts the cursor after the preset text.
			editText.setSelection(content.length());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}

    // 查找各个视图
	void initStatusBar() {
    	titleView = (TextView) (findViewById(R.id.actionbar_content));
		editText = (EditText) findViewById(R.id.edit_text_content);
		cancelButton = findViewById(R.id.text_view_cancel);
		saveButton = findViewById(R.id.text_view_save);
		clearButton = findViewById(R.id.img_button_clear);
	}
	
	void saveInput() {
		if (validateInput(editText.getText().toString(), editText.getInputType(), maxLength)) {
			Intent intent = new Intent();
			intent.putExtra("data", editText.getText().toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast: blank text, then
	 * length, then a phone-class input that isChinaMobile rejects, then the email variation.
	 */
	public boolean validateInput(CharSequence data, int inputType, int maxLength) {
		// 非空
		if (StringUtils.isBlank(data)) {
			Toast.makeText(this, getString(R.string.err_input_empty), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// 最大长度
		if (!(maxLength == 0 || data.length() < maxLength)) {
			Toast.makeText(this, TaskUtils.format(getString(R.string.err_input_too_long, maxLength)), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// 类型
		if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE
				&& !StringUtils.isChinaMobile(data)) {
			Toast.makeText(this, getString(R.string.err_format), Toast.LENGTH_SHORT).show();
			return false;
		}

		// Example: TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS masks to the email
		// variation, so the text must pass isEmail.
		if ((inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
			if (!StringUtils.isEmail(data)) {
				Toast.makeText(this, getString(R.string.err_format, maxLength), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}

}
