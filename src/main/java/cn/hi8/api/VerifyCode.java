/*
 * Keeps one shared instance that generates a four-digit code and draws it, in random dark colours
 * crossed by four random lines, onto a 100 by 40 bitmap. createBitmap replaces the stored code
 * each time, so getCode and getCF refer to the last picture drawn.
 */
package cn.hi8.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Makes the register page's captcha: a random code drawn onto a small picture.
 */
public class VerifyCode {

	private static final char[] CHARS = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9' };

	private static final int CODE_LENGTH = 4;

	private static final int WIDTH = 100;

	private static final int HEIGHT = 40;

	private static final int FONT_SIZE = 26;

	private static final int LINE_COUNT = 4;

	private static VerifyCode verifyCode = null;

	private Random random = new Random();

	private String code = "";

	public static VerifyCode getInstance() {
		if (verifyCode == null) {
			verifyCode = new VerifyCode();
		}
		return verifyCode;
	}

	/** Draws a fresh code, which getCode and getCF then return. */
	public Bitmap createBitmap() {
		StringBuilder sBuilder = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			sBuilder.append(CHARS[random.nextInt(CHARS.length)]);
		}
		code = sBuilder.toString();

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(FONT_SIZE);
		paint.setFakeBoldText(true);
		// Five steps of 20 leave margins on both sides: digit i starts at 10 + 20i plus 0 to 9
		// more, so the first lies at 10..19 and the last at 70..79, with the baseline 25 to 32 px
		// down.
		int step = WIDTH / (CODE_LENGTH + 1);
		for (int i = 0; i < CODE_LENGTH; i++) {
			paint.setColor(randomColor());
			canvas.drawText(String.valueOf(code.charAt(i)), step / 2 + i * step
					+ random.nextInt(step / 2), HEIGHT - 8 - random.nextInt(8),
					paint);
		}
		paint.setStrokeWidth(1);
		for (int i = 0; i < LINE_COUNT; i++) {
			paint.setColor(randomColor());
			canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT),
					random.nextInt(WIDTH), random.nextInt(HEIGHT), paint);
		}
		return bitmap;
	}

	public String getCode() {
		return code;
	}

	/** The form pair that carries the code to the register server. */
	public String getCF() {
		return "cf=" + code;
	}

	private int randomColor() {
		// Each channel stays below 160, so every colour is dark enough to read against the white
		// background.
		return Color.rgb(random.nextInt(160), random.nextInt(160), random
				.nextInt(160));
	}
}
