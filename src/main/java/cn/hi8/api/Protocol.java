/*
 * Packs and unpacks a fixed 80-byte conference control message and holds the command, error and
 * member-status codes that go in it. createMessage builds a Message, makeBytes writes its fields
 * as little-endian ints and zero-padded fixed-width strings, and makeObject reads them back in the
 * same order. keepByteSize and trimBytes convert between strings and the padded fields, and equals
 * matches messages by command and member identity.
 */
package cn.hi8.api;

import android.util.Log;

import cn.hi8.model.ContactStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Protocol
{
	private static final Protocol instance = new Protocol();
	
	/**
	 * Command codes come in groups: a request followed by its _OK and _FA replies, for example
	 * sign in 1226 with 1227 and 1229.
	 */
	public static final int	CBC_SIGN_IN				=	1226;
	public static final int	CBC_SIGN_IN_OK				=	1227;
	public static final int	CBC_SMART_SIGN_IN_OK			=	1228;
	public static final int	CBC_SIGN_IN_FA				=	1229;
	public static final int	CBC_VALIDATE_CONNECTION		  =	1232;
	public static final int	CBC_VALIDATE_CONNECTION_OK	  =	1233;
	public static final int	CBC_SSP_SIGN_IN				=	2002;
	public static final int	CBC_SSP_SIGN_IN_OK			  =	2003;
	public static final int	CBC_SSP_SMART_SIGN_IN_OK	  =	2004;
	public static final int	CBC_SSP_SIGN_IN_FA			  =	2005;
	public static final int	CBC_SSP_SIGN_OUT			  =	2006;
	public static final int	CBC_SSP_SIGN_OUT_OK		  =	2007;
	public static final int	CBC_INVITE_MEMBER_TO_MAINCONF		  =8008;
	public static final int	CBC_INVITE_MEMBER_TO_MAINCONF_OK	  =8009;
	public static final int	CBC_INVITE_MEMBER_TO_MAINCONF_FA	  =8010;
	public static final int	CBC_MOVE_MEMBER_OUT					  =8020;   
	public static final int	CBC_MOVE_MEMBER_OUT_OK			 	  =8021;   
	public static final int	CBC_MOVE_MEMBER_OUT_FA				  =8022;
	public static final int	CBC_SET_MEMBER_STATUS				  =8023;
	public static final int	CBC_SET_MEMBER_STATUS_OK			  =8024;  
	public static final int	CBC_SET_MEMBER_STATUS_FA			  =8025; 
	public static final int	CBC_INTERNET_CONNECTION_INTERRUPT	  =99999; 
	
	
	
	public static final int	ERROR_SIGN_IN_EXISTED	  = 100;
	public static final int	ERROR_SIGN_IN_PASSWORD	  =	101;

	public static final int	ERROR_CREATE_CONF_FAILED  =	102;
	public static final int	ERROR_INVITE_NO_CHARGE	  =	103;
	public static final int ERROR_SIGN_IN_OUT =104;
	
	public static final int	STATUS_NONE			=	0;
	public static final int	STATUS_LISTEN		  =	1;
	public static final int	STATUS_TALK			  =	2;
	public static final int	STATUS_DOMINANT	  =	3;
	public static final int	STATUS_MASKDTMF	  =	4;
	
	private static final byte _default = 0;

	private static final String LOG_TAG = "Protocol";
	public static final int BUF_MAX_LENGTH = 80;
	
	private Protocol()
	{
	}

	/**
	 * Always returns exactly intaimbytelength bytes. A shorter string is copied and padded with
	 * zeros, so "123" at 16 gives 3 bytes and 13 zeros. An equal length is returned as is, and a
	 * null or longer string yields all zeros.
	 */
	public static byte[] keepByteSize(int intaimbytelength, String strorg)
	{
		byte[] strorgbyte2 = null;
		byte[] strorgbyte1;
		
		if (strorg != null)
		{
			strorgbyte1 = convertToOneByte(strorg);
			if (strorgbyte1.length < intaimbytelength)
			{
				strorgbyte2 = new byte[intaimbytelength];

				for (int i = 0; i < strorgbyte1.length; i++)
				{
					strorgbyte2[i] = strorgbyte1[i];
				}
				return strorgbyte2;
			}
			else if (strorgbyte1.length == intaimbytelength)
			{
				return strorgbyte1;
			}
			else
			{
				if (ContactStatus.debuging)
				{
					Log.w(LOG_TAG, "ERROR temp.length > size");
				}
			}
		}
		return new byte[intaimbytelength];
	}
	/**
	 * Stops at the first zero byte, which undoes the padding from keepByteSize. With no zero byte
	 * the whole array is decoded, using the platform default charset.
	 */
	public static String trimBytes(byte[] strorg)
	{
		int intlen = strorg.length;
		for (int i = 0; i < strorg.length; i++)
		{
			if (strorg[i] == _default)
			{
				intlen = i;
				break;
			}
		}
		String strtarget = new String(strorg, 0, intlen);
		return strtarget;
	}

	public static Message createMessage()
	{
		// Message is an inner class, so it needs an enclosing Protocol, and the single shared
		// instance serves for that.
		return instance.new Message();
	}

	public class Message
	{
		public int	MessageHead				=	0;
		public int	ConfId						=	0;
		public String	ConfPwd					=	null;
		public String	CallerNumber			=	null;
		public String	MemberPhoneNum	 		=	null;
		public int	MemberCrn					=	0;

		public int	ReasonCode				=	0;
		public int	FreeData				=	0;
		public int	MemberStatus;
		public ByteBuffer makeBytes()
		{
			// The layout is 4 + 4 + 16 + 20 + 20 + 4 × 4 = 80 bytes, which fills BUF_MAX_LENGTH
			// exactly, so any added field would overflow the buffer.
			ByteBuffer buf = ByteBuffer.allocate(BUF_MAX_LENGTH);
			buf = buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putInt(MessageHead);
			buf.putInt(ConfId);
			buf.put(keepByteSize(16, ConfPwd));
			buf.put(keepByteSize(20, CallerNumber));
			buf.put(keepByteSize(20, MemberPhoneNum));
			buf.putInt(MemberStatus);
			buf.putInt(MemberCrn);
			buf.putInt(ReasonCode);
			buf.putInt(FreeData);
			// Flipping sets the position to 0 and the limit to 80, so the caller can read or send
			// the bytes.
			buf.flip();
			return buf;

		}

		public void makeObject(ByteBuffer buf)
		{
			// Reads use native byte order rather than the little-endian order that makeBytes
			// writes. Fields are taken in the same sequence and widths.
			buf.order(ByteOrder.nativeOrder());
			MessageHead = buf.getInt();
			ConfId = buf.getInt();
			byte[] tmp = new byte[16];
			buf.get(tmp);
			ConfPwd = trimBytes(tmp);
			tmp = new byte[20];
			buf.get(tmp);
			CallerNumber = trimBytes(tmp);
			tmp = new byte[20];
			buf.get(tmp);
			MemberPhoneNum = trimBytes(tmp);
			MemberStatus = buf.getInt();
			MemberCrn = buf.getInt();
			ReasonCode = buf.getInt();
			FreeData = buf.getInt();
		}

		@Override
		public boolean equals(Object obj)
		{
			// Which keys are compared depends on this object's fields: phone number and crn when
			// both are set, else crn alone, else phone number alone. With neither set, or with a
			// different MessageHead, the result is false.
			if (obj instanceof Message)
			{
				Message temp = (Message) obj;
				if (this.MessageHead == temp.MessageHead)
				{
					if (MemberPhoneNum != null&&!MemberPhoneNum.equals("") && MemberCrn != 0)
					{
						if (MemberPhoneNum.equals(temp.MemberPhoneNum) && MemberCrn == temp.MemberCrn)// 手机号相同
																									// 并且
																									// crn相同
																									// ：ok
							return true;
						else
							return false;
					}
					else if (MemberCrn != 0)
					{
						if (MemberCrn == temp.MemberCrn)// crn相同 ：ok
							return true;
						else
							return false;
					}
					else if (MemberPhoneNum != null && !MemberPhoneNum.equals(""))
					{
						return MemberPhoneNum.equals(temp.MemberPhoneNum);// 手机号相同
																		// ：ok
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Keeps only the low 8 bits of each char, so 'A' (0x41) stays 0x41 and characters above 0xFF
	 * lose their high byte.
	 */
	public static byte[] convertToOneByte(String strorg)
	{

		int len = strorg.length();

		byte[] buf = new byte[len];

		for (int i = 0; i < len; i++)
		{
			buf[i] = (byte) strorg.charAt(i);
		}

		return buf;
	}

	/**
	 * Writes each char high byte first, so 'A' becomes 0x00 0x41.
	 */
	public static byte[] convertToTwoByte(String strorg)
	{

		int len = strorg.length();

		byte[] buf = new byte[len * 2];
		int index = 0;
		for (int i = 0; i < len; i++)
		{
			int v = strorg.charAt(i);
			buf[index++] = (byte) ((v >>> 8) & 0xFF);
			buf[index++] = (byte) ((v >>> 0) & 0xFF);
		}

		return buf;
	}
}
