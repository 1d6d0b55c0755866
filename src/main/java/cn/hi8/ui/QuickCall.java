/*
 * A dial pad that builds a number of up to 20 characters from digit, star and pound keys and shows
 * it as it grows. Delete drops the last character. Call hands the number back to the starting
 * activity as a result and closes, but only when the number is not empty. Cancel closes with
 * RESULT_CANCELED. Every button goes through one onClick, which tells them apart by comparing the
 * clicked view with the stored button references.
 */
package cn.hi8.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.hi8.R;
import cn.hi8.model.ContactStatus;

/**
 * @category 快速拨号类
 */
public class QuickCall extends BaseActivity implements View.OnClickListener {
	private static final String LOG_TAG = "QuickCall";
	private Button n1Btn;
	private Button n2Btn;
	private Button n3Btn;
	private Button n4Btn;
	private Button n5Btn;
	private Button n6Btn;
	private Button n7Btn;
	private Button n8Btn;
	private Button n9Btn;
	private Button n0Btn;
	private Button xingBtn;
	private Button jinBtn;
	private Button callBtn;
	private Button delBtn;
	private Button cancelBtn;
	private TextView numText;
	private String phoneNum;
	/**
	 * Upper bound on phoneNum's length; key presses past it are ignored, though the label is still
	 * redrawn.
	 */
	private final int MAXPHONENUM = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickcall);
		// Starts empty so that the length checks in onClick hold from the first key and an
		// immediate Call does nothing.
		phoneNum = "";			
		numText = (TextView) findViewById(R.id.num_label);
		numText.setText(phoneNum);
		
		n1Btn = (Button) findViewById(R.id.num1_btn);
		n2Btn = (Button) findViewById(R.id.num2_btn);
		n3Btn = (Button) findViewById(R.id.num3_btn);
		n4Btn = (Button) findViewById(R.id.num4_btn);
		n5Btn = (Button) findViewById(R.id.num5_btn);
		n6Btn = (Button) findViewById(R.id.num6_btn);
		n7Btn = (Button) findViewById(R.id.num7_btn);
		n8Btn = (Button) findViewById(R.id.num8_btn);
		n9Btn = (Button) findViewById(R.id.num9_btn);
		n0Btn = (Button) findViewById(R.id.num0_btn);
		xingBtn = (Button) findViewById(R.id.xing_btn);
		jinBtn = (Button) findViewById(R.id.jin_btn);
		callBtn = (Button) findViewById(R.id.call_btn);
		delBtn = (Button) findViewById(R.id.del_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		
		// Registering the activity itself means onClick must know every button; a new button needs
		// both a field here and a branch there.
		n1Btn.setOnClickListener(this);
		n2Btn.setOnClickListener(this);
		n3Btn.setOnClickListener(this);
		n4Btn.setOnClickListener(this);
		n5Btn.setOnClickListener(this);
		n6Btn.setOnClickListener(this);
		n7Btn.setOnClickListener(this);
		n8Btn.setOnClickListener(this);
		n9Btn.setOnClickListener(this);
		n0Btn.setOnClickListener(this);
		xingBtn.setOnClickListener(this);
		jinBtn.setOnClickListener(this);
		callBtn.setOnClickListener(this);
		delBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
		// Each key appends only while the length is under MAXPHONENUM, so 19 characters grow to 20
		// and further presses leave it at 20.
		if (v == n1Btn) {			
			if (phoneNum.length() < MAXPHONENUM){		 
				phoneNum += "1";
			}
			numText.setText(phoneNum);
		} else if (v == n2Btn) {
			if (phoneNum.length() < MAXPHONENUM) {
				phoneNum += "2";
			}
			numText.setText(phoneNum);
		} else if (v == n3Btn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "3";
			}
			numText.setText(phoneNum);
		} else if (v == n4Btn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "4";
			}
			numText.setText(phoneNum);
		} else if (v == n5Btn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "5";
			}
			numText.setText(phoneNum);
		} else if (v == n6Btn) {
			if (phoneNum.length() < MAXPHONENUM) {
				phoneNum += "6";
			}
			numText.setText(phoneNum);
		} else if (v == n7Btn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "7";
			}
			numText.setText(phoneNum);
		} else if (v == n8Btn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "8";
			}
			numText.setText(phoneNum);
		} else if (v == n9Btn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "9";
			}
			numText.setText(phoneNum);
		} else if (v == n0Btn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "0";
			}
			numText.setText(phoneNum);
		} else if (v == xingBtn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "*";
			}
			numText.setText(phoneNum);
		} else if (v == jinBtn) {
			if (phoneNum.length() < MAXPHONENUM){ 
				phoneNum += "#";
			}
			numText.setText(phoneNum);
		} else if (v == delBtn) {
			// Does nothing on an empty number; otherwise drops one character, e.g. "123" becomes
			// "12".
			if (phoneNum.length() > 0){
				int len = phoneNum.length();
				phoneNum = phoneNum.substring(0, len - 1);
			}
			numText.setText(phoneNum);
		} else if (v == callBtn) {
			// An empty number leaves the activity open with no result set. Otherwise the caller
			// receives the number in the extras under the key "phoneNum" with RESULT_OK.
			if (phoneNum.length() > 0) {
				Intent mIntent = new Intent();
				Bundle params = new Bundle();
				params.putString("phoneNum", phoneNum);
				mIntent.putExtras(params);
				setResult(RESULT_OK, mIntent);
				if(ContactStatus.debuging==true)
					Log.i(LOG_TAG, "Back to Room Activity");
				finish();
			}
		} else if (v == cancelBtn) {//点击取消
			if(ContactStatus.debuging==true)
				Log.d(LOG_TAG, "Quick Call Canceled");
			// No Intent is attached, so the caller gets no extras on cancel.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
