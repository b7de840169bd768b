/*
 * Holds one process-wide storage DAO and one queue DAO in static fields. They are installed
 * through the protected setters and read through the public getters. Both enabled checks only test
 * for null, so a feature counts as on as soon as any DAO has been set, with no validity check.
 */
package jp.co.fenritia.hibiki.cloudstorage;

/**
 * クラウドストレージを管理する。
 *
 */
public class CloudStorageManager {

	protected static CloudStorageDAO cloudStorageDAO = null;

	protected static CloudQueueDAO cloudQueueDAO = null;
	public static CloudStorageDAO getCloudStorageDAO() {
		return cloudStorageDAO;
	}

	protected static void setCloudStorageDAO(CloudStorageDAO cloudStorageDAO) {
		CloudStorageManager.cloudStorageDAO = cloudStorageDAO;
	}

	public static CloudQueueDAO getCloudQueueDAO() {
		return cloudQueueDAO;
	}

	protected static void setCloudQueueDAO(CloudQueueDAO cloudQueueDAO) {
		CloudStorageManager.cloudQueueDAO = cloudQueueDAO;
	}

	public static boolean isQueueEnabled(){
		if(cloudQueueDAO == null){
			return false;
		}
		return true;
	}

	public static boolean isCloudStorageEnable() {
		if (cloudStorageDAO != null) {
			return true;
		}
		return false;
	}

}
