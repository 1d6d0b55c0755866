/*
 * Renders the Login screen without asserting anything. It prints every shown `TextView` in the
 * view tree, with its hint in parentheses when its text is empty. It then draws the decor view
 * into `target/login.png`, and `NATIVE` graphics mode is what gives real pixels there.
 */
package cn.hi8;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.hi8.ui.Login;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (not a test): `mvn -B test -Dtest=Start` runs the launcher activity with the stand-ins serving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		AppHost.reset();
		Login login = AppHost.startLogin();
		View decor = login.getWindow().getDecorView();
		System.out.println("== " + login.getString(R.string.app_name) + ": Login screen");
		print(decor);
		// The bitmap takes the decor view's laid-out size, so the screen must be laid out first,
		// or the width and height are zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/login.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first, in child order; a view that is not shown is not printed, though its children
	 * are still visited.
	 */
	private static void print(View view) {
		if (view.isShown() && view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() != null && text.getText().length() == 0 ? "(" + text.getHint() + ")" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
