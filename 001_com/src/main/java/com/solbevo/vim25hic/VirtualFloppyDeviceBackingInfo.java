package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type describes an existing virtual machine floppy drive
 * remote device.
 * 
 * @Description VirtualFloppyDeviceBackingInfo describes an existing virtual
 *              machine floppy drive remote device. The backing device can have
 *              the following values: 1. A local floppy drive connected to the
 *              client 2. A floppy image maintained as file on a datastore <br>
 *              To specify a floppy device drive that is part of client, set
 *              useAutoDetect to true and leave deviceName blank after which the
 *              host will automatically use an available drive. <br>
 *              Otherwise, you can specify the device name explicitly. By
 *              default, a virtual floppy device backed by a client device is
 *              connected but not enabled to connect at power-on. You must set
 *              the connectable property for the virtual device to enable these
 *              operations.
 * @Parameter deviceName: Possible value: Specifies the deviceName of the client
 *            devicesuch as /dev/fd0. This value can be empty, if you set
 *            useAutoDetect to true. useAutoDetect: Possible value: If set to
 *            true, the host uses the next available floppy drive as backing.
 *            You can leave deviceName empty.
 * @Return VirtualFloppyDeviceBackingInfo
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualFloppyDeviceBackingInfo")
public class VirtualFloppyDeviceBackingInfo extends
		VirtualDeviceDeviceBackingInfo implements Serializable {

}
