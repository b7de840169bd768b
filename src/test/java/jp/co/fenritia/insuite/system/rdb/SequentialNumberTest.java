/*
 * Creates two named sequences and draws numbers from them. test_cycle wraps from its maximum back
 * to its start, while test_end fails with DAOException once its maximum is used up.
 */
package jp.co.fenritia.insuite.system.rdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;

import org.junit.Test;

/** Named sequences in TBL_HBK_SEQUENCE, handed out in cached blocks. */
public class SequentialNumberTest {

	@Test
	public void cyclingSequenceStartsAgainAfterItsMaximumAndOtherOneStops() throws Exception {
		TestServer.start();
		HibikiApplication app = Application.getHibikiApplication();
		// Start 5, maximum 7, cycling on: four draws give 5, 6, 7 and then 5 again.
		SequentialNumber.requireSequence("test_cycle", 5, 7, 2, true);
		long[] got = new long[4];
		for (int i = 0; i < got.length; i++) {
			got[i] = app.getNextSequentialNumber("test_cycle");
		}
		assertEquals("[5, 6, 7, 5]", java.util.Arrays.toString(got));

		// Start 1, maximum 2, cycling off: after 1 and 2, the third draw must throw.
		SequentialNumber.requireSequence("test_end", 1, 2, 5, false);
		assertEquals(1, app.getNextSequentialNumber("test_end"));
		assertEquals(2, app.getNextSequentialNumber("test_end"));
		try {
			app.getNextSequentialNumber("test_end");
			fail("went past the maximum");
		} catch (DAOException expected) {
		}
	}
}
