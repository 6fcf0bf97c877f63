package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The data object describes the custom keyboard device.
 * 
 * @Description The virtual CKeyboard is a custom keyboard devices
 * @Parameter -No parameter
 * @Return VirtualKeyboardOption
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualKeyboardOption")
public class VirtualKeyboardOption extends VirtualDeviceOption implements
		Serializable {

}
