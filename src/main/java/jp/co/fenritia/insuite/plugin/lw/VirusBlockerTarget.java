/*
 * Plain mutable holder passed to VirusBlocker.checkFile, pairing the temporary path the blocker
 * reads with the name the file originally had; both fields start null and change only through the
 * setters.
 */
package jp.co.fenritia.insuite.plugin.lw;

/**
 * <p>
 * VirusBlockerに渡される添付対象情報.<br / >
 * </p>
 *
 */
public class VirusBlockerTarget {

  /**
   * アプリケーション層からアクセス可能なファイルパス.
   */
  private String absoluteTemporaryFilename = null;

  /**
   * 本来のファイル名.
   */
  private String originalFilename = null;

  public String getAbsoluteTemporaryFilename() {
    return absoluteTemporaryFilename;
  }

  public void setAbsoluteTemporaryFilename(String absoluteTemporaryFilename) {
    this.absoluteTemporaryFilename = absoluteTemporaryFilename;
  }

  public String getOriginalFilename() {
    return originalFilename;
  }

  public void setOriginalFilename(String originalFilename) {
    this.originalFilename = originalFilename;
  }
}
