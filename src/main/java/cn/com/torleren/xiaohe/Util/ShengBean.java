/*
 * Wraps one name so a contrarywind picker view can display it as an item's label.
 */
package cn.com.torleren.xiaohe.Util;

import com.contrarywind.interfaces.IPickerViewData;

public class ShengBean implements IPickerViewData {
    public String name;
    public ShengBean(String name){
        this.name = name;
    }
    @Override
    public String getPickerViewText() {
        return name;
    }
}
