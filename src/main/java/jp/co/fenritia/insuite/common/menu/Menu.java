/*
 * Contract for a menu: its item list, adding items, lookup by link URL or menu ID, and cloning.
 */
package jp.co.fenritia.insuite.common.menu;

import java.util.List;

public interface Menu {
    public String getDescriptor();
    
    List<MenuItem> getList();
    
    public void addItem(MenuItem item);

    MenuItem findItemByLinkUrl(String path);

    MenuItem findItemById(String menuId);

    public Object clone();
}
