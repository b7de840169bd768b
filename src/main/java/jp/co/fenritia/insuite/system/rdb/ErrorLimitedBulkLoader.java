package jp.co.fenritia.insuite.system.rdb;

/**
 * A bulk loader decorator to abort processing after a maximum number of
 * recoverable errors has occurred.
 */
public class ErrorLimitedBulkLoader extends BulkLoader.AbstractDecorator
{
  private int errorCount;
  private int maxErrors;

  /**
   * Wrap the given 'wrapped' bulk loader with 'maxErrors' limit errors until processing is to abort.
   * 
   * @param wrapped
   *          the actual loader to decorate with the stopping functionality
   * @param maxErrors
   *          the number of errors after which the process should be stopped
   */
  public ErrorLimitedBulkLoader(final BulkLoader wrapped, final int maxErrors)
  {
    super(wrapped);
    this.maxErrors = maxErrors;
  }

  /**
   * Will do nothing when the maximum number of errors has been counted, otherwise it will try to insert the next data record
   * using the wrapped bulk loader, returning +false+ in case of an error, incrementing the error count, and returning +true+,
   * when no error ocurred.
   */
  @Override
  public boolean loadRecord(final Object[] data)
  {
    // Once maxErrors failures are counted, records are refused without calling the wrapped loader,
    // so the count stops at maxErrors. With maxErrors 0 or less, nothing is ever loaded.
    if (this.errorCount >= this.maxErrors)
    {
      return false;
    }
    if (super.loadRecord(data))
    {
      return true;
    }
    else
    {
      this.errorCount++;
      return false;
    }
  }

  public boolean hasAborted()
  {
    return this.errorCount >= this.maxErrors;
  }

}
