/*
 * Parses a file-list reply into PenFileInfo records. A 4-byte count sits at offset 8, and from
 * offset 12 each file has a 4-byte time, a 4-byte size and a name. The count is accepted only when
 * the data can hold that many 28-byte records; otherwise the list stays empty.
 */
package com.selmetix.pnote.bluetooth.response;

import com.selmetix.pnote.bean.PenFileInfo;
import com.selmetix.pnote.bluetooth.BaseInstruct;
import com.selmetix.pnote.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class FileListResponseInstruct extends BaseInstruct {

	private List<PenFileInfo> penFileInfoList;
	
	public List<PenFileInfo> getPenFileInfoList() {
		return penFileInfoList;
	}

	public void setPenFileInfoList(List<PenFileInfo> penFileInfoList) {
		this.penFileInfoList = penFileInfoList;
	}

	public FileListResponseInstruct(byte[] data) {
		super(data);
		penFileInfoList = new ArrayList<>();
		int recordLength = 28;
		int fileCount = 0;
		if(data.length >= 12){
			byte[] countBytes = new byte[4];
			System.arraycopy(data, 8, countBytes, 0, 4);
			fileCount = ByteUtils.byteArrayToInt(countBytes);
		}
		if(fileCount < 0 || fileCount > (data.length - 12) / recordLength){
			fileCount = 0;
		}
		
		int nameLength = 20;
		if(fileCount > 0 && data.length > recordLength * fileCount + 12){
			// Any bytes beyond count × 28 are spread evenly across the name fields; for example, 2
			// files in 80 bytes give names of 20 + (80 − 56 − 12) / 2 = 26 bytes.
			nameLength = 20 + (data.length-recordLength * fileCount-12) /fileCount;
		}
		int fileSize = 0;
		int fileTime = 0;
		String fileName = "";
		int index = 12;
		for(int i = 0; i< fileCount; i++){
			PenFileInfo penFileInfo = new PenFileInfo();
			byte[] time = new byte[4];
			System.arraycopy(data, index, time, 0, 4);
			index += 4;
			fileTime = ByteUtils.byteArrayToInt(time);
			penFileInfo.time = fileTime;
			byte[] size = new byte[4];
			System.arraycopy(data, index, size, 0, 4);
			index += 4;
			fileSize = ByteUtils.byteArrayToInt(size);
			penFileInfo.storage = fileSize;
			byte[] name = new byte[nameLength];
			System.arraycopy(data, index, name, 0, nameLength);
			index += nameLength;
			fileName = new String(name);
			// A name that lacks the text "opus" gets it appended, so every entry contains that
			// text.
			if(fileName.indexOf("opus") == -1){
				fileName += "opus";
			}
			penFileInfo.name = fileName;
			penFileInfoList.add(penFileInfo);
		}
	}
	
	
}
