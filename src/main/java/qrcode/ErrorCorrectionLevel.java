/*
 * QR error-correction levels with their two-bit codes; FOR_BITS lists the levels by code, from 0
 * to 3.
 */
package qrcode;

public enum ErrorCorrectionLevel {
  L(1),
  M(0),
  Q(3),
  H(2);
  
  private static final ErrorCorrectionLevel[] FOR_BITS = { M, L, H, Q };
  
  private final int bits;
  
  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }
  
  public int getBits() {
    return this.bits;
  }
}
