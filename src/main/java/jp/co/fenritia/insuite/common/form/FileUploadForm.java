/*
 * Struts form bean for file upload. It holds the uploaded FormFile with its client-side name, plus
 * plain settings bound from the request: a multi-select flag, target, callback action and param, a
 * size limit and accepted extensions. No method checks or derives anything; each accessor only
 * reads or writes its field.
 */
package jp.co.fenritia.insuite.common.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class FileUploadForm extends ActionForm {

	private static final long serialVersionUID = 6889989159876414717L;
    private FormFile uploadFile = null;                      //UploadFile  
    private String clientFilename = null;               //アップロード時のファイル名
    private int multiple = 0;                           //ファイルのマルチ選択フラグ
    private String target = null;                       //ターゲット（setIdでも設定される）
    private String action = null;                       //親フレームのfunctionを設定
    private String param = null;                        //引数
    /**
     * Defaults to 0, like multiple; this class never compares it with the uploaded file.
     */
    private long maxSize = 0;
    private String acceptableExtensions = null;

    public FileUploadForm() {
    }

    /**
     * id is an alias for target: both property pairs read and write the one field. If a request
     * sends both, the value from whichever setter runs last is kept.
     */
    public String getId() {
        return target;
    }
    public void setId(String id) {
        this.target = id;
    }
    
    public String getTarget() {
        return target;
    }
    public void setTarget(String target) {
        this.target = target;
    }
    public int getMultiple() {
        return multiple;
    }
    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }
    public String getClientFilename() {
        return clientFilename;
    }
    public void setClientFilename(String name) {
        this.clientFilename = name;
    }

    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public String getParam() {
        return param;
    }
    public void setParam(String param) {
        this.param = param;
    }
        
    public FormFile getUploadFile() {
        return uploadFile;
    }
    public void setUploadFile(FormFile uploadFile) {
        this.uploadFile = uploadFile;
    }
    
    public long getMaxSize() {
        return maxSize;
    }
    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }
    
    public String getAcceptableExtensions() {
        return acceptableExtensions;
    }
    public void setAcceptableExtensions(String acceptableExtensions) {
        this.acceptableExtensions = acceptableExtensions;
    }
}
