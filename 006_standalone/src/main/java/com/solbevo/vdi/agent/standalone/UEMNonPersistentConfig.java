package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

/**
 * This class is used to configure the non persistent configure which only
 * takes effect on current session level
 */
public class UEMNonPersistentConfig {
    private static Logger log = Logger.getLogger(UEMNonPersistentConfig.class);

    long desktopId = 0L;

    /**
     * A parameters collection used to store each of the non persistent config data
     * item
     */
    private Properties parameters = null;

    /**
     * Linux non persistent config file path
     */
    private static String NON_PERSISTENT_CONFIG_PATH = "/var/solbevo/nonPersistent";

    /**
     * The non persistent config file of this desktop. Each line has the format
     * key=value
     */
    private String uemConfigFile = null;

    /**
     * The param USB enable flag
     */
    private final String PARAM_USB_ENABLE = "UsbRedirServer.enable";

    /**
     * The param CDR enable flag
     */
    private final String PARAM_CDR_ENABLE = "cdrserver.enable";

    /**
     * The param CDR permission
     */
    private final String PARAM_CDR_PERMISSION = "cdrserver.permissions";

    /**
     * The param clipboard direction
     */
    private final String PARAM_CLIPBOARD_DIRECTION = "Clipboard.Direction";

    /**
     * The param watermark enable flag
     */
    private final String PARAM_WATERMARK_ENABLE = "rdeSvc.enableWatermark";

    /**
     * The param watermark image layout
     */
    private final String PARAM_WATERMARK_IMAGE_LAYOUT = "rdeSvc.watermark.fit";

    /**
     * The param watermark text rotation
     */
    private final String PARAM_WATERMARK_TEXT_ROTATION = "rdeSvc.watermark.rotation";

    /**
     * The param watermark opacity
     */
    private final String PARAM_WATERMARK_OPACITY = "rdeSvc.watermark.opacity";

    /**
     * The param watermark margin
     */
    private final String PARAM_WATERMARK_MARGIN = "rdeSvc.watermark.margin";

    /**
     * The param watermark text
     */
    private final String PARAM_WATERMART_TEXT = "rdeSvc.watermark.template";

    /**
     * The param watermark font name
     */
    private final String PARAM_WATERMARK_FONT_NAME = "rdeSvc.watermark.font";

    /**
     * The param watermark font size
     */
    private final String PARAM_WATERMARK_FONT_SIZE = "rdeSvc.watermark.fontSize";

    /**
     * The param block screen capture enable flag
     */
    private final String PARAM_BLOCK_SCREEN_CAPTURE_ENABLE = "BlockScreenCapture.enable";

    /**
     * Constructor
     * 
     * @param desktopId the desktopId of the machine
     */
    public UEMNonPersistentConfig(long desktopId) {
        this.desktopId = desktopId;
        this.parameters = new Properties();
        // One file per desktop under the shared folder, e.g. desktopId 42 gives
        // "/var/solbevo/nonPersistent/uemconfig-42"; clean() and getUEMConfigFile() rely on this
        // same path.
        this.uemConfigFile = NON_PERSISTENT_CONFIG_PATH + "/uemconfig-" + desktopId;
    }

