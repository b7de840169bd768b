package jp.co.fenritia.insuite.system.rdb;

import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * バルクローダのインターフェースです。
 *
 */
@Deprecated
public interface BulkLoader {

	/**
	 * ロード開始。
	 *
	 * @param itemIds レコードとして読み込む項目。インデックス0が「記録日」、1が「共有範囲」という
	 *            ようにして、取り込み順に項目IDの配列をいれる。ID＝nの項目がi番目の位置に現れるようにするには，
	 *            itemIdsのi番目に n をいれる。
	 *            このクラスにより、項目IDの配列の要素数は項目数と一致しているものと想定してよい。
	 * @param updateAccount レコードを更新するユーザーのアカウント情報を設定したAccountオブジェクト。
	 *            バルクローダはこれを使い、各レコードの更新またはエラーをユーザーが実行できるかをチェックする。
	 * @param expectedNumberOfRows　ロードするレコード数の見込み。不明な場合には0。
	 * @throws Exception　その他の例外です。
	 */
	void beginLoad(Account updateAccount, int[] itemIds, int expectedNumberOfRows)
			throws Exception;

	/**
	 * エラーチェックだけをするロードをスタートします。このメソッドは beginLoad()
	 * とほとんど同じように動作しますが、実際のデータソリューションには反映されず、また、commit()を呼び出す必要はありません。
	 * このメソッドを呼び出したことで、トランザクションが開始されることもありません。
	 * ただ、レコードの内容検査だけを行います。
	 *
	 * @param itemIds レコードとして読み込む項目。このクラスにより、項目IDの配列の要素数は項目数と一致しているものと想定してよい。
	 * @param updateAccount　ロード操作を実行するユーザー
	 *
	 * @throws Exception （その他のエラー）
	 */
	void beginLoadTest(Account updateAccount, int[] itemIds) throws Exception;

	/**
	 * レコードをロードします。
	 *
	 * @param data 各データは、文字列，数値（Number），java.util.Dateいずれかのオブジェクト。
	 * @return 成功（エラーなし）のときtrue．
	 */
	boolean loadRecord(Object[] data);

	/**
	 * コミットします。
	 *
	 * @throws Exception
	 */
	void commit() throws Exception;

	/**
	 * ロールバックします。トランザクション開始前の状態に戻します。
	 *
	 */
	void rollback();

	/**
	 * 終了処理をします。
	 */
	void close();

	/**
	 * ロードでエラーが発生したかを返します。
	 */
	boolean hasErrors();

	/**
	 * ロードでエラーが発生した場合，エラー行を返します。
	 *
	 * @return 発生したエラーのBulkLoadErrorオブジェクトのリスト。
	 */
	List getErrors();

	/**
	 * ロードしたレコードを返します。
	 * @return ロードしたレコードに対応する、RecordInfoオブジェクトのリスト。
	 */
	List getImportedRecords();

	/**
	 * 最終ロード日を返します。
	 * @return この方法でロードされたさいごののレコードの作成日を、 1970年1月1日からのミリ秒で返します。
	 */
	long getLastImportedRecord();

	/**
	 * スプレッドシートやCSVアップロードにおけるフォーム項目の、妥当性検査の有効または無効を設定します。 このメソッドによる設定は、
	 * beginLoad()にまで引き継がれます。
	 *
	 * @param on trueにすると検査を有効にします。
	 */
	void enableFormItemValidation(boolean on);

	/**
	 * BulkLoader用のデコレータです。
	 *
	 */
	abstract class AbstractDecorator implements BulkLoader {
		/**
		 * ラップするBulkLoader.
		 */
		protected BulkLoader wrapped;

		/**
		 * コンストラクタ
		 *
		 * @param wrapped ラップするBulkLoader.
		 */
		protected AbstractDecorator(BulkLoader wrapped) {
			// wrapped may itself be another BulkLoader wrapper, such as the ErrorLimitedBulkLoader
			// that CSVLoader installs.
			this.wrapped = wrapped;
		}

		/**
		 * Every method forwards its arguments and result unchanged. A subclass overrides only what
		 * it changes, and the wrapped loader's call order still applies: beginLoad or
		 * beginLoadTest, then loadRecord per record, then commit or rollback, then close.
		 * beginLoadTest needs no commit.
		 */
		public void beginLoad(Account updateAccount, int[] itemIds, int expectedNumberOfRows)
				throws Exception {
			wrapped.beginLoad(updateAccount, itemIds, expectedNumberOfRows);
		}

		public void beginLoadTest(Account updateAccount, int[] itemIds) throws Exception {
			wrapped.beginLoadTest(updateAccount, itemIds);
		}

		public void close() {
			wrapped.close();
		}

		public void commit() throws Exception {
			wrapped.commit();
		}

		public void enableFormItemValidation(boolean on) {
			wrapped.enableFormItemValidation(on);
		}

		public List getErrors() {
			return wrapped.getErrors();
		}

		public List getImportedRecords() {
			return wrapped.getImportedRecords();
		}

		public long getLastImportedRecord() {
			return wrapped.getLastImportedRecord();
		}

		public boolean hasErrors() {
			return wrapped.hasErrors();
		}

		/**
		 * Success and the error list both come from the wrapped loader. A subclass that rejects
		 * records itself must also override hasErrors and getErrors to report them.
		 */
		public boolean loadRecord(Object[] data) {
			return wrapped.loadRecord(data);
		}

		public void rollback() {
			wrapped.rollback();
		}
	}
}
