/*
 * Holds the description of one stored recording file and derives display values from its text
 * fields. beginTime and endTime must hold whole seconds that fit in an int; period and
 * lengthInSecond throw NumberFormatException otherwise.
 */
package client;

import java.io.Serializable;

public class StoredFileInfo implements Serializable {
	private static final long serialVersionUID = 457980939035125292L;
	
	public int offset = 0;
	
	public String type;
	public String name;
	public String path;

	/*
	 * unit is second, base on 1970
	 */
	public String beginTime;

	/*
	 * unit is second, base on 1970
	 */
	public String endTime;

	public String videoFlg;
	public String audioFlg;
	public String reason;
	public String objPuid;
	public String objResType;
	public String objResIdx;

	public String size;
	public String fileLen;
	public StorageRes storageRes;

	public long firstFrameTimeStamp;

	/**
	 * Formats both times in the default time zone as "MM-DD HH:MM - MM-DD HH:MM"; for example,
	 * beginTime "0" in UTC gives "01-01 00:00" for the start.
	 */
	public String period() {
		long bgnTm = Integer.parseInt(beginTime) * 1000L;
		String month = String.format("%tm", bgnTm);
		String day = String.format("%td", bgnTm);
		String time = String.format("%tR", bgnTm);
		
		long end = Integer.parseInt(endTime) * 1000L;
		String monthEnd = String.format("%tm", end);
		String dayEnd = String.format("%td", end);
		String timeEnd = String.format("%tR", end);
		
		return String.format("%s-%s %s - %s-%s %s", month, day, time, monthEnd, dayEnd, timeEnd);
	}
	
	/**
	 * For example, beginTime "100" and endTime "160" give 60.
	 */
	public int lengthInSecond() {
		int btime = Integer.parseInt(beginTime);
		int etime = Integer.parseInt(endTime);
		return etime - btime;
	}
	
	/**
	 * Compares case-insensitively, so "CLIP.AVI" also counts.
	 */
	public boolean isRecord() {
		return this.name.toLowerCase().endsWith(".avi");
	}
	
	public boolean isFromPlatform() {
		return storageRes instanceof StorageCell;
	}
	
	/**
	 * size is parsed as an int and widened, so it must fit in an int.
	 */
	public long length() {
		return Integer.parseInt(size);
	}

	public boolean isAudioExist() {
		return "1".equals(audioFlg);
	}
}
