/*
 * Immutable snapshot of one content record: ID, local version, local contents location and
 * extracted path. Records read from assets carry a null ID.
 */
package com.fenmero.app.contents;

public final class ContentsInfo {
	public final String contentsId;
	public final long localVersion;
	public final String localContents;
	public final String extractedContents;
	
	ContentsInfo(String contentsId, long localVersion, String localContents, String extractedContents) {
		this.contentsId = contentsId;
		this.localVersion = localVersion;
		this.localContents = localContents;
		this.extractedContents = extractedContents;
	}
}
