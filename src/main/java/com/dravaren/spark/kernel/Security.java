package com.dravaren.spark.kernel;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class Security
{
	public static String getUniqueDeviceId(Context context)
	{
		return getUniqueDeviceId(context, "");
	}

	public static String getUniqueDeviceId(Context context, String salt)
	{
		// NOTE: The id is a digest of the device's ANDROID_ID joined with the salt
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		try
		{
			// The salt is appended, so "abc" with "save" hashes "abcsave". The 32 digest bytes
			// give 64 hex characters, two per byte.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((androidId + salt).getBytes("UTF-8"));
			StringBuilder id = new StringBuilder();

			for (byte b : digest)
				id.append(String.format("%02x", b));

			return id.toString();
		}
		catch (Exception e)
		{
			// NOTE: SHA-256 and UTF-8 are always there
			throw new RuntimeException(e);
		}
	}
}
