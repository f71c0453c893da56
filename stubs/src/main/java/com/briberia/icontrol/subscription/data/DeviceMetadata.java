// Stand-in for the platform's DeviceMetadata: what a device (or one of its sources) says about itself.
package com.briberia.icontrol.subscription.data;

import java.io.Serializable;

public class DeviceMetadata implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private String friendlyName;
	private String sourceId;
	private String version;
	private DeviceMetadata parentMetadata;

	public DeviceMetadata(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/** The metadata of the device a source belongs to, or null. */
	public DeviceMetadata getParentMetadata() {
		return parentMetadata;
	}

	public void setParentMetadata(DeviceMetadata parentMetadata) {
		this.parentMetadata = parentMetadata;
	}

	public String toString() {
		return id + (friendlyName == null ? "" : " (" + friendlyName + ")");
	}
}
