package cn.hi8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import cn.hi8.api.VerifyCode;
import cn.hi8.model.User;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import cn.hi8.ui.Register;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * The server's exact answer to a successful registration, compared verbatim with the dialog
	 * message.
	 */
	private static final String SUCCESS = "\u6ce8\u518c\u6210\u529f\uff0c\u8bf7\u67e5\u6536\u77ed\u4fe1";
	/**
	 * The server's exact answer when the phone is already registered.
	 */
	private static final String TAKEN = "\u8be5\u624b\u673a\u53f7\u5df2\u6ce8\u518c";

	@Before
	public void setUp() {
		AppHost.reset();
	}

	private static Bitmap captcha(Register register) {
		// The captcha is read as the bitmap behind the ImageView's drawable, so each redraw gives
		// a new Bitmap object to compare.
		return ((BitmapDrawable) ((ImageView) register.findViewById(R.id.register_code)).getDrawable()).getBitmap();
	}

	private static EditText field(Register register, int id) {
		return (EditText) register.findViewById(id);
	}

	/** Types phone and code, presses submit and returns the dialog it shows. */
	private static AlertDialog submit(Register register, String phone, String code) {
		field(register, R.id.edit_register_phone).setText(phone);
		field(register, R.id.edit_register_verify).setText(code);
		register.findViewById(R.id.submit).performClick();
		// This returns the latest dialog whatever it is, so callers dismiss each dialog with ok
		// before submitting again.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the button's handler run what it posts, such as finishing or clearing a
		// field.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void registeringFromLoginShowsTheAnswerAndTheNewAccountSignsIn() {
		Login login = AppHost.startLogin();
		login.findViewById(R.id.get_hi8_id_btn).performClick();
		Register register = AppHost.startNext(login, Register.class);
		Bitmap first = captcha(register);
		assertNotNull(first);
		// Clicking the image draws a new captcha, a different Bitmap instance.
		register.findViewById(R.id.register_code).performClick();
		assertNotSame(first, captcha(register));

		// System.out is redirected only around submit and restored in finally, so a failing submit
		// cannot leave it redirected; the captured text is echoed afterwards.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		AlertDialog answer;
		try {
			// The code VerifyCode holds now is the one just drawn, so it passes the check.
			answer = submit(register, "13700000001", VerifyCode.getInstance().getCode());
		} finally {
			System.setOut(out);
		}
		out.print(printed);
		assertEquals(SUCCESS, message(answer));
		ok(answer);
		assertTrue(register.isFinishing());

		// Group 1 is the new numeric id in parentheses and group 2 the password after "password";
		// for example "... (12345), password xy7" gives 12345 and xy7.
		Matcher sms = Pattern.compile("SMS to 13700000001: .*\\((\\d+)\\), password (\\S+)").matcher(printed.toString());
		// On failure the message is everything printed, which shows why no SMS line matched.
		assertTrue(printed.toString(), sms.find());
		AppHost.pressLogin(login, "13700000001", sms.group(2));
		AppHost.idleUntil("MainActivity to be started", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = AppHost.startNext(login, MainActivity.class);
		assertEquals(MainActivity.TAB_CONTACTS, main.getTabHost().getCurrentTabTag());
		// Signing in with the texted password must set User.usersid to the id from the SMS.
		assertEquals(Integer.parseInt(sms.group(1)), User.usersid.intValue());
		assertTrue(hi8stub.StandIns.signedIn("13700000001"));
	}

	@Test
	public void aRegisterServerThatCantBeReachedShowsAFailure() throws Exception {
		// Register is built directly, without Login, since only its dialog matters here.
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		// HTTP is restored in finally, so later tests see a reachable server even if the assertion
		// fails.
		hi8stub.StandIns.setHttpUp(false);
		try {
			AlertDialog dialog = submit(register, "13700000003", VerifyCode.getInstance().getCode());
			assertEquals(register.getString(R.string.register_failed), message(dialog));
		} finally {
			hi8stub.StandIns.setHttpUp(true);
		}
	}

	@Test
	public void malformedPhoneWrongCodeAndTakenPhoneAreRefused() {
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		// A ten-digit number starting with 2 is refused with warning_phone, and OK empties the
		// phone field.
		AlertDialog dialog = submit(register, "2370000000", VerifyCode.getInstance().getCode());
		assertEquals(register.getString(R.string.warning_phone), message(dialog));
		ok(dialog);
		assertEquals("", field(register, R.id.edit_register_phone).getText().toString());

		Bitmap before = captcha(register);
		// Picks a four-digit code that is sure to differ from the current one.
		String wrong = VerifyCode.getInstance().getCode().equals("0000") ? "1111" : "0000";
		dialog = submit(register, "13700000002", wrong);
		assertEquals(register.getString(R.string.warning_code), message(dialog));
		ok(dialog);
		assertEquals("", field(register, R.id.edit_register_verify).getText().toString());
		// A wrong code also clears the code field and draws a new captcha.
		assertNotSame(before, captcha(register));

		hi8stub.StandIns.newAccount("13700000002", "taken123");
		dialog = submit(register, "13700000002", VerifyCode.getInstance().getCode());
		assertEquals(TAKEN, message(dialog));
	}
}
