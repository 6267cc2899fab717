/*
 * STAND-IN, not the real library. de.matrixlock.Matrix is the Java binding of a USB licence dongle
 * (a device and its native driver), which cannot be had here. This stand-in has only the members
 * that com.cyrilia.keygensh.Dongle calls and behaves as a machine with the driver present but no
 * dongle plugged in: Dongle_Count always reports 0 dongles, so no dongle is ever found.
 */
package de.matrixlock;

public final class Matrix {

	private Matrix() {
	}

	/** Library initialised: 0 (no error). */
	public static short Init_MatrixAPI() {
		return 0;
	}

	/** Number of dongles on the given port: always 0. */
	public static short Dongle_Count(short port) {
		return 0;
	}

	/** Serial number of dongle dngNr: none is plugged in, so always -1 (error). */
	public static int Dongle_ReadSerNr(int userCode, short dngNr, short port) {
		return -1;
	}

	/** Encryption by dongle dngNr: none is plugged in, so always -1 (error); data stays as given. */
	public static short Dongle_EncryptData(int userCode, int[] dataBlock, short dngNr, short port) {
		return -1;
	}

	/** Library released: 0 (no error). */
	public static short Release_MatrixAPI() {
		return 0;
	}
}
