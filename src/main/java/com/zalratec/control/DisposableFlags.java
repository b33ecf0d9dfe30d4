/*
 * Keeps one-time flags in a private preferences file, where a flag reads as available until
 * markShown sets its bit. Flags with the sign bit set are bitmasks kept in a temporary int that
 * clearTemporary deletes. Other flags pick a persistent int by flag / 32 and a bit by 1 << flag. A
 * lazily created singleton serializes access through synchronized methods.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalratec.ReaderApplication;

public class DisposableFlags {
	public static int FLAG_1 = 1;
	public static int FLAG_2 = 2;
	public static int FLAG_3 = 3;
	public static int FLAG_4 = 4;
	public static int FLAG_5 = 5;
	public static int FLAG_6 = 6;
	public static int FLAG_7 = 7;
	public static int FLAG_SIGN_BIT = 0x80000000;
	public static int FLAG_ALL_BITS = 0x7FFFFFFF;
	public static int FLAG_HIGH_4 = 0x80000004;
	public static int FLAG_HIGH_2 = 0x80000002;
	
	private SharedPreferences preferences = ReaderApplication.getAppContext().getSharedPreferences("disposable-res", Context.MODE_PRIVATE);
	
	private static DisposableFlags instance;
	
	private DisposableFlags() {
		
	}
	
	public static DisposableFlags getInstance() { 
		if (instance == null) {
			instance = new DisposableFlags();
		}
		return instance; 
	}
	
	public synchronized boolean isAvailable(int flag) {
		if (preferences == null) {
			return false;
		}
		
		// Sign-bit flags compare only their low 31 bits, so FLAG_HIGH_4 tests bit value 4 of
		// tmp-key.
		int unit = (FLAG_SIGN_BIT & flag);
		if (unit != 0) {
			return ((flag & preferences.getInt("tmp-key", 0)) & FLAG_ALL_BITS) == 0;
		}
		
		unit = toSlot(flag);
		if (unit < 0) {
			return false;
		}
		
		// Java shifts by flag & 31, so flag 35 tests bit 3 of per-1.
		return ((1 << flag) & preferences.getInt("per-" + unit, 0)) == 0;
	}
	
	public synchronized void markShown(int flag) {
		if (preferences == null) {
			return;
		}
		
		int unit = (FLAG_SIGN_BIT & flag);
		if (unit != 0) {
			unit = preferences.getInt("tmp-key", 0);
			int chk = flag & unit;
			
			if ((chk & FLAG_ALL_BITS) == 0) {
				Editor editor = preferences.edit();
				editor.putInt("tmp-key", unit | flag);
				editor.commit();
			}
		}
		
		// The sign-bit constants above divide to a large negative number, so toSlot returns -1 and
		// only tmp-key changes for them.
		int slot = toSlot(flag);
		if (slot >= 0) {
			unit = preferences.getInt("per-" + slot, 0);
			flag = (1 << flag);
			
			if ((flag & unit) == 0) {
				Editor editor = preferences.edit();
				editor.putInt("per-" + slot, unit | flag);
				editor.commit();
			}
		}
	}
	
	public synchronized void clearTemporary() {
		if (preferences == null) {
			return;
		}
		
		Editor editor = preferences.edit();
		editor.remove("tmp-key");
		editor.commit();
	}
	
	private int toSlot(int flag) {
		// Values 0 to 63 give slot 0 or 1; 64 and above give -1.
		int unit = flag / 32;
		
		if (unit >= 2 || unit < 0) {
			unit = -1;
		}
		return unit;
	}
}
