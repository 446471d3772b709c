package zenvifen;

public class BoolObj {

	// Mutable holder so a called method can change a boolean seen by its caller
	public boolean val;
}
