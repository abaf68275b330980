/*
 * Holds one tab row's drawable resource id and label text.
 */
package com.calrevo.reader.storeui.common;

public class AccountListRow
{
	public int image;
	public String text;
	
	public AccountListRow(int image, String text)
	{
		this.image = image;
		this.text = text;
	}
}
