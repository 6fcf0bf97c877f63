package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Virtual machine IDE (integrated drive electronics) controller.
 * 
 * @Description The VirtualIDEController data object type describes a virtual IDE
 *              (integrated drive electronics) controller. IDE controllers
 *              support controlling hard disk and CD-ROM drive devices. If an
 *              IDE controller is not found on this virtual machine, the client
 *              will automatically use default values to add a virtual IDE
 *              controller device to the virtual machine. <br>
 *              Configuration specifications are available in
 *              VirtualDeviceSpec.
 * @Parameter • device - The virtual IDE controller device specified for this
 *            virtual machine. Each virtual machine allows two IDE controller
 *            devices, at most, in the range 0-1. <BR>
 *            • busNumber - The bus on this type. The default is 0. <BR>
 * @Return VirtualIDEController
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualIDEController")
public class VirtualIDEController extends VirtualController implements
		Serializable {

}
