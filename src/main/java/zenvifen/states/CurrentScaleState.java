/*
 * Scale snapshot: current and expected weight, state, online and locked flags, and the item on the
 * scale.
 */
package zenvifen.states;

import zenvifen.models.SlimPlu;

public class CurrentScaleState {
	public int currentWeight;
	public int expectedWeight;
	public String state;
	public Boolean online;
	public Boolean locked;
	public SlimPlu currentPLU;
}
