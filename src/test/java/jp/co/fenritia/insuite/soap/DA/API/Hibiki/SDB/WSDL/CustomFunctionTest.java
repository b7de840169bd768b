/*
 * Calls custom functions that the host answers over SOAP from the running test server: the host's
 * test call returns null, a superior lookup for an account returns the expected ID list, and an
 * unknown function name raises CustomFunction.InsuiteException.
 */
package jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

import org.junit.Test;

/** Custom functions answered by the host over SOAP. */
public class CustomFunctionTest {

	@Test
	public void hostPassesTheTestAndNamesAMembersSuperiors() throws Exception {
		TestServer.start();
		assertNull(CustomFunction.Test.executeTest());
		Account suzuki = Application.getHibikiApplication().getAccountManager().getAccountInstance(1000012);
		// GetSuperior is given a null second argument and asks for PRINCIPAL superiors; the PROXY
		// lookup on the account itself is checked as well.
		assertEquals(Arrays.asList(1000011), new CustomFunction.GetSuperior().execute(suzuki, null, Account.SuperiorType.PRINCIPAL).superiors.getIdList());
		assertEquals(Arrays.asList(1000012), suzuki.getSuperior(Account.SuperiorType.PROXY).getIdList());
	}

	@Test(expected = CustomFunction.InsuiteException.class)
	public void unknownFunctionFails() throws Exception {
		TestServer.start();
		// The argument map is empty, so only the unknown function name is under test.
		new CustomFunction.Custom("noSuchFunction").execute(Collections.<String, String>emptyMap());
	}
}
