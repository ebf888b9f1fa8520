/*
 * Holds the items list nested under SearchResult's tracks field.
 */
package com.belrabex.savedtracks;

import java.util.List;

public class tracks {
    public List<items> items;   
}
