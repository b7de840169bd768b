package jp.co.fenritia.insuite.common.uploader;

/**
 * Checks one file's content; getExtensions names the file types the check applies to.
 */
public interface InvalidFileChecker {
    
    /**
     * get target extensions
     * @return　－ if target files need not specify extension, return empty String array.
     */
    String [] getExtensions();
    
    /**
     * check file and throw an invalid exception if there is an error
     * @param absoluteFilename
     * @throws InvalidFileException
     */
    void checkFile(String absoluteFilename) throws InvalidFileException;
}
