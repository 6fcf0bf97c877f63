package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * This data object type contains properties for VirtualHdAudioCard devices.
 * @Description The VirtualHdAudioCardOption data object type provides information 
 * about the High Definition audio available to the virtual machine.
 * @Parameter No parameters available.
 * @Return VirtualHdAudioCardOption
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualHdAudioCardOption")
public class VirtualHdAudioCardOption extends VirtualSoundCardOption implements Serializable  {

}
