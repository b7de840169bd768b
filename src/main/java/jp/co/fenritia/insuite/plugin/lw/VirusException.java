/*
 * Checked exception a VirusBlocker throws from checkFile to reject a file, optionally carrying a
 * product-specific virus type. The type can only be supplied through the constructors that take
 * it, because its setter is private; every other constructor leaves getVirusType returning null.
 */
package jp.co.fenritia.insuite.plugin.lw;

/**
 * <p>
 * ウィルスブロッカー統合製品から提供する例外.<br / >
 * </p>
 *
 */
public class VirusException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * ウィルスの種類を示す情報.<br />
   * Virus scan product dependent information.<br />
   */
  private String virusType = null;

  public String getVirusType() {
    return virusType;
  }

  /**
   * Private so the type is fixed at construction and cannot change after the exception is thrown.
   */
  private void setVirusType(String virusType) {
    this.virusType = virusType;
  }

  public VirusException() {
    super();
  }

  public VirusException(String message) {
    super(message);
  }

  /**
   * @param message
   * @param virusType
   */
  public VirusException(String message, String virusType) {
    super(message);
    setVirusType(virusType);
  }

  public VirusException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param message
   * @param cause
   * @param virusType
   */
  public VirusException(String message, Throwable cause, String virusType) {
    super(message, cause);
    setVirusType(virusType);
  }

  public VirusException(Throwable cause) {
    super(cause);
  }

  /**
   * @param cause
   * @param virusType
   */
  public VirusException(Throwable cause, String virusType) {
    super(cause);
    setVirusType(virusType);
  }
}
