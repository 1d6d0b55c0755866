/*
 * Robolectric tests of app start: the launcher shows the login screen with its two text fields and
 * both buttons, and signing in with the demo account opens MainActivity on its contacts tab. Each
 * test starts from AppHost.reset(), so a sign-in from an earlier test leaves no state behind.
 */
package cn.hi8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import cn.hi8.model.User;
import cn.hi8.ui.Contacts;
import cn.hi8.ui.Login;
import cn.hi8.ui.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Before
	public void setUp() {
		AppHost.reset();
	}

	@Test
	public void launcherShowsLoginWithItsFieldsAndButtons() {
		Login login = AppHost.startLogin();
		assertTrue(login.findViewById(R.id.login_username) instanceof EditText);
		assertTrue(login.findViewById(R.id.login_password) instanceof EditText);
		assertTrue(login.findViewById(R.id.login_btn).isShown());
		assertTrue(login.findViewById(R.id.get_hi8_id_btn).isShown());
	}

	@Test
	public void signingInOpensTheFourTabsWithContactsFirst() {
		MainActivity main = AppHost.signIn("hi8demo", "demo123");
		// User.usersid is a static field that sign-in sets; 80001 is the demo account's id, the
		// same id MyInfoTest expects in the account URL.
		assertEquals(80001, User.usersid.intValue());
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(MainActivity.TAB_CONTACTS, main.getTabHost().getCurrentTabTag());
		Contacts contacts = AppHost.contacts(main);
		assertNotNull(contacts);
		// The contacts adapter must already hold its two groups when the tab first shows.
		assertEquals(2, contacts.adapter.getGroupCount());
	}
}
