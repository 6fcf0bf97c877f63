/*
 * Turns one set of client-reported key/value pairs into a VAC record and queues it on the CEIP
 * spool. harvestClientData picks the builder: a CLIENT entry without a usbd-version becomes a
 * client record, and any other entry goes to the USB builder, which chooses a table by type. Types
 * the USB builder does not know yield null and nothing is queued. Hyphenated input keys become
 * underscored body fields, and each built record also gets the product version.
 */
package com.solbevo.vdi.ceip.collector;

import com.solbevo.vdi.ceip.IRecord;
import com.solbevo.vdi.ceip.RecordFactory;
import com.solbevo.vdi.ceip.spool.ISpool;
import com.solbevo.vdi.ceip.spool.SpoolFactory;
import com.solbevo.vdi.commonutils.Version;
import com.solbevo.vdi.logger.Logger;

import java.util.Map;

/**
 * Collects Client data ( including USBD )
 *
 */
public class VACClientCollector {
	
	/** The Constant logger. */
	private static final Logger logger = Logger.getLogger(VACClientCollector.class);
	/**
	 * Type names are compared ignoring case, so "client" matches CLIENT.
	 */
	private final String clientType = "CLIENT";
	private final String clientSessionType = "CLIENT_SESSION";
	private final String clientSessionUsbDeviceType = "CLIENT_SESSION_USB_DEVICE";
	
	
	public void harvestClientData(String key, String type, String endUserId, String tsMachineName, Map<String, Object> values) {
		
		ISpool clientRecords = SpoolFactory.getInstance().getSpool();
		IRecord rec = null;
		if (isClientRecord(type, values)) {
			rec = buildClientRecord(key, type, endUserId, tsMachineName, values);
		} else {
			rec = buildClientUsbRecord(key, type, endUserId, tsMachineName, values);
		}
		
		if (rec != null) {
			clientRecords.enqueue(rec);
		}
	}

	/**
	 * A CLIENT entry with a non-null usbd-version counts as USB data, not client data, and goes to
	 * the USB builder instead.
	 */
	private boolean isClientRecord(final String type, Map<String, Object> values) {
		if (!clientType.equalsIgnoreCase(type)) {
			return false;
		}
		if (null != values.get("usbd-version")) {
			return false;
		}
		return true;
	}

	private IRecord buildClientRecord(final String key, final String type, final String endUserId, final String tsMachineName, Map<String, Object> values) {
		
		IRecord rec = RecordFactory.getInstance().getVacRecord("hzn_client", key);
		Map<String, Object> metaData = rec.getBody();
		// These five fields are always written, even when their key is absent; optional fields
		// below are written only when their key is present.
		metaData.put("client_vendor", values.get("client-vendor"));
		metaData.put("client_product", values.get("client-product"));
		metaData.put("client_version", values.get("client-version"));
		metaData.put("client_build", values.get("client-build"));
		metaData.put("client_arch", values.get("client-arch"));
		if (values.containsKey("host-os-name")) {
			metaData.put("host_os_name", values.get("host-os-name"));
		}
		if (values.containsKey("host-os-kernel")) {
			metaData.put("host_os_kernel", values.get("host-os-kernel"));
		}
		if (values.containsKey("host-os-arch")) {
			metaData.put("host_os_arch", values.get("host-os-arch"));
		}
		if (values.containsKey("host-model")) {
			metaData.put("host_model", values.get("host-model"));
		}
		if (values.containsKey("host-cpu")) {
			metaData.put("host_cpu", values.get("host-cpu"));
		}
		// The value is cast to String and parsed; "8" stores 8, while non-numeric text such as
		// "eight" is logged at trace level and the field is left out of the record.
		if (values.containsKey("host-cores")) {
			try {
				metaData.put("host_cores", Integer.valueOf((String) values.get("host-cores")));
			} catch (NumberFormatException e) {
				logger.trace("Invalid value for host-cores: {}", values.get("host-cores"));
			}
		}
		if (values.containsKey("host-memory-mb")) {
			try {
				metaData.put("host_memory_mb", Integer.valueOf((String) values.get("host-memory-mb")));
			} catch (NumberFormatException e) {
				logger.trace("Invalid value for host-memory-mb: {}", values.get("host-memory-mb"));
			}
		}
		if (values.containsKey("browser-user-agent")) {
			metaData.put("browser_user_agent", values.get("browser-user-agent"));
		}
		if (values.containsKey("browser-core")) {
			metaData.put("browser_core", values.get("browser-core"));
		}
		if (values.containsKey("browser-version")) {
			metaData.put("browser_version", values.get("browser-version"));
		}
		if (values.containsKey("browser-arch")) {
			metaData.put("browser_arch", values.get("browser-arch"));
		}
		// Boolean.valueOf gives true only for "true" in any case; every other string stores false.
		if (values.containsKey("browser-is-handheld")) {
			metaData.put("browser_is_handheld", Boolean.valueOf((String) values.get("browser-is-handheld")));
		}
		metaData.put("prod_ver", Version.getVersion());
		return rec;
	}

	/**
	 * The CLIENT branch is reached only when usbd-version is set, producing hzn_client_usb.
	 * CLIENT_SESSION and CLIENT_SESSION_USB_DEVICE each fill their own table, and every other type
	 * returns null, which the caller does not queue.
	 */
	private IRecord buildClientUsbRecord(final String key, final String type, final String endUserId, final String tsMachineName, Map<String, Object> values) {
		
		IRecord rec = null;
		if (clientType.equalsIgnoreCase(type)) {
			rec = RecordFactory.getInstance().getVacRecord("hzn_client_usb", key);
			Map<String, Object> metaData = rec.getBody();
			metaData.put("usbd_version", values.get("usbd-version"));
			metaData.put("prod_ver", Version.getVersion());
		} else if (clientSessionType.equalsIgnoreCase(type)) {
			rec = RecordFactory.getInstance().getVacRecord("hzn_client_session_usb", key);
			Map<String, Object> metaData = rec.getBody();
			metaData.put("usb_count_devices_connected", values.get("usb-count-devices-connected"));
			metaData.put("max_concurrent_connections", values.get("max-concurrent-connections"));
			metaData.put("prod_ver", Version.getVersion());

		} else if (clientSessionUsbDeviceType.equalsIgnoreCase(type)) {
			rec = RecordFactory.getInstance().getVacRecord("hzn_client_session_usb_device", key);
			Map<String, Object> metaData = rec.getBody();
			metaData.put("vidpid", values.get("vidpid"));
			metaData.put("device_description", values.get("device-description"));
			metaData.put("device_family", values.get("device-family"));
			metaData.put("usage_count", values.get("usage-count"));
			metaData.put("prod_ver", Version.getVersion());
		}
		return rec;
	}
}
