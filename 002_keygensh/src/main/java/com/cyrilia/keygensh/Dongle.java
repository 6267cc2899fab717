package com.cyrilia.keygensh;

import de.matrixlock.Matrix;

import java.io.Closeable;

public class Dongle implements Closeable {

  private final int userCode;
  private final int[] seed;

  public Dongle(int userCode, int[] seed) throws DongleException {
    this.userCode = userCode;
    this.seed = seed;

    // Any negative return code is treated as failure; the library stays initialised until close
    // releases it.
    short retCode = Matrix.Init_MatrixAPI();
    if (retCode < 0)
      throw new DongleException("Cannot initialize Matrix library");
  }

  public String getCustomHardwareId() throws DongleException {
    // Port code 85 selects USB dongles.
    short donglePort = 85; // USB
    short dngCount = Matrix.Dongle_Count(donglePort);

    // dngCount - total number of USB dongles plugged in the computer.
    // if 0 it means no USB dongles of this model/version was found
    if (dngCount < 1)
      throw new DongleException("USB Dongle not found");

    // dongle index: if there is only 1 dongle found,
    // its value will be 0, if there are two - 0 and 1.
    short dongleNr = 0;

    while (dongleNr < dngCount) {
      // get dongle serial number - unique ID of the dongle
      int dongleSerialID = Matrix.Dongle_ReadSerNr(userCode, dongleNr, donglePort);
      // A non-positive serial means this dongle cannot be read with our user code, so the next one
      // is tried.
      if (dongleSerialID <= 0) {
        dongleNr++;
        continue;
      }

      // encrypt data - use dongle to generate a unique ID for the computer
      int[] dataBlock = { seed[0], seed[1] };
      // Encrypts the two seed values in place; the encrypted block becomes the hardware ID.
      short retCode = Matrix.Dongle_EncryptData(userCode, dataBlock, dongleNr, donglePort);

      if (retCode < 0)
        throw new DongleException("USB Dongle not initialized");
      // No zero padding, so the result length varies, e.g. values 0x1a and 0xff give "1aff".
      return Integer.toHexString(dataBlock[0]) + Integer.toHexString(dataBlock[1]);
    }

    // Reached when dongles exist but none returned a positive serial number.
    throw new DongleException("USB Dongle not compatible with this product");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    Matrix.Release_MatrixAPI();
  }
}
