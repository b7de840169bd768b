/*
 * A checked exception that carries a resource name, such as the message keys the upload checkers
 * pass, rather than message text; getResourceName returns that name unchanged.
 */
package jp.co.fenritia.insuite.common.uploader;

public class InvalidFileException extends Exception {
    private static final long serialVersionUID = -7733592991220326111L;
    private String resourceName = null;
    /**
     * 
     * @param resourceName
     */
    public InvalidFileException(String resourceName) {
        this.resourceName = resourceName;
    }
    /**
     * @return the resourceName
     */
    public String getResourceName() {
        return resourceName;
    }
}
