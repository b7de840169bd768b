/*
 * A TemporaryFile subtype that adds no fields or behaviour of its own.
 */
package jp.co.fenritia.insuite.common.uploader;

public class ImageFile extends TemporaryFile {
    private static final long serialVersionUID = 5129449250251576587L;

}
