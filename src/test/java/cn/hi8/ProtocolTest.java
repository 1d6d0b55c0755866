/*
 * Plain JUnit tests, with no Robolectric, of the wire message and the cipher in cn.hi8.api. The
 * message test sets every field, reads the 80 bytes back at fixed little-endian offsets, and then
 * decodes them again with makeObject. The RC4 test round-trips a byte pattern under several keys.
 */
package cn.hi8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.hi8.api.Protocol;
import cn.hi8.api.RC4;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ProtocolTest {
	@Test
	public void aMessageIsEightyLittleEndianBytesInFixedFieldsAndReadsBack() {
		Protocol.Message m = Protocol.createMessage();
		m.MessageHead = 8008;
		m.ConfId = 80001;
		m.ConfPwd = "demo123";
		m.MemberPhoneNum = "12345678901234567890"; // QuickCall's 20 digits fill the field
		m.MemberStatus = 2;
		m.MemberCrn = 1001;
		m.ReasonCode = 103;
		m.FreeData = 7;
		ByteBuffer b = m.makeBytes();
		// The 80 bytes are ints at 0 and 4, the password from 8 to 23, CallerNumber from 24 to 43,
		// MemberPhoneNum from 44 to 63, and four ints from 64 to 79.
		assertEquals(80, b.remaining());
		byte[] bytes = b.array();
		ByteBuffer le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(List.of(8008, 80001, 2, 1001, 103, 7),
				List.of(le.getInt(0), le.getInt(4), le.getInt(64), le.getInt(68), le.getInt(72), le.getInt(76)));
		assertEquals("demo123", new String(bytes, 8, 7, StandardCharsets.ISO_8859_1));
		// The byte after the seven password characters is zero, so shorter strings are
		// zero-padded.
		assertEquals(0, bytes[15]);
		assertArrayEquals(new byte[20], Arrays.copyOfRange(bytes, 24, 44)); // no CallerNumber
		assertEquals("12345678901234567890", new String(bytes, 44, 20, StandardCharsets.ISO_8859_1));

		Protocol.Message back = Protocol.createMessage();
		back.makeObject(ByteBuffer.wrap(bytes));
		assertEquals(List.of(8008, 80001, 2, 1001, 103, 7), List.of(back.MessageHead, back.ConfId, back.MemberStatus,
				back.MemberCrn, back.ReasonCode, back.FreeData));
		// Zero padding reads back as an empty CallerNumber, and a 20-digit number that fills its
		// field with no terminator still reads back whole.
		assertEquals(List.of("demo123", "", "12345678901234567890"), List.of(back.ConfPwd, back.CallerNumber, back.MemberPhoneNum));

		// A 21-character value does not fit the 20-byte field, so the whole field stays zero
		// instead of being cut.
		m.MemberPhoneNum = "123456789012345678901"; // too long for its field: sent empty
		assertArrayEquals(new byte[20], Arrays.copyOfRange(m.makeBytes().array(), 44, 64));
	}

	@Test
	public void rc4DecryptsWhatItEncryptedWithTheSameKeyOnly() {
		// The bytes i*7 give a fixed, non-uniform pattern to encrypt.
		byte[] plain = new byte[68];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (i * 7);
		}
		for (String key : new String[] { "Hi8MainKey2010", "hi8subkey", "" }) {
			byte[] sealed = RC4.RC4_EncryptionBuffer(plain, key);
			assertFalse(Arrays.equals(plain, sealed));
			assertArrayEquals(plain, RC4.RC4_DecryptionBuffer(sealed, key));
			assertArrayEquals(sealed, RC4.RC4_DecryptionBuffer(plain, key)); // a stream cipher: both ways alike
			// A key with one character appended must not recover the data.
			assertFalse(Arrays.equals(plain, RC4.RC4_DecryptionBuffer(sealed, key + "x")));
		}
	}
}
