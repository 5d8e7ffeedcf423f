package app.feature;

import java.util.ArrayList;

/**
 * Element type of getItems is not fixed by the interface.
 */
public interface Overlay {

	//Items held by the overlay
	public ArrayList getItems();

	//Name of the overlay
	public String getName();
}
