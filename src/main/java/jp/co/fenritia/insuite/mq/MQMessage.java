package jp.co.fenritia.insuite.mq;

/**
 * Plain holder for a message id, where its object is stored, and its priority.
 */
public class MQMessage {

    private long msgId;      //メールのＩＤ
    private String objFile;  //Messageオブジェクトの保存場所を記入すること。
    private int jmsPriority; //優先順位

    /**
     * @return msgId
     */
    public long getMsgId() {
        return msgId;
    }

    /**
     * @param msgId
     *            セットする msgId
     */
    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    /**
     * @return objFile
     */
    public String getObjFile() {
        return objFile;
    }

    /**
     * @param objFile
     *            セットする objFile
     */
    public void setObjFile(String objFile) {
        this.objFile = objFile;
    }

    /**
     * @return jmsPriority
     */
    public int getJmsPriority() {
        return jmsPriority;
    }

    /**
     * @param jmsPriority
     *            セットする jmsPriority
     */
    public void setJmsPriority(int jmsPriority) {
        // JMS defines priorities 0 to 9, but any int is accepted here.
        this.jmsPriority = jmsPriority;
    }

}
