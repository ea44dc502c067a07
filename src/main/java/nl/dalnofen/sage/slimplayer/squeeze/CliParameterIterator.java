/*
 * Steps through a list of CLI parameter strings, handing each out whole or split at its first
 * colon; next, nextParameter and nextTag all store the current string for nextValue.
 */
package nl.dalnofen.sage.slimplayer.squeeze;

import java.util.ArrayList;
import java.util.Iterator;

public class CliParameterIterator implements Iterator {

    private Iterator iterator;
    private String next;
    
    CliParameterIterator(ArrayList parameters) {
        iterator = parameters.iterator();
    }
    
    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        next = (String) iterator.next();
        return next;
    }

    public String nextParameter() {
        next = (String) iterator.next();
        return next;
    }
    
    public String nextTag() {
        next = (String) iterator.next();
        // For "artist:Foo" this gives "artist"; with no colon, indexOf returns -1 and substring
        // throws.
        return next.substring(0,next.indexOf(':'));
    }
    
    public String nextValue() {
        // Does not advance, so call it after nextTag on the same string.
        return next.substring(next.indexOf(':')+1);
    }

    public void remove() {
        iterator.remove();
    }
}
