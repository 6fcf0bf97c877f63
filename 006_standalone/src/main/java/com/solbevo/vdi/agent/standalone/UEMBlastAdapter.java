/*
 * Turns the string codes of a UEMPolicy into typed desktop settings once, in the constructor; the
 * getters then return them unchanged. A field stays null when its policy string is null or
 * unrecognised, or when the policy itself is null, so callers can tell "not set" from an explicit
 * false. Unrecognised codes are logged as errors and otherwise ignored.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.standalone.uem.UEMPolicy;
import com.solbevo.vdi.logger.Logger;

public class UEMBlastAdapter {

	private static Logger log = Logger.getLogger(UEMBlastAdapter.class);
	
	private Boolean usbEnable = null;
	private Boolean cdrEnable = null;
	private String cdrPermission = null;
	private Boolean clipboardEnable = null;
	private String clipboardDirection = null;
	private Boolean watermarkEnable = null;
	private String watermarkImageLayout = null;
	private String watermarkTextRotation = null;
	private String watermarkOpacity = null;
	private String watermarkMargin = null;
	private String watermarkText = null;
	private String watermarkFontName = null;
	private String watermarkFontSize = null;
	private Boolean blockScreenCaptureEnable = null;
	
	/**
	 * A null policy logs and returns at once, leaving every setting null.
	 */
	public UEMBlastAdapter(UEMPolicy uemPolicy)
	{
		if(uemPolicy == null){
			log.error("Null DEMPolicy instance");
			return ;
		}
		
		String usbPolicy = uemPolicy.getUSBPolicy();
		if(null != usbPolicy) {
			// "0" disables and "1" enables; any other value leaves usbEnable null.
			if(usbPolicy.equals("0"))
				this.usbEnable = new Boolean(false);
			else if(usbPolicy.equals("1"))
				this.usbEnable = new Boolean(true);
			else
				log.error("Invalid DEM USB policy: "+ usbPolicy);
		}
		
		String cdrPolicy = uemPolicy.getCDRPolicy();
		if(null != cdrPolicy) {
			// "0" disables with no permission; "1" and "2" both enable, with permission "A" or "R"
			// respectively.
			if(cdrPolicy.equals("0"))
				this.cdrEnable = new Boolean(false);
			else if(cdrPolicy.equals("1")) {
				this.cdrEnable = new Boolean(true);
				this.cdrPermission = "A";
			} else if(cdrPolicy.equals("2")) {
				this.cdrEnable = new Boolean(true);
				this.cdrPermission = "R";
			} else
				log.error("Invalid DEM CDR policy: "+ cdrPolicy);
		}
		
		String clipboardPolicy = uemPolicy.getClipboardPolicy();
		if(null != clipboardPolicy) {
			// The code itself is kept as the direction: "0" disables, while "1", "2" or "3"
			// enable. For example, "2" gives enable true and direction "2".
			if(clipboardPolicy.equals("0")) {
				this.clipboardEnable = new Boolean(false);
				this.clipboardDirection = clipboardPolicy;
			} else if (clipboardPolicy.equals("1") || clipboardPolicy.equals("2") || clipboardPolicy.equals("3")) {
				this.clipboardEnable = new Boolean(true);
				this.clipboardDirection = clipboardPolicy;
			} else
				log.error("Invalid DEM clipboard policy: "+ clipboardPolicy);
		}
		
		String watermarkPolicy = uemPolicy.getWatermarkPolicy();
		if(null != watermarkPolicy) {
			if(watermarkPolicy.equals("0")) {
				this.watermarkEnable = new Boolean(false);
			} else if (watermarkPolicy.equals("1")) {
				this.watermarkEnable = new Boolean(true);
				
				String imageLayout = uemPolicy.getWatermarkImageLayout();
				if(null != imageLayout)
					this.watermarkImageLayout = imageLayout;
				
				String textRotation = uemPolicy.getWatermarkTextRotation();
				if(null != textRotation)
					this.watermarkTextRotation = textRotation;
				
				String opacity = uemPolicy.getWatermarkOpacity();
				if(null != opacity)
					this.watermarkOpacity = opacity;
				
				String margin = uemPolicy.getWatermarkMargin();
				if(null != margin)
					this.watermarkMargin = margin;
				
				String text = uemPolicy.getWatermarkText();
				if(null != text)
					this.watermarkText = text;
				
				String fontName = uemPolicy.getWatermarkFontName();
				if(null != fontName)
					this.watermarkFontName = fontName;
				
				String fontSize = uemPolicy.getWatermarkFontSize();
				if(null != fontSize)
					this.watermarkFontSize = fontSize;
			} else
				log.error("Invalid DEM watermark policy: "+ watermarkPolicy);
		}
			
		String blockScreenCapturePolicy = uemPolicy.getBlockScreenCapturePolicy();
		if(null != blockScreenCapturePolicy) {
			// Same "0"/"1" mapping as USB; other values leave the field null.
			if(blockScreenCapturePolicy.equals("0"))
				this.blockScreenCaptureEnable = new Boolean(false);
			else if (blockScreenCapturePolicy.equals("1"))
				this.blockScreenCaptureEnable = new Boolean(true);
			else
				log.error("Invalid DEM BlockScreenCapture policy: "+ blockScreenCapturePolicy);
		}
		
		return ;
	}
	
	/**
	 * This and every getter below may return null when the policy did not set a valid value.
	 */
	public Boolean getUSBEnable() {
		return this.usbEnable;
	}
	
	public Boolean getCDREnable() {
		return this.cdrEnable;
	}
	
	public String getCDRPermission() {
		return this.cdrPermission;
	}

	public Boolean getClipboardEnable() {
		return this.clipboardEnable;
	}
	
	public String getClipboardDirection() {
		return this.clipboardDirection;
	}
	
	public Boolean getWatermarkEnable() {
		return this.watermarkEnable;
	}
	
	public String getWatermarkImageLayout() {
		return this.watermarkImageLayout;
	}
	
	public String getWatermarkTextRotation() {
		return this.watermarkTextRotation;
	}
	
	public String getWatermarkOpacity() {
		return this.watermarkOpacity;
	}
	
	public String getWatermarkMargin() {
		return this.watermarkMargin;
	}
	
	public String getWatermarkText() {
		return this.watermarkText;
	}
	
	public String getWatermarkFontName() {
		return this.watermarkFontName;
	}
	
	public String getWatermarkFontSize() {
		return this.watermarkFontSize;
	}
	
	public Boolean getBlockScreenCaptureEnable() {
		return this.blockScreenCaptureEnable;
	}
}
