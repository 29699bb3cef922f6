// Stand-in for the game engine, which can't be had here: it only holds the game it was given.
package main.opalyer;

public class OGameMain {
	public String path;

	public OGameMain(String path) {
		this.path = path;
	}

	public void Dispose() {
		path = null;
	}
}
