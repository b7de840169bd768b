/*
 * Converts a long size between byte, kilo, mega, giga, tera, peta and exa units, each step being a
 * 10-bit shift (a factor of 1024). Each constant overrides the seven converters: converting to a
 * smaller unit shifts left, and converting to a larger unit shifts right and adds a rounding delta
 * from getDelta. The rounding mode is a field on the constant itself, set by roundMode, so it
 * stays in effect for every later call on that constant.
 */
package jp.co.fenritia.insuite.system.utils;

/**
 * サイズ単位系のことを表すクラス。
 */
public enum SizeUnit {
  /**
   * With ROUND_HALF, toKiloBytes(1536) gives 1536 >> 10 = 1. The dropped remainder is 512, which
   * equals the half, so the delta is 1 and the result is 2.
   */
  BYTE {
    public long toBytes(long size) { return size; }
    public long toKiloBytes(long size) { return (size >> 10) + getDelta(mode, size, 10); }
    public long toMegaBytes(long size) { return (size >> 20) + getDelta(mode, size, 20); }
    public long toGigaBytes(long size) { return (size >> 30) + getDelta(mode, size, 30); }
    public long toTeraBytes(long size) { return (size >> 40) + getDelta(mode, size, 40); }
    public long toPetaBytes(long size) { return (size >> 50) + getDelta(mode, size, 50); }
    public long toExaBytes(long size)  { return (size >> 60) + getDelta(mode, size, 60); }

  },
  KILO {
    // Left shifts apply no rounding, and a result beyond the long range silently loses its high
    // bits.
    public long toBytes(long size) { return size << 10; }
    public long toKiloBytes(long size) { return size; }
    public long toMegaBytes(long size) { return (size >> 10) + getDelta(mode, size, 10); }
    public long toGigaBytes(long size) { return (size >> 20) + getDelta(mode, size, 20); }
    public long toTeraBytes(long size) { return (size >> 30) + getDelta(mode, size, 30); }
    public long toPetaBytes(long size) { return (size >> 40) + getDelta(mode, size, 40); }
    public long toExaBytes(long size)  { return (size >> 50) + getDelta(mode, size, 50); }
  },
  MEGA {
    public long toBytes(long size) { return size << 20; }
    public long toKiloBytes(long size) { return size << 10; }
    public long toMegaBytes(long size) { return size; }
    public long toGigaBytes(long size) { return (size >> 10) + getDelta(mode, size, 10); }
    public long toTeraBytes(long size) { return (size >> 20) + getDelta(mode, size, 20); }
    public long toPetaBytes(long size) { return (size >> 30) + getDelta(mode, size, 30); }
    public long toExaBytes(long size)  { return (size >> 40) + getDelta(mode, size, 40); }
  },
  GIGA {
    public long toBytes(long size) { return size << 30; }
    public long toKiloBytes(long size) { return size << 20; }
    public long toMegaBytes(long size) { return size << 10; }
    public long toGigaBytes(long size) { return size; }
    public long toTeraBytes(long size) { return (size >> 10) + getDelta(mode, size, 10); }
    public long toPetaBytes(long size) { return (size >> 20) + getDelta(mode, size, 20); }
    public long toExaBytes(long size)  { return (size >> 30) + getDelta(mode, size, 30); }
  },
  TERA {
    public long toBytes(long size) { return size << 40; }
    public long toKiloBytes(long size) { return size << 30; }
    public long toMegaBytes(long size) { return size << 20; }
    public long toGigaBytes(long size) { return size << 10; }
    public long toTeraBytes(long size) { return size; }
    public long toPetaBytes(long size) { return (size >> 10) + getDelta(mode, size, 10); }
    public long toExaBytes(long size)  { return (size >> 20) + getDelta(mode, size, 20); }
  },
  PETA {
    public long toBytes(long size) { return size << 50; }
    public long toKiloBytes(long size) { return size << 40; }
    public long toMegaBytes(long size) { return size << 30; }
    public long toGigaBytes(long size) { return size << 20; }
    public long toTeraBytes(long size) { return size << 10; }
    public long toPetaBytes(long size) { return size; }
    public long toExaBytes(long size)  { return (size >> 10) + getDelta(mode, size, 10); }
  },
  EXA {
    // Only values below 8 fit here, because 8 << 60 is 2^63, which wraps to Long.MIN_VALUE.
    public long toBytes(long size) { return size << 60; }
    public long toKiloBytes(long size) { return size << 50; }
    public long toMegaBytes(long size) { return size << 40; }
    public long toGigaBytes(long size) { return size << 30; }
    public long toTeraBytes(long size) { return size << 20; }
    public long toPetaBytes(long size) { return size << 10; }
    public long toExaBytes(long size)  { return size; }
  };

  public enum RoundMode {ROUND_UP, ROUND_DOWN, ROUND_HALF};
  /**
   * getDelta treats null like ROUND_DOWN, so a constant whose mode was never set truncates.
   */
  protected RoundMode mode;

  /**
   * Returns 0 or 1, judged from the pow2 low bits that size >> pow2 drops. ROUND_UP adds 1 when
   * any dropped bit is set: 1025 bytes gives 2 KB and 1024 gives 1. ROUND_HALF adds 1 when the
   * dropped part is at least 2^(pow2-1): 1535 bytes gives 1 KB and 1536 gives 2.
   */
  private static long getDelta(RoundMode mode, long size, int pow2) {
    if (mode == null || mode == RoundMode.ROUND_DOWN) {
      return 0;
    } else {
      long mask = (1L << pow2) - 1;
      long delta;
      long half = 1L << (pow2-1);
      switch (mode) {
        case ROUND_UP:
          delta = ((size & mask) == 0) ? 0 : 1;
          break;
        case ROUND_HALF:
          delta = ((size & mask) < half) ? 0 : 1;
          break;
        default:
          delta = 0;
      }
      return delta;
    }
  }

  public abstract long toBytes(long d);
  public abstract long toKiloBytes(long d);
  public abstract long toMegaBytes(long d);
  public abstract long toGigaBytes(long d);
  public abstract long toTeraBytes(long d);
  public abstract long toPetaBytes(long d);
  public abstract long toExaBytes(long d);

  /**
   * Sets the mode on the shared constant and returns it for chaining, as in
   * BYTE.roundMode(RoundMode.ROUND_UP).toMegaBytes(n). The mode then applies to all later BYTE
   * calls.
   */
  public SizeUnit roundMode(RoundMode mode) {
    this.mode = mode;
    return this;
  }
}