    /**
     * Store the non persistent configuration to configuration file. It would write
     * the parameters
     * value to config file at one session
     * 
     * @return Store successful or failed
     */
    public boolean store() {
        // Skip to create uem config file if there is not any uem configured param
        if (this.parameters == null || this.parameters.isEmpty()) {
            log.info(Utils.logFormat(this.desktopId,
                    "The non persistent parameter is empty, skip to create the non persistent config file"));
            // With nothing configured no file is written and this counts as success; a file left
            // from an earlier store() for the same desktop is not removed here.
            return true;
        }

        // Create the non persistent config file path directory
        File nonPersistentPath = new File(NON_PERSISTENT_CONFIG_PATH);
        // mkdirs() also creates missing parent folders; if it fails nothing is written and store()
        // reports failure.
        if (nonPersistentPath.exists()) {
            log.info(Utils.logFormat(this.desktopId, "The non persistent config path exists already"));
        } else {
            if (!nonPersistentPath.mkdirs()) {
                log.info(Utils.logFormat(this.desktopId, "Create the non persistent config path fail"));
                return false;
            }
        }

        // Store the parameters to DEM config file
        try (BufferedWriter nonPersistentFile = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(this.uemConfigFile), StandardCharsets.UTF_8))) {
            // Lines come out in the Properties hash order, not in the order the setters were
            // called. Each value is written verbatim, without the escaping or header
            // Properties.store would add.
            Set<String> keys = this.parameters.stringPropertyNames();
            for (String key : keys) {
                nonPersistentFile.write(key + "=" + this.parameters.getProperty(key));
                nonPersistentFile.newLine();
            }
            nonPersistentFile.flush();
            nonPersistentFile.close();

            log.info(Utils.logFormat(this.desktopId, "Store the DEM config to file " + this.uemConfigFile));
            // True only after the writer was flushed and closed without an exception; any
            // exception on the way returns false.
            return true;
        } catch (Exception e) {
            log.error(Utils.logFormat(this.desktopId,
                    "Failed to store non persistent config file: " + Utils.printExceptionStack(e)));
            return false;
        }
    }

    /**
     * Clean up the non persistent configuration file
     * 
     * @return Clean non persistent successful or failed
     */
    public boolean clean() {
        try {
            File nonPersistentFile = new File(this.uemConfigFile);
            if (nonPersistentFile.exists()) {
                if (!nonPersistentFile.delete()) {
                    log.error(Utils.logFormat(this.desktopId, "Delete the non persistent config file failed"));
                } else {
                    log.info(Utils.logFormat(this.desktopId, "Delete the non persistent config file succeed"));
                }
            }
            // A missing file or a failed delete still returns true; only a SecurityException
            // yields false.
            return true;
        } catch (SecurityException e) {
            log.info(Utils.logFormat(this.desktopId, "Clean non persistent config failed: " + Utils.printExceptionStack(e)));
            return false;
        }
    }

    /**
     * Clean up the non persistent configuration folder and the files in it
     * 
     * @return Clean non persistent successful or failed
     */
    public static boolean cleanUEMConfigFolder() {
        try {
            // Static and not bound to one desktop: removes every desktop's config file, then the
            // folder itself.
            File nonPersistentPath = new File(NON_PERSISTENT_CONFIG_PATH);
            if (nonPersistentPath.exists()) {
                File[] files = nonPersistentPath.listFiles();
                // Only direct children are deleted; a sub-folder with content cannot be deleted,
                // and then the folder delete fails too. Failures are logged but the result stays
                // true.
                for (File f : files) {
                    if (!f.delete()) {
                        log.error("Delete the non persistent config failed " + f.getName());
                    }
                }
                if (!nonPersistentPath.delete()) {
                    log.error("Delete the non persistent config path failed");
                } else {
                    log.debug("Delete the non persistent config path succeed");
                }
            }
            return true;
        } catch (SecurityException e) {
            log.info("Clean non persistent config failed: " + Utils.printExceptionStack(e));
            return false;
        }
    }

    /**
     * Set the USB enable switch
     * 
     * @param usbEnable The USB enable
     */
    public void setUSBEnable(boolean usbEnable) {
        log.info(Utils.logFormat(this.desktopId, "The USB is " + (usbEnable ? "true" : "false")));
        // Stored as the text "true" or "false"; calling again overwrites the earlier value.
        this.parameters.setProperty(this.PARAM_USB_ENABLE, String.valueOf(usbEnable));
    }

    /**
     * Set the Clipboard direction
     * 
     * @param clipboardDireciton The clipboard direction
     */
    public void setClipboardDirection(String clipboardDireciton) {
        // Null or empty leaves any earlier clipboard value in place instead of clearing it.
        if (clipboardDireciton == null || clipboardDireciton.isEmpty()) {
            log.info(Utils.logFormat(this.desktopId, "The Clipboard direction is empty, skip it"));
            return;
        }

        log.info(Utils.logFormat(this.desktopId, "The Clipboard direction is " + clipboardDireciton));
        this.parameters.setProperty(this.PARAM_CLIPBOARD_DIRECTION, clipboardDireciton);
    }

    /**
     * Set the CDR enable switch
     * 
     * @param cdrEnable The CDR enable
     */
    public void setCDREnable(boolean cdrEnable) {
        log.info(Utils.logFormat(this.desktopId, "The CDR is " + (cdrEnable ? "enabled" : "disabled")));
        this.parameters.setProperty(this.PARAM_CDR_ENABLE, String.valueOf(cdrEnable));
    }

    /**
     * Set the CDR permission
     * 
     * @param cdrPermission The CDR permission
     */
    public void setCDRPermission(String cdrPermission) {
        // Null or empty leaves any earlier permission value in place.
        if (cdrPermission == null || cdrPermission.isEmpty()) {
            log.info(Utils.logFormat(this.desktopId, "The CDR permission is empty, skip it"));
            return;
        }

        log.info(Utils.logFormat(this.desktopId, "The CDR permission is " + cdrPermission));
        this.parameters.setProperty(this.PARAM_CDR_PERMISSION, cdrPermission);
    }

    /**
     * Set the watermark enable
     * 
     * @param watermarkEnable  the watermark enable switch
     */
    public void setWatermarkEnable(boolean watermarkEnable) {
        log.info(Utils.logFormat(this.desktopId, "The watermark is " + (watermarkEnable ? "enabled" : "disabled")));
        this.parameters.setProperty(this.PARAM_WATERMARK_ENABLE, String.valueOf(watermarkEnable));
    }

    /**
     * Set the watermark image layout
     * 
     * @param imageLayout the watermark image layout
     */
    public void setWatermarkImageLayout(String imageLayout) {
        log.info(Utils.logFormat(this.desktopId, "The watermark fit is " + imageLayout));
        // No empty check here; Properties rejects a null value with NullPointerException, so
        // callers must pass non-null. The same holds for the other watermark setters.
        this.parameters.setProperty(this.PARAM_WATERMARK_IMAGE_LAYOUT, imageLayout);
    }

    /**
     * Set the watermark text rotation
     * 
     * @param textRotation the watermark text rotation
     */
    public void setWatermarkTextRotation(String textRotation) {
        log.info(Utils.logFormat(this.desktopId, "The watermark text rotation is " + textRotation));
        this.parameters.setProperty(this.PARAM_WATERMARK_TEXT_ROTATION, textRotation);
    }

    /**
     * Set the watermark opacity
     * 
     * @param opacity the watermark opacity
     */
    public void setWatermarkOpacity(String opacity) {
        log.info(Utils.logFormat(this.desktopId, "The watermark opacity is " + opacity));
        this.parameters.setProperty(this.PARAM_WATERMARK_OPACITY, opacity);
    }

    /**
     * Set the watermark margin
     * 
     * @param margin the watermark margin
     */
    public void setWatermarkMargin(String margin) {
        log.info(Utils.logFormat(this.desktopId, "The watermark margin is " + margin));
        this.parameters.setProperty(this.PARAM_WATERMARK_MARGIN, margin);
    }

    /**
     * Set the watermark text
     * 
     * @param text the watermark templete text
     */
    public void setWatermarkText(String text) {
        log.info(Utils.logFormat(this.desktopId, "The watermark template text is " + text));
        this.parameters.setProperty(this.PARAM_WATERMART_TEXT, text);
    }

    /**
     * Set the watermark font name
     * 
     * @param fontName the watermark font name
     */
    public void setWatermarkFontName(String fontName) {
        log.info(Utils.logFormat(this.desktopId, "The watermark font name is " + fontName));
        this.parameters.setProperty(this.PARAM_WATERMARK_FONT_NAME, fontName);
    }

    /**
     * Set the watermark font size
     * 
     * @param fontSize the watermark font size
     */
    public void setWatermarkFontSize(String fontSize) {
        log.info(Utils.logFormat(this.desktopId, "The watermark font size is " + fontSize));
        this.parameters.setProperty(this.PARAM_WATERMARK_FONT_SIZE, fontSize);
    }

    /**
     * Set the BlockScreenCapture enable switch
     * 
     * @param blockScreenCaptureEnable The BlockScreenCapture enable
     */
    public void setBlockScreenCaptureEnable(boolean blockScreenCaptureEnable) {
        log.info(Utils.logFormat(this.desktopId, "The BlockScreenCapture is " + (blockScreenCaptureEnable ? "enabled" : "disabled")));
        this.parameters.setProperty(this.PARAM_BLOCK_SCREEN_CAPTURE_ENABLE, String.valueOf(blockScreenCaptureEnable));
    }

    /**
     * Get the UEM config file
     * 
     * @return The UEM config file
     */
    public String getUEMConfigFile() {
        return this.uemConfigFile;
    }
}
