/*
 * One metadata file handed to a metadata deploy service: its name, its content and the app group
 * of a gray deploy.
 */
package kd.bos.service.metadata;

public class MetadataDeployFile {
	private String fileName;
	private byte[] contentBytes;
	private String appGroup;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getContentBytes() {
		return contentBytes;
	}

	public void setContentBytes(byte[] contentBytes) {
		this.contentBytes = contentBytes;
	}

	public String getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}
}
