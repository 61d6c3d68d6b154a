/*
 * The failure of one form number in a multilingual open-API call: the number and the message.
 */
package kd.bos.service.metadata.multilangapi.result;

import java.io.Serializable;

public class ErrorInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String number;

	private String message;

	public ErrorInfo(String number, String message) {
		this.number = number;
		this.message = message;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
