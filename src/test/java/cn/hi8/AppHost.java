/*
 * Test support for Robolectric: reset returns the app's static state to what a new process has and
 * starts StandIns, while startLogin, startNext and signIn drive the real activities from Login to
 * the Contacts tab. Robolectric only records startService, so createStartedService builds
 * MainService itself after each activity start, keeping at most one. idleUntil lets background
 * threads finish by running the main looper repeatedly, with short sleeps, until a condition
 * holds.
 */
package cn.hi8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import cn.hi8.api.LocalAccessor;
import cn.hi8.api.MainService;
import cn.hi8.api.StatusListener;
import cn.hi8.model.ContactStatus;
import cn.hi8.model.User;
import cn.hi8.ui.BaseActivity;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import cn.hi8.ui.MyView;
import cn.hi8.ui.Room;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for tests: the stand-ins, the app's statics between tests, the started service and activities. */
public final class AppHost {
	private static MainService service;

	private AppHost() {
	}

	/** Starts the stand-ins and gives the app the fresh process it would have on a device. */
	public static void reset() {
		shadowOf(Looper.getMainLooper()).idle(); // what the last test's MainService posted goes to that test's activities
		hi8stub.StandIns.start();
		// The previous listener is fetched by reflection and shut down before
		// StatusListener.reset, so the next test starts without it.
		StatusListener old = ReflectionHelpers.getStaticField(StatusListener.class, "instance");
		if (old != null) {
			old.shutdown();
		}
		if (BaseActivity.statusThread != null) {
			BaseActivity.statusThread.interrupt();
			BaseActivity.statusThread = null;
		}
		StatusListener.reset();
		if (service != null) {
			// Dropping the reference lets createStartedService build a new MainService, since it
			// creates one only while service is null.
			service.isrunning = false;
			service = null;
		}
		MainService.allActivity.clear();
		MainService.allTask.clear();
		MainService.inroom.clear();
		// Fields without a setter are cleared by reflection, by name.
		ReflectionHelpers.setStaticField(LocalAccessor.class, "accessor", null);
		LocalAccessor.URL = null;
		ContactStatus.isActiveCheckBox = false;
		ContactStatus.selectedCheckBox = 0;
		ContactStatus.loginStatus = true;
		ContactStatus.wrong = false;
		User.usersid = 0;
		User.password = null;
		User.YHBY_ID = null;
		Login.changed = false;
		ReflectionHelpers.setStaticField(Login.class, "id", null);
		ReflectionHelpers.setStaticField(Login.class, "pwd", null);
		Contacts.contacts = null;
		MyView.bs = false;
		Room.cur_index = 1;
		Room.cur_x = 10;
		Room.cur_y = 2;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, or fails after the deadline. */
	public static void idleUntil(String what, long millis, BooleanSupplier condition) {
		// The deadline is checked only after the condition fails, so a condition already true
		// returns at once, and the 50 ms sleep gives other threads time between looper runs.
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Robolectric records a started service but never creates it: create MainService when the app asks for it. */
	public static void createStartedService() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Every recorded start is drained, but only a MainService intent while none exists
			// builds one; startCommand(0, 1) delivers the intent with start id 1.
			if ("cn.hi8.api.MainService".equals(intent.getAction()) && service == null) {
				service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1).get();
			}
		}
	}

	/** Launches the launcher activity as the device would. */
	public static Login startLogin() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		createStartedService();
		return login;
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails, showing the intent found or null when nothing was started, unless the intent
		// targets the expected class.
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
		}
		T activity = Robolectric.buildActivity(type, next).setup().get();
		createStartedService();
		return activity;
	}

	/** Types the ID and password into Login and presses its button; returns once the app has answered. */
	public static void pressLogin(Login login, String id, String pwd) {
		((android.widget.EditText) login.findViewById(R.id.login_username)).setText(id);
		((android.widget.EditText) login.findViewById(R.id.login_password)).setText(pwd);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Signs in through Login and opens MainActivity, as a user would; waits until the Contacts tab has its list. */
	public static MainActivity signIn(String id, String pwd) {
		Login login = startLogin();
		pressLogin(login, id, pwd);
		// Twenty seconds allow for the login round trip; peekNextStartedActivity leaves the intent
		// in place for startNext to take.
		idleUntil("MainActivity to be started", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = startNext(login, MainActivity.class);
		idleUntil("the contacts list", 20000, () -> contacts(main).adapter != null);
		return main;
	}

	public static Contacts contacts(MainActivity main) {
		// Contacts lives inside MainActivity's LocalActivityManager, so it is looked up under the
		// tab's id rather than started on its own.
		return (Contacts) main.getLocalActivityManager().getActivity(MainActivity.TAB_CONTACTS);
	}
}
