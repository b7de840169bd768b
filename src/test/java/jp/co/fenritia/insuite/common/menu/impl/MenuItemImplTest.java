/*
 * Checks that with query merging on, a menu link keeps its own host and query and appends the
 * current page's query after &.
 */
package jp.co.fenritia.insuite.common.menu.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuItemImplTest {

	@Test
	public void mergedLinkKeepsItsOwnHostAndAddsTheCurrentQuery() throws Exception {
		MenuItemImpl item = new MenuItemImpl();
		item.setLinkUrl("https://groupware.example/app/list.do?x=1");
		item.setQueryParameterMergeMode(true);
		assertEquals("https://groupware.example/app/list.do?x=1&y=2", item.getLinkUrl("/hibiki/About.do?y=2"));
	}
}
