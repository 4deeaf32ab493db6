package net.evvebex;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * It is a normal class needed when persitsting data (canned messages) in the phone: it simply tells the program who's the receiver, what the caller name is, if
 * there is a pic reference and what has been said by the caller
 */
public class Prank implements Serializable {

	/**
	 * Changing this value stops lists already saved in data.ser from loading.
	 */
	private static final long serialVersionUID = 1L;

	public String title;

	/**
	 * A content URI whose last segment is read as the MediaStore image id.
	 */
	public String pictureUri;

	public String callNumber;

	public String callName;

	public boolean isSpecial = false;

	/**
	 * Null means no conversation, and the call screen then plays only the ring.
	 */
	public ArrayList<Sentence> sentenceList;

	public Prank(String _title, String number, String _name, ArrayList<Sentence> _sentenceList) {
		this.title = _title;
		this.callNumber = number;
		this.callName = _name;
		this.sentenceList = _sentenceList;
	}
}
