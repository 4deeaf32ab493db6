/*
 * A named sound clip referenced by a URI string; it is serializable, so it is written to the data
 * file inside its prank's sentenceList.
 */
package net.evvebex;

import java.io.Serializable;

public class Sentence  implements Serializable {
    
	private static final long serialVersionUID = 1L;
	public String name;
    public String uri;
    /**
     * When true, the edit screen's delete and re-record actions leave the sound file and its
     * media-store row in place.
     */
    public boolean special = false;

    public Sentence(String _name, String _uri){
    	name = _name;
    	uri = _uri;
    }
    public Sentence(String _name, String _uri,boolean _special){
    	special = _special;
    	name = _name;
    	uri = _uri;
    }
}
