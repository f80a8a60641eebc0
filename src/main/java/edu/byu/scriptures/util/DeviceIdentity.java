/*
 * Supplies one process-wide hashed identifier: the lazily created singleton hashes a freshly
 * generated random UUID, so the value is stable only while the instance lives.
 */
package edu.byu.scriptures.util;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceIdentity {
	private static DeviceIdentity sSharedInstance;
	private String deviceIdHash;

	private DeviceIdentity() {
		final String deviceID = UUID.randomUUID().toString();
		hashDeviceId(deviceID);
	}

	public String getDeviceIdHash() {
		return deviceIdHash;
	}

	public static DeviceIdentity getSharedInstance() {
		if (sSharedInstance == null) {
			sSharedInstance = new DeviceIdentity();
		}
		return sSharedInstance;
	}

	private void hashDeviceId(String deviceId) {
		deviceIdHash = deviceId != null ? deviceId : "Emulator";

		try {
			// If the digest algorithm is unavailable, the unhashed UUID string is kept.
			deviceIdHash = MessageDigester.MD5(deviceIdHash);
		} catch (NoSuchAlgorithmException ignore) {}
	}
}
