/*
 * Maps display screens to numeric codes and back. fromCode scans the constants in declaration
 * order and returns ENone for a code that matches none; for example, 0x1009 gives ELogin and
 * 0x1008 gives ENone.
 */
package com.obnerex.patron.ui.fragments;

public enum UFODisplayType {
	EWelcome(0x1001), ESettings(0x1002), EOrdersHistory(0x1003), EAllergies(0x1004), EMyBills(0x1005), EMenuDetails(0x1006), EGuide(0x1007), ELogin(0x1009), ESettingsCreditCard(0x1010),
	EAbout(0x1011), EPayment(0x1012), EScanCreditCard(0x1013), EBlueTooth(0x1101), EConfirmOrder(0x2001), ENone(0xFFFF);

	private int code;

	private UFODisplayType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static UFODisplayType fromCode(int code) {
		UFODisplayType[] values = values();
		for (UFODisplayType display : values) {
			if (display.getCode() == code)
				return display;
		}
		return ENone;
	}
}
