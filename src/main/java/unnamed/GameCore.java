package unnamed;

/**
 * What the kit's screens read of the current step: the key as keyCode and action (1 up, 2 left,
 * 5 right, 6 down, 8 fire, 99 left soft key, 98 right soft key; 0 none), the pointer, and the
 * screen size.
 */
public final class GameCore {
	/**
	 * Created eagerly, so screens can read it without a getInstance call.
	 */
	public static GameCore instance = new GameCore();
	public int keyCode;
	public int action;
	public int pointerX;
	public int pointerY;
	/**
	 * Defaults until GameManager.bind copies the real size.
	 */
	public int screenWidth = 240;
	public int screenHeight = 320;
}
