/*
 * Holds one command frame, either built from a command code and content or parsed back from a
 * received buffer. A built frame is 0x55, a length byte equal to content length plus 3, the code,
 * the content, and then a trailing 0xAA. Parsing reads the header fields and copies the content
 * out. The check and end fields are set only through their setters.
 */
package com.selmetix.pnote.bluetooth.instruction;

import com.selmetix.pnote.bluetooth.BaseInstruct;

/**
 * 命令对象
 */
public class InstructionEntity extends BaseInstruct {

	private byte startCommand;// 帧头
	private byte commandLength; // 命令长度
	private byte[] commandContent; // 命令内容
	private byte checkCommand; // 校验和
	private byte commandCode;
	private byte endCommand; // 帧尾
	private byte[] buffer;

	public InstructionEntity() {

	}

	public InstructionEntity(byte commandCode, byte[] commandContent) {
		this();
		this.setCommandContent(commandContent);
		this.setCommandCode(commandCode);
		build();
	}

	public InstructionEntity(byte[] buffer) {
		this.buffer = buffer;
		this.startCommand = buffer[0];
		this.commandLength = buffer[1];
		this.commandCode = buffer[2];
		// The length byte is signed in Java, so lengths from 128 to 255 arrive negative, and
		// adding 256 restores them; for example, byte -6 becomes 250.
		int unsignedLength = commandLength;
		if (commandLength < 0) {
			unsignedLength += 256;
		}
		int contentLength = unsignedLength - 3;
		// When the declared length disagrees with the buffer size, the buffer wins and the content
		// is everything between the three header bytes and the last two; for example, a 12-byte
		// buffer gives 7 content bytes.
		if (unsignedLength + 2 != buffer.length) {
			contentLength = buffer.length - 5;
		}
		this.commandContent = new byte[contentLength];
		System.arraycopy(buffer, 3, commandContent, 0, commandContent.length);

	}

	/**
	 * Frame layout: 0x55, length (content length + 3), command code, content,
	 * with 0xAA as the last byte of a buffer of content length + 5.
	 */
	public InstructionEntity build() {
		buffer = new byte[commandContent.length + 5];
		buffer[0] = 0x55;
		buffer[commandContent.length + 4] = (byte) 0xAA;
		// The cast keeps only the low 8 bits, so content longer than 252 bytes wraps this length
		// byte.
		buffer[1] = (byte) (commandContent.length + 3);
		buffer[2] = commandCode;
		System.arraycopy(commandContent, 0, buffer, 3, commandContent.length);
		return this;
	}

	public byte getStartCommand() {
		return startCommand;
	}

	public void setStartCommand(byte startCommand) {
		this.startCommand = startCommand;
	}

	public byte getCommandLength() {
		return commandLength;
	}

	public void setCommandLength(byte commandLength) {
		this.commandLength = commandLength;
	}

	public byte[] getCommandContent() {
		return commandContent;
	}

	public void setCommandContent(byte[] commandContent) {
		this.commandContent = commandContent;
	}

	public byte getCheckCommand() {
		return checkCommand;
	}

	public void setCheckCommand(byte checkCommand) {
		this.checkCommand = checkCommand;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public byte getCommandCode() {
		return commandCode;
	}

	public void setCommandCode(byte commandCode) {
		this.commandCode = commandCode;
	}

	public byte getEndCommand() {
		return endCommand;
	}

	public void setEndCommand(byte endCommand) {
		this.endCommand = endCommand;
	}

}
