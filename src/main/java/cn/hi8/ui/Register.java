/*
 * The registration screen. It shows a picture from the VerifyCode singleton and keeps that
 * picture's code for a local check, plus a second value that is sent with the request. Submit
 * checks the phone number against Regex.PHONE_PATTERN and the typed code against the stored one,
 * and shows a warning dialog for each failure. When both pass, it disables submit, posts the form
 * through RegisterAccessor and turns the reply into a message with getInfo(). That message appears
 * in a feedback dialog whose OK button closes the screen.
 */
package cn.hi8.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.hi8.R;
import cn.hi8.api.RegisterAccessor;
import cn.hi8.api.VerifyCode;
import cn.hi8.util.Regex;

import java.util.regex.Matcher;

/**
 * 用户注册界面，入口为登录界面的用户注册按钮
 */
public class Register extends Activity {
	private ImageView image;
	private Button back;
	private Button change;
	private EditText phone;
	private EditText code;
	private Button submit;
	/**
	 * theCode and cf are always reassigned together, right after each createBitmap(), in all three
	 * places that draw a new picture.
	 */
	private String theCode;
	private VerifyCode verifycode;
	private String cf;
	private AlertDialog.Builder alert = null;
	/**
	 * Written by the submit handler just before setAlertDialog(REGISTER_OK) reads it as the dialog
	 * message.
	 */
	private String info;

	/**
	 * Dialog kinds understood by setAlertDialog; any other value shows nothing.
	 */
	static final private int WRONG_PHONE_NUMBER = 1;
	static final private int WRONG_CODE_NUMBER = 2;
	static final private int REGISTER_OK = 3;

	private static final String url = "http://register.example:8027/html/mobile/regist_pro.cfm";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);

		verifycode = VerifyCode.getInstance();
		image = (ImageView) findViewById(R.id.register_code);// 验证图片
		image.setImageBitmap(verifycode.createBitmap());// 生成验证图片
		theCode = verifycode.getCode();// 获得验证码，用于本地验证
		cf = verifycode.getCF();// 获得验证码，用于提交注册请求时使用
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				image.setImageBitmap(verifycode.createBitmap());// 生成另外一张图片
				theCode = verifycode.getCode();// 获得新验证码，用于本地验证
				cf = verifycode.getCF();// 获得新验证码，用于提交注册请求时使用
			}
		});

		back = (Button) findViewById(R.id.register_to_login);// 返回登录界面
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		phone = (EditText) findViewById(R.id.edit_register_phone);// 手机号
		code = (EditText) findViewById(R.id.edit_register_verify);// 验证码
		submit = (Button) findViewById(R.id.submit);// 提交注册请求
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone_number = phone.getText().toString();
				String code_number = code.getText().toString();
				// The two checks are independent, so a bad phone and a bad code each open their
				// own dialog; submission happens only when both pass.
				if (!checkPhone(phone_number)) {
					setAlertDialog(WRONG_PHONE_NUMBER);
				}
				if (!checkCode(code_number)) {
					setAlertDialog(WRONG_CODE_NUMBER);
				}
				if (checkPhone(phone_number) && checkCode(code_number)) {
					// Only the two warning dialogs' OK buttons turn submit back on; the feedback
					// dialog finishes the activity instead.
					submit.setEnabled(false);// 防止快速点击两次而提交两条注册记录
					// The form holds the phone, the typed code and then cf, appended as it is
					// after a final '&'.
					String param = "mobphone=" + phone_number + "&validenum="
							+ code_number + "&" + cf;
					String result = RegisterAccessor.sendUserPost(url, param);
					System.out.println(result);
					info = getInfo(result);
					setAlertDialog(REGISTER_OK);
				}
			}
		});
	}

	/**
	 * 对从服务器获得的注册信息作处理
	 * 
	 * @param result
	 *            由服务器返回的字符串
	 * @return 用于显示注册信息的字符串
	 */
	private String getInfo(String result) {
		// Returns a fixed success text when the reply holds the success markup or is exactly
		// "302". Otherwise it takes the text between "alert(" and ");", dropping one character at
		// each end: in "alert('abc');" a is 0 and b is 11, so substring(7, 10) gives abc. With no
		// alert, or b < a + 8, it returns register_failed.
		String str = result.trim();
		if (result
				.indexOf(">\u6ce8\u518c\u6210\u529f\uff0c\u8bf7\u67e5\u6536\u77ed\u4fe1</div>") == -1
				&& !result.equals("302")) {
			int a = str.indexOf("alert(");
			int b = str.indexOf(");");
			if (a < 0 || b < a + 8) // no alert in the reply: the request failed
				return getString(R.string.register_failed);
			str = str.substring(a + 7, b - 1);
		} else {
			str = "\u6ce8\u518c\u6210\u529f\uff0c\u8bf7\u67e5\u6536\u77ed\u4fe1";
		}
		return str;
	}

	/**
	 * 正则判断手机号格式是否正确
	 * 
	 * @param phone
	 *            手机号
	 * @return 手机号格式是否正确
	 */
	private boolean checkPhone(String phone) {
		// matches() needs the whole input to fit the pattern, not just part of it.
		Matcher m = Regex.PHONE_PATTERN.matcher(phone);
		return m.matches();
	}

	/**
	 * 判断验证码是否正确
	 * 
	 * @param code
	 *            用户所输入的验证码
	 * @return 验证码是否正确
	 */
	private boolean checkCode(String code) {
		// Exact, case-sensitive comparison with the code of the picture currently shown.
		return code.equals(theCode);
	}

	/**
	 * 给出提示性的对话框：手机号或验证码不正确，或注册结果
	 * 
	 * @param id
	 *            标志对话框类型：手机号错误、验证码错误或注册反馈
	 */
	private void setAlertDialog(int id) {
		if (id == WRONG_PHONE_NUMBER) {
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.warn);
			alert.setMessage(R.string.warning_phone);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							phone.setText("");// 清空手机号编辑框
							dialog.dismiss();
							submit.setEnabled(true);
						}
					});
			alert.show();
		} else if (id == WRONG_CODE_NUMBER) {
			// Besides clearing the field, OK draws a new picture and replaces both codes, so the
			// next try is checked against a fresh code.
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.warn);
			alert.setMessage(R.string.warning_code);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							code.setText("");// 清空验证码编辑框
							image.setImageBitmap(verifycode.createBitmap());// 生成新验证图片
							theCode = verifycode.getCode();// 获得新验证码，用于本地验证
							cf = verifycode.getCF();// 获得新验证码，用于提交注册请求时使用
							dialog.dismiss();
							submit.setEnabled(true);
						}
					});
			alert.show();
		} else if (id == REGISTER_OK) {
			// Used for every server reply, failures included, so the screen closes on OK whatever
			// getInfo() produced.
			alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.register_feedback);
			alert.setMessage(info);
			alert.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			alert.show();
		}
	}
}
