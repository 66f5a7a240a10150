// Stand-in for IPickerViewData of the Android-PickerView library (com.contrarywind), which no
// registry serves: an item that gives the text the picker shows for it.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
