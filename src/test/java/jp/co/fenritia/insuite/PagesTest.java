package jp.co.fenritia.insuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Every page forward renders, with no Velocity reference left unresolved. */
public class PagesTest {

	private static final String[] PAGES = { "Empty.do", "SideMenu.do?key=main", "TopMenu.do?descriptor=main",
			"AccountSelector.do?view=frame", "AccountSelector.do?view=title", "AccountSelector.do?view=tree",
			"AccountSelector.do?view=search", "AccountSelector.do?view=filter", "AccountSelector.do?view=result",
			"AccountSelectorBasic.do?view=frame", "AccountSelectorBasic.do?view=title",
			"AccountSelectorBasic.do?view=group", "AccountSelectorBasic.do?view=result",
			"SPAccountSelector.do?func=tree&currentAccountId=11000000", "SPAccountSelector.do?func=search",
			"SPAccountSelector.do?func=role", "TaskProgress.do?func=show&taskId=1",
			"HBKEditAccount.do?func=add", "HBKEditAccount.do?func=edit&accountId=11000001",
			"HBKEditGroup.do", "HBKEditGroup.do?func=add", "FileUpload.do?target=pages",
			"ImageUpload.do?target=pages", "RobotSession.do", "StartSession.do", "TerminateSession.do" };

	@Test
	public void everyPageRendersAsTheAdministrator() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		b.login("administrator", "changethispassword");
		for (String page : PAGES) {
			b.get(page);
			if (b.status == 302) {
				b.get(b.location.substring(b.location.indexOf("/hibiki/") + 8));
			}
			assertEquals(page, 200, b.status);
			assertFalse(page + "\n" + b.body, b.body.contains("$msg") || b.body.contains("${")
					|| b.body.contains("$form") || b.body.contains("$!") || b.body.contains("RequestURI: "));
		}
	}
}
