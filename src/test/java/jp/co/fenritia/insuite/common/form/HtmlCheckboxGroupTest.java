package jp.co.fenritia.insuite.common.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

import org.junit.Test;

public class HtmlCheckboxGroupTest {

	@Test
	public void disablingACheckedBoxUnchecksIt() throws Exception {
		TestServer.start();
		HtmlCheckboxGroup group = new HtmlTool().checkboxGroup("fruit", Arrays.asList("apple", "banana"));
		group.setSelectedValues(new Object[] { "apple", "banana" });
		group.setEnabled("banana", false);
		assertTrue(group.isSelected("apple"));
		assertFalse(group.isSelected("banana"));
	}
}
