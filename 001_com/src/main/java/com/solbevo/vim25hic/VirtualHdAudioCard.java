package com.solbevo.vim25hic;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The VirtualHdAudioCard data object type contains information about High-Definition Audio Codec, the audio codec 
 * used in virtual machines. 
 * @Description The VirtualHdAudioCard data object type describes information about High-Definition Audio Codec, the audio codec 
used in virtual machines. 
 * @Parameter No parameters available.
 * @Return VirtualHdAudioCard
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VirtualHdAudioCard")
public class VirtualHdAudioCard extends VirtualSoundCard implements Serializable  {

}
